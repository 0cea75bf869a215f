/*
 * Accepts an attribute-analysis request, checks each requested attribute, and turns the valid ones
 * into Spark jobs that start at once or wait in a queue. doCreate finds the caller, which is the
 * session user or, for REST calls, an API-key user. It maps that user to a tenant and builds one
 * job-input JSON per attribute from its dimensions, parameters, run date and matching event files,
 * keeping a result message for each attribute. It then writes an execution-status row per job
 * input, may add the attribute to a board group, and passes the inputs in batches to callMergeETL.
 * callMergeETL writes each batch to a parameter file, builds the spark-submit command, and either
 * launches it or stores it as waiting. init must run first, since it creates the DAOs that
 * doCreate uses.
 */
package com.ibm.pq.service.serviceImpl.attribute;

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
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSL;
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

public class AttributeAnalyticsServiceImpl extends DefaultServiceImpl {

	/**
	 * Keys read from the request body; ROWKEY is the key of the row-key entry in each
	 * execution-status map.
	 */
	private String ATTRIBUTE_NAME = "attribute_name";
	private String ATTRIBUTE_DIMENSION_VALUE = "attribute_dim_value";
	private String ATTRIBUTES = "attributes";
	private String PARAMETERS = "PARAMETER";
	private String BOARD_NAME = "boardName";
	private String GROUP_NAME = "groupName";
	private String ROWKEY = "rowKey";

	/**
	 * Set only by init; if doCreate runs before init, the NullPointerException is caught and
	 * becomes the generic error row.
	 */
	private FileConfigDao fileConfigDao = null;
	private ExecutionStatusDao executorStatusDao = null;
	private BoardConfigDao boardConfigDao = null;

	public void init(Request request) {
		fileConfigDao = new FileConfigDao();
		executorStatusDao = new ExecutionStatusDao();
		boardConfigDao = new BoardConfigDao();
	}

	public void doCreate(CreateRequest request, Response response) {
		try {
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();
			// With no timeZone header, the server's offset is used, in seconds: getTimezoneOffset
			// gives UTC minus local time in minutes, so a UTC+8 server yields -480*60 = "-28800".
			String timeZone = (String) request.getHeaders().get("timeZone");
			if (timeZone == null || timeZone.isEmpty()) {
				Date newDate = new Date();
				timeZone = String.valueOf(newDate.getTimezoneOffset()*60);
			}
			System.out.println("timezone:" + timeZone);
			ProcessJobReturnMsg.systemPrintLogMsg("request is " + inputJsonObject);
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			String errorMsg = "";
			String loginUserName = SecurityHelper.getInstance().getUserId();
			boolean restAPIRequest = false;
			String boardName = "";
			String groupName = "";

			// Parameter validation
			boardName = inputJsonObject.get(BOARD_NAME) == null ? "" : inputJsonObject.get(BOARD_NAME).toString();
			groupName = inputJsonObject.get(GROUP_NAME) == null ? "" : inputJsonObject.get(GROUP_NAME).toString();

			// The REST path is taken when there is no session user or no boardName, so a logged-in
			// caller without a board also goes through API-key checks. A Username in the body
			// replaces the session name before validation, and the returned Username replaces it
			// after.
			if (loginUserName == null || boardName.isEmpty()) {
				// Rest API Authentication validation
				restAPIRequest = true;
				String authHeader = (String) request.getHeaders().get("Authorization");
				String apiKey = (String) request.getHeaders().get("APIKEY");
				loginUserName = inputJsonObject.get("Username") == null ? loginUserName
						: inputJsonObject.get("Username").toString();
				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey,
						authHeader, "pq");
				// Any result text containing "fail" ends the request with only the localized
				// error_message, with no result field and no attributes list.
				if (authReturn.get("result").toString().contains("fail")) {
					errorMsg = errorMsg + I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US);
					rt.put("error_message", errorMsg);
					response.addRow(rt);
					return;
				}
				loginUserName = authReturn.get("Username").toString();
			}

