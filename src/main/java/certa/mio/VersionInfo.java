package certa.mio;

import java.io.InputStream;
import java.util.Properties;

/**
 * The program's version, taken from the pom when the build copies version.properties.
 */
public class VersionInfo {
	public static final String shortString = load();

	private static String load() {
		Properties props = new Properties();
		try (InputStream in = VersionInfo.class.getResourceAsStream("version.properties")) {
			props.load(in);
		} catch (Exception e) {
			Utils.ProcessException(e, false);
		}
		return props.getProperty("version", "?");
	}
}
