/*
 * Lets a test thread drive the Swing windows as a user would: edt and run execute code on the
 * event thread and wait for it, waitFor polls a condition there, and start, openConnect, connect
 * and takeError find the frame and dialogs and act on them. They must be called off the event
 * thread, because invokeAndWait cannot be called from it. dropFirstProbe and frame relay Modbus
 * TCP traffic so that an answer can be lost.
 */
package certa.mio.tool;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from a test thread, the way a user would.
 */
class Gui {

	/**
	 * A checked exception from the task is wrapped, and invokeAndWait then hands it to the caller
	 * as an InvocationTargetException.
	 */
	static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static void run(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/**
	 * Checks the condition on the event thread every 50 ms and fails the test after 15 seconds.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * The socket closes before the method returns, so the caller gets a port number with nothing
	 * bound to it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// A Modbus TCP hop to the module's port that drops the connection at the first probe of input
	// registers 0..23, as a lost answer would
	static int dropFirstProbe(int port) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		AtomicBoolean dropped = new AtomicBoolean();
		// Serves one master connection at a time, opening a new socket to the module for each one.
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket master = server.accept();
						Socket module = new Socket(server.getInetAddress(), port)) {
					while (true) {
						byte[] request = frame(master);
						// Skips the six-byte header and the unit id, so the bytes are the function
						// code (4, read input registers), the start address and the count.
						byte[] pdu = Arrays.copyOfRange(request, 7, 12);
						// getAndSet lets only the first matching request be dropped; later probes
						// pass through.
						if (Arrays.equals(pdu, new byte[] { 4, 0, 0, 0, 24 })
								&& !dropped.getAndSet(true))
							break;
						module.getOutputStream().write(request);
						master.getOutputStream().write(frame(module));
					}
				} catch (IOException e) {
					// The master closed: wait for its next connection
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	// One Modbus TCP frame: the header, then as many bytes as it gives
	static byte[] frame(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] frame = new byte[6 + 256];
		in.readFully(frame, 0, 6);
		// Bytes 4 and 5 give, big-endian, the count of bytes after the header; 0x00 0x06, for
		// example, reads six more bytes.
		int length = (frame[4] & 0xff) << 8 | frame[5] & 0xff;
		in.readFully(frame, 6, length);
		return Arrays.copyOf(frame, 6 + length);
	}

	// Starts the program as main() does and waits for its frame
	static MainFrame start(String... args) throws Exception {
		MainFrame old = Main.frameInstance();
		// Static fields outlive a test, so a calibration flag left by a -cal start is cleared
		// first.
		Main.calibration = false;
		Main.main(args);
		// The previous test's frame may still be the registered instance, so the wait asks for a
		// new one.
		waitFor("the frame", () -> Main.frameInstance() != old && Main.frameInstance().isShowing());
		return Main.frameInstance();
	}

	// What the window's close box does, without leaving the test JVM
	static void close(MainFrame frame) throws Exception {
		run(() -> {
			// Calls the frame's close handler directly; ConnectTest shows that it saves the
			// maximize setting.
			frame.windowClosing(null);
			frame.dispose();
		});
	}

	static Consumer<CommSettingsPanel> tcp(int port, boolean rtuOverTcp) {
		return p -> {
			(rtuOverTcp ? p.rbRtuOverTcp : p.rbTcp).setSelected(true);
			p.tfHost.setText("localhost");
			p.tfTcpPort.setText(Integer.toString(port));
		};
	}

	static ConnectDialog openConnect(MainFrame frame) throws Exception {
		// Uses invokeLater because the click opens a modal dialog, which would block invokeAndWait
		// until the dialog closed.
		SwingUtilities.invokeLater(frame.btnConnect::doClick);
		AtomicReference<ConnectDialog> dialog = new AtomicReference<>();
		waitFor("the connect dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof ConnectDialog && w.isShowing())
					dialog.set((ConnectDialog) w);
			return dialog.get() != null;
		});
		return dialog.get();
	}

	/**
	 * Returns right after the click, without waiting for the connection.
	 */
	static void connect(MainFrame frame, Consumer<CommSettingsPanel> settings) throws Exception {
		ConnectDialog dialog = openConnect(frame);
		run(() -> {
			settings.accept(dialog.panel);
			dialog.btnConnect.doClick();
		});
	}

	static void connectAndWait(MainFrame frame, Consumer<CommSettingsPanel> settings,
			String model) throws Exception {
		connect(frame, settings);
		waitFor("model " + model, () -> model.equals(frame.pnlModel.tfModel.getText())
				&& frame.pnlNet.isShowing());
	}

	// Closes the error dialog that is showing and returns its text
	static String takeError() throws Exception {
		AtomicReference<JDialog> dialog = new AtomicReference<>();
		waitFor("an error dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					Container pane = ((JDialog) w).getContentPane();
					// showMessageDialog puts its JOptionPane first in the dialog's content pane,
					// which tells an error dialog apart from ConnectDialog.
					if (pane.getComponentCount() > 0 && pane.getComponent(0) instanceof JOptionPane)
						dialog.set((JDialog) w);
				}
			return dialog.get() != null;
		});
		return edt(() -> {
			JOptionPane pane = (JOptionPane) dialog.get().getContentPane().getComponent(0);
			dialog.get().dispose();
			return String.valueOf(pane.getMessage());
		});
	}
}
