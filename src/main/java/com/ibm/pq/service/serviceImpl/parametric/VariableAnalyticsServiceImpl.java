/*
 * Takes a request to analyze one or more variables, checks each one, and starts or queues Spark
 * jobs that analyze them. doCreate first resolves the caller, either from the session or through
 * API-key authentication, and then maps the caller to a tenant and user. It makes one pass over
 * the variables that builds a result message for each and a job input for each valid one. A second
 * pass writes execution-status rows and, for board requests, adds the variables to a board group.
 * It then hands the job inputs, in one or more chunks, to callMergeETL, which builds a
 * spark-submit command and either runs it at once or queues it, depending on current job counts.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSV;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.jobs.CheckJobQueueScheduleTask;
import com.ibm.pq.common.utils.CommonStrProcessor;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Variable Analysis service
 * 
 */
public class VariableAnalyticsServiceImpl  extends DefaultServiceImpl{

	/**
	 * Keys read from the request body and from each variable entry; ROWKEY names the key of the
	 * status map passed to the execution-status DAO.
	 */
	private String VARIABLE_NAME = "variable_name";
	private String VARIABLE_DIMENSION_VALUE = "variable_dim_value";
	private String VARIABLES = "variables";
	private String PARAMETERS = "PARAMETER";
	private String BOARD_NAME = "boardName";
	private String GROUP_NAME = "groupName";
	private String ROWKEY = "rowKey";

	/**
	 * These DAOs are created only in init, so doCreate depends on init having run first; otherwise
	 * the first DAO call throws, and the generic catch in doCreate turns that into a "Failed to
	 * process the request." row.
	 */
	private FileConfigDao fileConfigDao = null;
	private ExecutionStatusDao executorStatusDao = null;
	private BoardConfigDao boardConfigDao = null;

	@Override
	public void init (Request request) {
		fileConfigDao = new FileConfigDao();
		executorStatusDao = new ExecutionStatusDao();
		boardConfigDao = new BoardConfigDao();
	}

