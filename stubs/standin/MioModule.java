package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

/**
 * STAND-IN for a MIO module, which is a device and is not rebuilt: a j2mod Modbus slave on a
 * loopback TCP port that holds the registers MIO Tool reads for one model, and answers illegal
 * data address for all others. Writes are kept, read back and printed one a line: table,
 * address, value. Nothing else happens in it.
 *
 * java -cp target/miotool.jar standin.MioModule MODEL PORT tcp|rtutcp [VALUES_FILE]
 *
 * MODEL is 1 8UI.8DI, 2 8DI.6DO, 3 ADI-1, 4 AO-1, or 0 for a device that is not a MIO module.
 * VALUES_FILE holds initial values, "table address value" a line, with the tables coil,
 * discrete, input and holding.
 */
public class MioModule {
	public static final String COIL = "coil", DISCRETE = "discrete", INPUT = "input",
			HOLDING = "holding";

	private final Map<String, Map<Integer, Cell>> tables = new ConcurrentHashMap<>();
	private ModbusSlave slave;

	public MioModule(int model) {
		for (String table : new String[] { COIL, DISCRETE, INPUT, HOLDING })
			tables.put(table, new ConcurrentHashMap<>());
		if (model != 0)
			add(HOLDING, 0, 1, 9600, 2, 0); // address, speed, stop bits, parity
		switch (model) {
		case 1: // 8UI.8DI: no version and model registers, found by probing inputs 0..23
			add(DISCRETE, 0, new int[16]);
			add(INPUT, 0, new int[24]);
			add(HOLDING, 4, new int[16]);
			break;
		case 2: // 8DI.6DO: also without version and model
			add(DISCRETE, 0, new int[8]);
			add(COIL, 0, new int[6]);
			add(COIL, 1000, new int[6]);
			add(HOLDING, 4, new int[8]);
			add(HOLDING, 20, new int[6]);
			break;
		case 3: // ADI-1
			add(INPUT, 1000, 1, 3, 0); // version, model, reset count
			add(DISCRETE, 0, new int[16]);
			add(INPUT, 0, new int[48]);
			add(INPUT, 1100, new int[8]); // ADC codes
			add(HOLDING, 4, new int[40]); // delays, filters, counters
			add(HOLDING, 1099, 0, 0); // calibration password and command
			break;
		case 4: // AO-1
			add(INPUT, 1000, 1, 4, 0);
			add(HOLDING, 4, new int[4]);
			add(HOLDING, 1099, new int[5]); // calibration password and DAC codes
			break;
		}
	}

	private void add(String table, int address, int... values) {
		for (int i = 0; i < values.length; i++)
			set(table, address + i, values[i]);
	}

	// Adds the item when the model does not hold it
	public void set(String table, int address, int value) {
		tables.get(table).computeIfAbsent(address, a -> new Cell(table, a)).setValue(value);
	}

	public int get(String table, int address) {
		return tables.get(table).get(address).getValue();
	}

	public void load(String fileName) throws IOException {
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 3)
				add(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		}
	}

	/**
	 * Answers at the address in holding 0, or 1 when there is none.
	 */
	public void start(int port, boolean rtuOverTcp) throws ModbusException {
		Cell unit = tables.get(HOLDING).get(0);
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5,
				rtuOverTcp);
		slave.addProcessImage(unit == null ? 1 : unit.getValue(), new Image());
		slave.open();
	}

	public void stop() {
		ModbusSlaveFactory.close(slave);
	}

	/**
	 * One item of any table. Values written by a master are printed.
	 */
	private static class Cell extends SimpleRegister implements DigitalIn, DigitalOut {
		private final String table;
		private final int address;

		Cell(String table, int address) {
			super(0);
			this.table = table;
			this.address = address;
		}

		public boolean isSet() {
			return getValue() != 0;
		}

		// A coil written by a master
		public void set(boolean value) {
			setValue(value ? 1 : 0);
			System.out.println(table + " " + address + " " + getValue());
		}

		// A register written by a master
		@Override
		public synchronized void setValue(byte[] bytes) {
			super.setValue(bytes);
			System.out.println(table + " " + address + " " + getValue());
		}
	}

	/**
	 * The tables as j2mod asks for them; a range with any missing item is an illegal address.
	 */
	private class Image extends SimpleProcessImage {
		private Cell[] range(String table, int offset, int count) {
			Cell[] cells = new Cell[count];
			for (int i = 0; i < count; i++) {
				cells[i] = tables.get(table).get(offset + i);
				if (cells[i] == null)
					throw new IllegalAddressException();
			}
			return cells;
		}

		@Override
		public DigitalOut[] getDigitalOutRange(int offset, int count) {
			return range(COIL, offset, count);
		}

		@Override
		public DigitalOut getDigitalOut(int ref) {
			return range(COIL, ref, 1)[0];
		}

		@Override
		public DigitalIn[] getDigitalInRange(int offset, int count) {
			return range(DISCRETE, offset, count);
		}

		@Override
		public InputRegister[] getInputRegisterRange(int offset, int count) {
			return range(INPUT, offset, count);
		}

		@Override
		public Register[] getRegisterRange(int offset, int count) {
			return range(HOLDING, offset, count);
		}

		@Override
		public Register getRegister(int ref) {
			return range(HOLDING, ref, 1)[0];
		}
	}

	public static void main(String[] args) throws Exception {
		MioModule module = new MioModule(Integer.parseInt(args[0]));
		if (args.length > 3)
			module.load(args[3]);
		module.start(Integer.parseInt(args[1]), "rtutcp".equals(args[2]));
		System.out.println("MIO module stand-in, model " + args[0] + ", port " + args[1]);
	}
}
