/*
 * Each test builds a MioModule of one model, presets its tables, connects over Modbus TCP and
 * waits for the model name. It then checks that the panel shows the preset values and that values
 * typed and written reach the module's registers and coils. Several checks assert right after a
 * click that no write is pending, which shows that the input was refused.
 */
package certa.mio.tool;

import static certa.mio.tool.Gui.edt;
import static certa.mio.tool.Gui.run;
import static certa.mio.tool.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.MioModule.COIL;
import static standin.MioModule.DISCRETE;
import static standin.MioModule.HOLDING;
import static standin.MioModule.INPUT;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.MioModule;

/**
 * Each model panel, the network settings and calibration mode (-cal), read from and written to
 * the module stand-in.
 */
class PanelsTest {
	MainFrame frame;
	MioModule module;

	@AfterEach
	void tearDown() throws Exception {
		Gui.close(frame);
		module.stop();
	}

	/**
	 * Starts the module on a free port, then the program with args such as -cal, and connects to
	 * the module.
	 */
	void connect(String name, String... args) throws Exception {
		int port = Gui.freePort();
		module.start(port, false);
		frame = Gui.start(args);
		Gui.connectAndWait(frame, Gui.tcp(port, false), name);
	}

	static void waitText(JTextField tf, String text) throws Exception {
		waitFor("'" + text + "'", () -> text.equals(tf.getText()));
	}

	void waitModule(String table, int address, int value) throws Exception {
		waitFor(table + " " + address + " = " + value, () -> module.get(table, address) == value);
	}

	@Test
	void netParamsAreReadAndWritten() throws Exception {
		module = new MioModule(4);
		connect("AO-1");
		MainFrame.NetParamsPanel net = frame.pnlNet;
		waitText(net.tfNetParity, "NO");
		run(() -> {
			net.tfSetNetId.setText("5");
			net.cbxSetNetSpeed.setSelectedItem("19200");
			net.cbxSetNetParity.setSelectedItem("EVEN");
			net.cbxSetNetStopBits.setSelectedItem("1");
			net.btnWrite.doClick();
		});
		// The four network settings go to holding registers 0 to 3, with EVEN expected as 1.
		waitModule(HOLDING, 0, 5);
		waitModule(HOLDING, 1, 19200);
		waitModule(HOLDING, 2, 1);
		waitModule(HOLDING, 3, 1);
		waitText(net.tfNetParity, "EVEN");
		waitText(net.tfNetSpeed, "19200");

		// Blank combos, an empty field and an address out of range write nothing
		run(() -> net.btnWrite.doClick());
		run(() -> {
			net.tfSetNetId.setText("300");
			net.btnWrite.doClick();
		});
		// With no write pending on any of the four, both clicks are shown to have been refused.
		ConnectionThread ct = frame.connection;
		assertFalse(edt(() -> ct.netId.isWriting() || ct.netSpeed.isWriting()
				|| ct.netParity.isWriting() || ct.netStopBits.isWriting()));
	}

	@Test
	void panel8UI8DIIsFoundByProbingAndShowsInputs() throws Exception {
		module = new MioModule(1);
		module.set(DISCRETE, 9, 1); // UI2 closed
		module.set(INPUT, 0, 253); // UI1 T
		module.set(INPUT, 8, 1234); // UI1 U
		module.set(INPUT, 16, 1000); // UI1 R
		module.set(HOLDING, 4, 2); // DI1 filter
		int port = Gui.freePort();
		module.start(port, false);
		frame = Gui.start();
		// The first probe gets no answer, so the model is probed again
		Gui.connectAndWait(frame, Gui.tcp(Gui.dropFirstProbe(port), false), "8UI.8DI");
		Mio8UI8DIPanel p = frame.pnl8UI8DI;
		// Each kind of input is shown in its own unit: 253 shows as 25.3, 1234 as 12.34 and 1000
		// as 100.0.
		waitText(p.tfAI[0], "25.3");
		waitText(p.tfAI[8], "12.34");
		waitText(p.tfAI[16], "100.0");
		waitText(p.tfFilters[0], "2");
		waitText(p.tfDI[9], "1");
		// A closed input is shown green.
		assertEquals(Color.GREEN, edt(p.tfDI[9]::getBackground));

		run(() -> {
			p.tfSetFiltersUI[0].setText("7");
			p.btnWriteUI.doClick();
		});
		// The UI filters follow the eight DI filters that start at holding 4, so UI1's filter is
		// holding 12 and is shown in tfFilters[8].
		waitModule(HOLDING, 12, 7);
		waitText(p.tfFilters[8], "7");
	}

	@Test
	void panel8DI6DOWritesOutputsTimesAndSaveFlags() throws Exception {
		module = new MioModule(2);
		module.set(DISCRETE, 0, 1);
		connect("8DI.6DO");
		Mio8UI6DOPanel p = frame.pnl8DI6DO;
		waitText(p.tfDI[0], "1");
		run(() -> {
			p.tfSetFiltersDI[0].setText("3");
			p.btnWriteDI.doClick();
			p.cbxSetCoils[2].setSelectedItem("ВКЛ");
			p.btnWriteCoils.doClick();
			p.tfSetTimesDO[0].setText("1.5");
			p.btnWriteTimesDO.doClick();
			p.cbxSetSaveDO[5].setSelectedItem("ВКЛ");
			p.btnWriteSaveDO.doClick();
		});
		waitModule(HOLDING, 4, 3);
		waitModule(COIL, 2, 1);
		// A time of 1.5 is stored in tenths as 15, and the save flag of DO6 (index 5) is coil
		// 1005.
		waitModule(HOLDING, 20, 15);
		waitModule(COIL, 1005, 1);
		waitText(p.tfTimesDO[0], "1.5");
		waitText(p.tfCoils[2], "1");

		run(() -> {
			p.cbxSetCoils[2].setSelectedItem("ВЫКЛ");
			p.btnWriteCoils.doClick();
		});
		// ВЫКЛ writes the coil back to 0.
		waitModule(COIL, 2, 0);
	}

