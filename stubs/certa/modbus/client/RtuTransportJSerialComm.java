package certa.modbus.client;

import java.io.IOException;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

/**
 * REPLACEMENT of the maker's Modbus client library, which can't be had: Modbus RTU on a serial
 * port, through j2mod and jSerialComm. Parity and stop bits are jSerialComm's constants. The
 * constructor only keeps the settings; the port opens on the first request.
 */
public class RtuTransportJSerialComm implements ModbusClientTransport {
	private final SerialParameters parameters = new SerialParameters();
	private final int timeout, pause;
	private SerialConnection connection;

	public RtuTransportJSerialComm(String portName, int baudRate, int dataBits, int parity,
			int stopBits, int timeout, int pause) {
		parameters.setPortName(portName);
		parameters.setBaudRate(baudRate);
		parameters.setDatabits(dataBits);
		parameters.setParity(parity);
		parameters.setStopbits(stopBits);
		parameters.setEncoding(Modbus.SERIAL_ENCODING_RTU);
		this.timeout = timeout;
		this.pause = pause;
	}

	public synchronized AbstractModbusTransport open() throws IOException {
		if (connection == null) {
			SerialConnection c = new SerialConnection(parameters);
			c.setTimeout(timeout);
			c.open();
			connection = c;
		}
		return connection.getModbusTransport();
	}

	public int getPause() {
		return pause;
	}

	public synchronized void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
