package certa.mio.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import certa.mio.Utils;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog over the main frame that asks for the connection settings.
 */
public class ConnectDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	CommSettingsPanel panel = new CommSettingsPanel();
	ErrorLabel lblError = new ErrorLabel(" ");
	JButton btnConnect = new JButton("Подключить"),
			btnCancel = new JButton("Отмена");
	private boolean accepted = false;

	private ConnectDialog() {
		super(Main.frameInstance(), "Подключение", true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLayout(new MigLayout("", "[grow]", ""));
		add(panel, "wrap");
		add(lblError, "wrap");
		add(btnConnect, "split 2, al right");
		add(btnCancel, "");
		getRootPane().setDefaultButton(btnConnect);

		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String error = check();
				if (error != null) {
					// The dialog stays open, so the input can be corrected
					lblError.setText(error);
					return;
				}
				accepted = true;
				dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	// The input error, or null when the settings can be used
	private String check() {
		if (panel.isRtu() && Utils.strEmpty(panel.getPortName()))
			return "Не указан порт";
		if (!panel.isRtu()) {
			if (Utils.strEmpty(panel.getTcpHost()))
				return "Не указан хост";
			try {
				panel.getTcpPort();
			} catch (NumberFormatException e) {
				return "TCP порт должен быть числом";
			}
		}
		int id = 0;
		try {
			id = panel.getDeviceId();
		} catch (NumberFormatException e) {
		}
		if (id < 1 || id > 247)
			return "Адрес должен быть от 1 до 247";
		return null;
	}

	/**
	 * Blocks until the dialog is closed. Returns the settings on Подключить, null on Отмена or
	 * close.
	 */
	public static CommSettingsPanel showDialog() {
		ConnectDialog dialog = new ConnectDialog();
		dialog.setVisible(true);
		return dialog.accepted ? dialog.panel : null;
	}
}