	@Override
	public void doCreate (CreateRequest request, Response response) {
		try {

			// Only the first body row is read, and the rest of the method works on its JSON form.
			TypedMap inputPara = (TypedMap) request.getBody().get(0);

			JSONObject inputJsonObject = inputPara.toJSON();
			String timeZone = (String) request.getHeaders().get("timeZone");
			// Without a timeZone header, the fallback is the JVM's current offset in minutes times
			// 60, a value in seconds, passed as a string to every job input.
			if ( timeZone == null || timeZone.isEmpty() ){
				Date newDate = new Date();
				timeZone = String.valueOf(newDate.getTimezoneOffset() * 60);
			}
			System.out.println("timezone:" + timeZone);
			ProcessJobReturnMsg.systemPrintLogMsg("request is " + inputJsonObject);
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			String errorMsg = "";
			String loginUserName = SecurityHelper.getInstance().getUserId();

			boolean restAPIRequest = false;
			String boardName = "";
			String groupName = "";
			boardName = (inputJsonObject.get(BOARD_NAME) == null) ? "" : inputJsonObject.get(BOARD_NAME).toString();
			groupName = (inputJsonObject.get(GROUP_NAME) == null) ? "" : inputJsonObject.get(GROUP_NAME).toString();

			// A request counts as coming from the REST API when there is no session user or no
			// boardName; it must then pass API-key authentication, each variable must carry a
			// runtime, and the board-group update is skipped.
			if (loginUserName == null || boardName.isEmpty()) {
				restAPIRequest = true;
				String authHeader = (String) request.getHeaders().get("Authorization");
				String apiKey = (String) request.getHeaders().get("APIKEY");
				// A Username in the body replaces the session user, if any, before validation.
				loginUserName = (inputJsonObject.get("Username") == null) ? loginUserName : inputJsonObject.get("Username").toString();
				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");

				if (authReturn.get("result").toString().contains("fail")) {
					errorMsg = errorMsg + I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US);
					rt.put("error_message", errorMsg);
					response.addRow(rt);
					return;
				}

				// From here on, the user name returned by authentication is used rather than the
				// one supplied.
				loginUserName = authReturn.get("Username").toString();
			}



			//get and check tenant and username
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			
			// An empty lookup result means the user is not known to any tenant, so no variable is
			// processed.
			if (usertenant.isEmpty()) {
				rt.put("error_message", "Invalid Username specified");
				response.addRow(rt);
				return;
			}

			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();

			if (inputJsonObject.get(VARIABLES) == null) {
				rt.put("error_message", "Missing parameter " + VARIABLES + ".");
				response.addRow(rt);
				return;
			}
			
			JSONArray variables = (JSONArray) inputJsonObject.get(VARIABLES);

			boolean isRerun = false;
			String variableDimensionValue = "";
			
			// The presence of "parameters" marks a rerun, and variable_dim_value is then read,
			// defaulting to "" when absent.
			if (inputJsonObject.get("parameters") != null) {
				isRerun = true;				
				variableDimensionValue = (inputJsonObject.get(VARIABLE_DIMENSION_VALUE) == null) ? "" : inputJsonObject.get(VARIABLE_DIMENSION_VALUE).toString();
			}

			//merge job list
			JSONArray mergeVariableListArray = new JSONArray();
			JSONArray returnMessage = new JSONArray();

			SysPropConfiguration spc= SysPropConfiguration.getInstance();
			// The max_analysis_files limit (default 1000) is shared evenly across the variables,
			// e.g. 1000 across 3 variables gives 333 files each.
			Integer maxAnaFiles = Integer.valueOf(spc.getValue("pq", "max_analysis_files", "1000"));
			if ( !variables.isEmpty() ){
				maxAnaFiles = maxAnaFiles /variables.size();
			}

			// Integer division can reach zero, e.g. 1000 across 2000 variables, so each variable
			// is still allowed at least one file.
			if ( maxAnaFiles == 0 ){
				maxAnaFiles = 1;
			}

			// Each failed check records a "failed" message and moves on to the next variable, so
			// one bad entry does not stop the others.
			for ( Object variableObj : variables ){

				JSONObject messageObj;
				JSONObject variableJsonObject;
				JSONObject fromParaObj;

				JSONObject parametersObject = new JSONObject();
				messageObj = new JSONObject();
				variableJsonObject = (JSONObject) variableObj;

				if ( variableJsonObject.get(VARIABLE_NAME) == null ){
					messageObj.put("error_message", "Missing parameter " + VARIABLE_NAME + ".");					
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}

				String tmpVariableName = variableJsonObject.get(VARIABLE_NAME).toString();
				messageObj.put(VARIABLE_NAME, tmpVariableName);

				JSONObject jobInputJsonObject = new JSONObject();

				//read and check dimensions and dimension values
				JSONArray tmpDimValueList = ((variableJsonObject.get("dimension_values") == null) ? new JSONArray() : (JSONArray) variableJsonObject.get("dimension_values"));
				JSONArray tmpDimList = (variableJsonObject.get("dimensions") == null) ? new JSONArray() : (JSONArray) variableJsonObject.get("dimensions");
				
				if (!tmpDimList.isEmpty()) {
					messageObj.put("dimensions", tmpDimList);
				}
				
				if (!tmpDimValueList.isEmpty()) {
					messageObj.put("dimension_values", tmpDimValueList);
				}
				
				// A size mismatch is rejected only when both lists are present; after this, the
				// value list is either empty or the same size as the dimension list.
				if (!tmpDimList.isEmpty() && !tmpDimValueList.isEmpty() && tmpDimList.size() != tmpDimValueList.size()) {				
					messageObj.put("error_message", "The size of dimensions is different with dimension_values.");					
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}
				
				// Values without dimensions are ignored, because the pairing loop below iterates
				// over the dimension list.
				if (tmpDimList.isEmpty() && (!tmpDimValueList.isEmpty())) {
					messageObj.put("warning_message", "Parameter dimensions is not specified, so analyzed as no dimension case.");
				}
				
				String runtimeAPI = "";

				//do runtime check
				if (restAPIRequest) {

					if ( variableJsonObject.get("runtime") == null || variableJsonObject.get("runtime").toString().isEmpty() ){
						messageObj.put("error_message", "Missing parameter runtime.");					
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}

					runtimeAPI = variableJsonObject.get("runtime").toString();
					messageObj.put("runtime", runtimeAPI);

					//validate runtime format
					try{
						// Parsing only confirms that the text matches the pattern; runtimeAPI
						// keeps the caller's original string.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf.parse(runtimeAPI);
					}catch(ParseException e){
						messageObj.put("error_message", "Parameter runtime is in the wrong time format. Only yyyy-MM-dd HH:mm:ss is supported.");
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}

				}

				//get optional parameters
				if ( variableJsonObject.get(PARAMETERS) != null ){

					fromParaObj = (JSONObject) variableJsonObject.get(PARAMETERS);

					// from and to are paired by index: each request key in from is stored under
					// the job key at the same position in to, so both arrays must keep the same
					// length and order.
					String from[] = {"QEWS_TARGET", "QEWS_SIGMA", "QEWS_ACCEPT_LEVEL", "QEWS_UNACCEPT_LEVEL", "QEWS_TYPE_OF_CONTROL", 
							"QEWS_FALSE_ALARM_RATE", "QEWS_NUMBER_OF_POINTS"};

					String to[] = {"target", "sigma", "accept_level", "unaccept_level", "type_of_control", "false_alarm_rate", "num_points"};

					InvokeQEWSV qewsv = new InvokeQEWSV();				

					// The parser checks the seven QEWS values plus the runtime, passing an empty
					// string for any value that is absent; errors it reports reject the variable,
					// and warnings are kept in the message.
					qewsv.parseParaVariable((fromParaObj.get("QEWS_TARGET") == null) ? "" : fromParaObj.get("QEWS_TARGET").toString(), 
							(fromParaObj.get("QEWS_SIGMA") == null) ? "" : fromParaObj.get("QEWS_SIGMA").toString(), 
							(fromParaObj.get("QEWS_ACCEPT_LEVEL") == null) ? "" : fromParaObj.get("QEWS_ACCEPT_LEVEL").toString(), 
							(fromParaObj.get("QEWS_UNACCEPT_LEVEL") == null) ? "" : fromParaObj.get("QEWS_UNACCEPT_LEVEL").toString(), 
							(fromParaObj.get("QEWS_TYPE_OF_CONTROL") == null) ? "" : fromParaObj.get("QEWS_TYPE_OF_CONTROL").toString(), 
							(fromParaObj.get("QEWS_FALSE_ALARM_RATE") == null) ? "" : fromParaObj.get("QEWS_FALSE_ALARM_RATE").toString(), 
							(fromParaObj.get("QEWS_NUMBER_OF_POINTS") == null) ? "" : fromParaObj.get("QEWS_NUMBER_OF_POINTS").toString(), 
							runtimeAPI);

					String tmpErrorMsg = qewsv.getErrorMsg();
					String tmpWarningMsg = qewsv.getWarningMsg();

					if ( tmpErrorMsg != null && tmpErrorMsg.isEmpty() == false ){
						messageObj.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(tmpErrorMsg, Locale.US, "PQ"));
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}

					if ( tmpWarningMsg != null && tmpWarningMsg.isEmpty() == false ){
						messageObj.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(tmpWarningMsg, Locale.US, "PQ"));
					}

					for ( int i=0; i<from.length; i++ ){
						// A key that is present is copied as its string form, and an absent key
						// becomes an empty string, so every job parameter key is always written.
						String temp = (fromParaObj.containsKey(from[i])) ? fromParaObj.get(from[i]).toString() : ""; 		
						parametersObject.put(to[i], temp);
					}
				} 

