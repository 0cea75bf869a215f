/*
 * Lists the signed-in user's uploaded files by scanning the tenant's HBase file table for row keys
 * that start with the user ID and an underscore, returning one JSON string per file under
 * "root_file_list". While listing, it advances stale upload states. A file stuck parsing past
 * file_parser_timeout is stored as "parser failed". A file stuck collecting past
 * full_file_parse_scheduler_timeout is set back to "Parsing..." and handed to callFileParser,
 * which builds a spark-submit command and either starts it or queues it as waiting, depending on
 * the job limits. Errors are only logged, so a failed call adds no row; the scanner and table are
 * closed in finally.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.jobs.CheckJobQueueScheduleTask;
import com.ibm.pq.common.utils.CommonStrProcessor;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class RootFileListServiceImpl extends DefaultServiceImpl{
	public RootFileListServiceImpl(){
	}

	@Override
	public void init(Request request) {
				
	}

	@Override
	public void doGet(GetRequest parameter, Response response) {
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCreate(CreateRequest parameter, Response response) {
    	TypedMap rt = new TypedMap(parameter.getPropertyDefinitions());
    	Table table = null;
    	ResultScanner scanner = null;
		try{
			String userName = SecurityHelper.getInstance().getUserId();
			//Get tenantName and userID from database
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			// Row keys and queued job records are keyed by the user ID, not the login name, so the
			// ID replaces it here.
			userName = userID;
			
			JSONArray rootFileList = new JSONArray();
			// connect to hbase
			String tableName = TableNameConfig.getFileConfig(tenantName);
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
			String parameterStr = userName + "_";
		    Scan scan = new Scan();
		    // The regex anchors on "<userID>_", so user ID u1 matches "u1_1700000000000" but not
		    // "u10_1700000000000".
		    Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator("^"+parameterStr+".*"));
		    scan.setFilter(filter);
		    // Rows are fetched 500 per round trip, and block caching is off because this scan
		    // reads each row once.
		    scan.setCaching(500);        
		    scan.setCacheBlocks(false);
		    scanner = table.getScanner(scan);
		    for (Result res:scanner){
		    	byte[] fileNameUserBytes = null;
		    	byte[] fileNamePQBytes = null;
		    	byte[] fileTypeBytes = null;
		    	byte[] recordBytes = null;
		    	byte[] processInfoBytes = null;
		    	byte[] uploadStatusBytes = null;
		    	byte[] uploadTimeBytes = null;
				byte[] attributeNameBytes = null;
				byte[] variableNameBytes = null;
				byte[] dimNameBytes = null;
				byte[] parameterBytes = null;
		    	
		    	String rowkey = "";
		    	String fileNameUserStr = "";
		    	String fileNamePQStr = "";
		    	String fileTypeStr = "";
		    	String recordStr = "";
		    	String processInfoStr = "";
		    	String uploadStatusStr = "";
		    	String uploadTimeStr = "";
				String attributeNameStr = "";
				String variableNameStr = "";
				String dimNameStr = "";
		    	String parameterColStr = "";
		    	
		    	rowkey = new String(res.getRow(),"UTF-8");
		    	fileNameUserBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_user"));
		    	fileNamePQBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
		    	fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
		    	recordBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("record"));
		    	processInfoBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
		    	uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
		    	uploadTimeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_time"));
		    	attributeNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
		    	variableNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
		    	dimNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
		    	parameterBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("parameter"));
				// Rows without a user-facing file name are skipped entirely and never appear in
				// the list.
				if(fileNameUserBytes!=null){
					Map<String, Object> returnMap = new HashMap<String, Object>();
		    		fileNameUserStr = new String(fileNameUserBytes,"UTF-8");
		    		returnMap.put("file_name", fileNameUserStr);
					if(fileNamePQBytes!=null){
						fileNamePQStr = new String(fileNamePQBytes,"UTF-8");
						returnMap.put("hdfs_file_name", fileNamePQStr);
					}
					if(uploadTimeBytes!=null){
						uploadTimeStr = new String(uploadTimeBytes,"UTF-8");
						returnMap.put("upload_time", uploadTimeStr);
					}					
					if(fileTypeBytes!=null){
						fileTypeStr = new String(fileTypeBytes,"UTF-8");
						if(!fileTypeStr.isEmpty()){
							returnMap.put("file_type", fileTypeStr);
						}
					}
					if(recordBytes!=null){
						recordStr = new String(recordBytes,"UTF-8");
						if(!recordStr.isEmpty()){
							// A non-numeric record value throws here, and because the catch sits
							// outside the loop, that ends the whole listing with no row added.
							returnMap.put("record_number", Integer.valueOf(recordStr));
						}						
					}
					if(processInfoBytes!=null){
						processInfoStr = new String(processInfoBytes,"UTF-8");
						// Only warning and error segments are shown; if nothing is left, no
						// process_info key is set.
						String processWarnError = removeProcessInfo(processInfoStr);
						if(!processWarnError.isEmpty()){
							returnMap.put("process_info", ProcessJobReturnMsg.getActualMessage(processWarnError, parameter.getLocale()));
						}						
					}
					if(uploadStatusBytes!=null){
						uploadStatusStr = new String(uploadStatusBytes,"UTF-8");
						if(!uploadStatusStr.isEmpty()){
							//Timeout parser
							if("Parsing...".equals(uploadStatusStr) || "parsing".equals(uploadStatusStr)){
								// The default 7200000 ms is two hours. An upload at 10:00:00
								// checked at 12:00:01 has 7201000 ms elapsed, so it is marked as a
								// parser failure.
								String timeOutStr = ConfigProperties.getPropertyValue("pq", "file_parser_timeout", "7200000");
								Date uploadTimestamp = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// upload_time must be in "yyyy-MM-dd HH:mm:ss" form. If the column
								// is absent, uploadTimeStr is "", parse throws, and the listing
								// stops.
								uploadTimestamp = sdf.parse(uploadTimeStr);
								if((System.currentTimeMillis()-uploadTimestamp.getTime())>Long.valueOf(timeOutStr)){
									uploadStatusStr = "parser failed";
									returnMap.put("process_info", I18NUtil.getMessageByReqLocale("PQ-W-0069", parameter.getLocale()));
									Put put = new Put(Bytes.toBytes(rowkey));
									put.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"), Bytes.toBytes("parser failed"));
									// The stored process_info uses the "code##message" form, so
									// later reads through removeProcessInfo keep this warning.
									put.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"), Bytes.toBytes("PQ-W-0069##"+I18NUtil.getMessageByReqLocale("PQ-W-0069", parameter.getLocale())));
							        table.put(put);
								}
							}
							// After a parsing timeout the status is already "parser failed", so
							// this branch only sees rows that were stored as collecting.
							if("Collecting...".equals(uploadStatusStr)){//Check whether fileParser job transmitted after timeout and change it to Parsing... 
								// The default 172800000 ms is 48 hours since the recorded upload
								// time.
								String timeOutStr = ConfigProperties.getPropertyValue("pq", "full_file_parse_scheduler_timeout", "172800000");//2 days
								Date uploadTimestamp = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								uploadTimestamp = sdf.parse(uploadTimeStr);
								if((System.currentTimeMillis()-uploadTimestamp.getTime())>Long.valueOf(timeOutStr)){
									// The status is stored as "Parsing..." before the relaunch, and the
									// upload time restarts the parsing timeout from the relaunch.
									Put put = new Put(Bytes.toBytes(rowkey));
									put.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"), Bytes.toBytes("Parsing..."));
									put.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_time"), Bytes.toBytes(sdf.format(new Date())));
							        table.put(put);
							        
							        //restart fileParser
							        String mastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
									String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
									String hdfsHostInfo = "hdfs://"+ mastHostName + ":" + dfsMasterPort;
									String rootFilePath = "/user/" + tenantName + "/PQ/RAW/";
									JSONObject fileInfo = new JSONObject();
							    	fileInfo.put("userId", userName);
							    	fileInfo.put("iotFileNamePQ", fileNamePQStr);
							    	fileInfo.put("iotFileNameUser", fileNameUserStr);
							    	// The part of the row key after "<userID>_" is passed on, so
							    	// "u1_1700000000000" gives "1700000000000".
							    	fileInfo.put("millisecond", rowkey.substring(userName.length()+1));
							    	
							    	JSONArray fileList = new JSONArray();
							    	fileList.add(fileInfo);
							    	JSONObject fileParserParams = new JSONObject();
									fileParserParams.put("hdfsHost", hdfsHostInfo);
									fileParserParams.put("rawFilePath", rootFilePath);
									fileParserParams.put("tenantName", tenantName);
									fileParserParams.put("fullIotFileFlag", "true");
									fileParserParams.put("filelist", fileList);
									callFileParser(mastHostName, dfsMasterPort, tenantName, userName, fileParserParams);
									// The returned status reflects the rewrite just made, without
									// reading the row again.
									uploadStatusStr = "Parsing...";
								}else{
									uploadStatusStr = "Collecting...";
								}
							}
						}
						returnMap.put("upload_status", uploadStatusStr);
					}
					if(variableNameBytes!=null){
						variableNameStr = new String(variableNameBytes,"UTF-8");
						if(!variableNameStr.isEmpty()){
							returnMap.put("columns", variableNameStr);
						}
					}
					if(attributeNameBytes!=null){
						attributeNameStr = new String(attributeNameBytes,"UTF-8");
						if(!attributeNameStr.isEmpty()){
							// When both columns are set, the attribute name overwrites the
							// variable name under "columns".
							returnMap.put("columns", attributeNameStr);
						}
					}
					if(dimNameBytes!=null){
						dimNameStr = new String(dimNameBytes,"UTF-8");
						if(!dimNameStr.isEmpty()){
							returnMap.put("dimension_columns", dimNameStr);
						}
					}
					if(parameterBytes!=null){
						parameterColStr = new String(parameterBytes,"UTF-8");
						if(!parameterColStr.isEmpty()){
							returnMap.put("parameter_columns", parameterColStr);
						}
					}
					// The last 13 characters of the row key, so "u1_1700000000000" gives
					// "1700000000000". A key shorter than 13 characters throws.
					returnMap.put("upload_millisecond", rowkey.substring(rowkey.length()-13));
					// Each entry is a serialized JSON string rather than a nested object.
					rootFileList.add((org.json.simple.JSONObject.toJSONString(returnMap)));
				}
		    }
		    // This point is reached only when every row was processed; any exception above skips
		    // adding the row.
		    rt.put("root_file_list", rootFileList);
			response.addRow(rt);
		    
		}catch(Exception e){
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}finally {
            // The scanner is closed before the table that created it; a failure while closing is
            // only logged.
            try {
				if(scanner != null)  scanner.close();
				if(table != null)  table.close();
			} catch (Exception e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
        }
	}
	
	/**
	 * Splits on ";", drops every segment containing "PQ-I-", and rejoins the rest. For example,
	 * "PQ-I-1 ok;PQ-W-2 warn" gives "PQ-W-2 warn", and a message of only informational segments
	 * gives "".
	 */
	private String removeProcessInfo(String originalMsg){
		if (originalMsg==null || originalMsg.isEmpty()) return "";
		String returnMsg="";
		String[] messageList = originalMsg.split(";");
		for(String tmpMessage: messageList){
			if (!tmpMessage.contains("PQ-I-")){
				returnMsg = returnMsg+";"+tmpMessage;
			}
		}
		// Each kept segment was prefixed with ";", so the first character is always a separator
		// and is removed.
		returnMsg = returnMsg.isEmpty()?"":returnMsg.substring(1);
		return returnMsg;
	}
	
    /**
     * Builds a spark-submit command for the file parser, records it in the job queue under a fresh
     * key, and starts it only when both job limits allow.
     */
    private void callFileParser(String mastHostName, String dfsMasterPort, String tenant, String userName, JSONObject fileParserParams) throws IOException, DaoExceptioin
    {
        String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
        // The key is the current milliseconds, an underscore and four random characters from
        // digits and uppercase letters. It is also written into the parameters so the parser job
        // receives it.
        String jobRowKey = System.currentTimeMillis() + "_" + RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        fileParserParams.put("jobKey", jobRowKey);
        String command = "spark-submit --class pq.FileParser ";
        // With Kerberos on, the tenant name serves as both the keytab file name and the principal.
        if ("true".equalsIgnoreCase(isKerberosSecurity)){
        	command = command + "--keytab /etc/security/keytabs/" + tenant + ".keytab --principal " + tenant;    	
        }
        String[] jarNames = ConfigProperties.getPropertyValue("pq", "file_parser_lib", "").split(",");        
        command = command + " --master yarn --deploy-mode cluster";
        // Semicolons are stripped before the parameters are written to a file. That file is
        // shipped from java.io.tmpdir with --files and named again as the application argument.
        String parameterFile = CommonStrProcessor.createNewFile(fileParserParams.toString().replace(";", ""));
        command = command + " --files " + System.getProperty("java.io.tmpdir") + "/" + parameterFile;
        if (ConfigProperties.isCustomizedConfig("pq"))
        	command = command + "," + ConfigProperties.getCustomizedConfig("pq");
        command = command + " --jars " + CommonStrProcessor.appendJobJarNames(mastHostName, dfsMasterPort, jarNames)+" hdfs://" + mastHostName + ":" + dfsMasterPort + "/user/qews/QEWS/FileParser.jar ";
        command = command + parameterFile;
        // Only an exact "false", ignoring case, wraps the command to run as the tenant user. A
        // value that is neither "true" nor "false" gets neither the keytab options nor this
        // wrapper.
        if ("false".equalsIgnoreCase(isKerberosSecurity)){
        	command = "su " + tenant + " -c '" + command + "'";
        }
        JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
        Integer allCurrentJobNum = (Integer)allJobs.get("jobNumbers");
        Integer allRunningParseNum = ((JSONArray)allJobs.get("allRunningParseJobs")).size();
        
        SysPropConfiguration spc = SysPropConfiguration.getInstance();
        String maxFileParseJobs = spc.getValue("pq", "max_file_parser_request", "6");
        String maxAllJobs = spc.getValue("pq", "max_job_request", "10");
        
        Map<String, String> jobMap =new HashMap<String,String>();
        String hostName = InetAddress.getLocalHost().getHostName();
        jobMap.put("tenant_id", tenant);
        jobMap.put("user_id", userName);
        jobMap.put("job_type", "file_parse");
        jobMap.put("period_ana", "false");
        jobMap.put("command_info", command.replace(";", ""));
        jobMap.put("host_name", hostName);
        
        // The job waits when either limit is reached. With the defaults, 10 queued jobs or 6
        // running parse jobs are enough to hold it back.
        if(allCurrentJobNum >= Integer.valueOf(maxAllJobs) || allRunningParseNum >= Integer.valueOf(maxFileParseJobs)){
        	jobMap.put("job_status", "waiting");        	
        }else{
        	// Only jobs marked running are launched here; a waiting job is only stored with its
        	// command.
        	jobMap.put("job_status", "running");
			// The process is started without waiting for it.
			CheckJobQueueScheduleTask.runSparkJob(command.replace(";", ""));
        }
        // The job is queued under jobRowKey in both cases, so it is written after the launch
        // decision.
        TenantUserDao.putJob2Queue(jobMap, jobRowKey);
        ProcessJobReturnMsg.systemPrintLogMsg("Parse Data Job: " + command);
        ProcessJobReturnMsg.systemPrintLogMsg("File Parser Parameters: " + fileParserParams.toString());
   }
}
