/*
 * Returns the parameter column names stored for one attribute of the signed-in user's tenant, as a
 * JSON array under "parameter_columns" with an empty error_message. Any failure instead yields a
 * single row whose error_message is the exception's text.
 */
package com.ibm.pq.service.serviceImpl.attribute;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AttributeParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.HashSet;

public class EditAttributeParameterServiceImpl extends DefaultServiceImpl{
	/**
	 * This is the request body key that names the attribute to look up.
	 */
	private static final String ATTRIBUTE = "attribute_name";
	private AttributeParameterFileDao parameterFileDao = null;
	
	@Override
    public void init(Request request) {
		// doCreate relies on this DAO, so init must run first.
		this.parameterFileDao = new AttributeParameterFileDao();
	}
    
	@Override
	public void doCreate(final CreateRequest request, final Response response){
		try {
			// An absent attribute_name throws before any row is added, so the response then holds
			// only a row with the error message.
			TypedMap inputPara=(TypedMap)request.getBody().get(0);
	        JSONObject inputJsonObject=inputPara.toJSON();
		    
		    TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			String userName = SecurityHelper.getInstance().getUserId();
			String attributeName = inputJsonObject.get(ATTRIBUTE).toString();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName=usertenant.get("tenantName").toString();
	        // From here on, userName holds the user ID, not the login name.
	        userName=usertenant.get("userID").toString();	
	        JSONArray paramCols = new JSONArray();
	        // The columns come back as a HashSet, so they hold no duplicates and their order in
	        // the array is unspecified.
	        HashSet<String> parameters_columns = parameterFileDao.getParametersColumns(tenantName, userName, attributeName);

			rt.put("error_message", "");	
		    paramCols.addAll(parameters_columns);
	        rt.put("parameter_columns", paramCols);
			response.addRow(rt);
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			// A fresh row is used, so no partly filled success row is ever returned.
			TypedMap errorRow = new TypedMap(request.getPropertyDefinitions());
			errorRow.put("error_message", e.toString());
			response.addRow(errorRow);
		}
	}
}