				// Event files are looked up by tenant, user, variable and dimension names, limited
				// to this variable's share of maxAnaFiles; an empty result rejects the variable.
				JSONArray fileList = fileConfigDao.getFileNamesByVariableDim(tenantName, userName, tmpVariableName, tmpDimList, maxAnaFiles);			

				if ( fileList.isEmpty() ){
					messageObj.put("error_message", "Missing event data file.");
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}

				//rowKey
				String paramDimStr = "";
				String paramDimValueStr = "";
				List<String> dimNameList = new ArrayList<String>();
				JSONObject dimNameValueMap = new JSONObject();
				// Dimension values are paired with names in request order before the names are
				// sorted, so values follow the sorted names: dimensions ["b","a"] with values
				// ["2","1"] give dimensionlist "a,b" and dimensionvallist "1,2".
				for ( int i = 0; i < tmpDimList.size(); i++ ){
					dimNameList.add(tmpDimList.get(i).toString());
					if ( !tmpDimValueList.isEmpty() && tmpDimValueList.size() >= tmpDimList.size() ){
						dimNameValueMap.put(tmpDimList.get(i), tmpDimValueList.get(i));
					}
				}

				Collections.sort(dimNameList);
				for ( String tmpDimName : dimNameList ) {					
					paramDimStr += ("," +tmpDimName);
					if ( !tmpDimValueList.isEmpty() && tmpDimValueList.size() >= dimNameList.size()  ) {					
						paramDimValueStr += ("," + dimNameValueMap.get(tmpDimName));
					}
				}


