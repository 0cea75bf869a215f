/*
 * Handles a create request that schedules a periodic analysis. The caller is the signed-in session
 * user or, when there is none, a REST caller checked by API key and Authorization header; that
 * user is then mapped to a tenant and a user ID. The object name and interval are validated next,
 * and REST dimensions are normalized with sortDimName. At least one event file must exist for the
 * object and dimensions before the interval, file list and any parameters are written through
 * AnaSchedulerDao, in that order. Each path adds one row of result and error_message, and any
 * exception becomes a failed row with PQ-E-0080.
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
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sets the periodic analysis interval (seconds) of a variable or attribute, with its dimension
 * names and values, and records the event files and parameters that the scheduler replays.
 */
public class SetAnalysisIntervalServiceImpl extends DefaultServiceImpl{
	public SetAnalysisIntervalServiceImpl(){
	}
	
	@Override
	public void init(Request request) {
		
	}

	@Override
	public void doGet(GetRequest request, Response response) {
		
	}

	@Override
	public void doCreate(CreateRequest parameter, Response response) {
    	// The single reply row, built on the request's property definitions; every exit path below
    	// fills result and error_message and adds it exactly once.
    	TypedMap rt = new TypedMap(parameter.getPropertyDefinitions());
    	Locale locale = parameter.getLocale();
		try{
			// Only the first body entry is read.
			TypedMap inputPara = (TypedMap) parameter.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();
			
			// the caller's time zone in seconds, UTC minus local; the server's when not given
			String timeZone = (String) parameter.getHeaders().get("timeZone");
			if (timeZone == null || timeZone.isEmpty()) {
				// getTimezoneOffset gives minutes of UTC minus local time, so a server at UTC+8
				// gives -480 * 60 = "-28800".
				timeZone = String.valueOf(new Date().getTimezoneOffset() * 60);
			}
			
			//Authentication
			String userName = SecurityHelper.getInstance().getUserId();
			boolean restAPIRequest = false;
			// No session user is treated as a REST call: the reply switches to US English, and the
			// name comes from the body's Username field, which stays null when absent.
			if(userName == null){
				restAPIRequest = true;
				locale = Locale.US;
				String authHeader = (String) parameter.getHeaders().get("Authorization");
				String apiKey = (String) parameter.getHeaders().get("APIKEY");
				userName = inputJsonObject.get("Username") == null?userName:inputJsonObject.get("Username").toString();
				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(userName, apiKey, authHeader, "pq");
				// Any result text containing "fail" rejects the call; errorMsg there is a message
				// key translated for the locale.
				if (authReturn.get("result").toString().contains("fail")){
					String errorMsg = I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), locale) ;
					rt.put("error_message", errorMsg);
					rt.put("result", "failed");
					response.addRow(rt);
					return;
				}else{
					// The name returned by the validation replaces the one taken from the body.
					userName = authReturn.get("Username").toString();
				}
			}
			
			//Get tenantName and userID from database
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			// An unknown user gets a fixed English message, not a localized one.
			if(usertenant.isEmpty()){
				rt.put("error_message", "Invalid Username. ");
				rt.put("result", "failed");
				response.addRow(rt);
				return;
			}
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			
			String variableName = inputJsonObject.get("variable_name") == null?"":inputJsonObject.get("variable_name").toString();
			String attributeName = inputJsonObject.get("attribute_name") == null?"":inputJsonObject.get("attribute_name").toString();
			String dimName = inputJsonObject.get("dim_name") == null?"":inputJsonObject.get("dim_name").toString();
			String dimValue = inputJsonObject.get("dim_value") == null?"":inputJsonObject.get("dim_value").toString();
			String interval = inputJsonObject.get("analysis_interval") == null?"":inputJsonObject.get("analysis_interval").toString();
			// From here on the DAO calls get the user ID in place of the login name.
			userName = userID;
			
			String result = "";
			String errorMsg = "";
			
			AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
			// variable_name wins when both names are given, as in RemoveAnalysisIntervalServiceImpl.
			String objectName = variableName.equals("")?attributeName:variableName;
			String objectType = variableName.equals("")?"attribute":"parametric";
			Long intervalSeconds = 0L;
			// A missing or non-numeric interval becomes 0 so that it fails the positive check
			// below: "3600" gives 3600, while "1h" gives 0.
			try{
				intervalSeconds = Long.valueOf(interval);
			}catch(NumberFormatException e){
				intervalSeconds = 0L;
			}
			// Only the first failure is reported, checked in this order: name, interval,
			// dimensions, then event files.
			if(objectName.equals("")){
				errorMsg = "Object name (variable_name or attribute_name) is missing or empty. ";
				result = "failed";
			}else if(intervalSeconds <= 0){
				errorMsg = "Analysis interval (analysis_interval) is missing or not a positive number of seconds. ";
				result = "failed";
			}else{
				if(restAPIRequest){
					// Only REST calls pass dimensions through sortDimName, as in
					// RemoveAnalysisIntervalServiceImpl. UI calls pass them unchanged.
					String[] sortedDimNameValue = sortDimName(dimName, dimValue);
					if(!sortedDimNameValue[2].isEmpty()){
						errorMsg = sortedDimNameValue[2];
						result = "failed";
					}else{
						dimName = sortedDimNameValue[0];
						dimValue = sortedDimNameValue[1];
					}
				}
				if(errorMsg.isEmpty()){
					// the event files the scheduled runs analyze
					SysPropConfiguration spc= SysPropConfiguration.getInstance();
					// max_analysis_files, 1000 by default, is passed as the limit for the file
					// lookup.
					Integer maxAnaFiles = Integer.valueOf(spc.getValue("pq", "max_analysis_files", "1000"));
					// With no dimensions an empty list is passed instead of converting an empty
					// string.
					JSONArray dimList = dimName.isEmpty() ? new JSONArray() : CommonStrProcessor.string2JSONArray(dimName);
					JSONArray fileList = new FileConfigDao().getFileNamesByObjectDim(tenantName, userName, objectType, objectName, dimList, maxAnaFiles);
					// Without any event file nothing is written to the scheduler.
					if(fileList.isEmpty()){
						errorMsg = "Missing event data file.";
						result = "failed";
					}else if(!anaSchedulerDao.setAnalysisInterval(tenantName, userName, objectName, objectType, dimName, dimValue, intervalSeconds, timeZone)
							|| !anaSchedulerDao.setAnalysisLastFiles(tenantName, userName, objectName, objectType, dimName, dimValue, fileList.toString())
							|| (inputJsonObject.get("parameters") != null && !anaSchedulerDao.setAnalysisLastPara(tenantName, userName, objectName, objectType, dimName, dimValue, inputJsonObject.get("parameters").toString()))){
						// The writes run left to right and stop at the first one that returns
						// false, so an earlier write may already be stored; parameters are written
						// only when the body has them.
						errorMsg = I18NUtil.getMessageByReqLocale("PQ-E-0080", locale);
						result = "failed";
						ProcessJobReturnMsg.systemPrintLogMsg("failed");
					}else{
						result = "succeeded";
					}
				}
			}
			
			//Return results       
	        rt.put("error_message", errorMsg);
	        rt.put("result", result);
	        response.addRow(rt);
			return;
		}catch(Exception e){
			// Any exception ends here, including a lookup result that lacks tenantName or userID.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0080", locale));
			rt.put("result", "failed");
			response.addRow(rt);
			return;
		}
	}

	/**
	 * Sorts comma-separated dimension names and keeps each value with its name, the order the
	 * scheduler row keys and the analysis jobs use: ("b,a", "2,1") gives {"a,b", "1,2", ""}. Values
	 * may be left out; a different number of values gives {names, values, error message}.
	 */
	public static String[] sortDimName(String names, String values){
		// Starts as the input unchanged, so error returns hand back the names and values as given.
		String[] result = {names, values, ""};
		// With no names, the call is valid only when there are no values either.
		if(names.isEmpty()){
			if(!values.isEmpty()){
				result[2] = "The size of dim_name is different with dim_value. ";
			}
			return result;
		}
		// The -1 limit keeps trailing empty entries, so "a,b," counts three names and is compared
		// with the values fairly.
		String[] nameList = names.split(",", -1);
		String[] valueList = values.isEmpty() ? new String[0] : values.split(",", -1);
		// Empty values are accepted with any number of names; then only the names are sorted, and
		// the values stay "".
		if(valueList.length > 0 && valueList.length != nameList.length){
			result[2] = "The size of dim_name is different with dim_value. ";
			return result;
		}
		// A duplicate name keeps only its last value, and both copies get it: ("a,a", "1,2") gives
		// {"a,a", "2,2", ""}.
		Map<String, String> nameValueMap = new HashMap<String, String>();
		List<String> sortedNames = new ArrayList<String>();
		for(int i = 0; i < nameList.length; i++){
			sortedNames.add(nameList[i]);
			if(valueList.length > 0){
				nameValueMap.put(nameList[i], valueList[i]);
			}
		}
		// Natural String order, which is case-sensitive: "B" sorts before "a".
		Collections.sort(sortedNames);
		String sortedNameStr = "";
		String sortedValueStr = "";
		for(String name : sortedNames){
			// Every entry gets a leading comma, and the first one is cut off below.
			sortedNameStr += "," + name;
			if(valueList.length > 0){
				sortedValueStr += "," + nameValueMap.get(name);
			}
		}
		result[0] = sortedNameStr.substring(1);
		result[1] = sortedValueStr.isEmpty() ? "" : sortedValueStr.substring(1);
		return result;
	}
}
