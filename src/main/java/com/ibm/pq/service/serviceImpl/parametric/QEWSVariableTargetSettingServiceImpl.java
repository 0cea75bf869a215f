/*
 * Runs the QEWS automatic target-setting calculation for one request and returns its result as a
 * single response row. The first body row is read as JSON, and the caller is checked against the
 * Authorization and APIKEY headers plus the payload's Username. The user must also map to a tenant
 * before the calculation runs. The calculation's error, result and warning fields are copied into
 * the row, with message codes turned into US-English text. If the input asks for it, the elapsed
 * time is added.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSVTargetSetting;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.Locale;

public class QEWSVariableTargetSettingServiceImpl extends DefaultServiceImpl{

	/**
	 * Input key whose value turns on timing output.
	 */
	static final String PERFORMANCE_FLAG = "PERFORMANCE_FLAG";
	/**
	 * Output key that carries the elapsed milliseconds.
	 */
	static final String PERFORMANCE_TIME = "performance_time";

	@Override
	public void init(Request request) {

	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
		// Taken before any checks, so the reported time covers authentication, the tenant lookup
		// and the calculation.
		long timeStart = System.currentTimeMillis();
		try {
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			// Returning here on an empty body keeps the get(0) below from running.
			if(request.getBody().isEmpty()){
				rt.put("error_message", "Invalid request. ");
				response.addRow(rt);
				return;
			}

			// invoke the QEWS calculation
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject  = inputPara.toJSON();
			ProcessJobReturnMsg.systemPrintLogMsg("request is "+inputJsonObject);
		    String authHeader = (String) request.getHeaders().get("Authorization");
		    String apiKey = (String) request.getHeaders().get("APIKEY");
		    String loginUserName = "";
		    	// A missing Username is sent to validation as an empty string rather than null.
		    	if (inputJsonObject.get("Username")==null) {loginUserName="";} else
		    	{loginUserName = inputJsonObject.get("Username").toString();}
		    //user name payload validataion and basic auth. header validation
		    JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
			// Any result text containing "fail" counts as a rejection, and its message key is
			// resolved in US English whatever the request locale.
			if (authReturn.get("result").toString().contains("fail")) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			// From here on, the name returned by validation replaces the payload name, so the
			// tenant lookup uses the checked identity.
			loginUserName = authReturn.get("Username").toString();	
			
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			// An empty lookup result means the user has no tenant.
			if (usertenant.isEmpty()) {
				rt.put("error_message", "Invalid Username. ");
				response.addRow(rt);
				return;
			}			
			
			InvokeQEWSVTargetSetting qewsvt = new InvokeQEWSVTargetSetting();
			// The whole input JSON, including Username and PERFORMANCE_FLAG, is passed to the
			// calculation.
			JSONObject qewsResult =  qewsvt.qewsAutoTargetService(inputJsonObject);

			// Return the correct message based on the QEWS calculation results
			if(qewsResult.containsKey("error_message"))
			{
				String errmsg = qewsResult.get("error_message").toString();
				ProcessJobReturnMsg.systemPrintLogMsg(errmsg);
				rt.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(errmsg, Locale.US, "PQ"));
				response.addRow(rt);
				return;
			}

            if (qewsResult.containsKey("result")){
            	rt.put("result", qewsResult.get("result"));
			}

			// A present but empty warning still sets warning_message to an empty string, while an
			// absent key leaves the field unset.
			if (qewsResult.containsKey("warning_message")){
				String warnmsg = qewsResult.get("warning_message").toString();
				if (!warnmsg.isEmpty()){
					rt.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(warnmsg, Locale.US, "PQ"));
				}
				else{
					rt.put("warning_message", "");
				}
			}

			if (inputJsonObject.containsKey(PERFORMANCE_FLAG)){
				String perfFlag = inputJsonObject.get(PERFORMANCE_FLAG).toString();
				// Only the exact lowercase text "true" enables timing, so "TRUE" adds nothing.
				if (perfFlag.equals("true")){
					// For example, a start at 1000 ms and a current time of 1250 ms give "250".
					rt.put(PERFORMANCE_TIME, String.valueOf(System.currentTimeMillis() - timeStart));
				}
			}

			response.addRow(rt);
			return;

		} catch (Exception e) {
			// Any exception lands here, for instance a validation reply without a "result" entry,
			// and control falls through to the generic error row below.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}

		// A fresh row is built so that fields set before the failure are not returned.
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		rt.put("error_message", "Invalid request. ");
		response.addRow(rt);
		return;
	}
}
