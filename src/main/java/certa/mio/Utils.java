package certa.mio;

import java.net.URL;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the program: error reporting, resources and number conversions.
 */
public class Utils {
	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	/**
	 * Logs the exception. With showDialog it is also shown in an error dialog, so this must then
	 * be called on the event thread.
	 */
	public static void ProcessException(Throwable e, boolean showDialog) {
		log.error("Exception", e);
		if (showDialog) {
			String text = e.getMessage();
			if (strEmpty(text))
				text = e.getClass().getSimpleName();
			JOptionPane.showMessageDialog(null, text, "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
	}

	// A resource shipped in the jar, by its path from the jar's root
	public static URL getResource(String name) {
		return Utils.class.getClassLoader().getResource(name);
	}

	// Always with a '.' separator: 123.4 for 1234 / 10 with 1 decimal, "1" for 1.0 with 0
	public static String FormatDouble(double value, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}

	// NaN for empty or unparsable text
	public static double StringToDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return Double.NaN;
		}
	}

	// Half up; values beyond the int range stay at its ends
	public static int Round(double value) {
		return (int) Math.floor(value + 0.5);
	}

	public static boolean strEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