				// Each name or value was added with a leading comma, so the first character is
				// removed when the string is not empty.
				paramDimStr = paramDimStr.isEmpty() ? paramDimStr : paramDimStr.substring(1);
				paramDimValueStr = paramDimValueStr.isEmpty() ? paramDimValueStr : paramDimValueStr.substring(1);

				jobInputJsonObject.put("dimensionlist", paramDimStr); //e.g " "aaa,bbb"
				jobInputJsonObject.put("variablename", tmpVariableName);

				// On a rerun, the request-level parameters replace any per-variable PARAMETER
				// values, and dimensionvallist is the part of variable_dim_value after its first
				// comma, e.g. "temp,x,y" gives "x,y".
				if ( isRerun ){
					parametersObject = (JSONObject) inputJsonObject.get("parameters");	
					
					jobInputJsonObject.put("dimensionvallist", (variableDimensionValue.contains(",") ? variableDimensionValue.substring(variableDimensionValue.indexOf(",") + 1) : ""));
				}
				if ( ! parametersObject.isEmpty() ) {
					jobInputJsonObject.put("parameters", parametersObject);
				}
				jobInputJsonObject.put("eventfilelist", fileList);
				// Values built from dimension_values are written after the rerun value, so they
				// take its place whenever they are present.
				if ( ! paramDimValueStr.isEmpty() ){
					jobInputJsonObject.put("dimensionvallist", paramDimValueStr); //"ccc,ddd"					
				}
				if ( ! runtimeAPI.isEmpty() ){
					jobInputJsonObject.put("runtime", runtimeAPI);
				}

				jobInputJsonObject.put("timezone", timeZone);

				mergeVariableListArray.add(jobInputJsonObject);

