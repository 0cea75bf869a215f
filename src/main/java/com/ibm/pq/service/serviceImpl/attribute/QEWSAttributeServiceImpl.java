/*
 * Serves an API call that runs the QEWS attribute analysis on per-vintage quantities sent by the
 * caller, then returns the resulting profile and KPI series as JSON. Validation comes first, in
 * order: request body, authentication from the Authorization and APIKEY headers, user lookup, each
 * required input array, run date format, the parameter object, and equal array lengths. Each
 * failed check returns a single row carrying error_message. The four arrays are joined row by row
 * into CSV strings and passed to InvokeQEWSL. Its CSV profile and KPI output are then turned back
 * into JSON objects.
 */
package com.ibm.pq.service.serviceImpl.attribute;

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
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSL;
import com.ibm.pq.common.dao.TenantUserDao;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class QEWSAttributeServiceImpl extends DefaultServiceImpl {
	/**
	 * Input JSON field names; they also replace "X" in the PQ-E-0381 missing-field message.
	 */
	static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	static final String VINTAGES = "VINTAGE_DATE";
	static final String PRODUCED_QUANTITY = "PRODUCED_QTY";
	static final String TESTED_QUANTITY = "TESTED_QTY";
	static final String FAILED_QUANTITY = "FAILED_QTY";
	static final String RUNDATE = "RUNDATE";
	static final String PARAMETERS = "PARAMETER";
	
	/**
	 * Keys inside the PARAMETER object; a missing key is passed to the analysis as an empty
	 * string.
	 */
	static final String PARA_Lam0 = "QEWS_LAM0";
	static final String PARA_Lam1 = "QEWS_LAM1";
	static final String PARA_Prob = "QEWS_PROB";
	static final String PARA_NumPoints = "QEWS_NUMBER_OF_VINTAGES";
		
	/**
	 * When the request's PERFORMANCE_FLAG is "true", elapsed milliseconds are returned under
	 * performance_time.
	 */
	static final String PERFORMANCE_FLAG="PERFORMANCE_FLAG";
	static final String PERFORMANCE_TIME="performance_time";

	public void init(Request request) {
	}

	public void doCreate(CreateRequest request, Response response) {
		// Start time for performance_time, so the figure covers validation, analysis and
		// conversion.
		long timeStart = System.currentTimeMillis();
		try{
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			if(request.getBody().isEmpty())
			{
				rt.put("error_message","Invalid request");
				response.addRow(rt);
				return;		
			}
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();	
			ProcessJobReturnMsg.systemPrintLogMsg("request is " + inputJsonObject); 

			JSONObject result = new JSONObject();
			String authHeader = (String)request.getHeaders().get("Authorization");
			String apiKey = (String)request.getHeaders().get("APIKEY");
			// The body's Username is optional. authenticationValidation decides who the caller is,
			// and its returned Username replaces this value after a successful check.
			String loginUserName = inputJsonObject.get("Username") == null ? "" : inputJsonObject.get("Username").toString();
			JSONObject authReturn  = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader,"pq");

			// Any result text containing "fail" counts as rejection. errorMsg is a message key,
			// which is translated with the US locale.
			if ((authReturn.get("result")).toString().contains("fail")) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}		
			
			loginUserName = authReturn.get("Username").toString();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			// An empty tenant lookup means the authenticated name has no user record.
			if( usertenant.isEmpty()) {
				rt.put("error_message","Invalid Username.");
				response.addRow(rt);
				return;		
			}	
			
			// The attribute name is optional and defaults to an empty string.
			String attribute = (inputJsonObject.containsKey(ATTRIBUTE_NAME))?
					inputJsonObject.get(ATTRIBUTE_NAME).toString():"";
					
			JSONArray vintages = (JSONArray)inputJsonObject.get(VINTAGES);
			if(vintages == null || vintages.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", VINTAGES));
				response.addRow(rt);
				return;								
			}
					
			JSONArray produced = (JSONArray)inputJsonObject.get(PRODUCED_QUANTITY);
			if(produced == null || produced.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", PRODUCED_QUANTITY));
				response.addRow(rt);
				return;								
			}
			
			JSONArray tested = (JSONArray)inputJsonObject.get(TESTED_QUANTITY);
			if(tested == null || tested.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", TESTED_QUANTITY));
				response.addRow(rt);
				return;								
			}
			
			JSONArray failed = (JSONArray)inputJsonObject.get(FAILED_QUANTITY);
			if(failed == null || failed.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", FAILED_QUANTITY));
				response.addRow(rt);
				return;								
			}
			
			String runDate = (inputJsonObject.containsKey(RUNDATE))?
					inputJsonObject.get(RUNDATE).toString():"";
			if(runDate == null || runDate.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", RUNDATE));
				response.addRow(rt);
				return;								
			}		else {
                try{
                  // Non-lenient parsing rejects impossible field values such as month 13.
                  // Comparing the parse position with the length rejects a valid date followed by
                  // extra characters. Either case throws a ParseException that is caught right
                  // away to return the format message.
                  SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                  sdf.setLenient(false);
                  ParsePosition pos=new ParsePosition(0);
                  if(sdf.parse(runDate,pos)==null || pos.getIndex()!=runDate.length())
                    throw new ParseException(runDate,pos.getErrorIndex());
                }
                catch(ParseException e){
                  rt.put("error_message","RUNDATE is in the wrong date format. Only yyyy-MM-dd is supported. ");
                  response.addRow(rt);
                  return;
                }               
            } 
			
			JSONObject parameters = (JSONObject)inputJsonObject.get(PARAMETERS);
			if(parameters == null || parameters.isEmpty()) {
				rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", PARAMETERS));
				response.addRow(rt);
				return;								
			}
			
			String lam0 = (parameters.containsKey(PARA_Lam0))?
					parameters.get(PARA_Lam0).toString():"";
			String lam1 = (parameters.containsKey(PARA_Lam1))?
							parameters.get(PARA_Lam1).toString():"";		
			String prob = (parameters.containsKey(PARA_Prob))?
							parameters.get(PARA_Prob).toString():"";				
			String numPoints = (parameters.containsKey(PARA_NumPoints))?
							parameters.get(PARA_NumPoints).toString():"";
			String warningMsg = "";

			// The analysis parameters are set before the length checks, so a length error discards
			// this object.
			InvokeQEWSL qewsl = new InvokeQEWSL();
			qewsl.setName(attribute);
			qewsl.setParaAttribute(lam0,lam1,prob,numPoints,runDate);
			// VINTAGE_DATE sets the expected length. Each other array must match it exactly, or
			// the matching size message is returned.
			if(vintages.size()!= produced.size()) {
				rt.put("error_message","Size of PRODUCED_QTY is different with VINTAGE_DATE.");
				response.addRow(rt);
				return;
			}
			if(vintages.size()!= tested.size()) {
				rt.put("error_message","Size of TESTED_QTY is different with VINTAGE_DATE.");
				response.addRow(rt);
				return;
			}
			if(vintages.size()!= failed.size()) {
				rt.put("error_message","Size of FAILED_QTY is different with VINTAGE_DATE.");
				response.addRow(rt);
				return;
			}
			
			// Builds one CSV line per vintage in the order vintage, produced, tested, failed. For
			// example, "V1", 100, 90, 3 gives "V1,100,90,3".
			String[] data = new String[vintages.size()];
			for(int i=0;i< vintages.size();i++) {
				data[i] = vintages.get(i).toString() + "," + produced.get(i).toString() 
									+ "," + tested.get(i).toString() + "," + failed.get(i).toString();
			}
			qewsl.setData(data);	
			// A return of 0 means the analysis failed; errmsg is then translated and returned as
			// error_message.
			int qewsResult = qewsl.qewsAnalyzeAttribute();	
			String warnmsg = qewsl.getWarningMsg();
			String errmsg = qewsl.getErrorMsg();
			ProcessJobReturnMsg.systemPrintLogMsg("qews result is :" + qewsResult);
			ProcessJobReturnMsg.systemPrintLogMsg("qews warning:" + warnmsg);
			ProcessJobReturnMsg.systemPrintLogMsg("qews error:" + errmsg);
			
			if (qewsResult == 0) {
				rt.put("error_message",ProcessJobReturnMsg.getActualMessage(errmsg, Locale.US));
				response.addRow(rt);
				return;
			}

			String[] profile = qewsl.getProfile();
		    String[] kpi = qewsl.getKpi();
			
		    String[] profileHeaders = profile[0].split(",");
		    String[] profileValues = profile[1].split(",");
		    JSONObject profileObj = new JSONObject();
		    for (int i = 0; i < profileHeaders.length; i++) {
		      profileObj.put(profileHeaders[i], profileValues[i]);
		    }
		    result.put("profile", profileObj);
			
		    String[] kpiHeaders = kpi[0].split(",");
		    JSONObject kpiObj = new JSONObject();
		    for (int i = 0; i < kpiHeaders.length; i++)
		    	if (!kpiHeaders[i].equals("qews_attribute_name")) {
		    		JSONArray kpiItem = new JSONArray();
		    		for (int j = 1; j < kpi.length; j++)
		    			kpiItem.add(kpi[j].split(",")[i]);
		    		kpiObj.put(kpiHeaders[i], kpiItem);
		    	}
		    result.put("kpi", kpiObj);
			
			rt.put("result",result);
			// Analysis warnings are translated with the "PQ" prefix.
			rt.put("warning_message",ProcessJobReturnMsg.getMultipleActualMessage(warnmsg + warningMsg, Locale.US, "PQ"));
			
			if(inputJsonObject.containsKey(PERFORMANCE_FLAG)) {
				String perfFlag = inputJsonObject.get(PERFORMANCE_FLAG).toString();
				if(perfFlag.equals("true")) 
					rt.put(PERFORMANCE_TIME, String.valueOf(System.currentTimeMillis()-timeStart));
			}
			response.addRow(rt);
			
		} catch (Exception e) {
			// An exception is only logged with its stack trace; no row is added for it.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}

	}
}
