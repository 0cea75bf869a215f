/*
 * Returns the dimension values recorded for an object and its dimension columns in the tenant's
 * execution-status store. The row key follows the userID_object,dim_columns pattern. The stored
 * ##-joined dim_column_value is split into a JSON array and sent as one row.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.Arrays;
import java.util.Map;

public class BGDimValueListServiceImpl extends com.ibm.ife.service.impl.DefaultServiceImpl {
	public void init(Request request) {

	}

	public void doGet(GetRequest request, Response response) {

	}
	
	@Override
	public void doCreate(CreateRequest request, Response response) {

		// The body is read before the try, so a missing or malformed body is not handled here.
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject =inputPara.toJSON();

		ExecutionStatusDao executionStatusDao=new ExecutionStatusDao();
		try{

			String loginUserName=SecurityHelper.getInstance().getUserId(); // login user
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);	
			String tenantName=usertenant.get("tenantName").toString();
			String userID=usertenant.get("userID").toString();
			String attributeName=inputJsonObject.get("object_name").toString();
			String dimColumns=inputJsonObject.get("dim_columns").toString();		
			String userName=userID;
			// E.g. user u1, object sales and dim_columns region give u1_sales,region, while empty
			// dim_columns leaves u1_sales.
			String rowKey=userName+"_"+attributeName;
			
			if(!dimColumns.isEmpty()){
				rowKey+=","+dimColumns;
			}

		

			Map<String,String> exeStatusMap=executionStatusDao.getExecutionStatusByRowKey(tenantName, rowKey);
		
			// a##b yields [a, b], and an empty stored value yields one empty-string element.
			String[] tempAttributeList=exeStatusMap.get("dim_column_value").split("##");
			JSONArray dimValueList=new JSONArray();
			dimValueList.addAll(Arrays.asList(tempAttributeList));
			 TypedMap rt = new TypedMap(request.getPropertyDefinitions());	
			 rt.put("dim_value_list",dimValueList);
		     response.addRow(rt);        


		}catch(Exception e){
			// A missing record, either a null map or a null value, throws before any row is added.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);	
		}
		
	}
	
}
