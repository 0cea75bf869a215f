/*
 * Serves a parametric report for one variable run by reading the caller's tenant tables in HBase
 * and returning two rows to the UI. doCreate resolves the tenant and user and, when no run time is
 * given, falls back to the latest run. It then reads the run's profile row, scans its KPI rows
 * into aligned per-point arrays, and derives the stop light and the triangle markers. Next it
 * scans the same variable's profile rows up to a day past now to build a run-time history with
 * stop lights. Finally it adds the dimension columns from the execution status table and the
 * analysis interval from the scheduler.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.objects.StatusColorDefinition;
import com.ibm.pq.common.utils.MathUtil;
import com.ibm.pq.common.utils.PQStopLight;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Keeps no fields, so each call works only on its own locals and the HBase tables it opens.
 */
public class GetPQCloudReportResultServiceImpl extends
		DefaultServiceImpl {

	public void init(Request request) {

	}

	/**
	 * Has no body, so a GET adds no rows to the response; report data is produced only by
	 * doCreate.
	 */
	@Override
	public void doGet(GetRequest request, Response response) {
		
	}

	/**
	 * @description: get param value from report page and get report result from
	 *               Hbase and send to UI page
	 *
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({ "unchecked", "deprecation", "unused" })
	public void doCreate(CreateRequest request, Response response) {
		
		// rt collects profile values, chart series and history and becomes the first response row.
		// rtList collects per-point series for the second row. Both are reused for each profile
		// row, so if several rows match, the last one's values win.
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		TypedMap rtList = new TypedMap(request.getPropertyDefinitions());
		// Tables and scanners are declared outside try so the finally block can close whichever
		// were opened, even when an early return or an exception leaves some of them null.
		Table table = null;
		Table kpitable = null;
		Table statustable = null;
		ResultScanner rscanner = null;
		ResultScanner kpirscanner = null;
		ResultScanner hisProfScanner = null;

		// Only the first body element is read; it must be a TypedMap holding variable_name and,
		// optionally, run_time.
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		
		try {

			String variableName = String.valueOf(inputJsonObject.get("variable_name"));
			// A missing run_time becomes the empty string, which triggers the latest-run lookup
			// below.
			String runTime = String.valueOf(inputJsonObject.get("run_time")==null?"":inputJsonObject.get("run_time"));
			
			String loginUserName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			// Row keys are built from the tenant user ID, not the login name, so userName holds
			// the ID.
			String userName = userID;

			if (runTime.isEmpty()) {
				ExecutionStatusDao executionStatusDao = new ExecutionStatusDao();
				Map<String, String> latestVariableList = executionStatusDao.getLatestVariableList(tenantName, userName, "","");
				// Looks up this variable's latest run for the tenant and user; a variable with no
				// recorded run yields null.
				runTime = latestVariableList.get(variableName);
				if (runTime == null) {
					// With no run to report, a single row carrying only the localized PQ-W-0031
					// message is returned; finally still runs but has nothing open to close.
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
					response.addRow(rt);
					return;
				}
			}

			String profileTableName = TableNameConfig.getAnaParametricProfile(tenantName);
			String kpiTableName = TableNameConfig.getAnaParametricKpi(tenantName);

			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(profileTableName));
			kpitable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(kpiTableName));
			// Key prefix shared by the profile row, its KPI rows and the execution status row; for
			// example, user u1, variable temp and run R give u1_temp_R.
			String parameterStr = userName + "_" + variableName + "_" + runTime;

			// get result from profile table
			Scan rscan = new Scan();
			// Start and stop row are both the run's own key, aiming the scan at that single
			// profile row.
			rscan.setStartRow(Bytes.toBytes(parameterStr));
			rscan.setStopRow(Bytes.toBytes(parameterStr));
			// Fetches up to 500 rows per round trip, with block caching off so this one-off read
			// does not fill the region server's block cache.
			rscan.setCaching(500);
			rscan.setCacheBlocks(false);

			Scan kpirscan = new Scan();
			// Suffixes of thirteen zeros and thirteen nines bound the KPI keys lexicographically
			// after prefix_, so the scan returns this run's KPI rows in key order, which becomes
			// the point order below.
			kpirscan.setStartRow(Bytes.toBytes(parameterStr + "_" + "0000000000000"));
			kpirscan.setStopRow(Bytes.toBytes(parameterStr + "_" + "9999999999999"));
			kpirscan.setCaching(500);
			kpirscan.setCacheBlocks(false);

			rscanner = table.getScanner(rscan);
			for (Result res : rscanner) {

				double threshold_upper = 0;
				double threshold_lower = 0;
				double forgiveness = 0;
				double rc = 0;
				double rcun = 0;
				double severity = 0;
				double lastbadtpflag = 0;
				double target = 0;
				double sigma = 0;
				double accept_level = 0;
				double unaccept_level = 0;
				double type_of_control = 0;
				double false_alarm_rate = 0;
				double unaccept_factor_sigma = 0;
				int resultRecord = 0;
				int parm_no_points = 0;
				int lastbadptindex = 0;

				rt.put("runtime", runTime);

				// Each profile_pq value is parsed only when non-empty and otherwise stays 0. These
				// columns are read without a null check, so they must exist on every profile row.
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_upper")), "UTF-8"))) {
					threshold_upper = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_upper")), "UTF-8"));
				}
				rt.put("threshold_upper", threshold_upper);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_lower")), "UTF-8"))) {
					// The stored lower threshold is negated here, so 2.5 becomes -2.5; the
					// lower-triangle tests below compare negated scheme values against it.
					threshold_lower = 0 - Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_lower")), "UTF-8"));
				}
				rt.put("threshold_lower", threshold_lower);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"))) {
					forgiveness = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"));
				}
				rt.put("forgiveness", forgiveness);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"))) {
					rc = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"));
				}
				rt.put("rc", rc);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"))) {
					rcun = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"));
				}
				rt.put("rcun", rcun);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"))) {
					severity = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"));
				}
				rt.put("severity", severity);
				// lastbadptvalue contains pos/neg sign '+' or '-'
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptvalue")), "UTF-8"))) {
					// The sign is kept in lastbadtpflag; the evidence match below compares its
					// absolute value with the raw scheme values.
					lastbadtpflag = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptvalue")), "UTF-8"));
				}
				rt.put("lastbadptflag", lastbadtpflag);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("target")), "UTF-8"))) {
					target = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("target")), "UTF-8"));
				}
				rt.put("target", target);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("sigma")), "UTF-8"))) {
					sigma = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("sigma")), "UTF-8"));
				}
				rt.put("sigma", sigma);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("accept_level")), "UTF-8"))) {
					accept_level = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("accept_level")), "UTF-8"));
				}
				rt.put("accept_level", accept_level);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("unaccept_level")), "UTF-8"))) {
					unaccept_level = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("unaccept_level")), "UTF-8"));
				}
				rt.put("unaccept_level", unaccept_level);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("type_of_control")), "UTF-8"))) {
					type_of_control = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("type_of_control")), "UTF-8"));
				}
				rt.put("type_of_control", type_of_control);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("num_points")), "UTF-8"))) {
					parm_no_points = Integer.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("num_points")), "UTF-8"));
				}
				rt.put("num_points", parm_no_points);
				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("false_alarm_rate")), "UTF-8"))) {
					false_alarm_rate = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("false_alarm_rate")), "UTF-8"));
				}
				rt.put("false_alarm_rate", false_alarm_rate);

				if (!"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("unaccept_factor_sigma")), "UTF-8"))) {
					unaccept_factor_sigma = Double.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("unaccept_factor_sigma")), "UTF-8"));
				}
				rt.put("unaccept_factor_sigma", unaccept_factor_sigma);

				// These two columns are null-checked, so a row lacking them keeps 0 for each.
				if(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")) != null 
						&& !"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"))) {
					lastbadptindex = Integer.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"));
				}
			    if(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")) != null
						&& !"".equals(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"))) {
					resultRecord = Integer.valueOf(new String(res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"));
				}

				double unaccept_dev = 0;
				// calculate the dev for unaccept_level in KPI view scheme2
				// Unacceptable dev = target - (unaccept_level - target)
				if(type_of_control==2) {
					// Mirrors unaccept_level around target: target 10 and unaccept_level 13 give
					// 7. unaccept_dev is sent only for control type 2.
					unaccept_dev = target - (unaccept_level - target);
					rt.put("unaccept_dev", unaccept_dev);
				}

				Timestamp variablets = new Timestamp(System.currentTimeMillis());
				// build timestamp field for graphic, as below 2 steps
				// according the runTime, get 2 timestamp of variables
				Timestamp ts1 = new Timestamp(System.currentTimeMillis());
				Timestamp ts2 = new Timestamp(System.currentTimeMillis());
				double scheme1val = 0;
				double scheme2val = 0;
				double violation_type = 0; // violation type: >0 is higher; =0
											// is good; <0 is lower
				// decide unacceptable value in view way: scheme1 at positive
				// way, scheme2 at negative way
				double triangelScheme1val = 0;
				double triangelScheme2val = 0;
				int pointno = 0;
				int badpoint = 0;
				JSONArray variablelist = new JSONArray();
				JSONArray timeStampList = new JSONArray();
				JSONArray lastUnacceptEvidence = new JSONArray();
				JSONArray scheme1list = new JSONArray();
				JSONArray scheme2list = new JSONArray();

				// model description text block:
				// upper_triagnel is to store upper triangle
				// lower_blue_triagnel is to store lower blue triangle
				// lower_red_triagnel is to store lower red triangle
				JSONArray upperBlueTriangle = new JSONArray();
				JSONArray lowerBlueTriangle = new JSONArray();
				JSONArray lowerRedTriangle = new JSONArray();
				JSONArray vtlist = new JSONArray();
				
				// A KPI scanner is opened per profile row with the same kpirscan bounds and is
				// closed after its loop.
				kpirscanner = kpitable.getScanner(kpirscan);
				
		        // Number of records after the last bad point; for example, result_record 50 and
		        // lastbadptindex 45 give 5, which feeds the computed stop light.
		        int forgivenessDepth = resultRecord - lastbadptindex;
		        
		        // A stored variable_color takes precedence and is mapped through
		        // StatusColorDefinition. Otherwise the light is computed for the tenant from rc,
		        // severity, forgiveness, depth and rcun.
		        byte[] varColor = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("variable_color"));
		    	String stopLight = "";
				if(varColor != null && !"".equalsIgnoreCase(new String(varColor, "UTF-8"))) {
					stopLight = StatusColorDefinition.getActualColor(new String(varColor, "UTF-8"));
				} else {
			    	PQStopLight stopLightPQ = new PQStopLight();
			    	stopLight = stopLightPQ.getStopLight(tenantName, rc, severity, forgiveness, forgivenessDepth, rcun);
				}
				
				rt.put("stop_light", stopLight);
				rt.put("report_status", stopLight);

				for (Result kpires : kpirscanner) {
					// pointno is one-based: the first KPI row is point 1.
					pointno++;
					
					// An empty value becomes 0.0 so that variablelist keeps one entry per KPI row,
					// aligned with vtlist and the three triangle lists.
					if (!"".equals(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_val")),"UTF-8"))) {
						// parametric should limit the digital number:6
						variablelist.add(MathUtil.roundDoubleValue(Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_val")), "UTF-8")), 6));
					} else {
						variablelist.add(0.0);
					}

					// violation_type is reset to 0 at the end of each pass, so an empty cell
					// yields 0 rather than the previous row's value.
					if (!"".equals(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("violation_type")), "UTF-8"))) {
						violation_type = Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("violation_type")), "UTF-8"));
					}
					vtlist.add(violation_type);

					// The raw value feeds the triangle and evidence tests; the rounded value goes
					// to the chart. The raw variables are not reset per row, so an empty cell
					// keeps the prior row's raw value while scheme1val falls back to 0.
					if (!"".equals(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme1_val")), "UTF-8"))) {
						// for triagnel we don't need limit digital number
						triangelScheme1val = Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme1_val")), "UTF-8"));
						// parametric should limit the digital number:6
						scheme1val = MathUtil.roundDoubleValue(Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme1_val")), "UTF-8")), 6);
					}
					
					// scheme1list gets entries for control type 2, or whenever accept_level is not
					// above unaccept_level; otherwise it stays empty and scheme1 is charted
					// negated in scheme2list.
					if (type_of_control==2 || accept_level <= unaccept_level) {
						scheme1list.add(scheme1val);
					}

					if (!"".equals(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme2_val")), "UTF-8"))) {
						triangelScheme2val = Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme2_val")), "UTF-8"));
						// parametric should limit the digital number:6
						scheme2val = MathUtil.roundDoubleValue(Double.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme2_val")), "UTF-8")), 6);
					}

					// Unacceptable dev value = "-scheme2val"
					if(type_of_control==2) {
						// Both scheme2list branches negate, so that series plots downward. For
						// control type 1 with accept_level above unaccept_level it carries
						// -scheme1val; any other combination leaves scheme2list empty.
						scheme2list.add(0-scheme2val);
					}
					if (type_of_control==1 && accept_level > unaccept_level) {
						scheme2list.add(0-scheme1val);
					}

					// Points with an empty timestamp add nothing to timeStampList or
					// lastUnacceptEvidence. Those two lists therefore stay equal in length but can
					// be shorter than variablelist.
					if (!"".equals(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_timestamp")), "UTF-8"))) {
						variablets = Timestamp.valueOf(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_timestamp")), "UTF-8"));
						
						// lastbadptindex is zero-based, hence pointno - 1, so index 4 matches
						// point 5. That point is taken as the last bad one only when its raw
						// scheme1 or scheme2 value equals the flag's magnitude exactly; then the
						// signed flag is recorded and badpoint takes the one-based number.
						if(lastbadptindex == (pointno - 1) && lastbadtpflag != 0 ) {
							if(triangelScheme1val == Math.abs(lastbadtpflag) || triangelScheme2val == Math.abs(lastbadtpflag)) {
								lastUnacceptEvidence.add(lastbadtpflag);
								badpoint = pointno;
							} else {
								lastUnacceptEvidence.add(null);
							}
						} else {
							lastUnacceptEvidence.add(null);
						}
						
						// ts1 is the first point's time and ts2 the latest later one. With a
						// single point, ts2 stays at the current time and ends the range.
						if (pointno == 1) {
							ts1 = variablets;
						} else {
							ts2 = variablets;
						}
						timeStampList.add(new String(kpires.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_timestamp")), "UTF-8"));
					}

                    // start rule to build triangle view data structure
                    // upper blue triangel: (violation_type > 0) and (triangelScheme1val >= threshold_upper)
                    if (violation_type > 0 && triangelScheme1val >= threshold_upper) {
                        upperBlueTriangle.add(1);
                    } else {
                        upperBlueTriangle.add(0);
                    }

                    // lower blue traingle: (type_of_control = 1) and (violation_type < 0) and (0-triangelScheme1val < threshold_lower)
                    if (type_of_control == 1 && violation_type < 0 && (0-triangelScheme1val) < threshold_lower) {
                        lowerBlueTriangle.add(1);
                    } else {
                        lowerBlueTriangle.add(0);
                    }

                    // lower red triangle: (toc = 2) and (violation_type < 0) and (0-triangelScheme2val < threshold_lower)
                    if (type_of_control == 2 && violation_type < 0 && (0-triangelScheme2val) < threshold_lower) {
                        lowerRedTriangle.add(1);
                    } else {
                        lowerRedTriangle.add(0);
                    }
                    
					// Resets per-row values so a following row with empty cells does not inherit
					// them.
					violation_type = 0;
					scheme1val = 0;
					scheme2val = 0;
				}
				kpirscanner.close();

				// last_bad_point is one-based and is sent only when a matching point was found.
				if(badpoint > 0) {
					rt.put("last_bad_point", badpoint);
					rt.put("last_bad_evidence", lastbadtpflag);
				}
				
				// Holds the first and latest point times as Timestamp strings.
				JSONArray range = new JSONArray();
				range.add(ts1.toString());
				range.add(ts2.toString());
				rt.put("range", range);

				rt.put("variablelist", variablelist);
				rt.put("scheme1list", scheme1list);
				rt.put("scheme2list", scheme2list);
				rt.put("violationtypelist", vtlist);
                // set value to rit for upper/lower blue/red triangle
                rt.put("upper_blue_triangle", upperBlueTriangle);
                rt.put("lower_blue_triangle", lowerBlueTriangle);
                rt.put("lower_red_triangle", lowerRedTriangle);
                
                // rtList receives the same variablelist object that rt holds.
                rtList.put("variable_timestamp", timeStampList);
                rtList.put("variablelist", variablelist);
                rtList.put("last_unacceptable_evidence", lastUnacceptEvidence);
			}
			rscanner.close();
			// get the history runtime for the same variable
			Scan historyscan = new Scan();
			// The stop row is the variable prefix plus the current time plus 24 hours, formatted
			// yyyy-MM-dd HH:mm:ss. With the thirteen-zero start row, the scan covers this user and
			// variable's profile rows whose run-time part sorts between the two.
			Timestamp currentRuntimets = new Timestamp(System.currentTimeMillis() + 1000 * 3600 * 24);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String hisEndRunTime = sdf.format(currentRuntimets);
			
			String hisStartRow = userName + "_" + variableName + "_" + "0000000000000" ;
			String hisEndRow = userName + "_" + variableName + "_" + hisEndRunTime ;


			historyscan.setStartRow(Bytes.toBytes(hisStartRow));
			historyscan.setStopRow(Bytes.toBytes(hisEndRow));
			historyscan.setCaching(500);
			historyscan.setCacheBlocks(false);
			// The history scan reuses the profile table opened above, so table must still be open
			// here.
			hisProfScanner = table.getScanner(historyscan);
			JSONArray hisRunTimeList = new JSONArray();
            JSONArray hisStopLightList = new JSONArray();
			for (Result hisres : hisProfScanner) {

				double hisForgiveness = 0;
				double hisRC = 0;
				double hisSeverity = 0;
				double hisRCUN = 0;
				int resultRecord = 0;
				int lastbadptindex = 0;
				
				// The run time is the row key with the user_variable_ prefix removed.
				// hisRunTimeList and hisStopLightList each get one entry per row, in key order.
				hisRunTimeList.add(new String(hisres.getRow(), "UTF-8").replace(userName + "_" + variableName + "_", ""));
				// Uses the same parse-if-non-empty rule as above; forgiveness, rc, severity and
				// rcun must exist on every history row.
				if (!"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"))) {
					hisForgiveness = Double.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"));
				}
				if (!"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"))) {
					hisRC = Double.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"));
				}
				if (!"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"))) {
					hisSeverity = Double.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"));
				}
				if (!"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"))) {
					hisRCUN = Double.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"));
				}
				if(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")) != null
						&& !"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"))) {
					resultRecord = Integer.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"));
				}
				if(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")) != null 
						&& !"".equals(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"))) {
					lastbadptindex = Integer.valueOf(new String(hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"));
				}
				
				byte[] varColor = hisres.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("variable_color"));
				String stopLight = "";
				// Same stop-light rule as the current run: the stored color first, otherwise a
				// light computed from this row's values and depth.
				int forgivenessDepth = resultRecord - lastbadptindex;
		        if(varColor != null && !"".equalsIgnoreCase(new String(varColor, "UTF-8"))) {
		        	stopLight = StatusColorDefinition.getActualColor(new String(varColor, "UTF-8"));
		        } else {
			    	PQStopLight stopLightPQ = new PQStopLight();
			    	stopLight = stopLightPQ.getStopLight(tenantName, hisRC, hisSeverity, hisForgiveness, forgivenessDepth, hisRCUN);
				}
				hisStopLightList.add(stopLight);
			}
			hisProfScanner.close();
			rt.put("history_runtime", hisRunTimeList);
			rt.put("history_stoplights", hisStopLightList);

			String statusTableName = TableNameConfig.getExecutionStatus(tenantName);
			statustable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(statusTableName));
			
			String dimColumns = "";
			
			// A variable name may carry a dimension value after its first comma, so temp,lineA
			// gives the type temp. A comma at position 0 keeps the whole name.
			rt.put("variable_name_type", variableName.substring(0, variableName.indexOf(",")>0? variableName.indexOf(",") : variableName.length()));
			
		    Get get = new Get(Bytes.toBytes(parameterStr));
		    get.setCacheBlocks(false);

			// The execution status row shares the run key; an absent row or column leaves
			// dim_columns empty.
			Result rs = statustable.get(get);
			
			if(!rs.isEmpty() && rs.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name")) != null) {
				dimColumns = new String(rs.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name")), "UTF-8");
			}
			
			rt.put("dim_columns", dimColumns);

			//for analysis schedule
			AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
			
			String varName = variableName.substring(0, variableName.indexOf(",")>0? variableName.indexOf(",") : variableName.length());
			// The text after the first comma is the dimension value, for example lineA for
			// temp,lineA; it is empty when the name was not split.
			String dimValue = variableName.length() == varName.length() ? "" :  variableName.substring(varName.length()+1, variableName.length());
			
			
			// The interval lookup uses the bare variable name, the fixed type parametric, and the
			// dimension columns and value found above.
			String analysisInterval = anaSchedulerDao.getAnalysisIntervalByRowKey(tenantName, userName, varName, "parametric", dimColumns, dimValue);
			
			rt.put("analysis_interval", analysisInterval);
			
			// rt is added first and rtList second. Both rows are added only if nothing above
			// threw.
			response.addRow(rt);
			response.addRow(rtList);
		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so the response then carries no rows.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally {
			// A single try covers every close, so an exception from one close is printed and the
			// remaining closes are skipped.
			try {
				if (kpirscanner != null) kpirscanner.close();
				if (rscanner != null) rscanner.close();
				if (hisProfScanner != null) hisProfScanner.close();
				if (table != null) {
					table.close();
				}
				if (kpitable != null) {
					kpitable.close();
				}
				if (statustable != null) statustable.close();
			} catch (Exception e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}

	}

}
