/*
 * Builds a Swing panel for eight discrete inputs and eight universal inputs, showing and writing
 * device registers held by the shared ConnectionThread. updateData fills the display fields from
 * the thread's register arrays. Each group of edit fields shares one listener with its write
 * button; the listener stages writes into those registers under the thread's monitor and then
 * refreshes. The universal-input calibration column, with its ADC codes and command buttons, is
 * built only when Main.calibration is set, and updateData checks the same flag before touching
 * those buttons.
 */
package certa.mio.tool;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MioADI1Panel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Stages delays for DI1 to DI8 into ct.delays[0..7] from the edit fields, passing factor 1 and
     * limits 0 to 32767 to writeRegFromTF. The connection's monitor is held across all eight
     * writes and the refresh, so other code synchronized on it sees the group as one step. Nothing
     * happens when there is no connection.
     */
    ActionListener writeDelaysDI = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    for (int i = 0; i < 8; i++)
                        MainFrame.writeRegFromTF(ct.delays[i],
                                tfSetDelaysDI[i], 1, 0, 32767);
                    updateData();
                }
            }
        }
    };
    /**
     * Same as writeDelaysDI, but the universal-input delays sit in the upper half of ct.delays:
     * the UI3 edit (i = 2) goes to ct.delays[10].
     */
    ActionListener writeDelaysUI = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    for (int i = 0; i < 8; i++)
                        MainFrame.writeRegFromTF(ct.delays[i + 8],
                                tfSetDelaysUI[i], 1, 0, 32767);
                    updateData();
                }
            }
        }
    };
    /**
     * Writes the eight debounce filters with factor 100 and limits 0 to 100; updateData shows the
     * same registers with factor 100 and two decimals, so the edit and the display use matching
     * scale arguments.
     */
    ActionListener writeFiltersDI = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    for (int i = 0; i < 8; i++)
                        MainFrame.writeRegFromTF(ct.filters[i],
                                tfSetFiltersDI[i], 100, 0, 100);
                    updateData();
                }
            }
        }
    };
    /**
     * Each counter spans two registers: for counter i the odd register i*2+1 is passed first and
     * the even one i*2 second, so DI4 (i = 3) uses counters[7] and counters[6]. updateData reads
     * them in the same order.
     */
    ActionListener writeCounters = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    for (int i = 0; i < 8; i++)
                        MainFrame
                        .writeRegFromTF32(ct.counters[i * 2 + 1],
                                ct.counters[i * 2],
                                tfSetCounters[i]);
                    updateData();
                }
            }
        }
    };

    /**
     * Indices 0 to 7 are the DI states; 8 to 15 are the UI closed states shown in the
     * universal-input section.
     */
    JTextField[] tfDI = MainFrame.createRegViews(16, 3);
    /**
     * Six blocks of eight fields: UI channel i uses i, i+8, i+16, i+24, i+32 and i+40. The
     * constructor and updateData choose each block's column and scaling separately.
     */
    JTextField[] tfAI = MainFrame.createRegViews(48, 5);
    JTextField[] tfADC = MainFrame.createRegViews(8, 5);

    /**
     * Like tfDI, indices 0 to 7 hold DI delays and 8 to 15 hold UI delays, matching ct.delays.
     */
    JTextField[] tfDelays = MainFrame.createRegViews(16, 8);
    JTextField[] tfFilters = MainFrame.createRegViews(8, 10);
    JTextField[] tfCounters = MainFrame.createRegViews(8, 12);
    JTextField[] tfSetDelaysDI = MainFrame.createRegEdits(8, 4, writeDelaysDI);
    JTextField[] tfSetDelaysUI = MainFrame.createRegEdits(8, 4, writeDelaysUI);
    JTextField[] tfSetFiltersDI = MainFrame.createRegEdits(8, 4,
            writeFiltersDI);
    JTextField[] tfSetCounters = MainFrame.createRegEdits(8, 8, writeCounters);
    protected JButton btnWriteFltDI = MainFrame.createWriteButton(writeFiltersDI);
    protected JButton btnWriteDI = MainFrame.createWriteButton(writeDelaysDI);
    protected JButton btnWriteUI = MainFrame.createWriteButton(writeDelaysUI);
    protected JButton btnWriteCounters = MainFrame.createWriteButton(writeCounters);

    /**
     * These are filled only in calibration mode; otherwise every element stays null.
     */
    protected JButton[] btnCalV = new JButton[8];
    protected JButton[] btnCalPtMin = new JButton[8];
    protected JButton[] btnCalPtMax = new JButton[8];
    protected JButton[] btnCalNtcMin = new JButton[8];
    protected JButton[] btnCalNtcMax = new JButton[8];

    public MioADI1Panel() {
        super(new MigLayout("", "", ""));
        JPanel comp;
        add(comp = new JPanel(new MigLayout("", "", "")),
                "wrap");
        comp.setBorder(BorderFactory
                .createTitledBorder("Дискретные входы"));

        comp.add(new JLabel("Значение"), "span 2, al center");
        comp.add(new JLabel("Фильтр дребезга, с"), "span 2, al center");
        comp.add(new JLabel("Задержка, с"), "span 2, al center");
        comp.add(new JLabel("Счетчик импульсов"), "span 2, al center, wrap");
        for (int i = 0; i < 8; i++) {
            comp.add(new JLabel("DI" + (i + 1) + ": "), "al right");
            comp.add(tfDI[i], "");
            comp.add(tfFilters[i], "");
            comp.add(tfSetFiltersDI[i], "");
            comp.add(tfDelays[i], "");
            comp.add(tfSetDelaysDI[i], "");
            comp.add(tfCounters[i], "");
            comp.add(tfSetCounters[i], "wrap");
        }
        comp.add(btnWriteFltDI, "skip 2, span 2, al right");
        comp.add(btnWriteDI, "span 2, al right");
        comp.add(btnWriteCounters, "span 2, al right");

        // The column gaps separate the label, state and delay columns, the 0-10V column, the two
        // Pt1000 columns, the three NTC columns and the columns after them.
        add(comp = new JPanel(new MigLayout("", "[][][][]20[]20[][]20[][][]20[][][][][]", "")),
                "");
        comp.setBorder(BorderFactory
                .createTitledBorder("Универсальные входы"));
        // The two empty labels pad the first header row across the five leading columns, so the
        // Pt1000 and NTC captions land over their fields.
        comp.add(new JLabel(""), "span 4, al center");
        comp.add(new JLabel(""), "al center");
        comp.add(new JLabel("Pt1000"), "span 2, al center");
        comp.add(new JLabel("NTC"), "span 3, al center, wrap");
        comp.add(new JLabel("Замкнут"), "span 2, al center");
        comp.add(new JLabel("Задержка зам/раз, с"), "span 2, al center");
        comp.add(new JLabel("0-10В"), "al center");
        comp.add(new JLabel("°C"), "al center");
        comp.add(new JLabel("Ом"), "al center");
        comp.add(new JLabel("1.8k °C"), "al center");
        comp.add(new JLabel("10k °C"), "al center");
        // The row wraps here only when the calibration headers will not follow.
        comp.add(new JLabel("кОм"), "al center" + (Main.calibration ? "" : ", wrap"));
        if (Main.calibration) {
            comp.add(new JLabel("АЦП"), "al center");
            comp.add(new JLabel("КАЛИБРОВКА"), "span 5, al center, wrap");
        }
        for (int i = 0; i < 8; i++) {
            comp.add(new JLabel("UI" + (i + 1) + ": "), "al right");
            comp.add(tfDI[i + 8], "");
            comp.add(tfDelays[i + 8], "");
            comp.add(tfSetDelaysUI[i], "");
            // The field order follows the header labels: tfAI[i+8] under 0-10В, then tfAI[i] and
            // tfAI[i+16] under Pt1000 (°C, Ом), then tfAI[i+40], tfAI[i+24] and tfAI[i+32] under
            // NTC (1.8k °C, 10k °C, кОм).
            comp.add(tfAI[i + 8], "");
            comp.add(tfAI[i], "");
            comp.add(tfAI[i + 16], "");
            comp.add(tfAI[i + 40], "");
            comp.add(tfAI[i + 24], "");
            comp.add(tfAI[i + 32], Main.calibration ? "" : ", wrap");
            if (Main.calibration) {
                comp.add(tfADC[i], "");
                // Each button carries its channel and a fixed command number (3, 1, 2, 5, 4 in
                // this row), so moving a button in the layout does not change what it sends.
                comp.add(btnCalV[i] = new JButton(new CalibrateCommand(
                        "U=10В", i, 3)), "");
                comp.add(btnCalPtMin[i] = new JButton(new CalibrateCommand(
                        "Pt -40°C", i, 1)), "");
                comp.add(btnCalPtMax[i] = new JButton(new CalibrateCommand(
                        "Pt +140°C", i, 2)), "");
                comp.add(btnCalNtcMax[i] = new JButton(new CalibrateCommand(
                        "NTC R∞", i, 5)), "");
                comp.add(btnCalNtcMin[i] = new JButton(new CalibrateCommand(
                        "NTC 842.7 Ом", i, 4)), "wrap");
            }
        }
        comp.add(btnWriteUI, "skip 2, span 2, al right");
    }

    /**
     * Colours the button green and enables it only when the value lies in min..max inclusive, and
     * in that case also marks okTf cyan. Outside the range it resets and disables the button but
     * leaves okTf alone, because updateData has just cleared it. Example: value 4450 with range
     * 4380..4520 enables the Pt -40°C button.
     */
    void updateCalButton(JButton button, Register reg, int min, int max,
            JTextField okTf) {
        int v = reg.getValue();
        if (v >= min && v <= max) {
            button.setBackground(Color.GREEN);
            button.setEnabled(true);
            if (okTf != null) okTf.setBackground(Color.CYAN);
        } else {
            button.setBackground(null);
            button.setEnabled(false);
        }
    }

    /**
     * Does nothing while the panel is hidden. The 0-10V block (8 to 15) and the kOhm block (32 to
     * 39) use factor 100 with two decimals, and the other tfAI blocks use 10 with one. Only the DI
     * states pass true as the last argument.
     */
    public void updateData() {
        if (!isVisible()) return;
        ConnectionThread ct = Main.frameInstance().connection;
        for (int i = 0; i < tfDI.length; i++)
            MainFrame.updateRegister(tfDI[i],
                    ct.digitalInputs[i], 1, 0, true);
        for (int i = 0; i < tfDelays.length; i++)
            MainFrame.updateRegister(tfDelays[i],
                    ct.delays[i], 1, 0, false);
        for (int i = 0; i < tfFilters.length; i++)
            MainFrame.updateRegister(tfFilters[i],
                    ct.filters[i], 100, 2, false);
        for (int i = 0; i < tfCounters.length; i++)
            MainFrame.updateRegister32(tfCounters[i],
                    ct.counters[i * 2 + 1], ct.counters[i * 2]);
        for (int i = 0; i < 8; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 10, 1, false);
        for (int i = 8; i < 16; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 100, 2, false);
        for (int i = 40; i < 48; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 10, 1, false);
        for (int i = 24; i < 32; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 10, 1, false);
        for (int i = 16; i < 24; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 10, 1, false);
        for (int i = 32; i < 40; i++)
            MainFrame.updateRegister(tfAI[i],
                    ct.analogInputs[i], 100, 2, false);
        // The calibration buttons exist only in this mode, so returning here keeps the loop away
        // from the null btnCal elements.
        if (!Main.calibration) return;
        for (int i = 0; i < 8; i++) {
            Register reg = ct.adcCodes[i];
            MainFrame.updateRegister(tfADC[i], reg, 1, 0, false);
            // A bad ADC read leaves this channel's highlights and buttons as the previous refresh
            // set them.
            if (!reg.isGood()) continue;
            // Clears this channel's own fields: i, i+8, ... i+40
            for (int j = i; j < tfAI.length; j += 8)
                tfAI[j].setBackground(null);
            // Enable each calibration button only while the raw ADC code is within its expected range
            updateCalButton(btnCalV[i], reg, 6400, 7400, tfAI[i + 8]);
            // The Pt min and Pt max buttons both target tfAI[i+16]; their ranges do not overlap,
            // so at most one of them turns it cyan.
            updateCalButton(btnCalPtMin[i], reg, 4380, 4520, tfAI[i + 16]);
            updateCalButton(btnCalPtMax[i], reg, 8000, 8175, tfAI[i + 16]);
            updateCalButton(btnCalNtcMin[i], reg, 2780, 2920, tfAI[i + 32]);
            // The NTC R∞ range has no result field to highlight.
            updateCalButton(btnCalNtcMax[i], reg, 7800, 7990, null);
        }
    }

    /**
     * Button action that sends one calibration command for one UI channel.
     */
    class CalibrateCommand extends AbstractAction {
        private static final long serialVersionUID = 1L;
        final int index;
        final int command;

        CalibrateCommand(String name, int index_, int cmd) {
            super(name);
            index = index_;
            command = cmd;
        }

        public void actionPerformed(ActionEvent e) {
            ConnectionThread ct = Main.frameInstance().connection;
            if (ct != null) {
                synchronized (ct) {
                    // The password and the command are staged in the same locked block, password
                    // first. With command 2 and index 5, the command register receives 2*256+5 =
                    // 517.
                    ct.calibrPwd.writeValue(1967);
                    // High byte: calibration command, low byte: channel index
                    ct.calibrCmd.writeValue(command * 256 + index);
                    updateData();
                }
            }
        }
    }
}
