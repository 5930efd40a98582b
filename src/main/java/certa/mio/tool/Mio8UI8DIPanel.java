/*
 * Builds a Swing panel for eight discrete inputs and eight universal inputs, read from the shared
 * ConnectionThread. tfDI and tfFilters hold 16 entries each: the first eight serve DI rows and the
 * next eight serve UI rows. The UI filter writer therefore stores its values in delays offset by
 * 8. Each write listener locks the connection, writes all eight editors and calls updateData,
 * which returns early while the panel is hidden.
 */
package certa.mio.tool;

import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class Mio8UI8DIPanel  extends JPanel {
	private static final long serialVersionUID = 1L;
	
	ActionListener writeDI = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			synchronized (th) {
				for (int i = 0; i < 8; i++) {
					MainFrame.writeRegFromTF(th.delays[i], tfSetFiltersDI[i], 1, 0, 32767);
				}
				updateData();
			}
		}
	};
	
	ActionListener writeUI = new ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ConnectionThread th = Main.frameInstance().connection;
			if (th == null)
				return;
			synchronized (th) {
				for (int i = 0; i < 8; i++) {
					// Channels are offset by 8. UI1 (i = 0) writes delays[8], which is the
					// register tfFilters[8] shows on the same row.
					MainFrame.writeRegFromTF(th.delays[i + 8], tfSetFiltersUI[i], 1, 0, 32767);
				}
				updateData();
			}
		}
	};
	
	JTextField[] tfDI = MainFrame.createRegViews(16, 4);
	/**
	 * Holds 24 fields in three groups of eight, one group per column. Index i is the T column of
	 * row UI(i+1), i+8 is the U column and i+16 is the R column.
	 */
	JTextField[] tfAI = MainFrame.createRegViews(24, 6);
	JTextField[] tfFilters = MainFrame.createRegViews(16, 10);
	JTextField[] tfSetFiltersDI = MainFrame.createRegEdits(8, 6, writeDI);
	JTextField[] tfSetFiltersUI = MainFrame.createRegEdits(8, 6, writeUI);
	
	protected JButton btnWriteDI = MainFrame.createWriteButton(writeDI);
	protected JButton btnWriteUI = MainFrame.createWriteButton(writeUI);
	
	public Mio8UI8DIPanel() {
		super(new MigLayout("", "", ""));

		JPanel pDI = new JPanel(new MigLayout("", "", ""));
		pDI.setBorder(BorderFactory.createTitledBorder("Дискретные входы"));
		pDI.add(new JLabel("Значение"), "span 2, al center");
		pDI.add(new JLabel("Фильтр, с"), "span 2, al center, wrap");
		
		// Uses only the first eight entries of tfDI and tfFilters. The UI loop below takes entries
		// 8 to 15.
		for (int i = 0; i < 8; i++) {
			pDI.add(new JLabel("DI" + (i + 1) + ": "), "al right");
			pDI.add(tfDI[i], "");
			pDI.add(tfFilters[i], "");
			pDI.add(tfSetFiltersDI[i], "wrap");
		}
		
		pDI.add(btnWriteDI, "skip 2, span 2");
		add(pDI, "");
		
		JPanel pUI = new JPanel(new MigLayout("", "", ""));
		pUI.setBorder(BorderFactory.createTitledBorder("Универсальные входы"));
		pUI.add(new JLabel("Значение"), "span 2, al center");
		pUI.add(new JLabel("Фильтр, с"), "al center");
		// skip 1 leaves the filter-editor column without a heading, so T sits over the first tfAI
		// column.
		pUI.add(new JLabel("T, °C"), "skip 1, al center");
		pUI.add(new JLabel("U, В"), "al center");
		pUI.add(new JLabel("R, Ом"), "al center, wrap");
		
		for (int i = 0; i < 8; i++) {
			pUI.add(new JLabel("UI" + (i + 1) + ": "), "al right");
			pUI.add(tfDI[i + 8], "");
			pUI.add(tfFilters[i + 8], "");
			pUI.add(tfSetFiltersUI[i], "");
			pUI.add(tfAI[i], "");
			pUI.add(tfAI[i + 8], "");
			pUI.add(tfAI[i + 16], "wrap");
		}
		
		// Each UI row starts with label, value, filter view and filter editor. skip 2 and span 2
		// put the button under the two filter cells.
		pUI.add(btnWriteUI, "skip 2, span 2");
		add(pUI, "");
	}
	
	public void updateData() {
		if (!isVisible())
			return;
		
		ConnectionThread th = Main.frameInstance().connection;		
		
		for (int i = 0; i < tfDI.length; i++) {
			MainFrame.updateRegister(tfDI[i], th.digitalInputs[i], 1, 0, true);
		}

		for (int i = 0; i < tfFilters.length; i++) {
			MainFrame.updateRegister(tfFilters[i], th.delays[i], 1, 0, false);
		}
		
		for (int i = 0; i < 8; i++) {
			MainFrame.updateRegister(tfAI[i], th.analogInputs[i], 10, 1, false);
		}
		
		// The U group, indices 8 to 15, is read with 100 and 2. The T and R groups use 10 and 1.
		for (int i = 8; i < 16; i++) {
			MainFrame.updateRegister(tfAI[i], th.analogInputs[i], 100, 2, false);
		}
		
		for (int i = 16; i < 24; i++) {
			MainFrame.updateRegister(tfAI[i], th.analogInputs[i], 10, 1, false);
		}
	}
}
