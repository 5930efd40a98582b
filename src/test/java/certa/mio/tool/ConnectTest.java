/*
 * Runs the program against a MioModule listening on a free local port and checks the intro screen,
 * each transport, disconnecting and the connection errors. Each test sets only the fields it
 * needs, and tearDown closes the frame before it stops the module and the socat process.
 */
package certa.mio.tool;

import static certa.mio.tool.Gui.edt;
import static certa.mio.tool.Gui.run;
import static certa.mio.tool.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import certa.mio.PropertiesFile;
import standin.MioModule;

/**
 * Start, connect over each transport, disconnect, and the connection's error paths.
 */
class ConnectTest {
	MainFrame frame;
	MioModule module;
	Process socat;

	@AfterEach
	void tearDown() throws Exception {
		if (frame != null)
			Gui.close(frame);
		if (module != null)
			module.stop();
		if (socat != null)
			socat.destroy();
	}

	/**
	 * Presets input registers 1000 and 1002 so that the tests can expect 12 and 5 in the version
	 * and reset-count fields, and returns the port the module listens on.
	 */
	int startModule(int model, boolean rtuOverTcp) throws Exception {
		int port = Gui.freePort();
		module = new MioModule(model);
		module.set(MioModule.INPUT, 1000, 12); // version
		module.set(MioModule.INPUT, 1002, 5); // reset count
		module.start(port, rtuOverTcp);
		return port;
	}

	@Test
	void startShowsIntroAndKeepsMaximizedState() throws Exception {
		// Removed so that the start does not depend on settings left by an earlier run.
		new File("miotool.properties").delete();
		frame = Gui.start();
		assertTrue(edt(() -> frame.pnlIntro.isShowing() && frame.btnConnect.isEnabled()));
		run(() -> frame.setExtendedState(JFrame.NORMAL));
		Gui.close(frame);
		// true is passed as the default here, so false can only come from the state written when
		// the frame closed.
		assertFalse(new PropertiesFile("miotool.properties").getBool(MainFrame.PROP_MAXIMIZE, true));

		frame = Gui.start();
		assertNotEquals(JFrame.MAXIMIZED_BOTH, (int) edt(frame::getExtendedState));
	}

	@Test
	void connectsByTcpShowsModuleAndReconnects() throws Exception {
		int port = startModule(3, false);
		frame = Gui.start();
		Gui.connectAndWait(frame, Gui.tcp(port, false), "ADI-1");
		waitFor("version and reset count", () -> "12".equals(frame.pnlModel.tfVersion.getText())
				&& "5".equals(frame.pnlModel.tfResetCount.getText()));
		assertTrue(edt(() -> frame.getTitle().contains("localhost:" + port)));

		// The request count keeps rising while connected, which shows that polling runs, and the
		// error count stays at 0.
		int requests = edt(() -> Integer.parseInt(frame.lblStatusRequests.getText()));
		waitFor("more requests", () -> Integer.parseInt(frame.lblStatusRequests.getText()) > requests);
		assertEquals("0", edt(frame.lblStatusErrors::getText));

		run(frame.btnDisconnect::doClick);
		waitFor("the intro", () -> frame.pnlIntro.isShowing() && frame.btnConnect.isEnabled());
		Gui.connectAndWait(frame, Gui.tcp(port, false), "ADI-1");
	}

	@Test
	void connectsByRtuOverTcpAndBySerialRtu() throws Exception {
		// The module uses RTU framing over TCP here, which lets socat below bridge it to a pseudo
		// terminal.
		int port = startModule(3, true);
		frame = Gui.start();
		Gui.connectAndWait(frame, Gui.tcp(port, true), "ADI-1");
		run(frame.btnDisconnect::doClick);
		waitFor("the intro", () -> frame.btnConnect.isEnabled());

		// socat makes a serial port whose other end is the module's RTU over TCP port
		Path tty = Files.createTempDirectory("mio").resolve("ttyMIO");
		socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0",
				"tcp:localhost:" + port).inheritIO().start();
		waitFor("the pty", () -> Files.exists(tty));
		// A new dialog's panel keeps its defaults, RTU at 9600 baud with parity NO and two stop
		// bits, which gives the status text checked next; only the port is set.
		Gui.connectAndWait(frame, p -> p.cbxPort.setSelectedItem(tty.toString()), "ADI-1");
		assertTrue(edt(() -> frame.lblStatusPort.getText().contains(tty + " 9600 NO 2")));
	}

	@Test
	void reportsInputErrorsUnreachableAndIncompatibleDevices() throws Exception {
		frame = Gui.start();
		ConnectDialog dialog = Gui.openConnect(frame);
		// Nothing listens on this port, so connecting to it fails.
		int closedPort = Gui.freePort();
		run(() -> {
			Gui.tcp(closedPort, false).accept(dialog.panel);
			// 300 is above the 247 limit, so the dialog stays open and shows the error.
			dialog.panel.tfDeviceId.setText("300");
			dialog.btnConnect.doClick();
		});
		assertTrue(edt(() -> dialog.isShowing() && dialog.lblError.getText().contains("247")));
		run(() -> {
			dialog.panel.tfDeviceId.setText("1");
			dialog.btnConnect.doClick();
		});
		assertTrue(Gui.takeError().contains("localhost:" + closedPort));
		waitFor("Подключить again", () -> frame.btnConnect.isEnabled() && frame.connection == null);

		// The test expects model 0 to be reported as incompatible and the connection to be
		// dropped.
		int port = startModule(0, false);
		Gui.connect(frame, Gui.tcp(port, false));
		assertEquals("Подключено несовместимое устройство", Gui.takeError());
		waitFor("the intro", () -> frame.pnlIntro.isShowing() && frame.connection == null);
	}
}
