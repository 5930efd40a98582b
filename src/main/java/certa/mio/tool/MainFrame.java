/*
 * Main window of a Swing tool that talks to a device over a ConnectionThread and shows and edits
 * its registers. The connect button opens ConnectDialog and starts a ConnectionThread, after which
 * connected() and disconnected(String) swap the centre card between an intro panel and a
 * scrollable work area and reset the controls. updateData(), run while holding the connection's
 * monitor, refreshes the status counters and shows only the network panel and the one model panel
 * that match the detected model. The static helpers format Register values, including 32-bit pairs
 * and pending writes, and check edited input against a range before queueing a write.
 */
package certa.mio.tool;

import certa.mio.Utils;
import certa.mio.VersionInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

public class MainFrame extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;

	// === Variables ========================================================================

	public static final String[] MODELS = { "Неизвестно", // 0, Unknown
			"8UI.8DI", // 1
			"8DI.6DO", // 2
			"ADI-1", // 3
			"AO-1" }; // 4
	/**
	 * Highest valid index into MODELS, 4 with the table as shown; ModelPanel clamps any model code
	 * outside 0..MAX_MODEL to entry 0.
	 */
	public static final int MAX_MODEL = MODELS.length-1;

	protected JButton btnConnect, btnDisconnect;

	JPanel pnlToolbar;

	JScrollPane scroll;

	JPanel pnlMainContent, pnlWorkContent, pnlStatus, pnlStatusStats;

	JLabel lblStatusNotConnected, lblStatusPort, lblStatusRequests, lblStatusErrors;

	IntroPanel pnlIntro;

	ModelPanel pnlModel;

	NetParamsPanel pnlNet;

	// variable, model specific panels:
	Mio8UI8DIPanel pnl8UI8DI;

	Mio8UI6DOPanel pnl8DI6DO;

	MioADI1Panel pnlADI1;

	MioAO1Panel pnlAO1;

	protected ConnectionThread connection;

	// === Constants ========================================================================

	static final String TITLE = "MIO Tool",
			PROP_MAXIMIZE = "main.maximized";

	// === Методы =========================================================================

	public MainFrame() {
		super(TITLE);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		// Создаем панель инструментов
		pnlToolbar = new JPanel(new MigLayout("", "[]20[][grow]", ""));
		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		final JLabel lblVersion = new JLabel("Версия: " + VersionInfo.shortString);
		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblVersion, "al right");

		// Помещаем ее в North border
		add(pnlToolbar, BorderLayout.NORTH);

		// Holds exactly one child at a time: connected() and disconnected() call removeAll and
		// then add either scroll or pnlIntro.
		pnlMainContent = new JPanel(new CardLayout());

		pnlWorkContent = new JPanel(new MigLayout("", "10[][]", "10[][]"));

		scroll = new JScrollPane(pnlWorkContent);

		pnlIntro = new IntroPanel();

		pnlModel = new ModelPanel();

		pnlNet = new NetParamsPanel();

		pnl8UI8DI = new Mio8UI8DIPanel();
		pnl8DI6DO = new Mio8UI6DOPanel();
		pnlADI1 = new MioADI1Panel();
		pnlAO1 = new MioAO1Panel();

		pnlWorkContent.add(pnlModel, "");
		pnlWorkContent.add(pnlNet, "wrap");
		// With MigLayout, hidemode 3 makes an invisible component take no space, so the hidden
		// model panels leave no gap above the one that is shown.
		pnlWorkContent.add(pnl8UI8DI, "span 2, hidemode 3");
		pnlWorkContent.add(pnl8DI6DO, "span 2, hidemode 3");
		pnlWorkContent.add(pnlADI1, "span 2, hidemode 3");
		pnlWorkContent.add(pnlAO1, "span 2, hidemode 3");

		add(pnlMainContent, BorderLayout.CENTER);

		// Добавляем панель статуса в South border
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));

		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
		{
			lblStatusNotConnected = new JLabel("Не подключено");
			lblStatusPort = new JLabel("");
			lblStatusRequests = new JLabel("");
			lblStatusErrors = new JLabel("");
			pnlStatusStats.add(lblStatusPort);
			pnlStatusStats.add(new JLabel("      Запросы: "));
			pnlStatusStats.add(lblStatusRequests);
			pnlStatusStats.add(new JLabel("    Ошибки: "));
			pnlStatusStats.add(lblStatusErrors);
		}
		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);

		// Фиксируем минимальные размеры окна
		setMinimumSize(new Dimension(320, 240));
		setPreferredSize(new Dimension(800, 640));
		// Sets the initial not-connected state and clears every field. It must run after all
		// panels exist, because resetControls touches each of them.
		disconnected(null);
		pack();
		setLocationByPlatform(true);
		// Defaults to true, so the window opens maximized unless a previous close saved false.
		if (Main.props.getBool(PROP_MAXIMIZE, true)) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
	}

	// Обработчик для кнопки "Подключить"
	ActionListener connect = new ActionListener() {
		// Ignores the click while a connection exists. A null result from the dialog leaves the
		// title, status and connection unchanged.
		public void actionPerformed(ActionEvent e) {
			if (connection != null) {
				return;
			}
			final CommSettingsPanel panel = ConnectDialog.showDialog();
			if (panel != null) {
				final String descr = panel.getDescr();
				lblStatusPort.setText("<html><b>" + descr + "</b></html>");
				setTitle(TITLE + " - " + descr
						+ (Main.calibration ? " - КАЛИБРОВКА" : ""));
				// The thread is only created here. The UI switches to its connected state through
				// connected(), not in this handler.
				connection = new ConnectionThread(Main.frameInstance(), panel);
			}
		}
	};

	// Обработчик для кнопки "Отключить"
	ActionListener disconnect = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (connection != null) {
				connection.stop();
			}
		}
	};

	/**
	 * Index 0 of each table is an empty entry meaning "no change". SPEED and SPEED_VALUES are
	 * parallel, so a combo index maps directly to a baud value.
	 */
	private static String[] SPEED = { "", "2400", "4800", "9600", "14400", "19200", "38400", };
	private static int[] SPEED_VALUES = { 0, 2400, 4800, 9600, 14400, 19200, 38400, };
	private static String[] STOP_BITS = { "", "1", "2", };
	private static String[] PARITY = { "", "NO", "EVEN", "ODD" };

	class NetParamsPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		ActionListener write = new ActionListener() {

			// Locks the same connection monitor as MainFrame.updateData, so register writes and
			// display refreshes never interleave. Each value is queued only when it lies in its
			// range. The blank index 0 falls outside every range: speed gives 0 < 2400, parity
			// gives -1 < 0 and stop bits gives 0 < 1. Selecting blank therefore writes nothing for
			// that register.
			public void actionPerformed(ActionEvent e) {
				if (connection == null) {
					return;
				}
				synchronized (connection) {
					writeRegFromTF(connection.netId, tfSetNetId, 1, 1, 254);
					writeReg(connection.netSpeed,
							SPEED_VALUES[cbxSetNetSpeed.getSelectedIndex()], 2400, 38400);
					// Resets each combo to blank after use, so the next write does not send the
					// same setting again.
					cbxSetNetSpeed.setSelectedIndex(0);
					// Parity combo indices are one above the register value. For example, "EVEN"
					// at index 2 becomes register value 1.
					writeReg(connection.netParity, cbxSetNetParity.getSelectedIndex() - 1,
							0, 2);
					cbxSetNetParity.setSelectedIndex(0);
					writeReg(connection.netStopBits, cbxSetNetStopBits.getSelectedIndex(), 1,
							2);
					cbxSetNetStopBits.setSelectedIndex(0);
					updateData(); // refresh the display right away
				}
			}
		};

		/**
		 * One handler instance, built around write, is attached to the address field and all three
		 * combos.
		 */
		EditFieldKeysHandler enter = new EditFieldKeysHandler(write, null, null);

		// read only :
		JTextField tfNetId = createRegView(14),
				tfNetSpeed = createRegView(14),
				tfNetParity = createRegView(14),
				tfNetStopBits = createRegView(14);

		// for write :
		JTextField tfSetNetId = createRegEdit(4, enter);

		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter),
				cbxSetNetParity = createRegCombo(PARITY, enter),
				cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);

		protected JButton btnWrite = createWriteButton(write);

		public NetParamsPanel() {
			super(new MigLayout("", "", ""));
			this.setBorder(BorderFactory.createTitledBorder("Сетевые настройки"));

			add(new JLabel("Адрес:"), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");

			add(new JLabel("Скорость:"), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");

			add(new JLabel("Контроль четности:"), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");

			add(new JLabel("Стоп-биты:"), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");

			add(btnWrite, "skip 1");

			add(new JLabel("Вход Init должен быть соединен с общей клеммой (20)"),
					"newline, span");
		}

		private String parityString(int value) {
			// Reverses the combo offset used when writing: register 0 maps to index 1 "NO" and
			// register 2 maps to index 3 "ODD". A value with no table entry, such as 5, is
			// returned as its plain number, "5".
			value++; // it's value as in register. offset should be added
			if (value >= 0 && value < PARITY.length) {
				return PARITY[value];
			}
			return Integer.toString(value - 1);
		}

		public void updateData() {
			// This refresh is reached from MainFrame.updateData and the write listener, and both
			// check connection for null first. This method dereferences connection without its own
			// check.
			if (!isVisible())
				return;
			updateRegister(tfNetId, connection.netId, 1, 0, false);
			updateRegister(tfNetSpeed, connection.netSpeed, 1, 0, false);
			Register netParity = connection.netParity;
			// "-" stands for a value that isGood does not report as valid. The pending value is
			// shown only while needWrite is set.
			String txtNetParity = netParity.isGood() ? this.parityString(netParity
					.getValue()) : "-";
			String txtSetNetParity = netParity.needWrite ? this.parityString(netParity
					.writingValue()) : null;
			updateRegisterText(tfNetParity, txtNetParity, txtSetNetParity);
			updateRegister(tfNetStopBits, connection.netStopBits, 1, 0, false);
		}
	}

	class ModelPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		// read-only:
		JTextField tfModel,
				tfVersion,
				tfResetCount;

		public ModelPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Информация"));

			tfModel = new JTextField(12);
			tfModel.setEditable(false);
			tfVersion = new JTextField(12);
			tfVersion.setEditable(false);
			tfResetCount = new JTextField(12);
			tfResetCount.setEditable(false);

			add(new JLabel("Модель MIO:"), "al right");
			add(tfModel, "wrap");
			add(new JLabel("Версия прошивки:"), "al right");
			add(tfVersion, "wrap");
			add(new JLabel("Кол-во сбросов:"), "al right");
			add(tfResetCount, "");
		}

		public void updateData() {
			if (!this.isVisible()) {
				return;
			}
			if (connection.modelDetected) {
				int model = connection.model;
				// Codes outside the table fall back to entry 0 instead of indexing past the end of
				// MODELS.
				if (model < 0 || model > MAX_MODEL) { // unknown device
					model = 0;
				}
				updateTextField(tfModel, MODELS[model]);
				// The reset count is read and shown only for model codes at or above
				// ConnectionThread.MODEL_ADI1.
				if (model >= ConnectionThread.MODEL_ADI1) { // ADI1 or AO1
					updateTextField(tfResetCount, Integer
							.toString(connection.resetCount[0].getValue()));
				}
			}
			if (connection.versionDetected) {
				updateTextField(tfVersion, Integer.toString(connection.version));
			}
		}
	}

	// Connected :

	public void connected() {
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlModel.setVisible(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);

		// Placeholder until updateData sees modelDetected and versionDetected and replaces the
		// text.
		updateTextField(pnlModel.tfModel, "Определение...");
		updateTextField(pnlModel.tfVersion, "Определение...");

		repaint();
	}

	// Disconnected :

	public void disconnected(String error) {
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);

		pnlModel.setVisible(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		// The dialog is modal, so the controls are reset only after the user dismisses it.
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		// Clearing the reference re-enables the connect handler and makes updateData do nothing.
		connection = null;

		resetControls();

		repaint();
	}

	private void resetControls() {
		setTitle(TITLE);
		pnlModel.tfModel.setText("");
		pnlModel.tfVersion.setText("");
		pnlModel.tfResetCount.setText("");
		lblStatusRequests.setText("0");
		lblStatusErrors.setText("0");
		pnlNet.setVisible(false);
		pnl8UI8DI.setVisible(false);
		pnl8DI6DO.setVisible(false);
		pnlADI1.setVisible(false);
		pnlAO1.setVisible(false);
	}

	// ======================================================================================

	static void updateTextField(JTextField tf, String text) {
		// Skipping unchanged text avoids a reset of the field and its caret on every refresh.
		if (!text.equals(tf.getText())) // only set the text when it changed
		{
			tf.setText(text);
		}
	}

	/**
	 * The raw register value is divided by coeff and formatted with the given decimals. For
	 * example, 1234 with coeff 10 and 1 decimal gives "123.4". When showColor is set, the
	 * background turns green only when the formatted text is exactly "1", and the default colour
	 * is restored otherwise.
	 */
	static void updateRegister(JTextField tf, Register r, int coeff, int decimals,
			boolean showColor) {
		String txtValue = "-"; // default for unknown value
		if (r.isGood()) {
			txtValue = Utils.FormatDouble((double) r.getValue() / coeff, decimals);
		}
		if (showColor) {
			tf.setBackground("1".equals(txtValue) ? Color.GREEN
					: null);
		}
		String txtWrite = null;
		if (r.isWriting()) {
			txtWrite = Utils.FormatDouble((double) r.writingValue() / coeff, decimals);
		}
		updateRegisterText(tf, txtValue, txtWrite);
	}

	/**
	 * Combines two 16-bit registers into hi * 65536 + lo. For example, hi 1 and lo 5 gives 65541.
	 * If only one half is being written, the other half's writingValue still takes part in the
	 * pending value.
	 */
	static void updateRegister32(JTextField tf, Register rLo, Register rHi // long value
																			// (32-bit)
	) {
		// register value:
		String txtValue = "-"; // default for unknown value
		if (rLo.isGood() && rHi.isGood()) {
			double dblValue = rHi.getValue();
			dblValue *= 65536.;
			dblValue += rLo.getValue();
			txtValue = Utils.FormatDouble(dblValue, 0);
		}

		// settings value will be displayed separately :
		String txtWrite = null;
		if (rLo.isWriting() || rHi.isWriting()) { // any value written to any register
			double dblValue = rHi.writingValue();
			dblValue *= 65536.;
			dblValue += rLo.writingValue();
			txtWrite = Utils.FormatDouble(dblValue, 0);
		}
		updateRegisterText(tf, txtValue, txtWrite);
	}

	/**
	 * Shows a pending value beside the current one, with the arrow pointing from the new value
	 * toward the register. Right-aligned fields (see createRegViews) read "5 --> 3", and others
	 * read "3 <-- 5". An empty or null setText shows just the register text.
	 */
	static void updateRegisterText(JTextField tf, String regText, String setText) {
		String text = regText;
		if (!Utils.strEmpty(setText)) {
			if (tf.getHorizontalAlignment() == SwingConstants.RIGHT) {
				text = setText + " --> " + text;
			} else {
				text = text + " <-- " + setText;
			}
		}
		if (!text.equals(tf.getText())) // only set the text when it changed
		{
			tf.setText(text);
		}
	}

	public void updateData() {
		if (connection != null) {
			synchronized (connection) {
				pnlModel.updateData();
				lblStatusRequests.setText(Integer.toString(connection.requestsCount));
				lblStatusErrors.setText(Integer.toString(connection.errorsCount));

				// Panels stay hidden until both the model and the firmware version are known.
				boolean ready = connection.modelDetected && connection.versionDetected;

				// Visibility is set before the panels' updateData calls, because the panels shown
				// here skip their refresh while invisible. A panel made visible in this pass is
				// filled in on the same pass.
				pnlNet.setVisible(ready);

				pnl8UI8DI.setVisible(ready && connection.model == ConnectionThread.MODEL_8UI8DI);
				pnl8DI6DO.setVisible(ready && connection.model == ConnectionThread.MODEL_8DI6DO);
				pnlADI1.setVisible(ready && connection.model == ConnectionThread.MODEL_ADI1);
				pnlAO1.setVisible(ready && connection.model == ConnectionThread.MODEL_AO1);

				pnlNet.updateData();
				pnl8DI6DO.updateData();
				pnl8UI8DI.updateData();
				pnlADI1.updateData();
				pnlAO1.updateData();
			}
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Stops any running connection before exit. Switching to EXIT_ON_CLOSE inside the closing
	 * handler lets JFrame's default close handling, which runs after the listeners, end the
	 * application. The maximized state is saved so the next start restores it.
	 */
	public void windowClosing(WindowEvent e) {
		if (connection != null) {
			connection.stop();
		}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Main.props.saveBool(PROP_MAXIMIZE,
				(getExtendedState() == JFrame.MAXIMIZED_BOTH)
		);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	// ======================================================================================

	static JButton createWriteButton(ActionListener write) {
		JButton b = new JButton("Записать");
		b.addActionListener(write);
		return b;
	}

	static JTextField createRegView(int width) {
		JTextField tf = new JTextField(width);
		tf.setEditable(false);
		// Non-focusable, so keyboard focus moves only between the editable fields and combos.
		tf.setFocusable(false);
		return tf;
	}

	static RegComboBox createRegCombo(String[] items, KeyListener keys) {
		RegComboBox cbx = new RegComboBox(items);
		cbx.addKeyListener(keys);
		// Starts on index 0, which in the shown tables is the blank "no change" entry.
		cbx.setSelectedIndex(0);
		return cbx;
	}

	static JTextField createRegEdit(int width, KeyListener keys) {
		JTextField tf = new JTextField(width);
		tf.addKeyListener(keys);
		return tf;
	}

	/**
	 * A value outside the inclusive range is dropped silently, and the register is left untouched.
	 */
	static void writeReg(Register reg, int value, int min_inclusive, int max_inclusive) {
		if (value >= min_inclusive && value <= max_inclusive) {
			reg.writeValue(value);
		}
	}

	static void writeRegFromTF(Register reg, JTextField tf, int coeff, int min_inclusive,
			int max_inclusive) {
		// The field is cleared before any check, so invalid input is also discarded. A NaN result
		// from parsing stops the write. Otherwise the number is scaled by coeff and rounded before
		// the range check. For example, "12.5" with coeff 10 writes 125.
		double raw = Utils.StringToDouble(tf.getText());
		tf.setText("");
		if (Double.isNaN(raw)) {
			return;
		}
		int value = Utils.Round(raw * coeff);
		if (value < min_inclusive || value > max_inclusive) {
			return;
		}
		reg.writeValue(value);
	}

	static void writeRegFromTF32(Register regL, Register regH, JTextField tf // long value
																				// (32-bit)
	) {
		double raw = Utils.StringToDouble(tf.getText());
		tf.setText("");
		if (Double.isNaN(raw)) {
			return;
		}
		// Accepts 0..0xffffffff. For example, 70000 splits into low 70000 & 0xffff = 4464 and high
		// 70000 >>> 16 = 1, which reverses the combination in updateRegister32.
		long value = Math.round(raw);
		if (value < 0 || value > 0xffffffffl) {
			return;
		}
		regL.writeValue((int) (value & 0xffff));
		regH.writeValue((int) ((value >>> 16) & 0xffff));
	}

	// ======================================================================================

	static JTextField[] createRegViews(int count, int width) {
		JTextField[] tf = new JTextField[count];
		for (int i = 0; i < count; i++) {
			tf[i] = createRegView(width);
			// Right alignment makes updateRegisterText put the pending value on the left with a
			// "-->" arrow.
			tf[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return tf;
	}

	static JTextField[] createRegEdits(int count, int width, ActionListener write) {
		// One key handler is shared by every field in the returned array. All of them trigger the
		// same write listener.
		EditFieldKeysHandler keys = new EditFieldKeysHandler(write, null, null);
		JTextField[] tf = new JTextField[count];
		for (int i = 0; i < count; i++) {
			tf[i] = createRegEdit(width, keys);
		}
		return tf;
	}

	static RegComboBox[] createRegCombos(int count, String[] items, ActionListener write) {
		// As in createRegEdits, all combos in the array share one handler wrapping write, and each
		// starts on its blank entry.
		EditFieldKeysHandler keys = new EditFieldKeysHandler(write, null, null);
		RegComboBox[] cbx = new RegComboBox[count];
		for (int i = 0; i < count; i++) {
			cbx[i] = createRegCombo(items, keys);
		}
		return cbx;
	}

	// ======================================================================================

}
