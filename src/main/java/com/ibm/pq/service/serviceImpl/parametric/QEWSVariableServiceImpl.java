/*
 * Runs a single-variable QEWS analysis over a caller-supplied time series and returns its profile
 * and KPI series. doCreate authenticates the caller and checks the tenant mapping. It validates
 * the event times, values, run time and parameter object, then configures an InvokeQEWSV with
 * name, parameters and data before calling qewsAnalyzeVariable. Those setters must be called
 * before the analysis call, whose profile and KPI outputs are reshaped into JSON. Each failed
 * check returns a single error row.
 */
package com.ibm.pq.service.serviceImpl.parametric;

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
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSV;
import com.ibm.pq.common.dao.TenantUserDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class QEWSVariableServiceImpl extends DefaultServiceImpl {

	static final String VARIABLE_NAME = "VARIABLE_NAME";
	static final String TIMESTAMPS = "EVENT_TIME";
	static final String VARIABLE_VALUES = "VARIABLE_VALUE";	
	static final String RUNTIME = "RUNTIME";
	static final String PARAMETERS = "PARAMETER";
	
	static final String PARA_Target = "QEWS_TARGET";
	static final String PARA_Sigma = "QEWS_SIGMA";
	static final String PARA_AcceptLevel = "QEWS_ACCEPT_LEVEL";
	static final String PARA_UnacceptLevel = "QEWS_UNACCEPT_LEVEL";
	static final String PARA_TypeOfControl = "QEWS_TYPE_OF_CONTROL";
	static final String PARA_FalseAlarmRate = "QEWS_FALSE_ALARM_RATE";
	static final String PARA_NumPoints = "QEWS_NUMBER_OF_POINTS";
	
	static final String PERFORMANCE_FLAG = "PERFORMANCE_FLAG";
	static final String PERFORMANCE_TIME = "performance_time";

	@Override
	public void init(Request request) {
	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
		
		long timeStart = System.currentTimeMillis();
		try{
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			if(request.getBody().isEmpty()){
				rt.put("error_message", "Invalid request. " );
				response.addRow(rt);
				return;
			}
			TypedMap inputPara = (TypedMap) request.getBody().get(0);			
			JSONObject inputJsonObject = inputPara.toJSON();

			ProcessJobReturnMsg.systemPrintLogMsg("request is "+inputJsonObject);

			// Collects the reshaped profile and KPI objects and is stored under "result" only on
			// success.
			JSONObject result = new JSONObject();

			//Login validation
			//the below code is for the API authentication utilization
			String authHeader = (String)request.getHeaders().get("Authorization");
			String apiKey = (String)request.getHeaders().get("APIKEY");
			String loginUserName = inputJsonObject.get("Username")==null ? "" : inputJsonObject.get("Username").toString();
			JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
			if(authReturn.get("result").toString().contains("fail")){
				rt.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			loginUserName = authReturn.get("Username").toString();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			if(usertenant.isEmpty()){
				rt.put("error_message", "Invalid Username. ");
				response.addRow(rt);
				return;
			}

			//start of the process
			String variable = inputJsonObject.containsKey(VARIABLE_NAME) ? inputJsonObject.get(VARIABLE_NAME).toString() : "";
			
			// A non-array EVENT_TIME value throws a ClassCastException here and ends in the catch
			// block's error row.
			JSONArray timestamps = (JSONArray)inputJsonObject.get(TIMESTAMPS);
			if(timestamps == null || timestamps.isEmpty()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", TIMESTAMPS));
				response.addRow(rt);
				return;
			}
			JSONArray variables = (JSONArray)inputJsonObject.get(VARIABLE_VALUES);
			if(variables == null || variables.isEmpty()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", VARIABLE_VALUES));
				response.addRow(rt);
				return;
			}
			
			// Unlike the target-setting lookup, the run time is mandatory here and must parse as
			// "yyyy-MM-dd HH:mm:ss".
			String runTime = inputJsonObject.containsKey(RUNTIME) ? inputJsonObject.get(RUNTIME).toString() : "";			
			if(runTime==null || runTime.isEmpty()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", RUNTIME));
				response.addRow(rt);
				return;
			}else{
				try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.parse(runTime);
				}catch(ParseException e){
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0382", Locale.US).replace("X", RUNTIME));
					response.addRow(rt);
					return;
				}
			}
			
			JSONObject parameters = (JSONObject)inputJsonObject.get(PARAMETERS);
			if(parameters==null || parameters.isEmpty()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", PARAMETERS));
				response.addRow(rt);
				return;
			}
			
			
			// Missing tuning parameters are passed to the analyser as empty strings rather than
			// rejected.
			String target = parameters.containsKey(PARA_Target) ? parameters.get(PARA_Target).toString() : "";
			String sigma = parameters.containsKey(PARA_Sigma) ? parameters.get(PARA_Sigma).toString() : "";
			String accept = parameters.containsKey(PARA_AcceptLevel) ? parameters.get(PARA_AcceptLevel).toString() : "";
			String unaccept = parameters.containsKey(PARA_UnacceptLevel) ? parameters.get(PARA_UnacceptLevel).toString() : "";
			String control = parameters.containsKey(PARA_TypeOfControl) ? parameters.get(PARA_TypeOfControl).toString() : "";
			String falseAlarmRate = parameters.containsKey(PARA_FalseAlarmRate) ? parameters.get(PARA_FalseAlarmRate).toString() : "";
			String numPoints = parameters.containsKey(PARA_NumPoints) ? parameters.get(PARA_NumPoints).toString() : "";
			
			String warningMsg = "";
			
			InvokeQEWSV qewsv = new InvokeQEWSV();
			qewsv.setName(variable);
			qewsv.setParaVariable(target, sigma, accept, unaccept, control, falseAlarmRate, numPoints,runTime);
			
			// Checked after the analyser is configured but before its data is set, so a mismatch
			// returns before any analysis runs.
			if(timestamps.size() != variables.size()){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0378", Locale.US).replace("X1", VARIABLE_VALUES).replace("X2", variable).replace("X3", TIMESTAMPS));
				response.addRow(rt);
				return;
			}
			
			// Each data entry joins one timestamp and its value with a comma, so times[i] pairs
			// with values[i]; for example "2020-01-01 00:00:00,3.5".
			String[] data = new String[timestamps.size()];
			for(int i=0; i<timestamps.size(); i++){
				data[i] = timestamps.get(i).toString() + "," + variables.get(i).toString();
			}
			
			qewsv.setData(data);
			
			int qewsResult = qewsv.qewsAnalyzeVariable();
			String warnmsg = qewsv.getWarningMsg();
			String errmsg = qewsv.getErrorMsg();

			ProcessJobReturnMsg.systemPrintLogMsg("qews result is :"+qewsResult);
			ProcessJobReturnMsg.systemPrintLogMsg("qews warning:" + warnmsg);
			ProcessJobReturnMsg.systemPrintLogMsg("qews error:" + errmsg);
			
			// A return code of 0 is treated as failure, and the analyser's error text becomes the
			// message.
			if(qewsResult ==0){
				rt.put("error_message", ProcessJobReturnMsg.getActualMessage(errmsg, Locale.US));
				response.addRow(rt);
				return;
			}
			
			String[] profile = qewsv.getProfile();
			String[] kpi = qewsv.getKpi();
			
			
			// Row 0 of the profile holds comma-separated headers and row 1 the matching values,
			// which are zipped into one object.
			String[] profileHeaders = profile[0].split(",");
			String[] profileValues = profile[1].split(",");
			JSONObject profileObj = new JSONObject();
			for(int i=0; i<profileHeaders.length; i++){
				profileObj.put(profileHeaders[i], profileValues[i]);
			}
			result.put("profile", profileObj);
			
			
			// The KPI rows are transposed into one array per header, skipping variable_name.
			// Example: ["variable_name,a,b","x,1,2","x,3,4"] gives {"a":["1","3"],"b":["2","4"]}.
			String[] kpiHeaders = kpi[0].split(",");
			JSONObject kpiObj = new JSONObject();
			for(int i=0; i<kpiHeaders.length; i++){
				if(!kpiHeaders[i].equals("variable_name")){
					JSONArray kpiItem = new JSONArray();
					for(int j=1; j<kpi.length; j++){
						// Each data row is re-split once per column, so every row must have at
						// least as many fields as the header row.
						kpiItem.add(kpi[j].split(",")[i]);
					}
					kpiObj.put(kpiHeaders[i], kpiItem);
				}
			}
			result.put("kpi", kpiObj);
			
			rt.put("result", result);
			// warningMsg is still empty at this point, so only the analyser's warnings are
			// translated here.
			rt.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(warnmsg+warningMsg, Locale.US, "PQ"));

			// add performance time capability
			if (inputJsonObject.containsKey(PERFORMANCE_FLAG)) {
				String perfFlag = inputJsonObject.get(PERFORMANCE_FLAG)
						.toString();
				// Only the exact string "true" triggers the timing field, measured from before
				// authentication.
				if (perfFlag.equals("true")) {
					rt.put(PERFORMANCE_TIME,
							String.valueOf(System.currentTimeMillis()
									- timeStart));
				}
			}
			
			response.addRow(rt);
		} catch (Exception e) {
			// Like the early returns, an exception here logs and adds an error row to the
			// response.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap errRt = new TypedMap(request.getPropertyDefinitions());
			errRt.put("error_message", "Failed to process request. ");
			response.addRow(errRt);
		}
	}
	
}
