/*
 * Reads and writes per-attribute QEWS parameter values in a tenant's HBase attribute parameter
 * table, all in the record_detail column family. Row keys start with the user name and an
 * underscore and end with the attribute name, optionally followed by a comma and a dimension
 * value. Each scanning method opens its own table from the shared "pq" connection, scans with a
 * row-key regex filter, and closes the scanner and table in finally.
 * updateAttributeParameterColumns writes values and creates a userName_0000000000000_attribute row
 * when none matches; the reader methods find that row again through the same key shapes.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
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

public class AttributeParameterFileDao {
	/**
	 * Keys of the JSON object returned by getMatchParameterByAttribute, which, unlike the other
	 * readers, does not reuse the QEWS_ column names.
	 */
	public static String PARA_Lam0 = "lam0";
	public static String PARA_Lam1 = "lam1";
	public static String PARA_Prob = "prob";
	public static String PARA_NumOfVintages = "numberofvintages";
	
	/**
	 * Writes the supplied QEWS values onto every row of this user whose stored attribute name
	 * equals attribute ignoring case, or onto one new row if none matches. Returns an empty string
	 * on success and the IOException message on failure, so callers must check the string rather
	 * than catch an exception.
	 */
	public String updateAttributeParameterColumns(String tenantName, String userName, String attribute, JSONObject parameterJsonObject) throws DaoExceptioin {	
		String returnStr = "";
		String qewsLAM0String = "";
		String qewsLAM1String = "";
		String qewsPROBString = "";
		String qewsNumPointsString = "";
		String runDateString = "";
		ResultScanner scanner = null;
		
		// A missing key leaves its string empty, and empty values are skipped below, so only
		// supplied parameters are overwritten; a supplied value is stored as its toString(), e.g.
		// a Double 0.5 becomes the bytes of "0.5".
		if (parameterJsonObject.get("QEWS_LAM0") != null) {
			qewsLAM0String = parameterJsonObject.get("QEWS_LAM0").toString();
		}
		if (parameterJsonObject.get("QEWS_LAM1") != null) {
			qewsLAM1String = parameterJsonObject.get("QEWS_LAM1").toString();
		}
		if (parameterJsonObject.get("QEWS_PROB") != null) {
			qewsPROBString = parameterJsonObject.get("QEWS_PROB").toString();
		}
		if (parameterJsonObject.get("QEWS_NUMBER_OF_VINTAGES") != null) {
			qewsNumPointsString = parameterJsonObject.get("QEWS_NUMBER_OF_VINTAGES").toString();
		}
		if (parameterJsonObject.get("QEWS_RUNDATE") != null) {
			runDateString = parameterJsonObject.get("QEWS_RUNDATE").toString();
		}		  
				
		org.apache.hadoop.hbase.client.Table table = null;
		String parameterFileName = TableNameConfig.getAttributeParameterFile(tenantName);
				
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));	
				
			Scan scan = new Scan();
			
			// The scan covers keys from userName_0000000000000 (inclusive) up to
			// userName_9999999999999 (exclusive), which includes the
			// userName_0000000000000_attribute key created below.
			String startRow = userName + "_" + "0000000000000";
			String endRow = userName + "_" + "9999999999999" ;
			
			// The attribute part is case-insensitive and followed by .*, so for attribute temp the
			// keys u_0000000000000_TEMP,L1 and u_0000000000000_temperature both pass; the name
			// check in the loop then drops the second.
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
					new RegexStringComparator(Pattern.quote(userName) + "_" + ".*" +  "_" + "(?i:" + Pattern.quote(attribute) + ")" + ".*"));
			scan.setFilter(filter);
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			// Fetches 500 rows per round trip and keeps scanned blocks out of the region server
			// block cache.
			scan.setCaching(500);
			scan.setCacheBlocks(false);

			scanner = table.getScanner(scan);
            List<Put> puts = new ArrayList<Put>();
            
            for (Result res : scanner) {
            	// The Put is built before the name check but only queued on a match; a row lacking
            	// QEWS_ATTRIBUTE_NAME is never updated even when its key passed the filter.
            	Put put = new Put(res.getRow());
            	byte[] attributeNmBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"));
            	if (attributeNmBytes == null) {
            		continue;
            	}
				String tmpAttributeName = new String(attributeNmBytes);
				if (tmpAttributeName.equalsIgnoreCase(attribute)) {
	            	if (!qewsLAM0String.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"), Bytes.toBytes(qewsLAM0String));
	            	}
	            	
	            	if (!qewsLAM1String.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"), Bytes.toBytes(qewsLAM1String));
	            	}
	            	
	            	if (!qewsPROBString.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_PROB"), Bytes.toBytes(qewsPROBString));
	            	}
					
	            	if (!qewsNumPointsString.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_NUMBER_OF_VINTAGES"), Bytes.toBytes(qewsNumPointsString));
	            	}
					            	
					if (!runDateString.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_RUNDATE"), Bytes.toBytes(runDateString));			
	            	}
	            
					// Queued even with no columns added, which happens when the JSON held none of
					// the five keys; such Puts are dropped before writing.
					puts.add(put);	
				}
            }
            
    		if (scanner != null) {
    			scanner.close();
    		}
    		
    		// returnStr is only set in the catch block, so this branch runs on every scan that
    		// completed.
    		if (returnStr.isEmpty()) {
    			// No existing row for this attribute: create a new one
    			if (puts.size() == 0) {
		        	// Example: user u and attribute temp give u_0000000000000_temp, which sorts
		        	// inside the scan range above, so a later call updates this row instead of
		        	// adding another. The row always gets QEWS_ATTRIBUTE_NAME, so it is never
		        	// empty.
		        	String newRowKey = userName + "_0000000000000" + "_" + attribute;
		        	Put put = new Put(Bytes.toBytes(newRowKey));
		        	put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"), Bytes.toBytes(attribute));
		        		
		        	if (!qewsLAM0String.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"), Bytes.toBytes(qewsLAM0String));
	            	}
		        				        	
		        	if (!qewsLAM1String.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"), Bytes.toBytes(qewsLAM1String));
	            	}
					
		        	if (!qewsPROBString.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_PROB"), Bytes.toBytes(qewsPROBString));
	            	}
		        	
		        	if (!qewsNumPointsString.isEmpty()) {
	            		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_NUMBER_OF_VINTAGES"), Bytes.toBytes(qewsNumPointsString));
	            	}
		        	
		        	if (!runDateString.isEmpty()) {
		        		put.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_RUNDATE"), Bytes.toBytes(runDateString));
		        	}
		        				        	
		        	puts.add(put);
		        }
		        // Removes Puts with no cells, since HBase refuses a Put carrying no column; when
		        // matching rows exist but no values were supplied, nothing is written.
		        for (Iterator<Put> it = puts.iterator(); it.hasNext();) {
		        	if (it.next().isEmpty()) {
		        		it.remove();
		        	}
		        }
		        // All remaining Puts go to the table in one batched call.
		        if (!puts.isEmpty()) {
		        	table.put(puts);
		        }
		    }
		} catch(IOException e) {
			// The error is reported through the return value and not rethrown.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			returnStr = e.getMessage();
        } finally {
			// Releases the scanner and table on every path; a failure while closing the table is
			// only printed.
			if (scanner != null) {
				scanner.close();
			}
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}		
		return returnStr;
	}
		
	/**
	 * Returns the names of the QEWS columns that hold a non-empty value in any row of this user
	 * whose stored attribute name equals attributeName ignoring case. The set merges rows: if one
	 * row has QEWS_LAM0 and another QEWS_PROB, both names appear once. An empty set means no
	 * matching row or no filled column.
	 */
	public HashSet<String> getParametersColumns(String tenantName, String userName, String attributeName) throws DaoExceptioin {
		HashSet<String> retSetList = new HashSet<String>();
		ResultScanner scanner = null;
		org.apache.hadoop.hbase.client.Table table = null;
		String parameterFileName = TableNameConfig.getAttributeParameterFile(tenantName);
		
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));	
				
			Scan scan = new Scan();
			
			String startRow = userName + "_" + "0000000000000";
			String endRow = userName + "_" + "9999999999999" ;
			
			// Unlike the update method, the attribute part of this regex is case-sensitive, so a
			// key u_0000000000000_Temp is filtered out for attributeName temp even though the name
			// check below ignores case.
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
					new RegexStringComparator(Pattern.quote(userName) + "_" + ".*" +  "_" + Pattern.quote(attributeName) + ".*"));
			scan.setFilter(filter);
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			scan.setCaching(500);
			scan.setCacheBlocks(false);

			scanner = table.getScanner(scan);
            
            for (Result res : scanner) {
            	
				byte[] lam0Bytes = null;
				byte[] lam1Bytes = null;
				byte[] attributeNmBytes = null;
				byte[] probBytes = null;
				byte[] numOfPointsBytes = null;
				byte[] rundateBytes = null;
				String lam0String = "";
				String lam1String = "";
				String attributeNmString = "";
				String probString = "";
				String numOfPointsString = "";
				String rundateString = "";
								
				attributeNmBytes =  res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"));;
				if (attributeNmBytes != null) {
					attributeNmString = new String(attributeNmBytes, "UTF-8");
				}
				
				// A row with no stored name leaves attributeNmString empty and is skipped, unless
				// attributeName is itself empty.
				if (attributeNmString.equalsIgnoreCase(attributeName)) {
					lam0Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"));
					if (lam0Bytes != null) {
						lam0String = new String(lam0Bytes, "UTF-8");
					}
					
					lam1Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"));
					if (lam1Bytes != null) {
						lam1String = new String(lam1Bytes, "UTF-8");
					}
								
					probBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_PROB"));
					if (probBytes != null) {
						probString = new String(probBytes, "UTF-8");
					}
					
					numOfPointsBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_NUMBER_OF_VINTAGES"));
					if (numOfPointsBytes != null) {
						numOfPointsString = new String(numOfPointsBytes, "UTF-8");
					}
					
					rundateBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_RUNDATE"));
					if (rundateBytes != null) {
						rundateString = new String(rundateBytes, "UTF-8");
					}
					
					
					// A column counts only when present and non-empty; a stored empty value is
					// treated as unset.
					if (lam0Bytes != null && !lam0String.isEmpty())  {
						retSetList.add("QEWS_LAM0");
					}
						
					if (lam1Bytes != null && !lam1String.isEmpty())  {
						retSetList.add("QEWS_LAM1");
					}
						
					if (probBytes != null && !probString.isEmpty()) {
						retSetList.add("QEWS_PROB");
					}
					
					if (numOfPointsBytes != null && !numOfPointsString.isEmpty()) {
						retSetList.add("QEWS_NUMBER_OF_VINTAGES");
					}
					
					if (rundateBytes != null && !rundateString.isEmpty()) {
						retSetList.add("QEWS_RUNDATE");
					}					
				}
		        
            }
		} catch(IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			// Any IOException, including a failed UTF-8 decode, becomes a DaoExceptioin; the
			// original cause is only printed.
			throw new DaoExceptioin("Exception happended during getting variable parameters");
        } finally {
			if (scanner != null) {
				scanner.close();
			}
			try {
				if (table != null){
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		
		return retSetList;
	}
	
	
	/**
	 * Builds a JSON object that maps each stored attribute name of this user to an object holding
	 * its non-empty QEWS_LAM0 and QEWS_LAM1 values. An attribute with neither value still maps to
	 * an empty object, and rows without a name are left out.
	 */
	public JSONObject getAllAttributeRequiredParameterColumns(String tenantName, String userName) throws DaoExceptioin {
    	JSONObject variableParameterColumns = new JSONObject();
		ResultScanner scanner = null;

		org.apache.hadoop.hbase.client.Table table = null;
		String parameterFileName = TableNameConfig.getAttributeParameterFile(tenantName);
		
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));	
				
			Scan scan = new Scan();
			String rowKey = userName + "_"; 
			String startRow = userName + "_" + "0000000000000";
			String endRow = userName + "_" + "9999999999999" ;
			
			
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
					new RegexStringComparator(Pattern.quote(rowKey) + ".*"));
			
			// Only these three columns are fetched, so the loop sees no QEWS_PROB,
			// QEWS_NUMBER_OF_VINTAGES or QEWS_RUNDATE.
			scan.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"));
			scan.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"));
			scan.addColumn(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"));
			
		
			scan.setFilter(filter);
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			scan.setCaching(500);
			scan.setCacheBlocks(false);

			scanner = table.getScanner(scan);
            
            for (Result res : scanner) {
            	JSONObject parameterColumns = new JSONObject();
				byte[] lam0Bytes = null;
				byte[] lam1Bytes = null;
				byte[] attributeNmBytes = null;
				String lam0String = "";
				String lam1String = "";
				String attributeNmString = "";
				
				attributeNmBytes =  res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"));;
				if (attributeNmBytes != null) {
					attributeNmString = new String(attributeNmBytes, "UTF-8");
				}
				
				lam0Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"));
				if (lam0Bytes != null) {
					lam0String = new String(lam0Bytes, "UTF-8");
				}
					
				lam1Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"));
				if (lam1Bytes != null) {
					lam1String = new String(lam1Bytes, "UTF-8");
				}
				
				if (!attributeNmString.isEmpty()) {	
					if (lam0Bytes != null &&  !lam0String.isEmpty()) {
						parameterColumns.put("QEWS_LAM0", lam0String);
					}
					
					if (lam1Bytes != null &&  !lam1String.isEmpty()) {
						parameterColumns.put("QEWS_LAM1", lam1String);
					}
					
					// When two rows carry the same attribute name, the later one in row-key order
					// replaces the earlier entry.
					variableParameterColumns.put(attributeNmString, parameterColumns);
				}		        
            }
            
		} catch(IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exception happended during getting variable parameters");
        } finally {
			if (scanner != null) {
				scanner.close();
			}
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		
		return variableParameterColumns;
	}
	
	/**
	 * Looks up one attribute's parameters, widening the match until something is found. Example
	 * with attName temp and dimValue L1: first keys ending _temp,L1, then keys ending _temp with
	 * or without a dimension, then any _temp,<dimension> key. With an empty dimValue the first try
	 * already accepts both forms, and the second tries keys with a dimension. A result counts as
	 * found only if it holds at least one key.
	 */
	public JSONObject getParametersByAttribute(String tenantName, String userName, String attName, String dimValue) throws DaoExceptioin {
		JSONObject parameters = getMatchParameterByAttribute(tenantName, userName, attName, dimValue, true);
		
		if (parameters.isEmpty()) {
			if (dimValue.isEmpty()) {
				parameters = getMatchParameterByAttribute(tenantName, userName, attName, dimValue, false);
			} else {
				parameters = getMatchParameterByAttribute(tenantName, userName, attName, "", true);
				if (parameters.isEmpty()) {
					parameters = getMatchParameterByAttribute(tenantName, userName, attName, dimValue, false);					
				}
			}
		}
		
		return parameters;
	}	
	
	/**
	 * Scans the whole table, with no key range, for rows of this user and attName chosen by a
	 * fully anchored regex, and returns values from a single row. matchFlag true with a dimValue
	 * selects that exact dimension; true with an empty dimValue accepts the key with or without a
	 * dimension; false requires some dimension whatever dimValue is.
	 */
	public JSONObject getMatchParameterByAttribute(String tenantName, String userName, String attName, String dimValue, boolean matchFlag) throws DaoExceptioin {
    	JSONObject parameterColumns = new JSONObject();
		ResultScanner scanner = null;

		org.apache.hadoop.hbase.client.Table table = null;
		String parameterFileName = TableNameConfig.getAttributeParameterFile(tenantName);
		
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));	
				
			Scan scan = new Scan();
			// This pattern also matches keys that
			// carry a dimension suffix after attName.
			String rowKey = "^" + Pattern.quote(userName) + "_" + ".*" +  "_" + Pattern.quote(attName) + "(,.*)?$";
			if (matchFlag) {
				if (! dimValue.isEmpty()) {
					rowKey = "^" + Pattern.quote(userName) + "_" + ".*" +  "_" + Pattern.quote(attName) + "," + Pattern.quote(dimValue) + "$";
				} 
			} else {
				// dimValue is ignored here: for attName temp, u_0000000000000_temp,L2 matches but
				// u_0000000000000_temp does not.
				rowKey = "^" + Pattern.quote(userName) + "_" + ".*" +  "_" + Pattern.quote(attName) + "," + ".*";
			}

			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
					new RegexStringComparator(rowKey));
		
			scan.setFilter(filter);
			scan.setCaching(500);
			scan.setCacheBlocks(false);

			scanner = table.getScanner(scan);
            
            for (Result res : scanner) {		
				byte[] lam0Bytes = null;
				byte[] lam1Bytes = null;
				byte[] attributeNmBytes = null;
				String lam0String = "";
				String lam1String = "";
				String attributeNmString = "";
				
				// The stored name is only tested for being non-empty, never compared to attName,
				// so the key pattern alone decides which attribute is read.
				attributeNmBytes =  res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_ATTRIBUTE_NAME"));;
				if (attributeNmBytes != null) {
					attributeNmString = new String(attributeNmBytes, "UTF-8");
				}
				
				lam0Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM0"));
				if (lam0Bytes != null) {
					lam0String = new String(lam0Bytes, "UTF-8");
				}
					
				lam1Bytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_LAM1"));
				if (lam1Bytes != null) {
					lam1String = new String(lam1Bytes, "UTF-8");
				}
					
				// Only the first row with an attribute name is used
				if (! attributeNmString.isEmpty()) {	
					// lam0 and lam1 are kept only when non-empty, while prob and numberofvintages
					// below are kept whenever the column exists, even with an empty value.
					if (lam0Bytes != null &&  !lam0String.isEmpty()) {
						parameterColumns.put(PARA_Lam0, lam0String);
					}
					
					if (lam1Bytes != null &&  !lam1String.isEmpty()) {
						parameterColumns.put(PARA_Lam1, lam1String);
					}
					
					byte[] QewsProbBytes = null;
					byte[] QewsNumberOfPointsBytes = null;
					String QewsProb = "";
					String QewsNumberOfPoints = "";
					
					QewsProbBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_PROB"));
					if (QewsProbBytes != null) {
						QewsProb = new String(QewsProbBytes, "UTF-8");
						parameterColumns.put(PARA_Prob, QewsProb);
					}		
					
					QewsNumberOfPointsBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_NUMBER_OF_VINTAGES"));
					if (QewsNumberOfPointsBytes != null) {
						QewsNumberOfPoints = new String(QewsNumberOfPointsBytes, "UTF-8");
						parameterColumns.put(PARA_NumOfVintages, QewsNumberOfPoints);
					}			
					break;
				}		        
            }
            
		} catch(IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exception happended during getting variable parameters");
        } finally {
			if (scanner != null) {
				scanner.close();
			}
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		
		// Empty when no row matched or the chosen row had none of the four columns;
		// getParametersByAttribute relies on this to try a wider pattern.
		return parameterColumns;
	}
}
