package certa.modbus.client;

import java.io.IOException;

import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;

/**
 * REPLACEMENT of the maker's Modbus client library, which can't be had: a link to a module,
 * handing the Modbus work on to j2mod.
 */
public interface ModbusClientTransport {
	/**
	 * Opens the port or socket on first use. Throws when it can't be opened.
	 */
	AbstractModbusTransport open() throws IOException;

	// Milliseconds to leave between an answer and the next request
	int getPause();

	// The next open() opens it again
	void close();
}
