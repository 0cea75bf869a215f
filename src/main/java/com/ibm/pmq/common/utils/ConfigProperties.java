/*
 * Reads single settings from per-name properties files, caching each loaded file in a static map
 * keyed by the requested name. A file under /usr/pmq/config is preferred when it exists; otherwise
 * Config_<name>.properties is opened relative to the working directory, and a null or empty name
 * reads the pm file. A missing or empty value returns defaultValue, as does an unreadable file,
 * whose error is printed.
 */
package com.ibm.pmq.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class ConfigProperties {
	private static HashMap<String,Properties> propMap = new HashMap<String,Properties>();
	public static String getPropertyValue(String serverName,String propertyKey,String defaultValue){
		String returnValue="";
		// An empty cached set is not reused, so a file with no entries is read again on every
		// call.
		if(propMap.containsKey(serverName) && !propMap.get(serverName).isEmpty()){
			returnValue =propMap.get(serverName).getProperty(propertyKey);
		}else{
			FileInputStream in=null;
			String tailPropertyName=serverName;
			if(serverName==null||serverName.isEmpty()){
				tailPropertyName="pm";
			}
			try {
				Properties p = new Properties();
				if(isCustomizedConfig(tailPropertyName)){
					in =  new FileInputStream(getCustomizedConfig(tailPropertyName).replace("..", ""));
				}else{
					in =  new FileInputStream("Config_"+tailPropertyName+".properties");
				}
				p.load(in);
				propMap.put(serverName, p);
				returnValue=p.getProperty(propertyKey);
			
			} catch (IOException e1) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			}
		}
		if(returnValue==null||"".equalsIgnoreCase(returnValue)){
			returnValue = defaultValue;
		}
		return returnValue;
	}
	
	public static boolean isCustomizedConfig(String serverName){
		if(serverName==null){
			return false;
		}
		File custFile=new File(getCustomizedConfig(serverName).replace("..",""));
		if(custFile.exists()){
			return true;			
		}
		return false;
	}
	public static String getCustomizedConfig(String serverName){
		return "/usr/pmq/config/Config_"+serverName+".properties";
	}
}
