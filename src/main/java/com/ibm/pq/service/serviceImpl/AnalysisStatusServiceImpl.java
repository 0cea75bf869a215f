/*
 * Reports the execution status of an analysis job for the logged-in tenant user. A row key is
 * built from the user ID, the object name and either dim value plus runtime or dim name, and
 * ExecutionStatusDao reads the stored status and update time for that key. A one-character status
 * other than "4" that is older than the merge_etl_timeout setting is reset to "49" and written
 * back. The result is returned as one row, with the PQ-W-0031 message added when the status is
 * longer than one character.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisStatusServiceImpl extends com.ibm.ife.service.impl.DefaultServiceImpl {


	public void init(Request request) {
	}


	public void doCreate(CreateRequest request, Response response) {
		
		try{
			
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();
			
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());	
	
			String userName=SecurityHelper.getInstance().getUserId(); // login user
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName=usertenant.get("tenantName").toString();
			String userID=usertenant.get("userID").toString();
			String objectName=inputJsonObject.get("object_name").toString();
			String dimName=inputJsonObject.get("dim_name").toString();

			String dimValue = inputJsonObject.get("dim_value")==null?"":inputJsonObject.get("dim_value").toString();
							
			String runTime=inputJsonObject.get("runtime")==null?"":inputJsonObject.get("runtime").toString();				
			// From here on the tenant user ID, not the login name, is the row-key prefix.
			userName=userID;		
			
			ExecutionStatusDao executionStatusDao=new ExecutionStatusDao();

			String returnStatus="49";
			// E.g. user u1 and object sales: runtime r1 with dim_value east gives
			// u1_sales,east_r1, while no runtime with dim_name region gives u1_sales,region.
			String rowKey=userName+"_"+objectName;
			if(!runTime.isEmpty()){
				if(!dimValue.isEmpty()){
					rowKey+=","+dimValue;
				}
				rowKey+="_"+runTime;
			}else{
				if(!dimName.isEmpty()){
					rowKey+=","+dimName;
				}			
			}

			Map<String,String> exeStatusMap=executionStatusDao.getExecutionStatusByRowKey(tenantName, rowKey);
			String statusUpdateTime="0";
			if(exeStatusMap != null && !exeStatusMap.isEmpty()){
				returnStatus=exeStatusMap.get("execution_status");
				statusUpdateTime=exeStatusMap.get("update_time");
			}

			String timeOutStr= ConfigProperties.getPropertyValue("pq","merge_etl_timeout","3600000");
			// Times are in milliseconds, so with the default 3600000 a status last updated more
			// than an hour ago counts as stale.
			if(returnStatus.length()==1&&!"4".equals(returnStatus)&&(System.currentTimeMillis()-Long.valueOf(statusUpdateTime)>Long.valueOf(timeOutStr))){
				returnStatus="49";
				List<Map<String,String>> putColumnsList= new ArrayList<Map<String,String>>();
				Map<String,String> exeStatusMap2= new HashMap<String,String>();
				exeStatusMap2.put("rowKey",rowKey);
				exeStatusMap2.put("execution_status",returnStatus);
				putColumnsList.add(exeStatusMap2);
				executionStatusDao.updateExecutionStatus(tenantName,putColumnsList);
				
			}

			if(returnStatus.length()>1){
				rt.put("description", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				rt.put("result", returnStatus);
				response.addRow(rt); 
				return;
			}

			rt.put("result",returnStatus);
			response.addRow(rt);



		}catch(Exception e){
			// On failure no row is added to the response.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);		
		}
		
	}	

	
}