				// A successful message always carries an empty error_message and a
				// warning_message, blank if no warning was set above.
				messageObj.put("error_message", "");
				if (messageObj.get("warning_message") == null ) {
					messageObj.put("warning_message", "");
				}
				messageObj.put("result", "succeeded");
				returnMessage.add(messageObj);
			}

			List<Map<String,String>> updateExeStatusList = new ArrayList<Map<String,String>>();

			for ( Object variableObject : mergeVariableListArray ){
				JSONObject variableJsonObject = (JSONObject) variableObject;				
				String variableName = variableJsonObject.get("variablename").toString();
				String variableNmDimNm = variableName;
				// The status row key is userName_variableName, with ",dimensions" added when there
				// are any, e.g. user u1, variable temp and dimensions a,b give "u1_temp,a,b".
				String exeRowKey = userName + "_" + variableName;				
				String variableDimName = variableJsonObject.get("dimensionlist").toString();				
				
				// On a rerun, the key uses dimension values instead of names and ends with the
				// runtime from the job parameters, e.g. "u1_temp,1,2_<runtime>"; reruns skip the
				// board-group update.
				if ( isRerun ){
					JSONObject tmpParamObject = (JSONObject) variableJsonObject.get("parameters");				
					exeRowKey = userName + "_" + variableName;
					if (variableDimName.isEmpty()) {
						exeRowKey += "_"+ tmpParamObject.get("runtime").toString();
					}
					else {
						exeRowKey += ("," + variableJsonObject.get("dimensionvallist").toString()) + "_" + tmpParamObject.get("runtime").toString();
					}
					Map<String,String> exeStatusMap = new HashMap<String,String>();

					exeStatusMap.put(ROWKEY, exeRowKey);
					exeStatusMap.put("variable_name", variableName);
					exeStatusMap.put("execution_type", "parametric");
					exeStatusMap.put("execution_status", "0");
					updateExeStatusList.add(exeStatusMap);
					continue;
				}

				if (!variableDimName.isEmpty()) {
					variableNmDimNm = variableNmDimNm + "," + variableDimName;
					exeRowKey += ("," + variableDimName);
				}

				Map<String,String> exeStatusMap = new HashMap<String,String>();

				exeStatusMap.put(ROWKEY, exeRowKey);
				exeStatusMap.put("variable_name", variableName);
				exeStatusMap.put("execution_type", "parametric");
				exeStatusMap.put("execution_status", "0");
				updateExeStatusList.add(exeStatusMap);			
				
				//update board group
				//skip update board group information if the request is from REST
				if (!restAPIRequest && !boardName.isEmpty()) {					
					
					// The group's current value is a JSON array string; a missing board or group
					// ends the request before any execution status is written or any job is
					// started.
					Map<String,String> boardGroupInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName, groupName);					
					String dstGroupValue = boardGroupInfo.get(groupName);

					if( boardGroupInfo.isEmpty() || dstGroupValue == null ){
						errorMsg = errorMsg + "error";
						rt.put("error_message", errorMsg);
						rt.put("result", "failed");
						response.addRow(rt);
						return;
					}


					JSONArray dstGroupValArray = new JSONArray();			

					if(!dstGroupValue.isEmpty()){					
						dstGroupValArray = JSONArray.parse(dstGroupValue);
					}

					// The new entry goes to the front of the group only if an identical entry is
					// not already there, so repeating a request does not add duplicates.
					JSONObject srcMovObject = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(variableNmDimNm, "parametric_adding"));

					if (!dstGroupValArray.contains(srcMovObject)) {
						dstGroupValArray.add(0, srcMovObject);

						Map<String,String> dstGroupDetailMap = new HashMap<String,String>();
						Map<String,String> dstBoardDetailMap = new HashMap<String,String>();

						dstGroupDetailMap.put(groupName, dstGroupValArray.toString());
						// Only the group map is filled in; the board detail map is passed empty,
						// and the board row key is userName_boardName.
						if(!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName + "_" + boardName)){					
							errorMsg = errorMsg + "error";
							rt.put("error_message", errorMsg);
							rt.put("result", "failed");
							response.addRow(rt);
							return;
						}

					}										
				}

			}		
			// All status rows are written in a single call, after every variable has been handled
			// and before any job is started.
			executorStatusDao.updateExecutionStatus(tenantName, updateExeStatusList);


			//if split,call merge job
			String parallelJobs = spc.getValue("pq", "max_parallel_jobs", "4");
			String splitJobs = spc.getValue("pq", "max_split_jobs", "2");

			List<JSONArray> tmpObjectList = new ArrayList<JSONArray>();
			// More than 100 job inputs are split with the max_split_jobs setting (default 2);
			// otherwise every input goes to a single merge job.
			if ( mergeVariableListArray.size() > 100 ) {
				tmpObjectList = CommonStrProcessor.splitJSONArray(mergeVariableListArray, Integer.valueOf(splitJobs));
			}
			else {
				tmpObjectList.add(mergeVariableListArray);
			}

			//call spark merge job
			for ( JSONArray tmpArray : tmpObjectList ) {

				// Each chunk becomes its own job call with the same tenant, user and
				// max_parallel_jobs setting.
				JSONObject etlParamObj = new JSONObject();
				etlParamObj.put("tenantid", tenantName);
				etlParamObj.put("username", userName);
				etlParamObj.put("variablelist", tmpArray);
				etlParamObj.put("parallelJobs", parallelJobs);

				callMergeETL(tenantName,etlParamObj);

			}
			// The per-variable messages, both succeeded and failed, are returned together in one
			// row.
			rt.put("error_message", "");
			rt.put("variables", returnMessage);
			response.addRow(rt);
			return;
		} catch (Exception e1){
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			TypedMap errRt = new TypedMap(request.getPropertyDefinitions());
			errRt.put("error_message", "Failed to process the request.");
			errRt.put("result", "failed");
			response.addRow(errRt);
		}
	}

	/**
	 * Builds a spark-submit command for the variable list in etlParamObject, records the job in
	 * the queue under a new job key, and starts the job only when the current load is below the
	 * configured limits.
	 */
	public void callMergeETL(String tenantName, JSONObject etlParamObject) throws IOException, DaoExceptioin{

		String nodeHost = ConfigProperties.getPropertyValue("pq", "master_node_host",  "master-node.example");
		String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
		String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
		String[] jarNames = ConfigProperties.getPropertyValue("pq", "merge_job_lib", "").split(",");
		// The job key is the current time in milliseconds, an underscore and four random digits or
		// capital letters; it is written into the parameter file and used as the queue row key.
		String jobRowKey = System.currentTimeMillis() + "_" +  RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		etlParamObject.put("jobKey", jobRowKey);

		String sparkCommand = "spark-submit --class com.ibm.pq.etl.analyze.VariableAnalyzeETL --master yarn --deploy-mode cluster ";

		// With Kerberos enabled, the job authenticates with the tenant's keytab and principal;
		// otherwise the whole command is later wrapped in su as the tenant.
		if("true".equalsIgnoreCase(isKerberosSecurity)){
			sparkCommand += " --keytab /etc/security/keytabs/" + tenantName + ".keytab" + " --principal " + tenantName;
		} 

		//get using file list
		JSONArray variableList = JSONArray.parse(etlParamObject.get("variablelist").toString());
		// File names are collected in a set, so a file shared by several variables is listed once.
		Set<String> uniqueFileIds = new HashSet<String>();
		for ( Object variableObj : variableList ) {
			JSONObject variableJSON = JSONObject.parse(variableObj.toString());
			// a periodic run (PeriodicalAnalyze) may have no file list yet
			if (variableJSON.get("eventfilelist") == null) continue;
			JSONArray fileList = JSONArray.parse(variableJSON.get("eventfilelist").toString());
			for (Object tmpFileObj: fileList){
				uniqueFileIds.add(((JSONObject)tmpFileObj).get("filename").toString());
			}
		}

		JSONArray fileKeys = new JSONArray();
		String userName = etlParamObject.get("username").toString();
		for (String tmpFileName : uniqueFileIds) {
			String tmpRowkey = tmpFileName; 
			// Names containing "IOT" are reduced to userName plus their last path segment, e.g.
			// "/in/IOT/f1.csv" for user u1 becomes "u1_f1.csv"; other names are used as they are.
			if (tmpRowkey.contains("IOT")) {
				tmpRowkey = userName + "_" + tmpRowkey.substring(tmpRowkey.lastIndexOf("/")+1);
			}
			fileKeys.add(tmpRowkey);
		}

		// The parameters are written, with ";" removed and "}}" replaced by "<}>}", to a file that
		// is shipped with --files from the JVM temp directory and named again as the application
		// argument.
		String parameterFile = CommonStrProcessor.createNewFile(etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
		sparkCommand = sparkCommand + " --files " +System.getProperty("java.io.tmpdir")+ "/" + parameterFile;

		// Customized configuration, when present, is appended to the same --files list after a
		// comma.
		if(ConfigProperties.isCustomizedConfig("pq")) {
			sparkCommand = sparkCommand  + "," + ConfigProperties.getCustomizedConfig("pq");
		}

		sparkCommand += (" --jars " + CommonStrProcessor.appendJobJarNames(nodeHost, dfsMasterPort, jarNames) + " hdfs://" + nodeHost 
				+ ":" + dfsMasterPort + "/user/qews/QEWS/PQAnalyze.jar " + parameterFile);

		if("false".equalsIgnoreCase(isKerberosSecurity)){
			sparkCommand = "su " + tenantName + " -c '" + sparkCommand + "'";
		}

		//check the job queue load
		JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
		// The job runs only when the total in-queue job count is below max_job_request (default
		// 10) and the running analysis jobs are fewer than max_analysis_request (default 6);
		// otherwise it is stored as waiting.
		Integer allCurrentJobNum = (Integer) allJobs.get("jobNumbers");
		Integer allRunningAnaNum = ((JSONArray) allJobs.get("allRunningAnaJobs")).size();

		SysPropConfiguration spc= SysPropConfiguration.getInstance();
		String maxPQAnaJobs = spc.getValue("pq", "max_analysis_request", "6");
		String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

		Map<String, String> jobMap = new HashMap<String, String>();
		String hostName = InetAddress.getLocalHost().getHostName();
		jobMap.put("tenant_id", tenantName);
		jobMap.put("job_type", "parametric");
		// period_ana is true only when periodicalflag is the string "true"; doCreate never sets
		// this flag, so its jobs record false.
		jobMap.put("period_ana", String.valueOf("true".equals(etlParamObject.get("periodicalflag"))));
		jobMap.put("command_info", sparkCommand.replace(";", ""));
		jobMap.put("host_name", hostName);
		jobMap.put("using_files", fileKeys.serialize());
		if( allCurrentJobNum < Integer.valueOf(maxAllJobs)  && allRunningAnaNum < Integer.valueOf(maxPQAnaJobs) ){
			jobMap.put("job_status", "running");

			//execute in background
			CheckJobQueueScheduleTask.runSparkJob(sparkCommand.replace(";", ""));
		} else {
			jobMap.put("job_status", "waiting");			
		}
		// The queue entry is written in both cases, with status running or waiting.
		TenantUserDao.putJob2Queue(jobMap, jobRowKey);

		ProcessJobReturnMsg.systemPrintLogMsg("spark command is " +  sparkCommand.replace(";", ""));
		ProcessJobReturnMsg.systemPrintLogMsg("Analysis Parser Parameters: " +  etlParamObject.toString().replace(";", "").replace("}}", "<}>}" ));

	}

}
