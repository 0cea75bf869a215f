/*
 * Removes a stored analysis interval for one parametric variable or attribute and answers with a
 * single row holding "result" and "error_message". The caller is resolved first. A session user is
 * used as is; otherwise the call is treated as a REST API request and is authenticated from the
 * Authorization and APIKEY headers plus a "Username" body field. The user name is then mapped to a
 * tenant and user ID. The object name, object type and dimension values from the body go to
 * AnaSchedulerDao.removeAnalysisInterval, and any exception produces a localized failure row.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.Locale;

public class RemoveAnalysisIntervalServiceImpl extends DefaultServiceImpl{
	public RemoveAnalysisIntervalServiceImpl(){
	}
	
	@Override
	public void init(Request request) {
		
	}

	@Override
	public void doGet(GetRequest request, Response response) {
		
	}

	@Override
	public void doCreate(CreateRequest parameter, Response response) {
    	TypedMap rt = new TypedMap(parameter.getPropertyDefinitions());
    	Locale locale = parameter.getLocale();
		try{
			TypedMap inputPara = (TypedMap) parameter.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();
			
			//Authentication
			String userName = SecurityHelper.getInstance().getUserId();
			// A null session user marks a REST API call, and that path always reports messages in
			// Locale.US whatever the request locale is.
			boolean restAPIRequest = false;
			if(userName == null){
				restAPIRequest = true;
				locale = Locale.US;
				String authHeader = (String) parameter.getHeaders().get("Authorization");
				String apiKey = (String) parameter.getHeaders().get("APIKEY");
				// The body "Username" is used only when present; otherwise the null session name
				// is what gets validated.
				userName = inputJsonObject.get("Username") == null?userName:inputJsonObject.get("Username").toString();
				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(userName, apiKey, authHeader, "pq");
				// Failure is detected by substring, so any result value containing "fail" stops
				// the request here.
				if (authReturn.get("result").toString().contains("fail")){
					String errorMsg = I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), locale) ;
					rt.put("error_message", errorMsg);
					rt.put("result", "failed");
					response.addRow(rt);
					return;
				}else{
					// The name returned by the validation replaces the one from the body for the
					// tenant lookup.
					userName = authReturn.get("Username").toString();
				}
			}
			
			//Get tenantName and userID from database
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			// An empty lookup result means the name is unknown; this message is fixed text and not
			// localized.
			if(usertenant.isEmpty()){
				rt.put("error_message", "Invalid Username. ");
				rt.put("result", "failed");
				response.addRow(rt);
				return;
			}
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			
			// Missing body fields become empty strings, so the checks below compare against "" and
			// never see null.
			String variableName = inputJsonObject.get("variable_name") == null?"":inputJsonObject.get("variable_name").toString();
			String attributeName = inputJsonObject.get("attribute_name") == null?"":inputJsonObject.get("attribute_name").toString();
			String dimName = inputJsonObject.get("dim_name") == null?"":inputJsonObject.get("dim_name").toString();
			String dimValue = inputJsonObject.get("dim_value") == null?"":inputJsonObject.get("dim_value").toString();
			// From here userName carries the user ID, which is what the DAO call receives.
			userName = userID;
			
			String result = "";
			String errorMsg = "";
			
			AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
			// variable_name wins when both are given: variable_name "temp" with attribute_name
			// "color" gives objectName "temp" and type "parametric", while attribute_name alone
			// gives type "attribute".
			String objectName = variableName.equals("")?attributeName:variableName;
			String objectType = variableName.equals("")?"attribute":"parametric";
			if(objectName.equals("")){
				errorMsg = "Object name (variable_name or attribute_name) is missing or empty. ";
				result = "failed";
			}else{
				if(restAPIRequest){
					// Only REST calls pass through sortDimName. Index 0 and 1 hold the reordered
					// names and values, and a non-empty index 2 is an error text. UI calls pass
					// dim_name and dim_value unchanged.
					String[] sortedDimNameValue = SetAnalysisIntervalServiceImpl.sortDimName(dimName, dimValue);
					if(!sortedDimNameValue[2].isEmpty()){
						errorMsg = sortedDimNameValue[2];
						result = "failed";
					}else{
						dimName = sortedDimNameValue[0];
						dimValue = sortedDimNameValue[1];
						if(!anaSchedulerDao.removeAnalysisInterval(tenantName, userName, objectName, objectType, dimName, dimValue)){
							errorMsg = I18NUtil.getMessageByReqLocale("PQ-E-0081", locale);
							ProcessJobReturnMsg.systemPrintLogMsg("failed");
						}else{
							result = "succeeded";
						}
					}
				}else{ //UI calling
					if(!anaSchedulerDao.removeAnalysisInterval(tenantName, userName, objectName, objectType, dimName, dimValue)){
						errorMsg = I18NUtil.getMessageByReqLocale("PQ-E-0081", locale);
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
			// Any exception, including a body with no first element, is reported with the
			// PQ-E-0081 message in the locale chosen so far.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0081", locale));
			rt.put("result", "failed");
			response.addRow(rt);
			return;
		}
	}

}
