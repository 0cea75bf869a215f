/*
 * Deletes uploaded files for the caller's tenant and reports the outcome in the result and
 * errorMessage fields of the response rows. The caller comes from the session or, failing that,
 * from API credentials; it is then mapped to a tenant and user ID. For each comma-separated file
 * name, the matching config records inside the time window are fetched. For each record, its raw
 * HDFS file and the "_path" companion are removed, and then the config rows of the files removed
 * are deleted. Records flagged by getAnaFlag are left in place and change the success message.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.HDFSOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.hadoop.fs.FileSystem;

public class BatchDeleteFileServiceImpl extends DefaultServiceImpl {

	/**
	 * GET requests add no rows.
	 */
	@SuppressWarnings("finally")
	@Override
	public void doGet(GetRequest request, Response response) {

	}

	@SuppressWarnings("finally")
	@Override
	public void doCreate(CreateRequest request, Response response) {
    	//get request parameters
    	TypedMap inputPara = (TypedMap) request.getBody().get(0);
    	JSONObject inputJsonObject = inputPara.toJSON();
    	
		// One result map, built from the request's property definitions, is reused for whichever
		// reply this call produces.
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		
	    HDFSOperation deleteHDFSFile = null;
	    FileSystem fs = null;
	    String hdfsFile = null;
	    boolean showAnaFlg = false;
	    
		try{

			String loginUserName = SecurityHelper.getInstance().getUserId();
			//API AUTHORIZATION
			if(loginUserName == null){
				// The Authorization and APIKEY headers, together with an optional Username in the
				// body, are only consulted when the session carries no user.
				String authHeader = (String)request.getHeaders().get("Authorization");
				String apiKey = (String)request.getHeaders().get("APIKEY");
				
				//Security validation
				loginUserName = (inputJsonObject.get("Username") == null ? loginUserName : inputJsonObject.get("Username").toString());

				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");

				// Any result text containing "fail" rejects the call; otherwise the Username
				// returned by the validator replaces the one supplied.
				if (authReturn.get("result").toString().contains("fail")) {
					rt.put("result", "API Authorization error");
					rt.put("errorMessage", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
					response.addRow(rt);
					return;
				} else {
					loginUserName = authReturn.get("Username").toString();
				}
			}
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			
			// The user ID, not the login name, is the user key passed to every DAO and HDFS call
			// below.
			String userName = userID;
		
			String fileNames =  (String) inputJsonObject.get("fileNames");
			// Missing bounds default to the 13-digit strings "0000000000000" and "9999999999999",
			// the widest window; the end sentinel is left unchanged below.
			String startTime = inputJsonObject.get("beginTime") == null ? "0000000000000" :  (String)inputJsonObject.get("beginTime");
			String endTime = inputJsonObject.get("endTime") == null ? "9999999999999" :  (String)inputJsonObject.get("endTime");
			
			// make the end time inclusive
			if(!"9999999999999".equals(endTime)) {
				// For example, "1700000000000" becomes "1700000000001"; a non-numeric endTime
				// throws here and ends in the generic "Failed to delete files" reply.
				endTime = String.valueOf(Long.valueOf(endTime).longValue() + 1L);
			}
			if(fileNames == null || fileNames.isEmpty()) {
				rt.put("result", "exception");
				rt.put("errorMessage", "The parameters fileNames is required.");
				response.addRow(rt);
				return;
			}

			//get the file information from fileNames  
			FileConfigDao fileConfigDao = new FileConfigDao();
			// "a.csv,b.csv" gives two names, each handled independently, so config rows for names
			// that were processed earlier stay deleted if a later name fails.
			String[] fileList = fileNames.split(",");
		
		    String MastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "masternode.example");
		    String DFSMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
		    hdfsFile = "hdfs://" + MastHostName + ":" + DFSMasterPort;
		    
			deleteHDFSFile= new HDFSOperation();
			
			for(String fileName : fileList) {
			    JSONArray fileInfoArray = fileConfigDao.getFilesByNameAndTime(tenantName, userName, fileName, startTime, endTime);
			    List<String> rowkeyList = new ArrayList<String>();
			    String tempRowKey;
				for(Object fileInfo : fileInfoArray) {
					JSONObject fileJSONObj = JSONObject.parse(fileInfo.toString());
					// fileId is the row key used both for the analysis check and for the config
					// deletion.
					tempRowKey = fileJSONObj.get("fileId").toString();
					// files used by an analyzing job are skipped
					if(fileConfigDao.getAnaFlag(tenantName, tempRowKey)) {
						showAnaFlg = true;
						continue;
					}
					// The row key is recorded after the HDFS deletes succeed. If a delete fails,
					// the config rows of files already removed under this name are deleted before
					// the method returns.
					String delHDFSPath = hdfsFile + "/user/" + tenantName + "/PQ/RAW/" + fileJSONObj.get("fileNamePQ").toString();
					//try to delete the hdfs file
					if (!deleteHDFSFile.deleteFile(tenantName, userName, delHDFSPath) || !deleteHDFSFile.deleteFile(tenantName, userName, delHDFSPath + "_path")) {
						rt.put("result", "exception");
						rt.put("errorMessage", "Failed to delete hdfs files");
						response.addRow(rt);
						fileConfigDao.deleteFileConfig(tenantName, rowkeyList);
						return;
					}
					rowkeyList.add(tempRowKey);
				}
				//try to delete  the file config
				fileConfigDao.deleteFileConfig(tenantName, rowkeyList);
			}
			
			rt.put("result", "Succeed");
			String returnMsg = "Files were deleted successfully.";
			// A single skipped record anywhere in the request switches to this message, while
			// result still reads "Succeed".
			if(showAnaFlg) {
				returnMsg = "Some files were deleted successfully. Others were cited in an analyzing job. They cannot be deleted.";
			}
			rt.put("errorMessage", returnMsg);
			response.addRow(rt);
		
		} catch (Exception e) {
			rt.put("result", "exception");
			rt.put("errorMessage", "Failed to delete files");
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			response.addRow(rt);
		}  finally {
			try {
				if (fs != null) fs.close();
			} catch (Exception e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
	  
		return; 
	}

}
