/*
 * Stand-in for the maker's service framework (not available): the framework's settings, read from the
 * properties file named by the system property "ife.config" (default ife_config.properties in the working
 * directory, then on the class path). A key is looked up as "<solution>.<key>".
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
		String name = System.getProperty("ife.config", "ife_config.properties");
		InputStream in = null;
		try {
			if (new java.io.File(name).isFile()) {
				in = new FileInputStream(name);
			} else {
				in = SysPropConfiguration.class.getClassLoader().getResourceAsStream("ife_config.properties");
			}
			if (in != null) {
				props.load(in);
			}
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
