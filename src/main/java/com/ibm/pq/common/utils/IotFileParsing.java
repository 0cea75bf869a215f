/*
 * Finds each tenant's IoT raw data records, checks that every file exists in HDFS, and writes file
 * and notification status rows. It then submits up to two Spark file-parser jobs per tenant, one
 * for partial files and one for full files. Control flows from iotFileChecking to handleIotFile
 * for each tenant, then to callFileParser for each non-empty list. callFileParser either launches
 * the job at once or records it as waiting in the job queue, depending on current queue counts.
 * Exceptions are caught and printed in the two outer methods and are never rethrown.
 */
package com.ibm.pq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.IotReceiveDataDao;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

public class IotFileParsing {
	/**
	 * Because handleIotFile catches its own exceptions, a failure for one tenant does not stop the
	 * loop over the remaining tenants; an empty tenant list only logs and returns.
	 */
	public static void iotFileChecking (String serviceName, boolean newFileFlag, boolean batchFileFlag, String orgIdFilter) {
		try {
			List<String> tenantlst = TenantUserDao.getTenantLst(serviceName);
			System.out.println(tenantlst.toString());
			if (tenantlst.isEmpty()) {
				System.out.println("no tenant found, exited and nothing posted.");
				return;
			}
			
			for (String tenant : tenantlst) {
				handleIotFile (tenant, newFileFlag, batchFileFlag, orgIdFilter);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The two lists collect per-file JSON entries across the whole loop, so nothing is submitted
	 * until every record has been examined or the loop breaks.
	 */
	public static void handleIotFile(String tenant, boolean newFileFlag, boolean batchFileFlag, String orgIdFilter) {
		JSONArray newFileList = new JSONArray();
		JSONArray fullFileList = new JSONArray();
		JSONObject newFileParserParams = new JSONObject();
		JSONObject fullFileParserParams = new JSONObject();
		
		try {
			IotReceiveDataDao iotReceiveDataDao = new IotReceiveDataDao();
			FileConfigDao fileConfigDao = new FileConfigDao();
			NotificationDao notificationDao = new NotificationDao();
			
			
			JSONArray fileList = iotReceiveDataDao.getIotReceiveDataFiles(tenant, newFileFlag, batchFileFlag, orgIdFilter);
			// A null list signals a lookup failure; an empty list simply skips the loop, and no
			// parser job is started.
			if (fileList == null) {
				ProcessJobReturnMsg.systemPrintLogMsg("Got exception when getting file list for tenant " + tenant);
				return;
			}
			
			String mastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "iopnode.example");
			String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
			String hdfsHostInfo = "hdfs://" + mastHostName + ":" + dfsMasterPort;
			String rootFilePath = "/user/" + tenant + "/PQ/RAW/";
	
			for (int index = 0; index < fileList.size(); index++) {
				// Each array element is a JSON string, not an object, so it is parsed first.
				JSONObject mapObj = JSONObject.parse((String)fileList.get(index));
				
				String rowkey = "";
				String orgId = "";
				String deviceType = "";
				String cycleStart = "";
				String produceTime = "";
				if (mapObj.containsKey("rowKey"))
					rowkey = mapObj.get("rowKey").toString();
				if (mapObj.containsKey("org_id"))
					orgId = mapObj.get("org_id").toString();
				if (mapObj.containsKey("device_type"))
					deviceType = mapObj.get("device_type").toString();
				if (mapObj.containsKey("cycle_start_time"))
					cycleStart = mapObj.get("cycle_start_time").toString();
				if (mapObj.containsKey("produce_time"))
					produceTime = mapObj.get("produce_time").toString();
				
				// The row key must hold the user ID, one separator character and a 13-digit
				// millisecond value: "u1_1600000000000" gives userId "u1" and millisecond
				// "1600000000000". A key shorter than 14 characters throws before the field check
				// below, and the catch at the end abandons the rest of this tenant.
				String userId = rowkey.substring(0, rowkey.length() - 14);
				String millisecond = rowkey.substring(rowkey.length() - 13);
				// Records missing any of the four fields are skipped without logging or status
				// changes.
				if (orgId.equals("") || deviceType.equals("") || cycleStart.equals("") || produceTime.equals("")) {
					continue;
				}
				
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMddHHmmss.SSS");
				Date d = new Date();
				d.setTime(Long.parseLong(millisecond));
				// The user-facing name is built from the row key's millisecond in the JVM's
				// default time zone, not from the produce_time field.
				String fileNameUser = orgId + "_" + deviceType + "_" + sdf2.format(d) + ".csv";
				
				// the PQ rawdata file path: IOT/<userId>/<orgId>/<deviceType>/<cycleStart>/<millisecond>
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// cycle_start_time must match yyyyMMddHHmmss; otherwise a ParseException ends
				// processing for this tenant, and no parser job is submitted.
				Date cycleStartDate = sdf.parse(cycleStart);
				Date now = new Date();
				String fileNamePQ = "IOT/" + userId + "/" + orgId + "/" + deviceType + "/" + cycleStart + "/" + millisecond;
				
				SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				String formattedProducedTime = sdf3.format(d);
				
				// check if raw data file exist. If not, remove the rowkey from table iot_receive_data, file_config and stop checking further files
				String hdfsFile = hdfsHostInfo + rootFilePath + fileNamePQ;
				HDFSOperation hdfsOperation = new HDFSOperation();
				// When the raw file is missing, both status rows are deleted and both branches
				// break out of the loop. Later records are not examined in this run, but files
				// already collected are still sent to the parser.
				if (!hdfsOperation.checkHDFSFile(tenant, hdfsFile)) {
					ProcessJobReturnMsg.systemPrintLogMsg("File does not exist: " + hdfsFile);
					if (iotReceiveDataDao.deleteIotReceiveData(tenant, rowkey)) {
						ProcessJobReturnMsg.systemPrintLogMsg("Removed record in table iot_receive_data for file: " + rowkey + "," + hdfsFile);
					} else {
						ProcessJobReturnMsg.systemPrintLogMsg("Failed to remove record in table iot_receive_data for file: " + rowkey + "," + hdfsFile);		
					}
					List<String> rowkeyList = new ArrayList<String>();
					rowkeyList.add(rowkey);
					if (fileConfigDao.deleteFileConfig(tenant, rowkeyList)) {
						ProcessJobReturnMsg.systemPrintLogMsg("Removed record in table file_config for file: " + rowkey + "," + hdfsFile);
						break;
					} else {
						ProcessJobReturnMsg.systemPrintLogMsg("Failed to remove record in table file_config for file: " + rowkey + "," + hdfsFile + ". The record may not exist in the table yet.");		
						break;
					}
				}
				
				// In new-file mode every record gets a file_config row and a notification, then is
				// routed by age.
				if (newFileFlag) {
					boolean fullFileFlag = false;
					// 24 * 3600 * 1000 is 86,400,000 ms and fits in an int. A cycle that started
					// 30 hours ago counts as full; one that started 2 hours ago is partial.
					if (now.getTime() - cycleStartDate.getTime() >= 24 * 3600 * 1000) { 
						// a file is full file
						fullFileFlag = true;
					}
					
					// Update file_config for new IoT raw data files
					Map<String, String> fileInfoMap = new HashMap<String, String>();
					fileInfoMap.put("file_name_pq", fileNamePQ);
					fileInfoMap.put("file_name_user", fileNameUser);
					fileInfoMap.put("upload_status","Collecting & Parsing...");
					fileInfoMap.put("upload_time", formattedProducedTime);
					fileConfigDao.putFileConfig(tenant, rowkey, fileInfoMap, null);
					
					// update notification table
					Map<String, String> noticParamMap = new HashMap<String, String>();
					String messageContent ="PQ-I-0004#["+ fileNameUser +"]#" + "A new file " + fileNameUser + " is created for collecting IoT data. ";

					Long updateMillisecond = System.currentTimeMillis();
					String updateTime = sdf3.format(new Timestamp(updateMillisecond));
					noticParamMap.put("msg_topic", "File Uploaded");
					noticParamMap.put("msg_level", "info");
					noticParamMap.put("msg_content", messageContent);
					noticParamMap.put("update_time", updateTime);
					noticParamMap.put("read_flag", "0");
					noticParamMap.put("refresh_flag", "file,Collecting & Parsing...,"+ millisecond);
					// The notification is keyed by userId and millisecond, so re-running for the
					// same record writes the same key.
					notificationDao.putNotificationInfo(tenant, userId + "_" + millisecond, noticParamMap);
					
					// new IoT file info to parse
					JSONObject iotNewFileInfo = new JSONObject();
					iotNewFileInfo.put("userId", userId);
					iotNewFileInfo.put("iotFileNamePQ", fileNamePQ);
					iotNewFileInfo.put("iotFileNameUser", fileNameUser);
					iotNewFileInfo.put("millisecond", millisecond);
					
					// Partial files get the part-parse status and go to the new-file job; full
					// files get the is-parse status and go to the full-file job.
					if (!fullFileFlag) {// partial file
						iotReceiveDataDao.putPartParseStatus(tenant, rowkey, "1");
						newFileList.add(iotNewFileInfo);
					} else {// full file
						iotReceiveDataDao.putIsParseStatus(tenant, rowkey, "1");
						fullFileList.add(iotNewFileInfo);
					}
				}
				else {
					// With both flags false, records are neither updated nor parsed.
					if (!batchFileFlag) {
						continue;
					}
					
					// when batchFileFlag is true, only finished files are included when organization ID is null
					if (orgIdFilter == null) {
						if (now.getTime() - cycleStartDate.getTime() < 24 * 3600 * 1000) {
							continue;
						}
					}
					
					// update file_config
					Map<String, String> fileInfoMap = new HashMap<String, String>();
					fileInfoMap.put("upload_time", formattedProducedTime);
					fileInfoMap.put("upload_status", "Parsing...");
					fileConfigDao.putFileConfig(tenant, rowkey, fileInfoMap, null);
					
					iotReceiveDataDao.putIsParseStatus(tenant, rowkey, "1");
            
					// full file info to parse
					JSONObject iotFileInfo = new JSONObject();
					iotFileInfo.put("userId", userId);
					iotFileInfo.put("iotFileNamePQ", fileNamePQ);
					iotFileInfo.put("iotFileNameUser", fileNameUser);
					iotFileInfo.put("millisecond", millisecond);
            
					fullFileList.add(iotFileInfo);
				}// end of else
			}// end of for (int index = 0; index < fileList.size(); index++)
			
			// call file parser for the partial and full file lists
            if (!newFileList.isEmpty()) {
				newFileParserParams.put("hdfsHost", hdfsHostInfo);
				newFileParserParams.put("rawFilePath", rootFilePath);
				newFileParserParams.put("tenantName", tenant);
				newFileParserParams.put("newIotFileFlag", "true");
				newFileParserParams.put("filelist", newFileList);
            	
				callFileParser (mastHostName, dfsMasterPort, tenant, newFileParserParams);
            }
            
            if (!fullFileList.isEmpty()) {
				fullFileParserParams.put("hdfsHost", hdfsHostInfo);
				fullFileParserParams.put("rawFilePath", rootFilePath);
				fullFileParserParams.put("tenantName", tenant);
				fullFileParserParams.put("fullIotFileFlag", "true");
				fullFileParserParams.put("filelist", fullFileList);
            	
				callFileParser (mastHostName, dfsMasterPort, tenant, fullFileParserParams);
            }
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
    /**
     * Builds a spark-submit command, writes the parameters to a temp file, and records the job in
     * the queue. The job is started only if the queue limits allow it; otherwise it is left
     * waiting.
     */
    public static void callFileParser(String mastHostName, String dfsMasterPort, String tenant, JSONObject fileParserParams) throws IOException, DaoExceptioin {
  		String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false"); 

  		// The key is the current time in milliseconds plus four random uppercase letters or
  		// digits. It is stored in the parameters and used as the queue row key, so the job and its
  		// queue entry share one ID.
  		String jobRowKey = System.currentTimeMillis() + "_" + RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
  		fileParserParams.put("jobKey", jobRowKey);
  		
  		// 1. Prepare the command 
		String command = "spark-submit --class pq.FileParser ";
		if ("true".equalsIgnoreCase(isKerberosSecurity)) { 
			// With Kerberos on, the job authenticates with the tenant's keytab and is not wrapped
			// in su.
			command = command + "--keytab " + shellQuote("/etc/security/keytabs/" + tenant + ".keytab") + " --principal " + shellQuote(tenant);
		}

		String[] jarNames = ConfigProperties.getPropertyValue("pq", "file_parser_lib", "").split(",");
		command = command + " --master yarn --deploy-mode cluster";
		
		// The parameter file name is shipped with --files from the JVM temp directory and is also
		// the application's only argument.
		String parameterFile = CommonStrProcessor.createNewFile(fileParserParams.toString()); 
		command = command + " --files " + System.getProperty("java.io.tmpdir") + "/"  + parameterFile;
		
		if (ConfigProperties.isCustomizedConfig("pq")) {
			// Extra customized files are appended to the same comma-separated --files list.
			command = command + ","  + ConfigProperties.getCustomizedConfig("pq");
		}
		command = command + " --jars " + CommonStrProcessor.appendJobJarNames(mastHostName, dfsMasterPort, jarNames) + " hdfs://" + mastHostName + ":" + dfsMasterPort + "/user/qews/QEWS/FileParser.jar ";
		command = command + parameterFile;
		if ("false".equalsIgnoreCase(isKerberosSecurity)) { 
			// Only an exact "false" (ignoring case) wraps the whole command to run as the tenant
			// user. Any value other than "true" or "false" gets neither the keytab options nor the
			// su wrapper.
			command = "su " + shellQuote(tenant) + " -c " + shellQuote(command);
		}
		
		//2. Insert into queue
		JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
		// These casts assume the queue lookup returns an Integer count and a JSONArray; otherwise
		// the exception propagates to the caller's catch.
		Integer allCurrentJobNum = (Integer) allJobs.get("jobNumbers"); 
		Integer allRunningParseNum = ((JSONArray) allJobs.get("allRunningParseJobs")).size();  
		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String maxFileParseJobs = spc.getValue("pq", "max_file_parser_request", "6");
		String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

		Map<String, String> jobMap = new HashMap<String, String>();
		String hostName = InetAddress.getLocalHost().getHostName(); 
		
		jobMap.put("tenant_id", tenant);
		jobMap.put("job_type", "file_parse");
		jobMap.put("period_ana", "false");
		// Semicolons are stripped both here and in the executed command, so the stored command
		// matches what runs.
		jobMap.put("command_info", command.replace(";", ""));
		jobMap.put("host_name", hostName);
		// Both limits must hold. With the defaults, 9 total jobs and 5 running parse jobs start
		// the job; 10 total jobs leave it waiting.
		if ((allCurrentJobNum.intValue() < Integer.valueOf(maxAllJobs).intValue()) && (allRunningParseNum.intValue() < Integer.valueOf(maxFileParseJobs).intValue())) {
			jobMap.put("job_status", "running");
			String[] commandList = new String[] {"bash", "-c", command.replace(";", "")};
			Runtime runtime = Runtime.getRuntime();
			// The returned Process is discarded, so the method neither waits for the job nor reads
			// its output.
			runtime.exec(commandList);
		}else {
			jobMap.put("job_status", "waiting");
		}
		// The queue row is written for both outcomes, after any launch.
		TenantUserDao.putJob2Queue(jobMap, jobRowKey);
		ProcessJobReturnMsg.systemPrintLogMsg("Parse Data Job: " + command );
		ProcessJobReturnMsg.systemPrintLogMsg("File Parser Parameters: " + fileParserParams.toString());
	}  // end of method

	private static String shellQuote(String value) {
		// Each embedded single quote is closed, escaped and reopened, so o'k becomes 'o'\''k' and
		// reaches the shell as one literal argument.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
