/*
 * Static helpers for building comma-separated strings and JSON snippets, splitting JSON arrays,
 * writing temporary files, and managing the IoT data collector process through shell commands. The
 * process helpers work as a pair: getProcessIdByName finds a PID in ps output, and
 * exeStartIotDataCollector kills that PID and runs the start script.
 */
package com.ibm.pq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.PCUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

public class CommonStrProcessor
{		
	public static String appendJobJarNames(String mastHostName, String dfsMasterPort, String[] jarNames)
	{
		String retStr = "";
		
		for(String jarfile: jarNames)
		{
			retStr += "," + "hdfs://" + mastHostName + ":" + dfsMasterPort + "/user/qews/QEWS/"+ jarfile;			
		}
		
		// Drops the comma added before the first entry; with no jar names the string is empty and
		// substring(1) throws StringIndexOutOfBoundsException.
		retStr = retStr.substring(1);
		
		return retStr;
	}
	
	
	/**
	 * Joins the elements' toString values with commas, so [x, y] gives "x,y".
	 */
	public static String JSONArray2String(JSONArray paramJsonArray)
	{
	  String returnStr = "";
	  if(paramJsonArray.isEmpty())
	  {
	    return returnStr;
	  }
	  else
	  {
	    for(Object strObject : paramJsonArray)
	    {
	      returnStr += "," + strObject.toString();
	    }
	    return returnStr.substring(1);
	  }
	}
	
	/**
	 * "a,b" gives ["a","b"]; String.split drops trailing empty pieces.
	 */
	public static JSONArray string2JSONArray(String paramStr)
	{
	  JSONArray returnJsonArray = new JSONArray();
    String[] strList = paramStr.split(",");
    returnJsonArray.addAll(Arrays.asList(strList));
    return returnJsonArray;
	}
	
	public static String getGroupJsonStr(String objStr, String typeStr)
	{
	  return "{\"object\":\""+objStr+"\",\"type\":\""+typeStr+"\"}";
	}
	
