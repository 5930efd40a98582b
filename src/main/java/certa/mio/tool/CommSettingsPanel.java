package certa.mio.tool;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.fazecast.jSerialComm.SerialPort;

import net.miginfocom.swing.MigLayout;

/**
 * Connection settings: one of the three transports, the serial port or the TCP host and port,
 * and the device address. The defaults are those of a module in INIT mode.
 */
public class CommSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final String[] BAUD_RATES = { "2400", "4800", "9600", "14400", "19200", "38400" };
	// Same names as in MainFrame; PARITY_VALUES holds the jSerialComm constants in the same order
	private static final String[] PARITY = { "NO", "EVEN", "ODD" };
	private static final int[] PARITY_VALUES = { SerialPort.NO_PARITY, SerialPort.EVEN_PARITY,
			SerialPort.ODD_PARITY };
	private static final String[] STOP_BITS = { "1", "2" };

	JRadioButton rbRtu = new JRadioButton("Modbus RTU", true),
			rbTcp = new JRadioButton("Modbus TCP"),
			rbRtuOverTcp = new JRadioButton("RTU поверх TCP");

	// Editable, so that a port that is not listed (such as /tmp/ttyMIO) can be typed
	JComboBox<String> cbxPort = new JComboBox<>();
	RegComboBox cbxBaudRate = new RegComboBox(BAUD_RATES),
			cbxParity = new RegComboBox(PARITY),
			cbxStopBits = new RegComboBox(STOP_BITS);

	JTextField tfHost = new JTextField(14),
			tfTcpPort = new JTextField("502", 6),
			tfDeviceId = new JTextField("1", 4);

	public CommSettingsPanel() {
		super(new MigLayout("", "[][grow]", ""));

		ButtonGroup group = new ButtonGroup();
		for (JRadioButton rb : new JRadioButton[] { rbRtu, rbTcp, rbRtuOverTcp }) {
			group.add(rb);
			add(rb, "span, wrap");
		}

		for (SerialPort port : SerialPort.getCommPorts()) {
			cbxPort.addItem(port.getSystemPortName());
		}
		cbxPort.setEditable(true);
		cbxBaudRate.setSelectedItem("9600");
		cbxStopBits.setSelectedItem("2");

		add(new JLabel("Порт:"), "al right");
		add(cbxPort, "growx, wrap");
		add(new JLabel("Скорость:"), "al right");
		add(cbxBaudRate, "wrap");
		add(new JLabel("Контроль четности:"), "al right");
		add(cbxParity, "wrap");
		add(new JLabel("Стоп-биты:"), "al right");
		add(cbxStopBits, "wrap");
		add(new JLabel("Хост:"), "al right");
		add(tfHost, "wrap");
		add(new JLabel("TCP порт:"), "al right");
		add(tfTcpPort, "wrap");
		add(new JLabel("Адрес:"), "al right");
		add(tfDeviceId, "");
	}

	public boolean isRtu() {
		return rbRtu.isSelected();
	}

	public boolean isTcp() {
		return rbTcp.isSelected();
	}

	public boolean isRtuOverTcp() {
		return rbRtuOverTcp.isSelected();
	}

	// The editor's text, so that a name typed but not yet committed counts
	public String getPortName() {
		return String.valueOf(cbxPort.getEditor().getItem()).trim();
	}

	public int getBaudRate() {
		return Integer.parseInt((String) cbxBaudRate.getSelectedItem());
	}

	public int getParity() {
		return PARITY_VALUES[cbxParity.getSelectedIndex()];
	}

	public int getStopBits() {
		return cbxStopBits.getSelectedIndex() == 0 ? SerialPort.ONE_STOP_BIT
				: SerialPort.TWO_STOP_BITS;
	}

	public String getTcpHost() {
		return tfHost.getText().trim();
	}

	public int getTcpPort() {
		return Integer.parseInt(tfTcpPort.getText().trim());
	}

	public int getDeviceId() {
		return Integer.parseInt(tfDeviceId.getText().trim());
	}

	/**
	 * Shown in the status bar and the title: the port and its settings, or host:port, and the
	 * address.
	 */
	public String getDescr() {
		String where;
		if (isRtu()) {
			where = getPortName() + " " + getBaudRate() + " " + cbxParity.getSelectedItem() + " "
					+ cbxStopBits.getSelectedItem();
		} else {
			where = (isTcp() ? rbTcp : rbRtuOverTcp).getText() + " " + getTcpHost() + ":"
					+ getTcpPort();
		}
		return where + ", адрес " + getDeviceId();
	}
}