			// An empty result means no tenant mapping; the tenant name and user ID found here
			// scope every later DAO call, row key and Spark job.
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			if (usertenant.isEmpty()) {
				rt.put("error_message", "Invalid Username specified");
				response.addRow(rt);
				return;
			}

			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			if (inputJsonObject.get(ATTRIBUTES) == null) {
				rt.put("error_message", "Missing parameter " + ATTRIBUTES + ".");
				response.addRow(rt);
				return;
			}
			JSONArray attributes = (JSONArray) inputJsonObject.get(ATTRIBUTES);
			boolean isRerun = false;
			String attributeDimensionValue = "";
			// A top-level parameters object marks the whole request as a rerun.
			// attribute_dim_value is then required: if it is absent, toString throws and the outer
			// catch returns the generic error row.
			if (inputJsonObject.get("parameters") != null) {
				isRerun = true;
				attributeDimensionValue = inputJsonObject.get(ATTRIBUTE_DIMENSION_VALUE).toString();
			}

			// Add file list
			JSONArray mergeAttributeListArray = new JSONArray();
			JSONArray returnMessage = new JSONArray();
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			// The file cap is shared across attributes by integer division: the default 1000 with
			// 3 attributes gives 333 each, and a quotient of 0 is raised to 1.
			Integer maxAnaFiles = Integer.valueOf(spc.getValue("pq", "max_analysis_files", "1000"));
			maxAnaFiles = attributes.isEmpty() ? maxAnaFiles : maxAnaFiles.intValue() / attributes.size(); 
			if (maxAnaFiles.intValue() == 0) {
				maxAnaFiles = 1;
			}
			// Each attribute adds one messageObj to returnMessage. A failed check records the
			// reason with result failed and moves on, so only attributes that pass every check
			// reach mergeAttributeListArray.
			for (Object attributeObj : attributes) {
				JSONObject parametersObject = new JSONObject();
				JSONObject messageObj = new JSONObject();
				JSONObject attributeJsonObject = (JSONObject) attributeObj;
				if (attributeJsonObject.get(ATTRIBUTE_NAME) == null) {
					messageObj.put("error_message", "Missing parameter " + ATTRIBUTE_NAME + ".");
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}
				String tmpAttributeName = attributeJsonObject.get(ATTRIBUTE_NAME).toString();
				messageObj.put(ATTRIBUTE_NAME, tmpAttributeName);
				JSONObject jobInputJsonObject = new JSONObject();
				JSONArray tmpDimValueList = attributeJsonObject.get("dimension_values") == null ? new JSONArray()
						: (JSONArray) attributeJsonObject.get("dimension_values");
				JSONArray tmpDimList = attributeJsonObject.get("dimensions") == null ? new JSONArray()
						: (JSONArray) attributeJsonObject.get("dimensions");
				
				if(!tmpDimList.isEmpty()){
					messageObj.put("dimensions", tmpDimList);
				}
				if(!tmpDimValueList.isEmpty()){
					messageObj.put("dimension_values", tmpDimValueList);
				}
				// Lengths are compared only when both lists are given. Dimensions without values
				// pass, and values without dimensions get the warning below and are not used.
				if (!tmpDimList.isEmpty() && !tmpDimValueList.isEmpty() && tmpDimList.size() != tmpDimValueList.size()) {
					messageObj.put("error_message", "The size of dimensions is different with dimension_values.");
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}

				if (tmpDimList.isEmpty() && !tmpDimValueList.isEmpty()) {
					messageObj.put("warning_message",
							"Parameter dimensions is not specified, so analyzed as no dimension case.");
				}

				String rundateAPI = "";
				// Only REST requests need a rundate per attribute; session requests leave
				// rundateAPI empty, so no rundate goes into their job input.
				if (restAPIRequest) {
					if (attributeJsonObject.get("rundate") == null
							|| attributeJsonObject.get("rundate").toString().isEmpty()) {
						messageObj.put("error_message", "Missing parameter rundate.");
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}
					rundateAPI = attributeJsonObject.get("rundate").toString();
					messageObj.put("rundate", rundateAPI);
					try {
						// The parsed date is discarded; parsing only decides whether to reject,
						// and the original string is what is forwarded.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						sdf.parse(rundateAPI);
					} catch (ParseException e) {
						messageObj.put("error_message",
								"Parameter rundate is in the wrong time format. Only yyyy-MM-dd is supported.");
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}
				}

				if (attributeJsonObject.get(PARAMETERS) != null) {
					JSONObject fromParaObj = (JSONObject) attributeJsonObject.get(PARAMETERS);
					String[] from = { "QEWS_LAM0", "QEWS_LAM1", "QEWS_PROB", "QEWS_NUMBER_OF_VINTAGES" };
					InvokeQEWSL qewsv = new InvokeQEWSL();
					// InvokeQEWSL checks the four QEWS settings together with the run date, with
					// empty strings for absent keys. An error rejects the attribute, while a
					// warning is kept on messageObj and processing continues.
					qewsv.parseParaAttribute(
							fromParaObj.get("QEWS_LAM0") == null ? "" : fromParaObj.get("QEWS_LAM0").toString(),
							fromParaObj.get("QEWS_LAM1") == null ? "" : fromParaObj.get("QEWS_LAM1").toString(),
							fromParaObj.get("QEWS_PROB") == null ? "" : fromParaObj.get("QEWS_PROB").toString(),
							fromParaObj.get("QEWS_NUMBER_OF_VINTAGES") == null ? ""
									: fromParaObj.get("QEWS_NUMBER_OF_VINTAGES").toString(),
							rundateAPI);
					String tmpErrorMsg = qewsv.getErrorMsg();
					String tmpWarningMsg = qewsv.getWarningMsg();
					if (tmpErrorMsg != null && !tmpErrorMsg.isEmpty()) {
						messageObj.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(tmpErrorMsg,
								Locale.US, "PQ"));
						messageObj.put("result", "failed");
						returnMessage.add(messageObj);
						continue;
					}
					if (tmpWarningMsg != null && !tmpWarningMsg.isEmpty()) {
						messageObj.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(tmpWarningMsg,
								Locale.US, "PQ"));
					}
					// Keys are renamed by position, from[i] to to[i], so QEWS_LAM0 becomes lam0;
					// absent keys are stored as empty strings, so all four are always present.
					String[] to = { "lam0", "lam1", "prob", "numberofvintages" };
					for (int i = 0; i < from.length; i++) {
						String temp = fromParaObj.get(from[i]) != null ? fromParaObj.get(from[i]).toString() : "";
						parametersObject.put(to[i], temp);
					}
				}

				// Get attribute related event files
				JSONArray fileList = fileConfigDao.getFileNamesByObjectDim(tenantName, userName, "attribute",
						tmpAttributeName, tmpDimList, maxAnaFiles);
				// The lookup is by attribute name and dimension names and is capped at
				// maxAnaFiles; without event files the attribute cannot be analysed.
				if (fileList.isEmpty()) {
					messageObj.put("error_message", "Missing event data file.");
					messageObj.put("result", "failed");
					returnMessage.add(messageObj);
					continue;
				}
				String paramDimStr = "";
				String paramDimValueStr = "";
				List<String> dimNameList = new ArrayList<String>();
				JSONObject dimNameValueMap = new JSONObject();
				// Names are paired with values before sorting so each value stays with its
				// dimension. Pairing needs at least as many values as dimensions, which after the
				// earlier size check means equal counts.
				for (int i = 0; i < tmpDimList.size(); i++) {
					dimNameList.add(tmpDimList.get(i).toString());
					if (!tmpDimValueList.isEmpty() && tmpDimValueList.size() >= tmpDimList.size()) {
						dimNameValueMap.put(tmpDimList.get(i), tmpDimValueList.get(i));
					}
				}
				// Sorting makes the joined strings independent of request order: dimensions
				// [region, model] with values [EU, X1] give "model,region" and "X1,EU" once the
				// leading comma is stripped below.
				Collections.sort(dimNameList);
				for (String tmpDimName : dimNameList) {
					paramDimStr += "," + tmpDimName;
					if (!tmpDimValueList.isEmpty() && tmpDimValueList.size() >= dimNameList.size()) {
						paramDimValueStr += "," + dimNameValueMap.get(tmpDimName);
					}
				}
				paramDimStr = paramDimStr.isEmpty() ? paramDimStr : paramDimStr.substring(1);
				paramDimValueStr = paramDimValueStr.isEmpty() ? paramDimValueStr : paramDimValueStr.substring(1);
				jobInputJsonObject.put("dimensionlist", paramDimStr);
				jobInputJsonObject.put("attributename", tmpAttributeName);

				// In a rerun the request-level parameters replace any per-attribute PARAMETER
				// values. dimensionvallist is the part of attribute_dim_value after its first
				// comma ("temp,EU" gives "EU"), and a non-empty paramDimValueStr overrides it
				// below.
				if (isRerun) {
					parametersObject = (JSONObject) inputJsonObject.get("parameters");
					jobInputJsonObject.put("dimensionvallist",
							attributeDimensionValue.contains(",")
									? attributeDimensionValue.substring(attributeDimensionValue.indexOf(",") + 1) : "");
				}
				if (!parametersObject.isEmpty()) {
					jobInputJsonObject.put("parameters", parametersObject);
				}
				jobInputJsonObject.put("eventfilelist", fileList);
				if (!paramDimValueStr.isEmpty()) {
					jobInputJsonObject.put("dimensionvallist", paramDimValueStr);
				}
				if (!rundateAPI.isEmpty()) {
					jobInputJsonObject.put("rundate", rundateAPI);
				}
				jobInputJsonObject.put("timezone", timeZone);
				mergeAttributeListArray.add(jobInputJsonObject);

				// A succeeded entry always carries error_message and warning_message, left empty
				// when nothing was reported.
				messageObj.put("error_message", "");
				if (messageObj.get("warning_message") == null) {
					messageObj.put("warning_message", "");
				}
				messageObj.put("result", "succeeded");
				returnMessage.add(messageObj);
			}

			// Update execution status
			List<Map<String, String>> updateExeStatusList = new ArrayList<Map<String, String>>();
			// Builds one execution-status row with status "0" per job input; all rows are written
			// in a single call after the loop, before any job is submitted.
			for (Object attributeObject : mergeAttributeListArray) {
				JSONObject attributeJsonObject = (JSONObject) attributeObject;
				String attributeName = attributeJsonObject.get("attributename").toString();
				String attributeNmDimNm = attributeName;

				// Outside a rerun the key is userName_attribute, followed by the sorted dimension
				// names, for example u1_temp,model,region.
				String exeRowKey = userName + "_" + attributeName;
				String attributeDimName = attributeJsonObject.get("dimensionlist").toString();
				// A rerun keys the row on the dimension values and on the rundate from the
				// parameters object, for example u1_temp,X1,EU_<rundate> or u1_temp_<rundate>. It
				// skips the board-group step, and parameters must contain rundate.
				if (isRerun) {
					JSONObject tmpParamObject = (JSONObject) attributeJsonObject.get("parameters");
					String exeRowKey2 = userName + "_" + attributeName;
					if (attributeDimName.isEmpty()) {
						exeRowKey2 += "_" + tmpParamObject.get("rundate").toString();
					} else {
						exeRowKey2 += "," + attributeJsonObject.get("dimensionvallist").toString() + "_"
								+ tmpParamObject.get("rundate").toString();
					}
					Map<String, String> exeStatusMap2 = new HashMap<String, String>();
					exeStatusMap2.put(ROWKEY, exeRowKey2);
					exeStatusMap2.put("attribute_name", attributeName);
					exeStatusMap2.put("execution_type", "attribute");
					exeStatusMap2.put("execution_status", "0");
					updateExeStatusList.add(exeStatusMap2);
					continue;
				} else {
					if (!attributeDimName.isEmpty()) {
						attributeNmDimNm += "," + attributeDimName;
						exeRowKey += "," + attributeDimName;
					}
				}
				Map<String, String> exeStatusMap = new HashMap<String, String>();
				exeStatusMap.put(ROWKEY, exeRowKey);
				exeStatusMap.put("attribute_name", attributeName);
				exeStatusMap.put("execution_type", "attribute");
				exeStatusMap.put("execution_status", "0");
				updateExeStatusList.add(exeStatusMap);

				// Add attribute to board group
				if (!restAPIRequest && !boardName.isEmpty()) {
					Map<String, String> boardGroupInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName,
							groupName);
					String dstGroupValue = boardGroupInfo.get(groupName);
					if (boardGroupInfo.isEmpty() || dstGroupValue == null) {
						errorMsg = errorMsg + "error";
						rt.put("error_message", errorMsg);
						rt.put("result", "failed");
						response.addRow(rt);
						return;
					}
					JSONArray dstGroupValArray = new JSONArray();
					// An empty stored group value starts a new array instead of being parsed.
					if (!dstGroupValue.isEmpty()) {
						dstGroupValArray = JSONArray.parse(dstGroupValue);
					}
					JSONObject srcMovObject = JSONObject
							.parse(CommonStrProcessor.getGroupJsonStr(attributeNmDimNm, "attribute_adding"));
					// The new entry goes to the front of the group array only when an equal object
					// is not already there, so repeated requests do not add duplicates.
					if (!dstGroupValArray.contains(srcMovObject)) {
						dstGroupValArray.add(0, srcMovObject);
						Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
						Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
						dstGroupDetailMap.put(groupName, dstGroupValArray.toString());
						if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap,
								userName + "_" + boardName)) {
							errorMsg = errorMsg + "error";
							rt.put("error_message", errorMsg);
							rt.put("result", "failed");
							response.addRow(rt);
							return;
						}
					}
				}
			}
			executorStatusDao.updateExecutionStatus(tenantName, updateExeStatusList);

			String parallelJobs = spc.getValue("pq", "max_parallel_jobs", "4");
			String splitJobs = spc.getValue("pq", "max_split_jobs", "2");
			List<JSONArray> tmpObjectList = new ArrayList<JSONArray>();
			// Up to 100 job inputs go into one Spark job. Larger sets are split by splitJSONArray
			// using max_split_jobs, and each piece gets its own callMergeETL call and job key.
			if (mergeAttributeListArray.size() > 100) {
				tmpObjectList = CommonStrProcessor.splitJSONArray(mergeAttributeListArray, Integer.valueOf(splitJobs));
			} else {
				tmpObjectList.add(mergeAttributeListArray);
			}
			for (JSONArray tmpArray : tmpObjectList) {
				JSONObject etlParamObj = new JSONObject();
				etlParamObj.put("tenantid", tenantName);
				etlParamObj.put("username", userName);
				etlParamObj.put("attributelist", tmpArray);
				etlParamObj.put("parallelJobs", parallelJobs);
				callMergeETL(tenantName, etlParamObj);
			}

			// The request succeeds even if some attributes failed; their reasons appear only in
			// the per-attribute entries.
			rt.put("error_message", "");
			rt.put("attributes", returnMessage);
			response.addRow(rt);
			return;
		} catch (Exception e1) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			TypedMap errRt = new TypedMap(request.getPropertyDefinitions());
			errRt.put("error_message", "error");
			errRt.put("result", "failed");
			response.addRow(errRt);
		}

	}

	/**
	 * Submits or queues one Spark job for a batch of attribute inputs and adds a jobKey to
	 * etlParamObject; the same key is the queue row key. Configuration reads fall back to the
	 * defaults given here.
	 */
	public void callMergeETL(String tenantName, JSONObject etlParamObject)
			throws IOException, DaoExceptioin {
		String nodeHost = ConfigProperties.getPropertyValue("pq",
				"master_node_host", "masternode.example");
		String dfsMasterPort = ConfigProperties.getPropertyValue("pq",
				"dfs_master_port", "8020");
		String isKerberosSecurity = ConfigProperties.getPropertyValue("pq",
				"is_kerberos_security", "false");
		String[] jarNames = ConfigProperties
				.getPropertyValue("pq", "merge_job_lib", "").split(",");
		// The key is the current epoch milliseconds plus four random characters drawn from digits
		// and uppercase letters, for example <millis>_7QZ2.
		String jobRowKey = System.currentTimeMillis() + "_" + RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		etlParamObject.put("jobKey", jobRowKey);

		String sparkCommand = "spark-submit "
				+ "--class com.ibm.pq.etl.analyze.AttributeAnalyzeETL --master yarn --deploy-mode cluster ";
		// With Kerberos the job authenticates with the tenant's keytab and principal; without it,
		// the finished command is run as the tenant's OS user through su below.
		if ("true".equalsIgnoreCase(isKerberosSecurity)) {
			sparkCommand += " --keytab /etc/security/keytabs/" + tenantName + ".keytab" + " --principal " + tenantName;
		}
		// Identify unique using files
		JSONArray attributeList = JSONArray.parse(etlParamObject.get("attributelist").toString());
		// A set, so a file shared by several attributes is listed once in using_files.
		Set<String> uniqueFileIds = new HashSet<String>();
		for (Object attributeObj : attributeList) {
			JSONObject attributeJSON = JSONObject.parse(attributeObj.toString());
			// a periodic run (PeriodicalAnalyze) may have no file list yet
			if (attributeJSON.get("eventfilelist") == null) continue;
			JSONArray fileList = JSONArray.parse(attributeJSON.get("eventfilelist").toString());
			for (Object tmpFileObj : fileList) {
				uniqueFileIds.add(((JSONObject) tmpFileObj).get("filename").toString());
			}
		}
		String userName = etlParamObject.get("username").toString();
		JSONArray fileKeys = new JSONArray();
		for (String tmpFileName : uniqueFileIds) {
			String tmpRowkey = tmpFileName;
			// A name containing IOT is keyed as userName_ plus the text after its last slash:
			// "/in/IOT/a.csv" for user u1 becomes "u1_a.csv". Other names are used as they are.
			if (tmpRowkey.contains("IOT")) {
				tmpRowkey = userName + "_" + tmpRowkey.substring(tmpRowkey.lastIndexOf("/") + 1);
			}
			fileKeys.add(tmpRowkey);
		}
		// build spark-submit command
		String parameterFile = CommonStrProcessor
				.createNewFile(etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
		// The batch JSON, with semicolons removed and each "}}" written as "<}>}", is saved to a
		// file. The file is shipped through --files from java.io.tmpdir and its name is also the
		// application argument; the final log line applies the same replacements.
		sparkCommand += " --files " + System.getProperty("java.io.tmpdir") + "/" + parameterFile;
		// Append customized config files
		if (ConfigProperties.isCustomizedConfig("pq")) {
			sparkCommand += ("," + ConfigProperties.getCustomizedConfig("pq"));
		}
		// The main jar is read from HDFS on the configured master host and port; extra jars come
		// from the comma-separated merge_job_lib list.
		sparkCommand += (" --jars " + CommonStrProcessor.appendJobJarNames(nodeHost, dfsMasterPort, jarNames) + " hdfs://"
				+ nodeHost + ":" + dfsMasterPort + "/user/qews/QEWS/PQAnalyze.jar" + " " + parameterFile);
		if ("false".equalsIgnoreCase(isKerberosSecurity)) {
			sparkCommand = "su " + tenantName + " -c " + "'" + sparkCommand + "'";
		}

		// Get number of current jobs
		JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
		Integer allCurrentJobNum = (Integer) allJobs.get("jobNumbers");
		Integer allRunningAnaNum = ((JSONArray)allJobs.get("allRunningAnaJobs")).size();

		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String maxPQAnaJobs = spc.getValue("pq", "max_analysis_request", "6");
		String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

		Map<String, String> jobMap = new HashMap<String, String>();
		String hostName = InetAddress.getLocalHost().getHostName();
		jobMap.put("tenant_id", tenantName);
		jobMap.put("job_type", "attribute");
		// period_ana is "true" only when periodicalflag is the string "true"; doCreate never sets
		// it, so its batches are stored as false.
		jobMap.put("period_ana", String.valueOf("true".equals(etlParamObject.get("periodicalflag"))));
		jobMap.put("command_info", sparkCommand.replace(";", ""));
		jobMap.put("host_name", hostName);
		jobMap.put("using_files", fileKeys.serialize());
		// The job starts now only if the total number of queued jobs is below max_job_request
		// (default 10) and running analysis jobs are below max_analysis_request (default 6); for
		// example, 9 queued with 6 running analyses gives waiting.
		if (allCurrentJobNum.intValue() < Integer.valueOf(maxAllJobs) && 
				allRunningAnaNum.intValue() < Integer.valueOf(maxPQAnaJobs)) {
			jobMap.put("job_status", "running");

			// Trigger spark job
			// This does not wait for spark-submit to finish. The queue entry is written right
			// after the process is started.
			CheckJobQueueScheduleTask.runSparkJob(sparkCommand.replace(";", ""));
		} else {
			jobMap.put("job_status", "waiting");
		}

		// Running and waiting jobs alike are stored under jobRowKey, with the full command in
		// command_info and the file keys in using_files.
		TenantUserDao.putJob2Queue(jobMap, jobRowKey);

		ProcessJobReturnMsg.systemPrintLogMsg("spark command is " + sparkCommand.replace(";", ""));
		ProcessJobReturnMsg.systemPrintLogMsg("Analysis Parser Parameters: "
				+ etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
	}
}
