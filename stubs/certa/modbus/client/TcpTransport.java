package certa.modbus.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransport;

/**
 * REPLACEMENT of the maker's Modbus client library, which can't be had: Modbus TCP over j2mod.
 * The constructor only keeps the settings; the socket opens on the first request.
 */
public class TcpTransport implements ModbusClientTransport {
	private final String host;
	private final int port;
	private final InetAddress localAddress;
	private final int localPort;
	private final int connectTimeout, responseTimeout, pause;
	private final boolean keepAlive;
	private ModbusTCPTransport transport;

	/**
	 * localAddress null and localPort 0 leave the choice to the system.
	 */
	public TcpTransport(String host, int port, InetAddress localAddress, int localPort,
			int connectTimeout, int responseTimeout, int pause, boolean keepAlive) {
		this.host = host;
		this.port = port;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.connectTimeout = connectTimeout;
		this.responseTimeout = responseTimeout;
		this.pause = pause;
		this.keepAlive = keepAlive;
	}

	protected ModbusTCPTransport createTransport(Socket socket) {
		return new ModbusTCPTransport(socket);
	}

	public synchronized AbstractModbusTransport open() throws IOException {
		if (transport == null) {
			Socket socket = new Socket();
			try {
				socket.setKeepAlive(keepAlive);
				socket.bind(new InetSocketAddress(localAddress, localPort));
				socket.connect(new InetSocketAddress(host, port), connectTimeout);
			} catch (IOException e) {
				socket.close();
				throw new IOException("Нет связи с " + host + ":" + port + ": " + e.getMessage(), e);
			}
			transport = createTransport(socket);
			transport.setTimeout(responseTimeout);
		}
		return transport;
	}

	public int getPause() {
		return pause;
	}

	public synchronized void close() {
		if (transport != null) {
			try {
				transport.close();
			} catch (IOException e) {
				// already closed
			}
			transport = null;
		}
	}
}
