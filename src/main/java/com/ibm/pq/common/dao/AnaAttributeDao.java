/*
 * Reads quality-monitoring results for one tenant from HBase and reshapes them into JSON for
 * reports. Each method resolves a tenant-specific table name through TableNameConfig, opens it on
 * the "pq" connection, and closes it in a finally block. getAttributeProfileByRowKey fetches a
 * single row from the profile table and returns an object that is flat or partly nested.
 * getAttributeKpiInfo scans all rows sharing a key prefix in the KPI table into parallel arrays.
 * getHistoryAttributeProfileInfo scans the profile table for rows under a prefix and keeps only
 * run date and color, writing into a caller-supplied object as getAttributeKpiInfo does.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds no fields, so one instance can serve any number of calls; each call opens and closes its
 * own Table.
 */
public class AnaAttributeDao {
	/**
	 * Returns an empty JSONObject both when the row does not exist and when an IOException occurs,
	 * so callers see the same result in either case. When isSeparatePara is true the five QEWS
	 * values go under a nested "parameters" key; otherwise they sit at top level beside the other
	 * fields.
	 */
	@SuppressWarnings("resource")
	public JSONObject getAttributeProfileByRowKey(String tenantName,String rowKey,
			boolean isTranslateColor, boolean isSeparatePara){
		
		// profileInfo is returned on every path; parameters is attached to it only when
		// isSeparatePara is true.
		JSONObject profileInfo = new JSONObject();
		JSONObject parameters = new JSONObject();
		Table table = null;
		String tableNameStr =TableNameConfig.getAnaAttributeProfile(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);// 设置查询检索是否 需要 缓存，数据量大的离散查询 可以关闭缓存
			Result res = table.get(get);
			// All decoding and conversion below runs only for a found row; an absent row leaves
			// profileInfo empty.
			if (!res.isEmpty()) {
				byte[] qewsLam0Bytes = null;
				byte[] qewsLam1Bytes = null;
				byte[] qewsProbBytes = null;
				byte[] qewsNumberOfVintagesBytes = null;
				byte[] qewsRundateBytes = null;
				byte[] thresholdBytes = null;
				byte[] forgivenessBytes = null;
				byte[] rcunBytes = null;
				byte[] severityBytes = null;
				byte[] colorAttributeBytes = null;
				byte[] lastBadPointBytes = null;
				byte[] supAlarm1FlgBytes = null;
				byte[] supAlarm2FlgBytes = null;
				byte[] severitySupAlarm1Bytes = null;
				byte[] severitySupAlarm2Bytes = null;
				
				String qewsLam0Str = "";
				String qewsLam1Str = "";
				String qewsProbStr = "";
				String qewsNumberOfVintagesStr ="";
				String qewsRundateStr = "";
				String thresholdStr = "";
				String forgivenessStr = "";
				String rcunStr = "";
				String severityStr = "";
				String colorAttributeStr = "";
				String lastBadPointStr = "";
				String supAlarm1FlgStr= "";
				String supAlarm2FlgStr = "";
				String severitySupAlarm1Str= "";
				String severitySupAlarm2Str = "";
				
				// A cell missing from the row comes back null and leaves the matching string
				// empty, which later decides between a default value and a parse.
				qewsLam0Bytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_lam0"));
				qewsLam1Bytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_lam1"));
				qewsProbBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_prob"));
				qewsNumberOfVintagesBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_number_of_vintages"));
				qewsRundateBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_rundate"));
				thresholdBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold"));
				rcunBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun"));
				severityBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity"));
				lastBadPointBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("last_bad_point"));
				forgivenessBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness"));
				supAlarm1FlgBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("sup_alarm1_flag"));
				supAlarm2FlgBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("sup_alarm2_flag"));
				severitySupAlarm1Bytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity_sup_alarm1"));
				severitySupAlarm2Bytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity_sup_alarm2"));
				colorAttributeBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("attribute_color"));

				
				// The String constructor taking a charset name can throw
				// UnsupportedEncodingException, a subclass of IOException, so it is handled by the
				// same catch as the HBase calls.
				if (qewsLam0Bytes != null) { qewsLam0Str = new String(qewsLam0Bytes, "UTF-8"); }
				if (qewsLam1Bytes != null) { qewsLam1Str = new String(qewsLam1Bytes, "UTF-8"); }
				if (qewsProbBytes != null) { qewsProbStr = new String(qewsProbBytes, "UTF-8"); }
				if (qewsNumberOfVintagesBytes != null) { qewsNumberOfVintagesStr = new String(qewsNumberOfVintagesBytes, "UTF-8"); }
				if (qewsRundateBytes != null) { qewsRundateStr = new String(qewsRundateBytes, "UTF-8"); }
				if (thresholdBytes != null) { thresholdStr = new String(thresholdBytes, "UTF-8"); }
				if (forgivenessBytes != null) { forgivenessStr = new String(forgivenessBytes, "UTF-8"); }
				if (rcunBytes != null) { rcunStr = new String(rcunBytes, "UTF-8"); }
				if (severityBytes != null) { severityStr = new String(severityBytes, "UTF-8"); }
				if (lastBadPointBytes != null) { lastBadPointStr = new String(lastBadPointBytes, "UTF-8"); }
				if (supAlarm1FlgBytes != null) { supAlarm1FlgStr = new String(supAlarm1FlgBytes, "UTF-8"); }
				if (supAlarm2FlgBytes != null) { supAlarm2FlgStr = new String(supAlarm2FlgBytes, "UTF-8"); }
				if (severitySupAlarm1Bytes != null) { severitySupAlarm1Str = new String(severitySupAlarm1Bytes, "UTF-8"); }
				if (severitySupAlarm2Bytes != null) { severitySupAlarm2Str = new String(severitySupAlarm2Bytes, "UTF-8"); }
				if (colorAttributeBytes != null) { colorAttributeStr = new String(colorAttributeBytes, "UTF-8"); }
				
				// The checks run in sequence on one variable, but no translated name equals
				// another code, so at most one replacement applies: "2" becomes "YELLOW" and then
				// fails the later tests. A value outside "1" to "4", including an empty one,
				// passes through unchanged.
				if (isTranslateColor) {
					if (colorAttributeStr.equalsIgnoreCase("3")) {
						colorAttributeStr = "RED";
					}
					if (colorAttributeStr.equalsIgnoreCase("2")) {
						colorAttributeStr = "YELLOW";
					}
					if (colorAttributeStr.equalsIgnoreCase("1")) {
						colorAttributeStr = "GREEN";
					}
					if (colorAttributeStr.equalsIgnoreCase("4")) {
						colorAttributeStr = "BLUE";
					}
				}
				// These QEWS fields have no empty-string default: if lam0, lam1, prob or
				// number_of_vintages is missing, valueOf receives "" and throws
				// NumberFormatException, which the IOException handler does not catch.
				if (isSeparatePara) {
					parameters.put("lam0", Double.valueOf(qewsLam0Str));
					parameters.put("lam1", Double.valueOf(qewsLam1Str));
					parameters.put("prob", Double.valueOf(qewsProbStr));
					parameters.put("numberofvintages", Integer.valueOf(qewsNumberOfVintagesStr));
					parameters.put("rundate", qewsRundateStr);
					profileInfo.put("parameters" , parameters);
				}else {
					profileInfo.put("lam0", Double.valueOf(qewsLam0Str));
					profileInfo.put("lam1", Double.valueOf(qewsLam1Str));
					profileInfo.put("prob", Double.valueOf(qewsProbStr));
					profileInfo.put("numberofvintages", Integer.valueOf(qewsNumberOfVintagesStr));
					profileInfo.put("rundate", qewsRundateStr);
				}
				// These fields fall back to 0.0 or 0 when the cell is missing, so an absent
				// "forgiveness" yields 0.0; a present but non-numeric value still throws
				// NumberFormatException.
				profileInfo.put("threshold", thresholdStr.isEmpty() ? 0.0 : Double.valueOf(thresholdStr));
				profileInfo.put("severity", severityStr.isEmpty() ? 0.0 : Double.valueOf(severityStr));
				profileInfo.put("forgiveness", forgivenessStr.isEmpty() ? 0.0 : Double.valueOf(forgivenessStr));
				profileInfo.put("rcun", rcunStr.isEmpty() ? 0.0 : Double.valueOf(rcunStr));
				profileInfo.put("last_bad_point", lastBadPointStr.isEmpty() ? 0 : Integer.valueOf(lastBadPointStr));
				// Color stays a string, either the raw stored code or its translated name.
				profileInfo.put("attribute_color", colorAttributeStr);
				profileInfo.put("sup_alarm1_flag", supAlarm1FlgStr.isEmpty() ? 0 : Integer.valueOf(supAlarm1FlgStr));
				profileInfo.put("sup_alarm2_flag", supAlarm2FlgStr.isEmpty() ? 0 : Integer.valueOf(supAlarm2FlgStr));
				profileInfo.put("severity_sup_alarm1", severitySupAlarm1Str.isEmpty() ? 0.0 : Double.valueOf(severitySupAlarm1Str));
				profileInfo.put("severity_sup_alarm2", severitySupAlarm2Str.isEmpty() ? 0.0 : Double.valueOf(severitySupAlarm2Str));
			}
		} catch (IOException e) {
			// The exception is printed and not rethrown; since every put comes after all reads and
			// decodes, profileInfo is still empty at this point.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally {
			// 关闭table
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		return profileInfo;
	}
	
	/**
	 * Fills reportResultObj with twelve parallel arrays, one entry per matching row, so index i of
	 * every array describes the same row. Rows arrive in ascending byte order of row key, which
	 * fixes the order of the arrays. An IOException is printed and rethrown as DaoExceptioin.
	 */
	@SuppressWarnings("resource")
	public void getAttributeKpiInfo(String tenantName,String preRowKey,
			JSONObject reportResultObj) throws DaoExceptioin{
		Table table = null;
		String tableNameStr =TableNameConfig.getAnaAttributeKpi(tenantName);
		try {
			// The arrays are built locally and attached only after the scan loop ends, so
			// reportResultObj receives none of these keys if the scan throws.
			JSONArray vintageNoArray = new JSONArray();
			JSONArray vintageDateArray = new JSONArray();
			JSONArray quantityArray = new JSONArray();
			JSONArray testedQtyArray = new JSONArray();
			JSONArray failedQtyArray = new JSONArray();
			JSONArray failRateQtyArray = new JSONArray();
			JSONArray cusumArray = new JSONArray();
			JSONArray failRateVSProArray = new JSONArray();
			JSONArray pctFailedArray = new JSONArray();
			JSONArray pctFailedCumulateArray = new JSONArray();
			JSONArray pctTestedCumulateArray = new JSONArray();
			JSONArray violationArray = new JSONArray();
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
			// The regex is not anchored, so it matches preRowKey followed by "_" anywhere in a
			// key; the start and stop rows below restrict the scan to keys beginning with the
			// prefix. Regex metacharacters in preRowKey are interpreted as regex syntax.
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator(preRowKey + "_" + ".*"));
			Scan scan = new Scan();
			// Keys compare as bytes, so the range runs from preRowKey_000000000 inclusive to
			// preRowKey_999999999 exclusive: for prefix "A1", "A1_000000042" is read, while
			// "A1_999999999" itself and "A1_X" fall outside.
			scan.setStartRow(Bytes.toBytes(preRowKey + "_" + "000000000"));
			scan.setStopRow(Bytes.toBytes(preRowKey + "_" + "999999999"));
			scan.setFilter(filter);
			// Fetches up to 500 rows per round trip to the region server.
			scan.setCaching(500);
			scan.setCacheBlocks(false);// 设置查询检索是否 需要 缓存，数据量大的离散查询 可以关闭缓存
			ResultScanner scanner = table.getScanner(scan);
			// This inner finally closes the scanner before the outer finally closes the table.
			try {
			for (Result res : scanner) {
				byte[] vintageNoBytes = null;
				byte[] vintageDateBytes = null;
				byte[] quantityBytes = null;
				byte[] testedQtyBytes = null;
				byte[] failedQtyBytes = null;
				byte[] failRateQtyBytes = null;
				byte[] failRateVSProBytes = null;
				byte[] pctFailedBytes = null;
				byte[] pctFailedCumulateBytes = null;
				byte[] pctTestedCumulateBytes = null;
				byte[] pctViolationBytes = null;
				byte[] cusumBytes = null;
				
				String vintageNoStr = "";
				String vintageDateStr = "";
				String quantityStr = "";
				String testedQtyStr ="";
				String failedQtyStr = "";
				String failRateQtyStr ="";
				String failRateVSProStr = "";
				String pctFailedStr ="";
				String pctFailedCumulateStr = "";
				String pctTestedCumulateStr = "";
				String pctViolationStr ="";
				String cusumStr = "";
				
				vintageNoBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("vintage_no"));
				vintageDateBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("vintage_date"));
				quantityBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("produced_qty"));
				testedQtyBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("tested_qty"));
				failedQtyBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("failed_qty"));
				failRateQtyBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("failure_rate"));
				failRateVSProBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("failure_rate_vs_produced"));
				pctFailedBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("pct_failed"));
				pctFailedCumulateBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("pct_failed_cumulate"));
				pctTestedCumulateBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("pct_tested_cumulate"));
				pctViolationBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("violation"));
				cusumBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("cusum"));

				if (vintageNoBytes != null) { vintageNoStr = new String(vintageNoBytes, "UTF-8"); }
				if (vintageDateBytes != null) { vintageDateStr = new String(vintageDateBytes, "UTF-8"); }
				if (quantityBytes != null) { quantityStr = new String(quantityBytes, "UTF-8"); }
				if (testedQtyBytes != null) { testedQtyStr = new String(testedQtyBytes, "UTF-8"); }
				if (failedQtyBytes != null) { failedQtyStr = new String(failedQtyBytes, "UTF-8"); }
				if (failRateQtyBytes != null) { failRateQtyStr = new String(failRateQtyBytes, "UTF-8"); }
				if (failRateVSProBytes != null) { failRateVSProStr = new String(failRateVSProBytes, "UTF-8"); }
				if (pctFailedBytes != null) { pctFailedStr = new String(pctFailedBytes, "UTF-8"); }
				if (pctFailedCumulateBytes != null) { pctFailedCumulateStr = new String(pctFailedCumulateBytes, "UTF-8"); }
				if (pctTestedCumulateBytes != null) { pctTestedCumulateStr = new String(pctTestedCumulateBytes, "UTF-8"); }
				if (pctViolationBytes != null) { pctViolationStr = new String(pctViolationBytes, "UTF-8"); }
				if (cusumBytes != null) { cusumStr = new String(cusumBytes, "UTF-8"); }
				
				// Every numeric field except cusum is parsed without a default, so a row missing
				// any of them throws NumberFormatException and ends the whole call; a missing
				// cusum is recorded as -1.0. Vintage date and violation stay raw strings, empty
				// when absent.
				vintageNoArray.add(Integer.valueOf(vintageNoStr));
				vintageDateArray.add(vintageDateStr);
				quantityArray.add(Double.valueOf(quantityStr));
				testedQtyArray.add(Double.valueOf(testedQtyStr));
				failedQtyArray.add(Double.valueOf(failedQtyStr));
				failRateQtyArray.add(Double.valueOf(failRateQtyStr));
				cusumArray.add(Double.valueOf(cusumStr.isEmpty() ? -1.0 : Double.valueOf(cusumStr)));
				failRateVSProArray.add(Double.valueOf(failRateVSProStr));
				pctFailedArray.add(Double.valueOf(pctFailedStr));
				pctFailedCumulateArray.add(Double.valueOf(pctFailedCumulateStr));
				pctTestedCumulateArray.add(Double.valueOf(pctTestedCumulateStr));
				violationArray.add(pctViolationStr);
			}
			// Existing keys of these names in reportResultObj are replaced; with no matching rows
			// each key gets an empty array.
			reportResultObj.put("vintage_no", vintageNoArray);
			reportResultObj.put("vintage_date", vintageDateArray);
			reportResultObj.put("produced_qty", quantityArray);
			reportResultObj.put("tested_qty", testedQtyArray);
			reportResultObj.put("failed_qty", failedQtyArray);
			reportResultObj.put("failure_rate", failRateQtyArray);
			reportResultObj.put("failure_rate_vs_produced", failRateVSProArray);
			reportResultObj.put("pct_failed", pctFailedArray);
			reportResultObj.put("pct_failed_cumulate", pctFailedCumulateArray);
			reportResultObj.put("pct_tested_cumulate", pctTestedCumulateArray);
			reportResultObj.put("violation", violationArray);
			reportResultObj.put("cusum", cusumArray);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
	}
	
	/**
	 * Adds a "history_result" array to reportResultObj holding one object with attribute_color and
	 * rundate per profile row whose key starts with preRowKey followed by "_20". The scan sets no
	 * start or stop row, so the filter is checked against every row of the tenant's profile table.
	 * Missing cells give empty strings rather than errors.
	 */
	@SuppressWarnings("resource")
	public void getHistoryAttributeProfileInfo(String tenantName, String preRowKey,
			JSONObject reportResultObj, boolean isTranslateColor) throws DaoExceptioin {
		Table table = null;
		ResultScanner scanner = null;
		String tableNameStr =TableNameConfig.getAnaAttributeProfile(tenantName);
		try {
			JSONArray historyResultArray = new JSONArray();
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
			// The "^" anchors the match at the key start: for prefix "A1", a key "A1_20x" matches
			// while "B_A1_20x" and "A1_19x" do not.
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + preRowKey + "_20" + ".*"));
			Scan scan = new Scan();
			scan.setFilter(filter);
			scan.setCaching(500);
			scan.setCacheBlocks(false);// 设置查询检索是否 需要 缓存，数据量大的离散查询 可以关闭缓存
			scanner = table.getScanner(scan);
			// Objects are appended in ascending row-key order.
			for (Result res : scanner) {
				JSONObject resultObj = new JSONObject();
				byte[] rundateBytes = null;
				byte[] colorAttributeBytes = null;
				String rundateStr = "";
				String colorAttributeStr = "";
	
				rundateBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("qews_rundate"));
				colorAttributeBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("attribute_color"));
				
				if (rundateBytes != null) { rundateStr = new String(rundateBytes, "UTF-8"); }
				if (colorAttributeBytes != null) { colorAttributeStr = new String(colorAttributeBytes, "UTF-8"); }
				
				// Same mapping as in getAttributeProfileByRowKey: "1" GREEN, "2" YELLOW, "3" RED,
				// "4" BLUE, anything else unchanged.
				if (isTranslateColor) {
					if (colorAttributeStr.equalsIgnoreCase("3")) {
						colorAttributeStr = "RED";
					}
					if (colorAttributeStr.equalsIgnoreCase("2")) {
						colorAttributeStr = "YELLOW";
					}
					if (colorAttributeStr.equalsIgnoreCase("1")) {
						colorAttributeStr = "GREEN";
					}
					if (colorAttributeStr.equalsIgnoreCase("4")) {
						colorAttributeStr = "BLUE";
					}
				}
				resultObj.put("attribute_color", colorAttributeStr);
				resultObj.put("rundate", rundateStr);
				historyResultArray.add(resultObj);
			}
			reportResultObj.put("history_result", historyResultArray);
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
			// Closes the scanner before the table it was opened from.
			try {
				if (scanner != null) {
					scanner.close();
				}
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
	}
}
