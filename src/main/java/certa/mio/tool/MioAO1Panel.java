/*
 * Builds a Swing panel for four analog outputs, shown from and written to registers held by the
 * shared ConnectionThread. The writeAO and writeDAC listeners stage writes while holding the
 * connection's monitor and then call updateData, which refreshes the displays only while the panel
 * is visible. The DAC code fields and their write button are laid out only in calibration mode,
 * and updateData reads DAC codes only in that mode.
 */
package certa.mio.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MioAO1Panel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Stages outputs AO1 to AO4 with factor 100 and limits 0 to 1200; updateData shows the same
     * registers with factor 100 and two decimals.
     */
    ActionListener writeAO = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    for (int i = 0; i < 4; i++)
                        MainFrame.writeRegFromTF(ct.analogOutputs[i],
                                tfSetAO[i], 100, 0, 1200);
                    updateData();
                }
            }
        }
    };
    /**
     * Stages the calibration password first, then raw DAC codes limited to 0..2047, all under one
     * lock.
     */
    ActionListener writeDAC = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    ct.calibrPwd.writeValue(1967);
                    for (int i = 0; i < 4; i++)
                        MainFrame.writeRegFromTF(ct.dacCodes[i],
                                tfSetDAC[i], 1, 0, 2047);
                    updateData();
                }
            }
        }
    };

    JTextField[] tfAO = MainFrame.createRegViews(4, 8);
    JTextField[] tfSetAO = MainFrame.createRegEdits(4, 4, writeAO);
    JTextField[] tfDAC = MainFrame.createRegViews(4, 8);
    JTextField[] tfSetDAC = MainFrame.createRegEdits(4, 4, writeDAC);
    protected JButton btnWriteAO = MainFrame.createWriteButton(writeAO);
    protected JButton btnWriteDAC = MainFrame.createWriteButton(writeDAC);

    public MioAO1Panel() {
        super(new MigLayout("", "", ""));
        JPanel comp;
        add(comp = new JPanel(new MigLayout("", "", "")),
                "");
        comp.setBorder(BorderFactory
                .createTitledBorder("Аналоговые выходы"));

        // Without calibration the header row ends after the value caption; otherwise the
        // calibration caption shares that row.
        comp.add(new JLabel("Значение, В"), "skip 1, span 2, al center"
                + (Main.calibration ? "" : ", wrap"));
        if (Main.calibration) {
            comp.add(new JLabel("Калибровка"), "span 2, al center, wrap");
        }
        for (int i = 0; i < 4; i++) {
            comp.add(new JLabel("AO" + (i + 1) + ": "), "al right");
            comp.add(tfAO[i], "");
            comp.add(tfSetAO[i], Main.calibration ? "" : "wrap");
            if (Main.calibration) {
                comp.add(tfDAC[i], "");
                comp.add(tfSetDAC[i], "wrap");
            }
        }
        comp.add(btnWriteAO, "skip 1, span 2, al right");
        if (Main.calibration) {
            comp.add(btnWriteDAC, "span 2, al right");
        }
    }

    public void updateData() {
        if (!isVisible()) return;
        ConnectionThread ct = Main.frameInstance().connection;
        for (int i = 0; i < tfAO.length; i++)
            MainFrame.updateRegister(tfAO[i],
                    ct.analogOutputs[i], 100, 2, false);
        // The DAC fields are never laid out outside calibration mode, so they are not refreshed
        // then.
        if (!Main.calibration) return;
        for (int i = 0; i < tfDAC.length; i++)
            MainFrame.updateRegister(tfDAC[i],
                    ct.dacCodes[i], 1, 0, false);
    }
}
