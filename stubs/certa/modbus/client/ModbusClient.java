package certa.modbus.client;

import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;
import com.ghgande.j2mod.modbus.msg.ExceptionResponse;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ModbusResponse;
import com.ghgande.j2mod.modbus.msg.ReadCoilsRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteCoilRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REPLACEMENT of the maker's Modbus client library, which can't be had: one request at a time,
 * handed on to j2mod over a ModbusClientTransport. Init...Request prepares a request,
 * execRequest sends it, and the getters read the answer.
 */
public class ModbusClient {
	private static final Logger log = LoggerFactory.getLogger(ModbusClient.class);

	// Results of execRequest
	private static final int RESULT_OK = 0, RESULT_NO_ANSWER = 1, RESULT_EXCEPTION = 2;

	private ModbusClientTransport transport;
	private ModbusRequest request;
	private ModbusResponse response;
	private int address;
	private int result = RESULT_NO_ANSWER, exceptionCode;
	private long lastAnswer;

	public void setTransport(ModbusClientTransport transport) {
		this.transport = transport;
	}

	private void init(int id, int address, ModbusRequest request) {
		request.setUnitID(id);
		this.address = address;
		this.request = request;
	}

	public void InitReadCoilsRequest(int id, int address, int count) {
		init(id, address, new ReadCoilsRequest(address, count));
	}

	public void InitReadDInputsRequest(int id, int address, int count) {
		init(id, address, new ReadInputDiscretesRequest(address, count));
	}

	public void InitReadHoldingsRequest(int id, int address, int count) {
		init(id, address, new ReadMultipleRegistersRequest(address, count));
	}

	public void InitReadAInputsRequest(int id, int address, int count) {
		init(id, address, new ReadInputRegistersRequest(address, count));
	}

	public void InitWriteCoilRequest(int id, int address, boolean value) {
		init(id, address, new WriteCoilRequest(address, value));
	}

	public void InitWriteRegisterRequest(int id, int address, int value) {
		init(id, address, new WriteSingleRegisterRequest(address, new SimpleRegister(value)));
	}

	/**
	 * True when the module answered normally. No answer, or one that does not fit the request,
	 * gives RESULT_NO_ANSWER; a Modbus exception gives RESULT_EXCEPTION. A port or socket that
	 * can't be opened throws.
	 */
	public boolean execRequest() throws Exception {
		AbstractModbusTransport t = transport.open();
		long wait = lastAnswer + transport.getPause() - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		response = null;
		try {
			t.writeRequest(request);
			response = t.readResponse();
			if (response instanceof ExceptionResponse) {
				result = RESULT_EXCEPTION;
				exceptionCode = ((ExceptionResponse) response).getExceptionCode();
			} else if (response.getUnitID() != request.getUnitID()
					|| response.getFunctionCode() != request.getFunctionCode()) {
				result = RESULT_NO_ANSWER;
			} else {
				result = RESULT_OK;
			}
		} catch (ModbusIOException e) {
			log.debug("No answer: {}", e.getMessage());
			result = RESULT_NO_ANSWER;
			// A late answer would be taken for the next one: start again on a new connection
			transport.close();
		}
		lastAnswer = System.currentTimeMillis();
		return result == RESULT_OK;
	}

	public int getResult() {
		return result;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

	public int getFunction() {
		return request.getFunctionCode();
	}

	// address is absolute, within the range of the last read
	public boolean getResponseBit(int address) {
		int i = address - this.address;
		if (response instanceof ReadCoilsResponse)
			return ((ReadCoilsResponse) response).getCoilStatus(i);
		return ((ReadInputDiscretesResponse) response).getDiscreteStatus(i);
	}

	/**
	 * unsigned reads the register as 0..65535, otherwise it is sign-extended.
	 */
	public int getResponseRegister(int address, boolean unsigned) {
		int i = address - this.address;
		int value;
		if (response instanceof ReadInputRegistersResponse)
			value = ((ReadInputRegistersResponse) response).getRegisterValue(i);
		else
			value = ((ReadMultipleRegistersResponse) response).getRegisterValue(i);
		return unsigned ? value : (short) value;
	}

	public void close() {
		if (transport != null)
			transport.close();
	}
}
