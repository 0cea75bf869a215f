/*
 * Reads "pc" group settings, with a fallback to environment variables, and reads a whole UTF-8
 * file into a string. The two static methods are independent and share only the logger.
 */
package com.ibm.pmq.common.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class ParameterUtil {
	
	private static final String CLASS_NAME = ParameterUtil.class.getName();
	protected static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	
	public static String getConfigParameter(String key){
		String value = ConfigProperties.getPropertyValue("pc", key, null);
		if(value == null || value.trim().isEmpty()){
			// fall back to the environment when the config file has no value
			if (key != null && !key.isEmpty()){
				// The environment variable is looked up under the same name as the config key.
				value = System.getenv(key.replace("", ""));
			}
			// This is logged whenever the config file lacks the key, even if the environment
			// supplied a value.
			LOGGER.info("plz define in pc_config file: " + key);
		}
		LOGGER.info("key: " + value);
		return value;
	};
	
	public static String getParameterFromFile(String fileName){
		BufferedReader bufferReader = null;
		String retrunStr = "";
		try	{
			char[] charBuffer = new char[100];
			bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
			StringBuffer stringbuff = new StringBuffer("");
			int length =0;
			// The file is read in 100-char chunks. The substring(0, length) keeps stale characters
			// from a previous, longer chunk out of a short final read.
			while ((length = bufferReader.read(charBuffer)) != -1) {
				stringbuff.append(String.valueOf(charBuffer).substring(0, length));
			}
			retrunStr = stringbuff.toString();
		} catch (IOException e1) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
		} finally {
			try {
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retrunStr;
	};
}
