/*
 * Deletes one uploaded file and everything recorded about it, answering with a single result row.
 * The caller is first identified from the session, or else by API key and Authorization header
 * against a body-supplied name, and is then mapped to a tenant and user ID. The file is placed
 * under the tenant's RAW folder and refused if its path falls outside that folder. Unless an
 * analysis marks the file as in use, deleteFile removes its HBase rows, the HDFS data file and its
 * "_path" companion are deleted, and a notification row is stored. The reply joins the outcome
 * texts of these steps.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.HDFSOperation;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class DeleteFileServiceImpl extends DefaultServiceImpl {
    

    public void doGet(GetRequest request, Response response) {

	
    }
    
    /**
     * Only the first element of the request body is read. Every outcome is written into rt: each
     * early return adds rt itself, and the normal and exception paths reach the single addRow at
     * the end.
     */
    public void doCreate(CreateRequest request, Response response) {
	// get input parameters
	TypedMap inputPara = (TypedMap) request.getBody().get(0);
	JSONObject inputJsonObject = inputPara.toJSON();
	TypedMap rt = new TypedMap(request.getPropertyDefinitions());
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	FileSystem fs = null;
	try {
	    String loginUserName = SecurityHelper.getInstance().getUserId();
	    //apiKey, authHeader use for API authentication
	    if (loginUserName == null) {
	    	String authHeader = (String) request.getHeaders().get("Authorization");
	    	String apiKey = (String) request.getHeaders().get("APIKEY");
	    	loginUserName = inputJsonObject.get("Username") == null ? loginUserName : inputJsonObject.get("Username").toString();
			JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader,"pq");
	        if (authReturn.get("result").toString().contains("fail")){
	        	//authentication error message
	        	rt.put("result", "API Authorization error");
		        rt.put("errorMessage", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(),Locale.US));
		        response.addRow(rt);
		        return;		        	
	    	}
	        loginUserName = authReturn.get("Username").toString();
		}
		
	    JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
	    String tenantName = usertenant.get("tenantName").toString();
	    String userID = usertenant.get("userID").toString();
	    // From here userName holds the user ID, not the login name; it prefixes the config rowkey
	    // (userID_upload_millisecond) and the notification rowkey.
	    String userName = userID;
	    
	    // file_type and hdfsFileName must be present, since toString on a missing key throws and
	    // the catch below reports a generic exception; userFileName falls back to "".
	    String fileType = inputJsonObject.get("file_type").toString();
	    String hdfsFileName = inputJsonObject.get("hdfsFileName").toString();
	    String userFileName = (inputJsonObject.get("userFileName") == null ? "" : inputJsonObject.get("userFileName")).toString();

	    /*
	     * get configuration
	     */
	    String mastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
	    String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
	    String hdfsFile = "hdfs://" + mastHostName + ":" + dfsMasterPort;
	    String rawFolder = "/user/" + tenantName + "/PQ/RAW/";
	    hdfsFile += rawFolder + hdfsFileName;
	    // Only the path part of the URI is compared, so the scheme, host and port don't affect the
	    // check; the thrown exception lands in the catch and yields result "exception".
	    if (!isInsideFolder(new Path(hdfsFile), rawFolder)) {
		throw new IllegalArgumentException("Invalid file name: " + hdfsFileName);
	    }
	    
	    String upload_millisecond = "";
	    if (inputJsonObject.containsKey("upload_millisecond")) {
		upload_millisecond = inputJsonObject.get("upload_millisecond").toString();
	    }
	    HDFSOperation deleteHDFSFile = new HDFSOperation();
	    String result = "";

	    String userMillisecond = "";
	    // Picks the config rowkey. Without upload_millisecond, iot_attribute and iot_variable
	    // types only log and keep an empty key, while other types use hdfsFileName as the key once
	    // both names pass checkFileName. With it, user ID u1 and value 123 give "u1_123".
	    if (upload_millisecond.equals("")) {
		if (fileType.equals("iot_attribute") || fileType.equals("iot_variable")) {
		    ProcessJobReturnMsg.systemPrintLogMsg("did not send upload_millisecond!");
		} else {
		    userMillisecond = hdfsFileName;
		    // check whether the file name contains special characters
		    String checkFileNameMsg = checkFileName(userFileName, request.getLocale());
		    if (!checkFileNameMsg.isEmpty()) {
			rt.put("result", "exception");
			rt.put("errorMessage", checkFileNameMsg);
			response.addRow(rt);
			return ;
		    }
		    
		    // check whether the HDFS file name contains special characters.
		    checkFileNameMsg = checkFileName(hdfsFileName, request.getLocale());
		    if (!checkFileNameMsg.isEmpty()) {
			rt.put("result", "exception");
			rt.put("errorMessage", checkFileNameMsg);
			response.addRow(rt);
			return ;
		    }		    
		}
	    } else {
		userMillisecond = userName + "_" + upload_millisecond;
	    }
	    
	    FileConfigDao fileConfigDao = new FileConfigDao();
	    // check if analysis in used
	    if (fileConfigDao.getAnaFlag(tenantName, userMillisecond)){
        	String tmpErrorMsg = I18NUtil.getMessageByReqLocale("PQ-W-0808",request.getLocale());
		    if (tmpErrorMsg.isEmpty()){
		    	tmpErrorMsg = I18NUtil.getMessageByReqLocale("PQ-W-0808", Locale.US);
		  	}
	  		rt.put("result", "exception");
	  		rt.put("errorMessage", tmpErrorMsg.replace(" X ", " "+ userFileName +" "));
	  		response.addRow(rt);
	  		return;
	    }

	    // HBase rows are deleted first; the HDFS deletions run whatever status says, and status is
	    // appended after the HDFS outcome texts in the final result.
	    String status = deleteFile(tenantName, userName, userMillisecond, fileType);

	    // delete hdfs file	    
	    if (deleteHDFSFile.deleteFile(tenantName, userName, hdfsFile)) {
		result = "hdfs file was deleted;";
	    } else {
		result = "failed to delete hdfs file;";
	    }

	    // delete mapping hdfs file
	    if (deleteHDFSFile.deleteFile(tenantName, userName, hdfsFile + "_path")) {
		result += "mapping hdfs file was deleted;";
	    } else {
		result += "failed to delete mapping hdfs file;";
	    }
	    long millisecond = System.currentTimeMillis();
	    // update_time uses the "yyyy-MM-dd HH:mm:ss" format from sdf; the notification rowkey is
	    // the user ID, "_" and the current epoch milliseconds.
	    String updateTime = sdf.format(new Timestamp(millisecond));
	    // generate notification
	    NotificationDao notificationDao = new NotificationDao();  
	    Map<String, String> noticParamMap = new HashMap<String, String>();    	
	    noticParamMap.put("msg_topic", "File Deleted");
	    noticParamMap.put("msg_level", "info");
	    // msg_content joins the message key, the bracketed file name and the localized text with
	    // its bold X placeholder filled by the file name.
	    noticParamMap.put("msg_content", "PQ-W-0070#[" + userFileName + "]#" +
	    		I18NUtil.getMessageByReqLocale("PQ-W-0070", request.getLocale()).replace("<b>X</b>", "<b>" + userFileName + "</b>"));
	    noticParamMap.put("update_time", updateTime);
	    noticParamMap.put("read_flag", "0");
	    notificationDao.putNotificationInfo(tenantName, userName + "_" + millisecond, noticParamMap);
	    rt.put("result", result + status);
	    rt.put("errorMessage", "");
	} catch (Exception e) {
	    // Any exception in the steps above replaces result with this fixed message; the stack
	    // trace is only logged.
	    rt.put("result", "exception");
	    rt.put("errorMessage", "Exception happened during reading the file content");
	    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	} finally {
	    try {
		if (fs != null) {
		    fs.close();
		}
	    } catch (Exception e) {
		ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	    }
	}
	response.addRow(rt);

    }

    /* delete configuration in DB*/
    private String deleteFile(String tenantName, String userName, String userMillisecond, String fileType) {
	// Returns a log text and never throws: exceptions are appended to it. It deletes the
	// userMillisecond row from the tenant's file config table and, for parameter and
	// attribute_parameter types, also deletes every row of the matching parameter table whose key
	// matches the regex userMillisecond + "_.*".
	String result = "";
	Table table = null;
	ResultScanner scanner = null;
	try {
	    String tableName = TableNameConfig.getFileConfig(tenantName);
		table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
		Delete delete = new Delete(Bytes.toBytes(userMillisecond));
		table.delete(delete);
		// The table variable is reused for the parameter table below, so this one is closed now;
		// finally then closes whichever table was last assigned.
		table.close();
		result += "delete " + userMillisecond + " in file config;";
		//delete config in parameter table
		if ("parameter".equalsIgnoreCase(fileType) || "attribute_parameter".equalsIgnoreCase(fileType)) {
		    int index = userMillisecond.indexOf("_");
		    List<Delete> dels = new ArrayList<Delete>();
		    // index > 0 needs a non-empty user part before the first "_": "u1_123" gives user u1
		    // and millisecond 123, while a key without "_" only appends "wrong rowkey in parameter
		    // file;".
		    if (index > 0) {
		    	String user = userMillisecond.substring(0, index);
		    	String millisecond = userMillisecond.substring(index + 1);
				if ("parameter".equalsIgnoreCase(fileType)) {
				    tableName = TableNameConfig.getParameterFile(tenantName);
				} else {
				    tableName = TableNameConfig.getAttributeParameterFile(tenantName);
				}
		
				table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
				Scan scan = new Scan();
				Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(userMillisecond + "_" + ".*"));
				scan.setFilter(filter);
				// 500 rows are fetched per round trip, and block caching is off for this one-off
				// scan.
				scan.setCaching(500);
				scan.setCacheBlocks(false);
				scanner = table.getScanner(scan);
				for (Result res : scanner) {
				    Delete del = new Delete(res.getRow());
				    dels.add(del);
				}
				// The batch delete and its message happen only when the scan found rows.
				if (dels.size() > 0) {
					table.delete(dels);
					result += "delete " + user + "*" + millisecond + " in parameter file;";
				}
		    } else {
		    	result += "wrong rowkey in parameter file;";
		    }
		} 
	} catch (Exception e1) {
	    result += "exception happened during delete file";
	    ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
	} finally {
	    if (scanner != null) {
		scanner.close();
	    }
	    try {
		if (table != null) {
		    table.close();
		}
	    } catch (Exception e2) {
		ProcessJobReturnMsg.exceptionPrintStackTrace(e2);
	    }
	}
	return result;
    }


    /**
     * Prefix test on the path part of the URI only; a null path counts as outside.
     */
    private static boolean isInsideFolder(Path path, String folder) {
	String pathStr = path.toUri().getPath();
	return pathStr != null && pathStr.startsWith(folder);
    }

    /**
     * Returns "" when the name is acceptable, else the localized message with its bold X removed
     * and the first offending entry appended. The configured list is split on "_", so "_" itself
     * can't be listed; empty entries are skipped, and the default "" flags nothing.
     */
    private String checkFileName(String uploadFileName,Locale locale){
    	//Check, if file name have invalid characters
		String[]  unSupportCharacters = ConfigProperties.getPropertyValue("pq", "file_name_invalid_characters", "").split("_");
	    for (String character : unSupportCharacters) {
	    	if (!character.isEmpty() && uploadFileName.contains(character)) {
	    		return I18NUtil.getMessageByReqLocale("PW-E-0012", locale).replace("<b>X</b>","") +character;
	        }
	    }
	    return "";
    }
    
}
