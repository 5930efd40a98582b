/*
 * Polls one Modbus device in a SwingWorker background loop until stopped, keeping its registers in
 * Register objects that the UI reads. The constructor builds a transport from the connection
 * settings and starts the worker. Each cycle first learns the device's version and model. Once
 * both are known, it reads the network parameters and that model's register set, writing any
 * pending values before reading them back. After each cycle the frame is refreshed on the event
 * thread, and done reports the disconnection with any error text.
 */
package certa.mio.tool;

import certa.mio.Utils;
import certa.modbus.client.ModbusClient;
import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;

import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionThread extends SwingWorker<Void, Void>
{
	private static final Logger log = LoggerFactory.getLogger(ConnectionThread.class);

	/**
	 * Model codes compared with the value readModel stores; readModel also assigns the first two
	 * itself when the device reports model 0.
	 */
	public static final int MODEL_8UI8DI = 1;
	public static final int MODEL_8DI6DO = 2;
	public static final int MODEL_ADI1 = 3;
	public static final int MODEL_AO1 = 4;

	//Current modbus connection
	ModbusClientTransport transport;
	//Device address
	int id;
	MainFrame frame;
	/**
	 * Set by stop from the UI thread; volatile so the worker loop sees it without taking a lock.
	 */
	volatile boolean done;

	/**
	 * Stays -1 until readVersion succeeds; becomes 0 when the device rejects address 1000.
	 */
	public int version = -1;
	public boolean versionDetected = false;

	public int model = -1;
	public boolean modelDetected = false;

	public final Register netId = new Register();
	public final Register netSpeed = new Register();
	public final Register netParity = new Register();
	public final Register netStopBits = new Register();

	/**
	 * Each array is as long as the longest block any process method passes for it, e.g.
	 * analogInputs holds the 48 input registers ADI-1 reads.
	 */
	public final Register digitalInputs[] = createRegs(16);
	public final Register coils[] = createRegs(6);
	public final Register analogInputs[] = createRegs(24*2);
	public final Register adcCodes[] = createRegs(8);
	public final Register delays[] = createRegs(16);
	public final Register filters[] = createRegs(8);
	public final Register timesDO[] = createRegs(6);
	public final Register saveDO[] = createRegs(6);
	public final Register calibrPwd = new Register();
	public final Register calibrCmd = new Register();
	public final Register resetCount[] = createRegs(1);
	public final Register counters[] = createRegs(8*2);
	public final Register analogOutputs[] = createRegs(4);
	public final Register dacCodes[] = createRegs(4);

	/**
	 * Changed only through the synchronized helpers below.
	 */
	public int requestsCount, errorsCount;
	private String error = null;
	private ModbusClient modbus;

	/**
	 * frame.connected() runs before the transport is built. Any failure here means the worker
	 * never started, so done() is called directly to hand the error to the frame.
	 */
	public ConnectionThread(MainFrame frame, CommSettingsPanel connSettings)
	{
		this.frame = frame;
		try {
			frame.connected();
			if(connSettings.isRtu())
				transport = new RtuTransportJSerialComm(connSettings.getPortName(),
						connSettings.getBaudRate(), 8, connSettings.getParity(),
						connSettings.getStopBits(), 2000, 50);
			else if(connSettings.isTcp())
				transport = new TcpTransport(connSettings.getTcpHost(), connSettings.getTcpPort(),
						null, 0,
						5000, 2000, 50, true);
			else if(connSettings.isRtuOverTcp())
				transport = new RtuOverTcpTransport(connSettings.getTcpHost(), connSettings.getTcpPort(),
					null, 0,
					5000, 2000, 50, true);
			else
				throw new Exception("Unknown transport");
			// The device id is set before execute() because the worker uses it in every request.
			id  = connSettings.getDeviceId();
			execute();
		} catch (Throwable e) {
			Utils.ProcessException(e, false);
			error = e.getMessage();
			// An exception without usable text falls back to its class name, e.g.
			// "NullPointerException".
			if(Utils.strEmpty(error))
				error = e.getClass().getSimpleName();
			done();
		}
	}

	/**
	 * cancel(true) interrupts the worker, usually inside Thread.sleep, and that
	 * InterruptedException is handled as a normal stop.
	 */
	public void stop()
	{
		done = true;
		cancel(true);
	}

	private static Register[] createRegs(int n)
	{
		Register[] list = new Register[n];
		for(int i = 0; i < list.length; i++)
			list[i] = new Register();
		return list;
	}

	/**
	 * Sets the value and its flag together under the object's monitor.
	 */
	private synchronized void setVersion(int version)
	{
		this.version = version;
		this.versionDetected = true;
	}

	private synchronized void setModel(int model)
	{
		this.model = model;
		this.modelDetected = true;
	}

	private synchronized void incRequestsCount()
	{
		requestsCount++;
	}

	private synchronized void incErrorsCount()
	{
		errorsCount++;
	}

	/**
	 * True when the request failed with result 2 and Modbus exception code 2 (illegal data
	 * address), i.e. the device lacks the register.
	 */
	private boolean noSuchAddress()
	{
		return modbus.getResult() == 2 &&
				modbus.getExceptionCode() == 2;
	}

	/**
	 * Reads input register 1000 only until it is known. A device without it counts as version 0;
	 * any other failure counts an error and is retried next cycle.
	 */
	private void readVersion() throws Exception
	{
		if(versionDetected) //Уже знаем
			return;
		log.trace("Read version");
		modbus.InitReadAInputsRequest(id, 1000, 1);
		if(modbus.execRequest())
		{
			setVersion(modbus.getResponseRegister(1000, true));
		}
		else
		{
			if(noSuchAddress())
				setVersion(0);
			else
				incErrorsCount();
		}
		incRequestsCount();
		if(versionDetected)
			log.trace("Version: {}", version);
	}

	private void readModel() throws Exception
	{
		if(modelDetected) //Уже знаем
			return;
		log.trace("Read model");

		modbus.InitReadAInputsRequest(id, 1001, 1);
		if(modbus.execRequest())
		{
			setModel(modbus.getResponseRegister(1001, true));
		}
		else
		{
			if(noSuchAddress())
				setModel(0);
			else
				incErrorsCount();
		}
		incRequestsCount();
		// A reported model 0 is resolved by probing input registers 0..23: success means 8UI.8DI,
		// a rejected address means 8DI.6DO.
		if(modelDetected && model == 0)
		{
			//Проверим, что это вообще 8DI.6DO
			modbus.InitReadAInputsRequest(id, 0, 24);
			if(modbus.execRequest())
				setModel(MODEL_8UI8DI);
			else
			{
				if(noSuchAddress())
					setModel(MODEL_8DI6DO);
				else
				{
					// Any other failure leaves the model unknown, so it is read again next cycle.
					incErrorsCount();
					modelDetected = false;
				}
			}
			incRequestsCount();
		}
		if(modelDetected)
			log.trace("Model: {}", model);
	}

	/**
	 * Counts the request and any failure. A result of 2 throws, which ends the polling loop with
	 * that message as the error.
	 */
	private boolean execAndCheck() throws Exception
	{
		boolean ok = modbus.execRequest();
		incRequestsCount();
		if(!ok)
		{
			incErrorsCount();
			if(modbus.getResult() == 2)
			{
				throw new Exception("Подключено несовместимое устройство");
			}
		}
		return ok;
	}

	/**
	 * Takes and clears the pending flag under the lock, then writes outside it. A failed write is
	 * counted but not retried because the flag is already cleared.
	 */
	private void writeReg(Register reg, int addr, boolean hr) throws Exception
	{
		int val = 0;
		boolean needWrite = false;
		synchronized (this)
		{
			needWrite = reg.needWrite;
			val = reg.valueToWrite;
			reg.needWrite = false;
		}
		if(needWrite)
		{
			log.trace("Write {} at {}", hr ? "HR" : "coil", addr);
			if(hr)
				modbus.InitWriteRegisterRequest(id, addr, val);
			else
				modbus.InitWriteCoilRequest(id, addr, val != 0);
			if(!modbus.execRequest())
				incErrorsCount();
			incRequestsCount();
		}
	}

	/**
	 * Pending writes go out first, so the reads right after return the new values. Holding
	 * register 0 is read alone and registers 1..3 in one request.
	 */
	private void processNetParams() throws Exception
	{
		writeReg(netId, 0, true);
		writeReg(netSpeed, 1, true);
		writeReg(netStopBits, 2, true);
		writeReg(netParity, 3, true);

		//Читаем данные сети
		log.trace("Read network parameters" );
		modbus.InitReadHoldingsRequest(id, 0, 1);
		execAndCheck();
		netId.updateValue(modbus, 0, true);
		modbus.InitReadHoldingsRequest(id, 1, 3);
		execAndCheck();
		netSpeed.updateValue(modbus, 1, true);
		netStopBits.updateValue(modbus, 2, true);
		netParity.updateValue(modbus, 3, true);
	}

	//Читает массив регистров
	private void processRegArray(Register regs[], int base, int length,
			boolean write, boolean hr, boolean unsigned, boolean skipError) throws Exception
	{
		// The write flag also picks the table that is read: holding versus input registers when hr
		// is set, coils versus discrete inputs otherwise. E.g. delays at base 4, length 16 writes
		// any pending values to holding registers 4..19 and then reads 4..19.
		if(write)
		{
			for(int i = 0; i < length; ++i)
				writeReg(regs[i], base + i, hr);
		}
		if(hr)
		{
			if(write)
				modbus.InitReadHoldingsRequest(id, base, length);
			else
				modbus.InitReadAInputsRequest(id, base, length);
		} else {
			if(write)
				modbus.InitReadCoilsRequest(id, base, length);
			else
				modbus.InitReadDInputsRequest(id, base, length);
		}
		// With skipError a failure is only counted and never throws, even for result 2.
		if(skipError)
		{
			if(!modbus.execRequest())
				incErrorsCount();
			incRequestsCount();
		} else
			execAndCheck();
		// Runs whether or not the read succeeded.
		for(int i = 0; i < length; ++i)
			regs[i].updateValue(modbus, base + i, unsigned);
	}

	private void process8UI8DI() throws Exception
	{
		log.trace("Read 8UI.8DI registers");
		processRegArray(digitalInputs, 0, 16, false, false, false, false);
		processRegArray(analogInputs, 0, 24, false, true, false, false);
		processRegArray(delays, 4, 16, true, true, true, false);
	}

	private void processADI1() throws Exception
	{
		log.trace("Process ADI-1 registers");
		//Записываем калибровочный пароль и команду
		boolean writeCalibr = false;
		// Both are written only when both are pending, password first. If just one is pending, it
		// waits.
		synchronized (this)
		{
			writeCalibr = calibrPwd.needWrite && calibrCmd.needWrite;
		}
		if(writeCalibr)
		{
			writeReg(calibrPwd, 1099, true);
			writeReg(calibrCmd, 1100, true);
		}
		processRegArray(digitalInputs, 0, 16, false, false, false, false);
		processRegArray(analogInputs, 0, 48, false, true, false, false);
		// These are input registers 1100..1107, a different table from the holding register 1100
		// that takes calibrCmd.
		processRegArray(adcCodes, 1100, 8, false, true, true, false);
		processRegArray(delays, 4, 16, true, true, true, false);
		processRegArray(filters, 20, 8, true, true, true, false);
		processRegArray(counters, 28, 16, true, true, true, false);
		processRegArray(resetCount, 1002, 1, false, true, true, false);
	}

	private void processAO1() throws Exception
	{
		log.trace("Process AO-1 registers");
		processRegArray(analogOutputs, 4, 4, true, true, false, false);
		processRegArray(resetCount, 1002, 1, false, true, true, false);

		// Main.calibration is set by the -cal argument. The loop writes the password before the
		// codes, so the processRegArray after it finds their flags cleared and only reads holding
		// registers 1100..1103.
		if(Main.calibration)
		{
			//Записываем калибровочный пароль и коды ЦАП
			writeReg(calibrPwd, 1099, true);
			for(int i = 0; i < dacCodes.length; ++i)
			{
				writeReg(dacCodes[i], 1100 + i, true);
			}
			processRegArray(dacCodes, 1100, 4, true, true, true, false);
		}
	}


	private void process8DI6DO() throws Exception
	{
		log.trace("Read 8DI.6DO registers");
		processRegArray(digitalInputs, 0, 8, false, false, false, false);
		processRegArray(coils, 0, 6, true, false, false, false);
		// These two blocks use skipError, so failures there are counted but never end the loop.
		processRegArray(saveDO, 1000, 6, true, false, false, true);
		processRegArray(delays, 4, 8, true, true, true, false);
		processRegArray(timesDO, 20, 6, true, true, true, true);
	}

	/**
	 * The client is created on the worker thread and closed in finally. InterruptedException is
	 * the normal stop path; any other Throwable is kept as error for done.
	 */
	@Override
	protected Void doInBackground() throws Exception
	{
		try {
			modbus = new ModbusClient();
			try{
				modbus.setTransport(transport);
				while (!done)
				{
					readVersion();
					readModel();
					// A model outside the four codes gets only its network parameters polled.
					if(versionDetected && modelDetected)
					{
						processNetParams();
						if(model == MODEL_8UI8DI)
							process8UI8DI();
						else if(model == MODEL_8DI6DO)
							process8DI6DO();
						else if(model == MODEL_ADI1)
							processADI1();
						else if(model == MODEL_AO1)
							processAO1();
					}
					// publish with no values still schedules process on the event thread, which
					// refreshes the frame; then the loop pauses 200 ms.
					publish();
					Thread.sleep(200);
				}
			} finally {
				log.debug("DONE");
				modbus.close();
			}

		} catch (InterruptedException e) {
			log.debug("Interrupted");
		} catch (Throwable e) {
			Utils.ProcessException(e, false);
			error = e.getMessage();
			if(Utils.strEmpty(error))
				error = e.getClass().getSimpleName();
		}
		return null;
	}

	@Override
	public void done()
	{
		// Also reached straight from a failed constructor, where modbus is still null. After a
		// plain stop, error stays null.
		if(modbus != null) modbus.close();
		frame.disconnected(error);
	}

	@Override
	protected void process(List<Void> chunks)
	{
		frame.updateData();
	}
}