	/**
	 * Returns the first token of the first ps x line that contains both the name and "java
	 * -classpath", which is the PID column; it returns an empty string if nothing matches or the
	 * command fails.
	 */
	public static String getProcessIdByName(String processName)
	{
	  String returnStr = "";
    Process process = null;
    BufferedReader br = null;
    try
    {
      // single-quoted so the shell treats the name as plain text
      String cmd[] = { "/bin/sh", "-c", "ps x|grep '" + processName.replace("'", "'\\''") + "'" };
      process = Runtime.getRuntime().exec(cmd);
      br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuffer stringbuff = new StringBuffer("");
      int length = 0;
      String[] processStrList = new String[0];
      char[] charBuffer = new char[100];
      // Only the first length chars of each chunk are kept, because the buffer still holds chars
      // from the previous read.
      while ((length = br.read(charBuffer)) != -1)
      {
        stringbuff.append(String.valueOf(charBuffer).substring(0, length));
      }
      // Splits on carriage returns if any appear, otherwise on newlines; output with neither
      // leaves the list empty.
      if(stringbuff.indexOf("\r")>0)
      {
        processStrList = stringbuff.toString().split("\r");
      }
      else if (stringbuff.indexOf("\n")>0)
      {
        processStrList = stringbuff.toString().split("\n");
      }
      for(String processStr : processStrList)
      {
        if(! processStr.contains("java -classpath"))
        {
          continue;
        }
        else
        {
          returnStr = processStr.trim().replace("\n", "").replace("\r", "");
          // trim removes the padding ps puts before short PIDs, so the text before the first space
          // is the PID.
          returnStr = returnStr.substring(0, returnStr.indexOf(" "));
          System.out.println(returnStr);
          break;
        }
      }
      process.destroy();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return returnStr;
  }
	
	public static void exeStartIotDataCollector(String oldPid)
	{
	  List<String> tenantLst = PCUtils.getTenantList("pq"); 
	  String tenantStr = "";
	  if(tenantLst!=null && tenantLst.size()>=1)
	  {
	    // List.toString gives "[t1, t2]"; stripping the brackets and spaces yields "t1,t2" as one
	    // script argument.
	    tenantStr = tenantLst.toString().substring(1, tenantLst.toString().length()-1);
	    tenantStr = tenantStr.replace(" ", "");
	  }
	  SysPropConfiguration spc;
    spc = SysPropConfiguration.getInstance();
    System.out.println(("socket server starting"));
    String exeCmd = "";
    String classPath = spc.getValue("pq","data_collector_lib", "");
    String isPremRelease = ConfigProperties.getPropertyValue("pq","is_prem", "false");
    String scriptFile = System.getProperty("user.dir") + "/lib/configuration/start_iot_datacollector.sh";
    // On-premises installs read the classpath from data_collector_lib_prem and the script from
    // configuration/ instead of lib/configuration/.
    if("true".equals(isPremRelease))
    {
      classPath = spc.getValue("pq","data_collector_lib_prem", "");
      scriptFile = System.getProperty("user.dir")+"/configuration/start_iot_datacollector.sh";
    }
    
    String chmodCmd="chmod +x "+scriptFile;
    if(oldPid != null && ! oldPid.isEmpty())
    {
      chmodCmd = chmodCmd+"&kill -9 '"+oldPid.replace("'", "'\\''")+"'";
    }
    exeCmd = "bash " + scriptFile + " pq " + classPath+ " "+tenantStr;
    System.out.println(exeCmd);
    String etlCommand[] = { "/bin/sh", "-c", (chmodCmd) };
    try
    {
      Runtime run = Runtime.getRuntime();
      // Waits for chmod and kill before launching the script; the launch itself is not waited on.
      run.exec(etlCommand).waitFor();
      run.exec(exeCmd.replace("",""));
    }
    catch(Exception e1)
    {
      e1.printStackTrace();
    }
	}
	
	/**
	 * Writes fileStr in the platform default charset to java.io.tmpdir and returns only the file
	 * name: 8 random chars from 0-9 and A-Z, an underscore, then the current milliseconds.
	 */
	public static String createNewFile(String fileStr)
	{
	  OutputStream outputStream = null;
	  String neFileName = RandomStringUtils.random(8, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ")
              + "_" + System.currentTimeMillis();
	  try
	  {
	    String folder = System.getProperty("java.io.tmpdir");
      File newParamFile = new File(folder + "/" + neFileName);
	    if (!newParamFile.exists())
      {
        newParamFile.createNewFile();
      }
      newParamFile.setExecutable(true, false);
      newParamFile.setReadable(true, false);
	    
      outputStream = new BufferedOutputStream(new FileOutputStream(newParamFile));
      outputStream.write(fileStr.getBytes());
      outputStream.flush();
	    
	  } catch (Exception e1)
	    {
	      e1.printStackTrace();
	    } 
	    finally
	    {
	      try 
	      {
	        if (outputStream != null) 
	        {
	          outputStream.close();
	        }
	      } catch (IOException e) 
	      {
	        e.printStackTrace();
	      }
	    }
	  return neFileName;
	}
	
  /**
   * Consecutive chunks of size/splitNum elements, with the last one taking the rest: 10 items
   * split 3 ways gives 3, 3 and 4. A splitNum of zero throws ArithmeticException.
   */
  public static List<JSONArray> splitJSONArray(JSONArray sourArray, Integer splitNum)
  {
    List<JSONArray> returnList = new ArrayList<JSONArray>();
    int interval = sourArray.size() / splitNum;
    int shiftOffset = 0;
    for (int i = 1; i <= splitNum; i++)
    {
      if(i != splitNum)
      {
        JSONArray tmpArray = new JSONArray();
        tmpArray.addAll(sourArray.subList(shiftOffset, interval * i));
        returnList.add(tmpArray);
        shiftOffset = interval * i;
      }
      else
      {
        JSONArray tmpArray = new JSONArray();
        tmpArray.addAll(sourArray.subList(shiftOffset, sourArray.size()));
        returnList.add(tmpArray);
      }
    }
    return returnList;
  }
}
