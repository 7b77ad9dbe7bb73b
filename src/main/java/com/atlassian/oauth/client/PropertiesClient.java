/*
 * Reads the client's settings as a name-to-value map: the built-in defaults, overwritten key by
 * key by any entries of config.properties in the working directory.
 */
package com.atlassian.oauth.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the Jira OAuth client: "config.properties" in the working folder when it exists,
 * over the defaults.
 */
public class PropertiesClient {

	public static final String JIRA_HOME = "jira_home";

	private static final String FILE_PATH = "config.properties";

	private static final Map<String, String> DEFAULT_PROPERTY_VALUES = Map.of(JIRA_HOME, "http://localhost:8080");

	public Map<String, String> getPropertiesOrDefaults() {
		// A fresh HashMap on each call, since the Map.of defaults cannot be written into.
		Map<String, String> values = new HashMap<>(DEFAULT_PROPERTY_VALUES);
		File file = new File(FILE_PATH);
		if (file.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// An unreadable file gives the defaults alone, never a partial load.
				return values;
			}
			for (String name : properties.stringPropertyNames()) {
				values.put(name, properties.getProperty(name));
			}
		}
		return values;
	}

}
