/*
 * Loads settings from the named file once, when it exists, and keeps them in memory; each saveBool
 * sets one key and rewrites the whole file from memory, so keys loaded earlier are kept.
 */
package certa.mio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a properties file in the working directory. Each save writes the file at once.
 */
public class PropertiesFile {
	private final File file;
	private final Properties props = new Properties();

	public PropertiesFile(String fileName) {
		file = new File(fileName);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// A failed read is only logged, which leaves no keys, so every getter returns its
				// default.
				Utils.ProcessException(e, false);
			}
		}
	}

	public boolean getBool(String key, boolean defaultValue) {
		String value = props.getProperty(key);
		// Any text other than true, in any case, reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void saveBool(String key, boolean value) {
		props.setProperty(key, Boolean.toString(value));
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Utils.ProcessException(e, false);
		}
	}
}
