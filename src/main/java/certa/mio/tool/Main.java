/*
 * Entry point: a first argument of -cal turns on calibration mode, then MainFrame is built and
 * shown on the Swing event thread.
 */
package certa.mio.tool;

import certa.mio.PropertiesFile;
import certa.mio.Utils;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main implements Runnable {
    public static final PropertiesFile props = new PropertiesFile("miotool.properties");
    /**
     * Null until run has created the frame, so frameInstance returns null before then.
     */
    private static MainFrame fr = null;
    public static boolean calibration = false;

    public static MainFrame frameInstance() {
        return fr;
    }

    public void run() {
        try {
            // Calibration mode keeps the default look and feel.
            if (!calibration)
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            fr = new MainFrame();
            fr.setVisible(true);
        } catch (Throwable ex) {
            Utils.ProcessException(ex, true);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0)
            calibration = "-cal".equals(args[0]);
        SwingUtilities.invokeLater(new Main());
    }
}
