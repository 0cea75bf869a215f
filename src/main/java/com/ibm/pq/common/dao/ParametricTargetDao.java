/*
 * Stores and reads parametric target settings in a per-tenant HBase table. Each row is one user,
 * variable, optional dimension and dimension value, and runtime, with every value kept as a UTF-8
 * string in the record_detail family. The writer builds the row key and puts only the non-empty
 * fields. The reader rebuilds the same key shapes as regex prefixes to scan run history, picks the
 * requested runtime or the latest one for each dimension value, then fetches that row to build a
 * result map holding either a profile or an error. Both methods open a table from the "pq"
 * connection and close it in finally, so nothing is kept between calls.
 */
package com.ibm.pq.common.dao;

import com.ibm.ife.service.PropertyDefinitions;
import com.ibm.ife.service.TypedMap;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class ParametricTargetDao {
	
	/**
	 * Writes one row whose key is userName_variableName, then ",dimName" and "##dimValue" when
	 * those are non-empty, then "_runtime". For example, user u, variable temp, dim line, value L1
	 * and runtime r5 give u_temp,line##L1_r5. Every argument must be non-null, since each is
	 * tested with isEmpty. An empty field leaves that column out of the put, so a cell already in
	 * the row keeps its old value. Callers get either true or a DaoExceptioin, and the table is
	 * closed in both cases.
	 */
	public boolean updateParametricTargetColumns (String tenantName, String userName, String variableName, String dimName, String dimValue, String status, String runtime, String mode, String typeOfControl, String numPoints, String spec, String limit, String target, String sigma, String accept, String unaccept, String warningMsg, String errorMsg) throws DaoExceptioin{
		
		boolean updatedResult = true;
		Table table = null;
		String tableName= TableNameConfig.getParameterTarget(tenantName);
		try {			
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
			// Row key: user_variable[,dim[##dimValue]]_runtime
			String rowKey = userName + "_" + variableName + (dimName.isEmpty() ? "" : ("," + dimName + (dimValue.isEmpty() ? "" : ("##" + dimValue)))) + "_" + runtime;
			Put put = new Put(Bytes.toBytes(rowKey));
			put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("variable_name"), Bytes.toBytes(variableName));
			if(!dimName.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("dim_name"), Bytes.toBytes(dimName));
			// dimValue only reaches the row key when dimName is non-empty, but its column is
			// written whenever dimValue itself is non-empty.
			if(!dimValue.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("dim_value"), Bytes.toBytes(dimValue));	
			if(!status.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("status"), Bytes.toBytes(status));
			// The runtime column can be skipped while the key always ends with "_" plus runtime,
			// so an empty runtime gives a key ending in an underscore.
			if(!runtime.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("runtime"), Bytes.toBytes(runtime));	
			if(!mode.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("mode"), Bytes.toBytes(mode));
			if(!typeOfControl.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("type_of_control"), Bytes.toBytes(typeOfControl));
			if(!numPoints.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("number_of_points"), Bytes.toBytes(numPoints));
			if(!spec.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("spec_deviation"), Bytes.toBytes(spec));
			if(!limit.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("limitation"), Bytes.toBytes(limit));
			if(!target.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("target"), Bytes.toBytes(target));
			if(!sigma.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("sigma"), Bytes.toBytes(sigma));
			if(!accept.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("accept_level"), Bytes.toBytes(accept));
			if(!unaccept.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("unaccept_level"), Bytes.toBytes(unaccept));
			if(!warningMsg.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("warning_message"), Bytes.toBytes(warningMsg));
			if(!errorMsg.isEmpty())
				put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("error_message"), Bytes.toBytes(errorMsg));
			table.put(put);			
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			updatedResult = false;
			throw new DaoExceptioin("Exception happended during updating variable target setting table");
		} finally {
			// A failed close is only logged, so it neither replaces a DaoExceptioin already thrown
			// nor fails a write that succeeded.
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}		
		return updatedResult;
	}
	
	/**
	 * Returns a list of TypedMaps, one per dimension value found, or a single one when there is no
	 * dimension or a fixed value is given. Each holds the run history, the runtime served, and
	 * either a profile of target columns or an error message. When a dimension is named without a
	 * value, failed runs stored under keys without a value come first as an extra entry.
	 * IOException is rethrown as DaoExceptioin.
	 */
	public List<TypedMap> getParametricTarget (String tenantName, String userName, String variableName, String dimName, String dimValue, String runtime, PropertyDefinitions pd) throws DaoExceptioin{
		
		List<TypedMap> rtList = new ArrayList<TypedMap>();
		Table table = null;
		String tableName= TableNameConfig.getParameterTarget(tenantName);
		ResultScanner scanner=null;
		Scan scan = null;	
		try {				
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));			
						
			Set<String> failedRuntimeSet = new HashSet<String>();
			boolean findRuntime = false;
			String errorMsg = ""; 
			// lastRuntime and errorMsgLast follow the last failed row in scan order. errorMsgLast
			// only changes on rows that carry error_message, so it can come from an earlier failed
			// row.
			String errorMsgLast = ""; 
			String lastRuntime = ""; 

			// Rows keyed "user_variable,dim_runtime" (a dimension without a value) are scanned for
			// failed runs only when a dimension is named without a value.
			if(!dimName.isEmpty() && dimValue.isEmpty()){

				// The trailing underscore limits this scan to keys written without a dim value.
				// For example, u_temp,line_r5 matches, but u_temp,line##L1_r5 does not, since it
				// continues with "##".
				String rowKeyDimName = userName + "_" + variableName + "," + dimName + "_";

				// Scanning is restricted by a row key regex filter
				scan = new Scan();
				scan.setCacheBlocks(false);
				// Pattern.quote makes regex metacharacters in the user, variable or dimension
				// names match literally, so the anchored regex acts as a plain prefix test.
				Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(rowKeyDimName) + ".*"));
				scan.setFilter(filter);
				scanner = table.getScanner(scan);
				JSONArray history = new JSONArray();
				String warningMsg = "";
				
				// Only rows with status "failed" and a runtime column enter this history; other
				// rows of this key shape are ignored.
				for (Result res : scanner) {
					byte[] statusBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("status"));
					if (statusBytes != null){
						String statusStr = new String(statusBytes,"UTF-8");
						if(statusStr.equals("failed")){
							byte[] runtimeBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("runtime"));
							if (runtimeBytes != null){
								String runtimeStr = new String(runtimeBytes,"UTF-8");
								lastRuntime = runtimeStr;
								failedRuntimeSet.add(runtimeStr);
								JSONObject resultObj= new JSONObject();
								resultObj.put("status", statusStr);
								resultObj.put("runtime", runtimeStr);
								history.add(resultObj);
								
								byte[] errorBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("error_message"));
								if (errorBytes != null){
									errorMsgLast = new String(errorBytes,"UTF-8");
								}
								// On a match, this keeps the error seen so far, which is this
								// row's own error_message when it has one.
								if(!runtime.isEmpty() && runtimeStr.equals(runtime)){
									findRuntime = true;
									errorMsg = errorMsgLast;
								}
							}
						}
					}
				}

				// The scanner variable is reused for the second scan, and the finally block only
				// closes whichever scanner it holds last.
				scanner.close();
				if(!history.isEmpty()){
					TypedMap rt = new TypedMap(pd);
					rt.put("variable_name", variableName);
					rt.put("dim_name", dimName);
					rt.put("history_result", history);
					rt.put("status", "failed");
					if(findRuntime){
						rt.put("runtime", runtime);	
						rt.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(errorMsg, Locale.US, "PQ"));
					}else{
						rt.put("runtime", lastRuntime);	
						rt.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(errorMsgLast, Locale.US, "PQ"));
						// This branch runs whenever no failed row matched runtime, including when
						// runtime is empty.
						warningMsg += "PQ-W-0806#[" + runtime + "]#The variable target setting result was not found for runtime 'X'. Latest runtime is returned. ";
						rt.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(warningMsg, Locale.US, "PQ"));
					}
					rtList.add(rt);
				}
			}		

			// Builds the prefix for the second scan: u_temp_ with no dimension, u_temp,line## for
			// every value of the dimension, or u_temp,line##L1_ for one value.
			String rowKey = userName + "_" + variableName;
			if(dimName.isEmpty())
				rowKey = rowKey + "_";
			else{
				if(dimValue.isEmpty())
					rowKey = rowKey + "," + dimName + "##";
				else
					rowKey = rowKey + "," + dimName + "##" + dimValue + "_"; 
			}
			
			// Scanning is restricted by a row key regex filter
			scan = new Scan();
			scan.setCacheBlocks(false);
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(rowKey) + ".*"));
			scan.setFilter(filter);
			scanner = table.getScanner(scan);						
			Map<String, JSONArray> dimValueRuntimeMap = new HashMap<String, JSONArray>();
			Map<String, String> dimValueLastRuntimeMap = new HashMap<String, String>();
			Map<String, Boolean> dimValuefindRuntimeMap = new HashMap<String, Boolean>();
			
			String dimVTemp = "";
			// One history key is preset in the no-dimension and fixed-value cases, so every
			// scanned row lands there and an empty history can still be reported.
			if(dimName.isEmpty()){
				JSONArray history = new JSONArray();
				// Placeholder key used when there is no dimension
				dimVTemp = "noDim" + System.currentTimeMillis();
				// This key never reaches the result, because dim_value is only put when a
				// dimension is named.
				dimValueRuntimeMap.put(dimVTemp, history);
			}else if (!dimValue.isEmpty()){
				JSONArray history = new JSONArray();
				dimVTemp = dimValue;
				dimValueRuntimeMap.put(dimValue, history);				
			}
			                                       	
			// When scanning all values of a dimension, the map starts empty and gains one entry
			// per distinct non-empty dim_value. Otherwise every row of the variable goes to the single preset key.
			for (Result res : scanner) {
				// The prefix u_temp_ also matches rows of a variable such as temp_max, so a row is
				// kept only when its stored variable_name equals variableName.
				if(dimName.isEmpty()){
					byte[] variableBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("variable_name"));
					if (variableBytes == null || !variableName.equals(new String(variableBytes,"UTF-8")))
						continue;
				}
				if(!dimName.isEmpty() && dimValue.isEmpty()){
					byte[] dimValueBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("dim_value"));
					if (dimValueBytes != null){
						String dimV = new String(dimValueBytes,"UTF-8");
						// A row with a missing or empty dim_value leaves dimVTemp at the value
						// from the previous row.
						if(!dimV.isEmpty()){
							dimVTemp = dimV;
							if(!dimValueRuntimeMap.containsKey(dimV)){
								JSONArray history = new JSONArray();
								dimValueRuntimeMap.put(dimV, history);
							}
						}
					}
				}
				// Rows without a runtime column add nothing, so a key can end with an empty
				// history.
				byte[] runtimeBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("runtime"));
				byte[] statusBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("status"));
				if (runtimeBytes != null){
					String runtimeStr = new String(runtimeBytes,"UTF-8");
					JSONObject runtimeObj= new JSONObject();
					runtimeObj.put("runtime", runtimeStr);	
					String statusStr = "";
					if(statusBytes != null)
						statusStr = new String(statusBytes,"UTF-8");
					runtimeObj.put("status", statusStr);
					dimValueRuntimeMap.get(dimVTemp).add(runtimeObj);
					// This is overwritten on each row, so it ends at the last row scanned for the
					// key. Because those rows share a key prefix, that is the greatest runtime in
					// row-key byte order.
					dimValueLastRuntimeMap.put(dimVTemp, runtimeStr);
					if(runtimeStr.equals(runtime)){
						dimValuefindRuntimeMap.put(dimVTemp, true);	
					}
				}		
			}
			// The map can only be empty when a dimension was named without a value and no row
			// carried a non-empty dim_value, since the other cases preset a key.
			if(dimValueRuntimeMap.isEmpty()){
				TypedMap rt = new TypedMap(pd);
				rt.put("variable_name", variableName);
				rt.put("dim_name", dimName);
				rt.put("runtime", runtime);	
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0805", Locale.US).replace("X1", variableName).replace("X2", dimName).replace("X3", dimValue));
				rtList.add(rt);
				return rtList;
			}
			
			// HashMap iteration has no set order, so entries for different dimension values may
			// come back in any order.
			for(String dimV : dimValueRuntimeMap.keySet()){
				TypedMap rt = new TypedMap(pd);
				rt.put("variable_name", variableName);
				if(!dimName.isEmpty()){
					rt.put("dim_name", dimName);	
					rt.put("dim_value", dimV);
				}	
				// A preset key that got no rows is reported with the requested runtime and error
				// PQ-E-0805.
				if(dimValueRuntimeMap.get(dimV).isEmpty()){
					rt.put("runtime", runtime);	
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0805", Locale.US).replace("X1", variableName).replace("X2", dimName).replace("X3", dimValue));
				}else{
					rt.put("history_result", dimValueRuntimeMap.get(dimV));
					String warningMsg = "";
					// rowKey already ends with "_" except in the all-values case, where it ends
					// with "##". There it needs the dim value and "_" appended: u_temp,line## plus
					// L1, "_" and r5 rebuilds u_temp,line##L1_r5.
					String rowKeyReal = rowKey;
					if(dimValuefindRuntimeMap.containsKey(dimV)){
						if(!dimName.isEmpty() && dimValue.isEmpty())
							rowKeyReal = rowKeyReal + dimV + "_" + runtime;
						else
							rowKeyReal = rowKeyReal + runtime;
						rt.put("runtime", runtime);
					}else if(dimValueLastRuntimeMap.containsKey(dimV)){			
						if(!dimName.isEmpty() && dimValue.isEmpty())
							rowKeyReal = rowKeyReal + dimV + "_" + dimValueLastRuntimeMap.get(dimV);
						else
							rowKeyReal = rowKeyReal + dimValueLastRuntimeMap.get(dimV);
						rt.put("runtime", dimValueLastRuntimeMap.get(dimV));
						if(!runtime.isEmpty()){
							warningMsg += "PQ-W-0806#[" + runtime + "]#The variable target setting result was not found for runtime 'X'. Latest runtime is returned. ";
						}
					}	
					Get get = new Get(Bytes.toBytes(rowKeyReal));
					get.setCacheBlocks(false);
					// Reads the chosen row for its status, stored warning, and either its error or
					// the profile columns.
					Result res = table.get(get);
					byte[] statusBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("status"));
					if (statusBytes != null){					
						String statusStr = new String(statusBytes,"UTF-8");
						rt.put("status", statusStr);
					}
					byte[] warnBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("warning_message"));
					if(warnBytes != null)
						warningMsg += new String(warnBytes,"UTF-8");
					if(!warningMsg.isEmpty())
						rt.put("warning_message", ProcessJobReturnMsg.getMultipleActualMessage(warningMsg, Locale.US, "PQ"));
					byte[] errorBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("error_message"));
					if (errorBytes != null){
						String errorStr = new String(errorBytes,"UTF-8");
						// A non-empty error ends this entry without a profile. The continue skips
						// the add at the bottom, which would otherwise add the entry a second
						// time.
						if(!errorStr.isEmpty()){
							rt.put("error_message", ProcessJobReturnMsg.getMultipleActualMessage(errorStr, Locale.US, "PQ"));
							rtList.add(rt);
							continue;
						}							
					}
					// Only columns present in the row go into the profile, so unset fields are
					// left out rather than set to null. actual_points is read here even though
					// updateParametricTargetColumns does not write it.
					JSONObject profile= new JSONObject();
					byte[] targetBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("target"));
					if (targetBytes != null){
						String targetStr = new String(targetBytes,"UTF-8");
						profile.put("target", targetStr);		
					}
					
					byte[] acceptLevelBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("accept_level"));
					if (acceptLevelBytes != null){
						String acceptLevelStr = new String(acceptLevelBytes,"UTF-8");
						profile.put("accept_level", acceptLevelStr);		
					}
					
					byte[] unacceptLevelBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("unaccept_level"));
					if (unacceptLevelBytes != null){
						String unacceptLevelStr = new String(unacceptLevelBytes,"UTF-8");
						profile.put("unaccept_level", unacceptLevelStr);		
					}
					
					byte[] sigmaBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("sigma"));
					if (sigmaBytes != null){
						String sigmaStr = new String(sigmaBytes,"UTF-8");
						profile.put("sigma", sigmaStr);		
					}
					
					byte[] typeOfControlBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("type_of_control"));
					if (typeOfControlBytes != null){
						String typeOfControlStr = new String(typeOfControlBytes,"UTF-8");
						profile.put("type_of_control", typeOfControlStr);		
					}
					
					byte[] modeBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("mode"));
					if (modeBytes != null){
						String modeStr = new String(modeBytes,"UTF-8");
						profile.put("mode", modeStr);		
					}
					
					byte[] numOfPointsBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("number_of_points"));
					if (numOfPointsBytes != null){
						String numOfPointsStr = new String(numOfPointsBytes,"UTF-8");
						profile.put("number_of_points", numOfPointsStr);	
					}
					
					byte[] actualPointsBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("actual_points"));
					if (actualPointsBytes != null){
						String actualPointsStr = new String(actualPointsBytes,"UTF-8");
						profile.put("actual_points", actualPointsStr);	
					}
					
					byte[] specBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("spec_deviation"));
					if (specBytes != null){
						String specStr = new String(specBytes,"UTF-8");
						profile.put("spec_deviation", specStr);	
					}
					
					byte[] limitBytes= res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("limitation"));
					if (limitBytes != null){
						String limitStr = new String(limitBytes,"UTF-8");
						profile.put("limitation", limitStr);	
					}	
					
					rt.put("profile", profile);
				}
				rtList.add(rt);
			}			
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exception happended during getting variable target setting table");
		} finally {
			// Closes the scanner opened last; the first scanner, if any, was already closed after
			// its loop.
			if (scanner != null)
				scanner.close();
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}	
		return rtList;
	}
}
