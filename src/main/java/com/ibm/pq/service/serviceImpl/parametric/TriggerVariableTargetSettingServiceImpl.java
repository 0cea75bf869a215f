/*
 * Handles a create request that sets QEWS targets for a list of variables. It authenticates the
 * caller, resolves tenant and user, then checks each variable's name, dimension names and values,
 * runtime and parameters, writing exactly one result object per input variable. Mode 2 calls the
 * automatic target-setting algorithm directly and stores its profile. Modes 0 and 1, and mode 2
 * with dimension names but no values, are gathered with their file lists into one merged job.
 * After the response row is added, callSparkJob builds a spark-submit command, starts it or marks
 * it waiting based on queue limits, and records it in the job queue.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSBasic;
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSVTargetSetting;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.ParametricTargetDao;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

public class TriggerVariableTargetSettingServiceImpl extends DefaultServiceImpl {

	/**
	 * Keys read from the request body and from each variable entry; the same keys are echoed in
	 * each per-variable result and reused in the merged job input.
	 */
	public static final String VARIABLES = "variables";
	public static final String VARIABLE_NAME = "variable_name";
	public static final String DIM_NAME = "dim_name";
	public static final String DIM_VALUE = "dim_value";
	public static final String RUNTIME = "runtime";

	/**
	 * Key of the nested parameters object inside each variable; the mode inside it must be exactly
	 * "0", "1" or "2".
	 */
	public final static String PARAMETERS = "PARAMETER";
	public final static String PARA_Mode = "QEWS_MODE";
	public final static String PARA_NumberOfPoints = "QEWS_NUMBER_OF_POINTS";
	/**
	 * Number of points written into the parameters for mode 0 or 1 when the request omits it and
	 * parseDoublePara returns 0.
	 */
	public final static String DEFAULT_NUMBER_OF_POINTS = "10000";

	/**
	 * Both DAOs are created in init and stay null until then, so a doCreate before init ends in
	 * the generic "Invalid request." row.
	 */
	private FileConfigDao fileConfigDao = null;
	private ParametricTargetDao parametricTargetDao = null;

	public void init(Request request) {
		fileConfigDao = new FileConfigDao();
		parametricTargetDao = new ParametricTargetDao();
	}

	/**
	 * Writes a single response row; an empty body, failed authentication, unknown user or empty
	 * variables list returns early with only error_message set, and any exception yields an
	 * "Invalid request." row.
	 */
	public void doCreate(CreateRequest request, Response response) {

		try {

			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			if (request.getBody().isEmpty()) {
				rt.put("error_message", "Invalid request. ");
				response.addRow(rt);
				return;
			}

			// Only the first body element is read; any further elements are ignored.
			TypedMap inputPara = (TypedMap) request.getBody().get(0);

			JSONObject inputJsonObject = inputPara.toJSON();

			ProcessJobReturnMsg.systemPrintLogMsg("request is " + inputJsonObject);

			String authHeader = (String) request.getHeaders().get("Authorization");
			String apiKey = (String) request.getHeaders().get("APIKEY");
			// A missing Username is passed to authentication as an empty string.
			String loginUserName = inputJsonObject.get("Username") == null ? ""
					: inputJsonObject.get("Username").toString();

			// user authentication
			JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader,
					"pq");
			// Failure is detected by the substring "fail" anywhere in the result value.
			if (authReturn.get("result").toString().contains("fail")) {
				rt.put("error_message",
						I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			// From here on the user name returned by authentication replaces the one sent in the
			// body.
			loginUserName = authReturn.get("Username").toString();

			// get tenant and user from DB according to user name
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			if (usertenant.isEmpty()) {
				rt.put("error_message", "Invalid Username. ");
				response.addRow(rt);
				return;
			}

			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();

			// get variables object
			JSONArray variables = inputJsonObject.containsKey(VARIABLES) ? (JSONArray) inputJsonObject.get(VARIABLES)
					: new JSONArray();
			if (variables.isEmpty()) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", "variables"));
				response.addRow(rt);
				return;
			}

			JSONArray variablesResult = new JSONArray();
			JSONArray mergeVariableListArray = new JSONArray();

			// get file maximum number parameter
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			// The analysis file budget is split evenly across variables: with the default 1000 and
			// 3 variables each gets 1000/3 = 333 files; with 1500 variables the integer division
			// gives 0, which is raised to 1.
			Integer maxAnaFiles = Integer.valueOf(spc.getValue("pq", "max_analysis_files", "1000"));
			maxAnaFiles = maxAnaFiles / variables.size();
			if (maxAnaFiles == 0) {
				maxAnaFiles = 1;
			}

			// handle variable list
			for (Object objV : variables) {

				JSONObject var = (JSONObject) objV;
				JSONObject varResult = new JSONObject();
				// The result object is added before any check, so each input variable gets exactly
				// one entry even when a later check skips it with continue.
				variablesResult.add(varResult);

				String name = var.containsKey(VARIABLE_NAME) ? var.get(VARIABLE_NAME).toString() : "";
				varResult.put(VARIABLE_NAME, name);
				String dimName = var.containsKey(DIM_NAME) ? var.get(DIM_NAME).toString() : "";
				if (!dimName.isEmpty()) {
					varResult.put(DIM_NAME, dimName);
				}
				String dimValue = var.containsKey(DIM_VALUE) ? var.get(DIM_VALUE).toString() : "";
				if (!dimValue.isEmpty()) {
					varResult.put(DIM_VALUE, dimValue);
				}

				String runTime = var.containsKey(RUNTIME) ? var.get(RUNTIME).toString() : "";
				varResult.put(RUNTIME, runTime);

				// handle variable name field
				if (name == null || name.isEmpty()) {
					varResult.put("error_message",
							I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", VARIABLE_NAME));
					continue;
				}

				// Name and value counts must match: dim_name "a,b" with dim_value "1" gives 2
				// against 1 and is rejected.
				if (!dimValue.isEmpty() && dimName.split(",").length != dimValue.split(",").length) {
					varResult.put("error_message",
							I18NUtil.getMessageByReqLocale("PQ-E-0378", Locale.US).replace("X1", DIM_VALUE)
									.replace("X2", name).replace("X3", DIM_NAME));
					continue;
				}

				// handle dim name and dim value fields
				String[] dimNameArray = dimName.split(",");
				JSONArray dimNameJArray = new JSONArray();
				if (!dimName.isEmpty()) {
					boolean flag = false;
					for (int i = 0; i < dimNameArray.length; i++) {
						if (dimNameArray[i].isEmpty()) {
							varResult.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0380", Locale.US)
									.replace("X", DIM_NAME));
							flag = true;
						} else {
							dimNameJArray.add(dimNameArray[i]);
						}
					}
					if (flag) {
						continue;
					}
				}

				// handle dim value
				String[] dimValueArray = dimValue.split(",");
				if (!dimValue.isEmpty()) {
					boolean flag = false;
					for (int i = 0; i < dimValueArray.length; i++) {
						if (dimValueArray[i].isEmpty()) {
							varResult.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0380", Locale.US)
									.replace("X", DIM_VALUE));
							flag = true;
						}
					}
					if (flag) {
						continue;
					}
				}

				// reorder dim name and value
				String paramDimStr = "";
				String paramDimValueStr = "";
				List<String> dimNameList = new ArrayList<String>();
				JSONObject dimNameValueMap = new JSONObject();
				for (int i = 0; i < dimNameJArray.size(); i++) {
					dimNameList.add(dimNameJArray.get(i).toString());
					if (!dimValue.isEmpty()) {
						// dimNameArray and dimNameJArray line up by index here because any empty
						// name segment already skipped this variable.
						dimNameValueMap.put(dimNameArray[i], dimValueArray[i]);
					}
				}
				Collections.sort(dimNameList);
				for (String tmpDimName : dimNameList) {
					paramDimStr += ("," + tmpDimName);
					if (!dimValue.isEmpty()) {
						paramDimValueStr += ("," + dimNameValueMap.get(tmpDimName));
					}
				}
				// Drops the leading comma left by the concatenation above.
				paramDimStr = paramDimStr.isEmpty() ? paramDimStr : paramDimStr.substring(1);
				paramDimValueStr = paramDimValueStr.isEmpty() ? paramDimValueStr : paramDimValueStr.substring(1);

				// handle runtime field
				if (runTime == null || runTime.isEmpty()) {
					varResult.put("error_message",
							I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", RUNTIME));
					continue;
				} else {
					try {
						// Only checks that the text can be read in this pattern; the parser is
						// lenient by default and need not consume the whole string, and the
						// original runtime text is what gets stored and sent.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf.parse(runTime);
					} catch (ParseException e) {
						varResult.put("error_message",
								I18NUtil.getMessageByReqLocale("PQ-E-0382", Locale.US).replace("X", RUNTIME));
						continue;
					}
				}

				// check parameter object
				JSONObject parameters = var.containsKey(PARAMETERS) ? (JSONObject) var.get(PARAMETERS)
						: new JSONObject();
				if (parameters == null || parameters.isEmpty()) {
					varResult.put("error_message",
							I18NUtil.getMessageByReqLocale("PQ-E-0381", Locale.US).replace("X", PARAMETERS));
					continue;
				}

				// handle parameter mode
				String strMode = parameters.containsKey(PARA_Mode) ? parameters.get(PARA_Mode).toString() : "";
				if (strMode == null || strMode.isEmpty()) {
					varResult.put("error_message",
							I18NUtil.getMessageByReqLocale("PQ-E-0384", Locale.US).replace("X", PARA_Mode));
					continue;
				} else if (!strMode.equals("0") && !strMode.equals("1") && !strMode.equals("2")) {
					varResult.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0396", Locale.US).replace("X", PARA_Mode));
					continue;
				}

				String strNumPoints = parameters.containsKey(PARA_NumberOfPoints)
						? parameters.get(PARA_NumberOfPoints).toString() : "";
				// mode 0 or 1
				String warningMsg = "";
				// For modes 0 and 1 the number of points is checked with a lower bound of 3; on a
				// 0 return the warning is kept and, if the key was absent, the default is written
				// into parameters so both the stored row and the job carry it.
				if (strMode.equals("0") || strMode.equals("1")) {
					InvokeQEWSBasic qewsb = new InvokeQEWSBasic();
					if (qewsb.parseDoublePara("PQ", PARA_NumberOfPoints, strNumPoints, DEFAULT_NUMBER_OF_POINTS, 3,
							Double.MAX_VALUE, true, false) == 0) {
						warningMsg += qewsb.getWarningMsg();
						if (!parameters.containsKey(PARA_NumberOfPoints)) {
							strNumPoints = DEFAULT_NUMBER_OF_POINTS;
							parameters.put(PARA_NumberOfPoints, strNumPoints);
						}
					}
				}

				if (strMode.equals("2")) {
					// Renames the key to upper case before handing var to the algorithm; this
					// changes the request object itself.
					var.remove(VARIABLE_NAME);
					var.put("VARIABLE_NAME", name);
					InvokeQEWSVTargetSetting qewsvt = new InvokeQEWSVTargetSetting();
					JSONObject qewsResult = qewsvt.qewsAutoTargetService(var);

					// handle qews return
					if (qewsResult.containsKey("error_message")) {
						String errmsg = qewsResult.get("error_message").toString();
						ProcessJobReturnMsg.systemPrintLogMsg(errmsg);

						varResult.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(errmsg, Locale.US, "PQ"));
						continue;
					} else if (qewsResult.containsKey("result")) {

						varResult.put("result", qewsResult.get("result"));
						// Each profile field below is read with toString, so a missing field
						// throws and ends in the generic error row.
						JSONObject profile = (JSONObject) ((JSONObject) qewsResult.get("result")).get("profile");

						if (qewsResult.containsKey("warning_message")) {
							warningMsg += qewsResult.get("warning_message").toString();
						}
						// Warnings from the number-of-points check and from the algorithm are
						// combined and localized together.
						if (!warningMsg.isEmpty()) {
							varResult.put("warning_message",
									ProcessJobReturnMsg.getMultipleActualMessage(warningMsg, Locale.US, "PQ"));
						}

						// put result into table
						parametricTargetDao.updateParametricTargetColumns(
								tenantName,
								userName,
								name,
								paramDimStr,
								paramDimValueStr,
								"succeeded",
								runTime,
								strMode,
								profile.get("type_of_control").toString(),
								"",
								profile.get("spec_deviation").toString(),
								profile.get("limitation").toString(),
								profile.get("target").toString(),
								profile.get("sigma").toString(),
								profile.get("accept_level").toString(),
								profile.get("unaccept_level").toString(),
								warningMsg, "");
					}
				}

				// mode 0/1, or mode 2 with dim names but no dim values: queue a spark job
				if (strMode.equals("2") && !dimName.isEmpty() && dimValue.isEmpty() || !strMode.equals("2")) {

					// Mode 0 and 1 parameters are validated and completed by checkAndSetPara; mode
					// 2 reaches this block only to queue a job after its direct result was already
					// stored.
					if (!strMode.equals("2")) {
						InvokeQEWSVTargetSetting qewsvt = new InvokeQEWSVTargetSetting();
						if (qewsvt.checkAndSetPara(parameters) == 0) {
							String errorMsg = qewsvt.getErrorMsg();
							varResult.put("error_message",
									ProcessJobReturnMsg.getMultipleActualMessage(errorMsg, Locale.US, "PQ"));
							continue;
						}
						if (!qewsvt.getWarningMsg().isEmpty()) {
							warningMsg += qewsvt.getWarningMsg();
						}
						if (!warningMsg.isEmpty()) {
							varResult.put("warning_message",
									ProcessJobReturnMsg.getMultipleActualMessage(warningMsg, Locale.US, "PQ"));
						}
					}

					// get file lists
					JSONArray fileList = fileConfigDao.getFileNamesByVariableDim(tenantName, userName, name, dimNameJArray,
							maxAnaFiles);
					// With no matching files, modes 0 and 1 report an error, while mode 2 keeps
					// its direct result and just is not queued.
					if (fileList.isEmpty()) {
						if (!strMode.equals("2")) {
							varResult.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0367", Locale.US));
						}
						continue;
					}

					if (!strMode.equals("2")) {
						varResult.put("result", "triggered");
					}
					// One entry per queued variable, carrying the sorted dimension strings, the
					// parameters and its file list; dim_value is included only when values were
					// given.
					JSONObject jobInputJsonObject = new JSONObject();
					jobInputJsonObject.put("VARIABLE_NAME", name);
					jobInputJsonObject.put(DIM_NAME, paramDimStr);
					if (!paramDimValueStr.isEmpty()) {
						jobInputJsonObject.put(DIM_VALUE, paramDimValueStr);
					}
					jobInputJsonObject.put(RUNTIME, runTime);
					jobInputJsonObject.put(PARAMETERS, parameters);
					jobInputJsonObject.put("eventfilelist", fileList);
					mergeVariableListArray.add(jobInputJsonObject);

					// put initial parameters into table
					if (!strMode.equals("2")) {
						// Stores an "initial" row holding the submitted parameters, with missing
						// ones as empty strings and the possibly defaulted number of points.
						parametricTargetDao.updateParametricTargetColumns(
								tenantName,
								userName,
								name,
								paramDimStr,
								paramDimValueStr,
								"initial",
								runTime,
								strMode,
								parameters.containsKey("QEWS_TYPE_OF_CONTROL")
										? parameters.get("QEWS_TYPE_OF_CONTROL").toString()
										: "",
								strNumPoints,
								parameters.containsKey("QEWS_SPEC_DEVIATION")
										? parameters.get("QEWS_SPEC_DEVIATION").toString()
										: "",
								parameters.containsKey("QEWS_LIMITATION")
										? parameters.get("QEWS_LIMITATION").toString()
										: "",
								parameters.containsKey("QEWS_TARGET")
										? parameters.get("QEWS_TARGET").toString()
										: "",
								parameters.containsKey("QEWS_SIGMA")
										? parameters.get("QEWS_SIGMA").toString()
										: "",
								parameters.containsKey("QEWS_ACCEPT_LEVEL")
										? parameters.get("QEWS_ACCEPT_LEVEL").toString()
										: "",
								parameters.containsKey("QEWS_UNACCEPT_LEVEL")
										? parameters.get("QEWS_UNACCEPT_LEVEL").toString()
										: "",
								warningMsg, "");
					}
				}
			}

			// The response row is filled before the job is built, so the per-variable results do
			// not wait on job submission.
			rt.put(VARIABLES, variablesResult);
			response.addRow(rt);

			// All queued variables share one job, and no job is built when none were queued.
			if (!mergeVariableListArray.isEmpty()) {

				JSONObject jobObj = new JSONObject();
				jobObj.put("tenantid", tenantName);
				jobObj.put("username", userName);
				jobObj.put("variables", mergeVariableListArray);
				callSparkJob(tenantName, jobObj);
			}

		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			rt.put("error_message", "Invalid request. ");
			response.addRow(rt);
		}

	}

	/**
	 * Builds the spark-submit command for the merged variables and either starts it or queues it.
	 */
	private void callSparkJob(String tenantName, JSONObject etlParamObject) throws IOException, DaoExceptioin {

		// Connection and security settings, with defaults used when the properties are absent; an
		// empty merge_job_lib yields a single empty jar name.
		String nodeHost = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
		String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
		String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
		String[] jarNames = ConfigProperties.getPropertyValue("pq", "merge_job_lib", "").split(",");

		// Job key is the current time in milliseconds plus four random digits or upper-case
		// letters; it goes into the parameter file and is also the queue row key.
		String jobRowKey = System.currentTimeMillis() + "_"
				+ RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		etlParamObject.put("jobKey", jobRowKey);

		String sparkCommand = "spark-submit --class com.ibm.pq.etl.analyze.VariableTargetSetting --master yarn --deploy-mode cluster ";
		// With Kerberos the job authenticates through a keytab and principal named after the
		// tenant; without it the command is instead wrapped in su for that tenant below.
		if ("true".equalsIgnoreCase(isKerberosSecurity)) {
			sparkCommand += (" --keytab /etc/security/keytabs/" + tenantName + ".keytab" + " --principal " + tenantName);
		}

		// get all files
		JSONArray variableList = JSONArray.parse(etlParamObject.get("variables").toString());
		Set<String> uniqueFileIds = new HashSet<String>();
		for (Object variableObj : variableList) {
			JSONObject variableJSON = JSONObject.parse(variableObj.toString());
			JSONArray fileList = JSONArray.parse(variableJSON.get("eventfilelist").toString());
			for (Object tmpFileObj : fileList) {
				uniqueFileIds.add(((JSONObject) tmpFileObj).get("filename").toString());
			}
		}

		JSONArray fileKeys = new JSONArray();
		String userName = etlParamObject.get("username").toString();
		for (String tmpFileName : uniqueFileIds) {
			String tmpRowkey = tmpFileName;
			// Names containing "IOT" become the user name plus the last path segment:
			// "/data/IOT/f1.csv" for user u7 gives "u7_f1.csv"; other names are kept whole.
			if (tmpRowkey.contains("IOT")) {
				tmpRowkey = userName + "_" + tmpRowkey.substring(tmpRowkey.lastIndexOf("/") + 1);
			}

			fileKeys.add(tmpRowkey);
		}

		// The parameter text has semicolons removed and "}}" rewritten as "<}>}" before it is
		// written; the created file is shipped from the system temp directory and its name is
		// passed as the job argument.
		String parameterFile = CommonStrProcessor.createNewFile(etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
		sparkCommand += (" --files " + System.getProperty("java.io.tmpdir") + "/" + parameterFile);

		// if customized config jar exist
		if (ConfigProperties.isCustomizedConfig("pq")) {
			sparkCommand += ("," + ConfigProperties.getCustomizedConfig("pq"));
		}

		// Library jars and the main analysis jar are taken from HDFS on the configured host and
		// port.
		sparkCommand += (" --jars " + CommonStrProcessor.appendJobJarNames(nodeHost, dfsMasterPort, jarNames) + " hdfs://"
				+ nodeHost + ":" + dfsMasterPort + "/user/qews/QEWS/PQAnalyze.jar " + parameterFile);

		if ("false".equalsIgnoreCase(isKerberosSecurity)) {
			sparkCommand = "su " + tenantName + " -c '" + sparkCommand + "'";
		}

		// The job starts now only if total queued jobs are under max_job_request (default 10) and
		// running analysis jobs are under max_analysis_request (default 6); otherwise it is
		// recorded as waiting.
		JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
		Integer allCurrentJobNum = (Integer) allJobs.get("jobNumbers");
		Integer allRunningAnaNum = ((JSONArray) allJobs.get("allRunningAnaJobs")).size();
		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String maxPQAnaJobs = spc.getValue("pq", "max_analysis_request", "6");
		String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

		Map<String, String> jobMap = new HashMap<String, String>();
		String hostName = InetAddress.getLocalHost().getHostName();

		jobMap.put("tenant_id", tenantName);
		jobMap.put("job_type", "parametric");
		jobMap.put("period_ana", "false");
		// Semicolons are stripped from the command both where it is stored and where it is run, so
		// both copies match.
		jobMap.put("command_info", sparkCommand.replace(";", ""));
		jobMap.put("host_name", hostName);
		jobMap.put("using_files", fileKeys.serialize());

		if (allCurrentJobNum < Integer.valueOf(maxAllJobs) && allRunningAnaNum < Integer.valueOf(maxPQAnaJobs)) {

			jobMap.put("job_status", "running");
			CheckJobQueueScheduleTask.runSparkJob(sparkCommand.replace(";", ""));
		} else {
			jobMap.put("job_status", "waiting");
		}

		// The job is recorded under jobRowKey whether it was started or left waiting.
		TenantUserDao.putJob2Queue(jobMap, jobRowKey);

		ProcessJobReturnMsg.systemPrintLogMsg("spark command is " + sparkCommand.replace(";", ""));
		ProcessJobReturnMsg.systemPrintLogMsg(
				"Analysis Parser Parameters: " + etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
	}
}
