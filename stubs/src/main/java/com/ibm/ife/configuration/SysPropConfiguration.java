/*
 * Stand-in for the maker's service framework (not available): the framework's settings, read from
 * ife_config.properties in the working directory, overlaid with the file named by the system property
 * "ife.config" when it is set (the tests' settings). A key is looked up as "<solution>.<key>".
 */
package com.ibm.ife.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SysPropConfiguration {
	private static SysPropConfiguration instance;
	private final Properties props = new Properties();

	private SysPropConfiguration() {
		load("ife_config.properties");
		String overlay = System.getProperty("ife.config");
		if (overlay != null) {
			load(overlay);
		}
	}

	private void load(String name) {
		InputStream in = null;
		try {
			in = new FileInputStream(name);
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized SysPropConfiguration getInstance() {
		if (instance == null) {
			instance = new SysPropConfiguration();
		}
		return instance;
	}

	public String getValue(String solution, String key, String defaultValue) {
		return props.getProperty(solution + "." + key, defaultValue);
	}
}
