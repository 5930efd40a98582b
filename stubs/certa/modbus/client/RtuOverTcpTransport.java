package certa.modbus.client;

import java.net.InetAddress;
import java.net.Socket;

import com.ghgande.j2mod.modbus.io.ModbusRTUTCPTransport;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransport;

/**
 * REPLACEMENT of the maker's Modbus client library, which can't be had: RTU frames over a TCP
 * socket, through j2mod.
 */
public class RtuOverTcpTransport extends TcpTransport {

	public RtuOverTcpTransport(String host, int port, InetAddress localAddress, int localPort,
			int connectTimeout, int responseTimeout, int pause, boolean keepAlive) {
		super(host, port, localAddress, localPort, connectTimeout, responseTimeout, pause,
				keepAlive);
	}

	@Override
	protected ModbusTCPTransport createTransport(Socket socket) {
		return new ModbusRTUTCPTransport(socket);
	}
}
