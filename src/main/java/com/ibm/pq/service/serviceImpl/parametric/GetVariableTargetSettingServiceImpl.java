/*
 * Serves a lookup of stored target settings for one parametric variable, optionally narrowed by
 * dimensions and a run time. doCreate reads the first body row as JSON and authenticates the
 * caller. It resolves the caller's tenant and user, then validates and normalises the dimension
 * lists and queries ParametricTargetDao. Every failure path adds a single row carrying
 * error_message and returns, so the caller always gets at least one row. init must run before
 * doCreate because it creates the DAO that doCreate uses.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.PropertyDefinitions;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ParametricTargetDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GetVariableTargetSettingServiceImpl  extends DefaultServiceImpl{


	static final String VARIABLE_NAME = "variable_name";
	static final String DIM_NAME = "dim_name";
	static final String DIM_VALUE = "dim_value";
	static final String RUNTIME = "runtime";
	static final String ERROR_MESSAGE = "error_message";

	public static final String HISTORY_RESULT = "history_result";
	public static final String PROFILE = "profile";

	/**
	 * Created in init, so a doCreate call on an instance whose init has not run will fail at the
	 * query and end in the generic error row.
	 */
	private ParametricTargetDao parametricTargetDao = null;

	@Override
	public void init(Request request) {
		parametricTargetDao = new ParametricTargetDao();
	}

	@Override
	public void doCreate(CreateRequest request, Response response) {

		try{
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			if(request.getBody().isEmpty()){
				rt.put(ERROR_MESSAGE, "Invalid request. " );
				response.addRow(rt);
				return;
			}
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();

			ProcessJobReturnMsg.systemPrintLogMsg("request is "+inputJsonObject);

			//the below code is for the API authentication utilization
			String authHeader = (String)request.getHeaders().get("Authorization");
			String apiKey = (String)request.getHeaders().get("APIKEY");
			String loginUserName = inputJsonObject.get("Username")==null ? "" : inputJsonObject.get("Username").toString();
			JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
			// Any result text containing "fail" is treated as rejection, and the errorMsg value is
			// looked up as a message key in the US locale.
			if(authReturn.get("result").toString().contains("fail")){
				rt.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			// From here on, the user name returned by authentication is used, not the one sent in
			// the body.
			loginUserName = authReturn.get("Username").toString();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			if(usertenant.isEmpty()){
				rt.put("error_message", "Invalid Username. ");
				response.addRow(rt);
				return;
			}

			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();

			// Absent keys become empty strings, so later checks only need isEmpty rather than null
			// tests.
			String name = inputJsonObject.containsKey(VARIABLE_NAME) ? inputJsonObject.get(VARIABLE_NAME).toString() : "";
			String dimName = inputJsonObject.containsKey(DIM_NAME) ? inputJsonObject.get(DIM_NAME).toString() : "";
			String dimValue = inputJsonObject.containsKey(DIM_VALUE) ? inputJsonObject.get(DIM_VALUE).toString() : "";
			String runTime = inputJsonObject.containsKey(RUNTIME) ? inputJsonObject.get(RUNTIME).toString() : "";



			if(name==null || name.isEmpty()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", "variable_name"));
				response.addRow(rt);
				return;
			}

			// Names and values are paired by position, so their counts must match whenever values
			// are given. The later index-based pairing relies on this check.
			if(!dimValue.isEmpty() && dimName.split(",").length != dimValue.split(",").length){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0378", Locale.US).replace("X1", "dim_value").replace("X2", name).replace("X3", "dim_name"));
				response.addRow(rt);
				return;
			}

			String[] dimNameArray = dimName.split(",");
			JSONArray dimNameJArray = new JSONArray();
			if(!dimName.isEmpty()){
				for(int i=0; i<dimNameArray.length; i++){
					// Splitting "site,,line" yields an empty middle entry, which is rejected here
					// rather than passed to the query.
					if(dimNameArray[i].isEmpty()){
						rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0380", Locale.US).replace("X", "dim_name"));
						response.addRow(rt);
						return;
					}
					dimNameJArray.add(dimNameArray[i]);
				}
			}

			String[] dimValueArray = dimValue.split(",");
			if(!dimValue.isEmpty()){
				for(int i=0; i<dimValueArray.length; i++){
					if(dimValueArray[i].isEmpty()){
						rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0380", Locale.US).replace("X", "dim_value"));
						response.addRow(rt);
						return;
					}
				}
			}


			String paramDimStr="";
			String paramDimValueStr="";

			List<String> dimNameList = new ArrayList<String>();
			JSONObject dimNameValueMap = new JSONObject();
			// Builds a name-to-value map before sorting so each value can follow its name into the
			// new order.
			for(int i=0; i<dimNameJArray.size(); i++){
				dimNameList.add(dimNameJArray.get(i).toString());
				if(!dimValue.isEmpty()){
					dimNameValueMap.put(dimNameArray[i], dimValueArray[i]);
				}
			}

			// sort the dimension names and keep the values in the matching order
			Collections.sort(dimNameList);
			for(String tmpDimName : dimNameList){
				paramDimStr = paramDimStr + "," + tmpDimName;
				if(!dimValue.isEmpty()){
					paramDimValueStr = paramDimValueStr + "," + dimNameValueMap.get(tmpDimName);
				}
			}

			// Each loop step prepends a comma, so the first character is dropped; an empty string
			// is left untouched to avoid substring on nothing.
			paramDimStr = paramDimStr.isEmpty() ? paramDimStr : paramDimStr.substring(1);
			paramDimValueStr = paramDimValueStr.isEmpty() ? paramDimValueStr : paramDimValueStr.substring(1);

			if(runTime!=null && !runTime.isEmpty()){
				try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The parsed date is discarded; only the format is checked, and the raw
					// runTime string is what reaches the DAO.
					sdf.parse(runTime);
				}catch(ParseException e){
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0382", Locale.US).replace("X", "runtime"));
					response.addRow(rt);
					return;
				}
			}

			PropertyDefinitions pd = request.getPropertyDefinitions();

			List<TypedMap> rtList = parametricTargetDao.getParametricTarget(tenantName, userName, name,paramDimStr,paramDimValueStr,runTime, pd);

			if(rtList.isEmpty()){
				// The not-found message reports the dimension strings as the caller sent them, not
				// in sorted order.
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0805", Locale.US).replace("X1", name).replace("X2", dimName).replace("X3", dimValue));
				response.addRow(rt);
				return;
			}


			for(int i=0; i<rtList.size(); i++){
				response.addRow(rtList.get(i));
			}


		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			rt.put("error_message", "Invalid request. " );
			response.addRow(rt);
		}
	}
}
