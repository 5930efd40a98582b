/*
 * Builds a Swing panel that shows eight discrete inputs and six discrete outputs from the shared
 * ConnectionThread, with editors for input filters, output states, auto-reset times and
 * EEPROM-save flags. Each write listener locks the connection, writes every row's editor into the
 * matching register array, and then calls updateData to refresh the read-only views. updateData
 * does nothing while the panel is hidden. Otherwise it copies each register into its view field.
 */
package certa.mio.tool;

import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class Mio8UI6DOPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	// Index 0 is left blank; the selected index minus one is the register value
	private static String[] ON_OFF = {"", "ВЫКЛ", "ВКЛ"};
	ActionListener writeDI = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			// Holding the ConnectionThread monitor across the loop and the refresh means other
			// code that synchronizes on the same object cannot see a partly written set of
			// filters.
			synchronized (th) {
				for (int i = 0; i < 8; i++) {
					MainFrame.writeRegFromTF(th.delays[i], tfSetFiltersDI[i], 1, 0, 32767);
				}
				updateData();
			}
		}
	};
	
	ActionListener writeCoils = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			synchronized (th) {
				for (int i = 0; i < cbxSetCoils.length; i++) {
					// The register value is the selected index minus one. ВЫКЛ at index 1 writes 0
					// and ВКЛ at index 2 writes 1. The combo is then set back to the blank entry,
					// so the editor is empty after each write.
					MainFrame.writeReg(th.coils[i], cbxSetCoils[i].getSelectedIndex() - 1, 0, 1);
					cbxSetCoils[i].setSelectedIndex(0);
				}
				updateData();
			}
		}
	};
	
	ActionListener writeSaveDO = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			synchronized (th) {
				for (int i = 0; i < cbxSetSaveDO.length; i++) {
					// Uses the same index-to-value mapping as the coil writer, applied to saveDO.
					MainFrame.writeReg(th.saveDO[i], cbxSetSaveDO[i].getSelectedIndex() - 1, 0, 1);
					cbxSetSaveDO[i].setSelectedIndex(0);
				}
				updateData();
			}
		}
	};
	
	ActionListener writeTimesDO = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			synchronized (th) {
				for (int i = 0; i < tfSetTimesDO.length; i++) {
					// Passes 10 where the other writers pass 1. updateData also reads timesDO with
					// 10, so both directions use the same factor.
					MainFrame.writeRegFromTF(th.timesDO[i], tfSetTimesDO[i], 10, 0, 32767);
				}
				updateData();
			}
		}	
	};
	
	/**
	 * Each array's length must match the row loops: the constructor and updateData index the DI
	 * arrays up to 7 and the DO arrays up to 5.
	 */
	JTextField[] tfDI = MainFrame.createRegViews(8, 4);
	JTextField[] tfFilters = MainFrame.createRegViews(8, 10);
	
	JTextField[] tfCoils = MainFrame.createRegViews(6, 8);
	JTextField[] tfSaveDO = MainFrame.createRegViews(6, 8);
	JTextField[] tfTimesDO = MainFrame.createRegViews(6, 10);
	/**
	 * Field initializers run in textual order, so the listener fields above already hold their
	 * objects when these editors and buttons receive them. The listener bodies read these arrays
	 * only when an action fires, after construction.
	 */
	JTextField[] tfSetFiltersDI = MainFrame.createRegEdits(8, 6, writeDI);
	RegComboBox[] cbxSetCoils = MainFrame.createRegCombos(6, ON_OFF, writeCoils);
	RegComboBox[] cbxSetSaveDO = MainFrame.createRegCombos(6, ON_OFF, writeSaveDO);
	JTextField[] tfSetTimesDO = MainFrame.createRegEdits(6, 8, writeTimesDO);
	
	protected JButton btnWriteDI = MainFrame.createWriteButton(writeDI);
	protected JButton btnWriteCoils = MainFrame.createWriteButton(writeCoils);
	protected JButton btnWriteSaveDO = MainFrame.createWriteButton(writeSaveDO);
	protected JButton btnWriteTimesDO = MainFrame.createWriteButton(writeTimesDO);
	
	public Mio8UI6DOPanel() {
		super(new MigLayout("", "", ""));
		
		JPanel pDI = new JPanel(new MigLayout("", "", ""));
		pDI.setBorder(BorderFactory.createTitledBorder("Дискретные входы"));
		pDI.add(new JLabel("Значение"), "span 2, al center");
		pDI.add(new JLabel("Фильтр, с"), "span 2, al center, wrap");
		
		for (int i = 0; i < 8; i++) {
			pDI.add(new JLabel("DI" + (i + 1) + ": "), "al right");
			pDI.add(tfDI[i], "");
			pDI.add(tfFilters[i], "");
			pDI.add(tfSetFiltersDI[i], "wrap");
		}
		
		// Each DI row has four cells: label, value, filter view and filter editor. skip 2 passes
		// the label and value, and span 2 places the button under the two filter cells.
		pDI.add(btnWriteDI, "skip 2, span 2");
		add(pDI, "");
		
		JPanel pDO = new JPanel(new MigLayout("", "", ""));
		pDO.setBorder(BorderFactory.createTitledBorder("Дискретные выходы"));
		pDO.add(new JLabel("Значение"), "span 2, skip 1, al center");
		pDO.add(new JLabel("Автосброс, с"), "span 2, al center");
		pDO.add(new JLabel("Сохранять в EEPROM"), "span 2, al center, wrap");
		
		for (int i = 0; i < 6; i++) {
			pDO.add(new JLabel("DO" + (i + 1) + ": "), "al right");
			pDO.add(tfCoils[i], "");
			pDO.add(cbxSetCoils[i], "");
			pDO.add(tfTimesDO[i], "");
			pDO.add(tfSetTimesDO[i], "");
			pDO.add(tfSaveDO[i], "");
			pDO.add(cbxSetSaveDO[i], "wrap");
		}
		
		// skip 1 passes the label column. Each button then spans the two cells of its group: coil
		// view and combo, time view and editor, and save view and combo.
		pDO.add(btnWriteCoils, "skip 1, span 2");
		pDO.add(btnWriteTimesDO, "span 2");
		pDO.add(btnWriteSaveDO, "span 2");
		add(pDO, "");
	}
	
	public void updateData() {
		// The write listeners call this too, so a write made while the panel is hidden still goes
		// through but leaves the views unrefreshed.
		if (!isVisible())
			return;
		
		ConnectionThread th = Main.frameInstance().connection;		
		
		for (int i = 0; i < tfDI.length; i++) {
			MainFrame.updateRegister(tfDI[i], th.digitalInputs[i], 1, 0, true);
		}

		for (int i = 0; i < tfFilters.length; i++) {
			MainFrame.updateRegister(tfFilters[i], th.delays[i], 1, 0, false);
		}

		for (int i = 0; i < 6; i++) {
			MainFrame.updateRegister(tfCoils[i], th.coils[i], 1, 0, false);
			// Reads timesDO with 10 and 1, matching the factor of 10 used by writeTimesDO.
			MainFrame.updateRegister(tfTimesDO[i], th.timesDO[i], 10, 1, false);
			MainFrame.updateRegister(tfSaveDO[i], th.saveDO[i], 1, 0, false);
		}
	}
}