	@Test
	void panelADI1ShowsSignedInputsAndWritesFiltersDelaysCounters() throws Exception {
		module = new MioModule(3);
		module.set(DISCRETE, 8, 1); // UI1 closed
		module.set(INPUT, 8, 550); // UI1 0-10 V
		module.set(INPUT, 16, -400); // UI1 Pt1000 at -40 °C
		module.set(HOLDING, 31, 40000); // counter DI2, low word above 32767
		connect("ADI-1");
		MioADI1Panel p = frame.pnlADI1;
		waitText(p.tfDI[8], "1");
		// 550 shows as 5.50, -400 is read sign-extended and shows as -40.0, and the counter
		// register 40000 is read unsigned.
		waitText(p.tfAI[8], "5.50");
		waitText(p.tfAI[16], "-40.0");
		waitText(p.tfCounters[1], "40000");

		run(() -> {
			p.tfSetFiltersDI[0].setText("0.25");
			p.btnWriteFltDI.doClick();
			p.tfSetDelaysDI[1].setText("3");
			p.btnWriteDI.doClick();
			p.tfSetDelaysUI[0].setText("4");
			p.btnWriteUI.doClick();
			p.tfSetCounters[0].setText("70000");
			p.btnWriteCounters.doClick();
		});
		// A filter of 0.25 is stored in hundredths as 25.
		waitModule(HOLDING, 20, 25);
		waitModule(HOLDING, 5, 3);
		waitModule(HOLDING, 12, 4);
		// 70000 spans two registers: 28 holds 1 and 29 holds 4464, since 1 × 65536 + 4464 = 70000.
		waitModule(HOLDING, 28, 1);
		waitModule(HOLDING, 29, 4464);
		waitText(p.tfFilters[0], "0.25");
		waitText(p.tfCounters[0], "70000");
	}

	@Test
	void panelAO1WritesOutputsInRange() throws Exception {
		module = new MioModule(4);
		connect("AO-1");
		MioAO1Panel p = frame.pnlAO1;
		// Enter in a field writes the whole group
		run(() -> {
			p.tfSetAO[0].setText("5.5");
			p.tfSetAO[1].setText("13");
			p.tfSetAO[1].dispatchEvent(new KeyEvent(p.tfSetAO[1], KeyEvent.KEY_TYPED, 0, 0,
					KeyEvent.VK_UNDEFINED, '\n'));
		});
		// 13 is out of range, so that output is not written, while 5.5 goes to holding 4 as 550
		// and holding 5 stays 0.
		assertFalse(edt(frame.connection.analogOutputs[1]::isWriting));
		waitModule(HOLDING, 4, 550);
		waitText(p.tfAO[0], "5.50");
		assertEquals(0, module.get(HOLDING, 5));
	}

	@Test
	void calibrationADI1ButtonFollowsAdcCodeAndSendsCommand() throws Exception {
		module = new MioModule(3);
		module.set(INPUT, 1100, 7000); // UI1: in the 10 V range
		module.set(INPUT, 1101, 100); // UI2: outside every range
		connect("ADI-1", "-cal");
		assertTrue(edt(() -> frame.getTitle().endsWith("КАЛИБРОВКА")));
		MioADI1Panel p = frame.pnlADI1;
		waitFor("UI1 U=10В enabled", () -> p.btnCalV[0].isEnabled());
		// An ADC code inside a range enables that range's button and turns the field cyan; UI2's
		// code 100 lies in no range, so all of its buttons stay disabled.
		assertEquals(Color.CYAN, edt(p.tfAI[8]::getBackground));
		assertFalse(edt(() -> p.btnCalV[1].isEnabled() || p.btnCalPtMin[1].isEnabled()
				|| p.btnCalNtcMax[1].isEnabled()));

		run(p.btnCalV[0]::doClick);
		// The test expects the command in holding registers 1099 and 1100.
		waitModule(HOLDING, 1099, 1967);
		waitModule(HOLDING, 1100, 3 * 256 + 0);

		// Once the code leaves the range, the button and its highlight go
		module.set(INPUT, 1100, 100);
		waitFor("UI1 U=10В disabled", () -> !p.btnCalV[0].isEnabled()
				&& !Color.CYAN.equals(p.tfAI[8].getBackground()));
	}

	@Test
	void calibrationAO1DacCodesAreWrittenInRange() throws Exception {
		module = new MioModule(4);
		module.set(HOLDING, 1101, 1500);
		connect("AO-1", "-cal");
		MioAO1Panel p = frame.pnlAO1;
		waitText(p.tfDAC[1], "1500");
		run(() -> {
			p.tfSetDAC[0].setText("1000");
			p.tfSetDAC[1].setText("3000");
			p.btnWriteDAC.doClick();
		});
		// 3000 is refused for DAC2, so 1101 keeps 1500, while 1000 is written for DAC1.
		assertFalse(edt(frame.connection.dacCodes[1]::isWriting));
		waitModule(HOLDING, 1099, 1967);
		waitModule(HOLDING, 1100, 1000);
		assertEquals(1500, module.get(HOLDING, 1101));
	}
}
