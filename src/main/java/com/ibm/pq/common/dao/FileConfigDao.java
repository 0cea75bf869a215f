/*
 * Reads and writes per-user file configuration rows in a tenant-specific HBase table whose name
 * comes from TableNameConfig. Rows hold a file_info family (file_type, upload_status,
 * process_info, file_name_pq, file_name_user, upload_time) and a column_cluster family
 * (variable_name, attribute_name, dimension, timestamp). The read methods scan the key range from
 * user name plus "_0000000000000" to user name plus "_9999999999999". They keep rows by file type
 * and upload status, then collect comma-separated variable or attribute names, their dimensions,
 * or matching file names. Each HBase method opens its own Table from the "pq" connection and
 * closes it in a finally block. getAnaFlag instead checks whether queued analysis jobs of the
 * tenant list a given file row.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Has no fields, so instances keep no state and each call stands on its own.
 */
public class FileConfigDao {

	/**
	 * Get the variable types
	 */

	public JSONArray getVariableTypes(String tenantName, String userName, String rowKey) throws DaoExceptioin {
		// Returns the distinct variable names found in the qualifying rows as one JSON array, or
		// an empty array if no row qualifies.
		JSONArray resultVariableArray = new JSONArray();
		Table table = null;
		ResultScanner scanner = null;
		String fileConfigName = TableNameConfig.getFileConfig(tenantName);
		String startRow = userName;
		String endRow = userName;
		// An empty rowKey scans all of the user's rows. For user "alice" the bounds are
		// alice_0000000000000 and alice_9999999999999; the stop row is exclusive, so a key equal
		// to the all-nines bound is not returned.
		if("".equalsIgnoreCase(rowKey)) {
			startRow = startRow + "_0000000000000";
		    endRow = endRow + "_9999999999999";
		} else {
			// A non-empty rowKey sets both scan bounds to that exact key instead of the user
			// prefix range.
			startRow = rowKey;
		    endRow = rowKey;
		}
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
			Scan scan = new Scan();
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			
			// Fetches 500 rows per round trip and keeps scanned blocks out of the region server
			// block cache, since the whole range is read once.
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			scanner = table.getScanner(scan);
			byte[] fileTypeBytes = null;
			byte[] variableNameBytes = null;
			byte[] uploadStatusBytes = null;
			String uploadStatusStr = "";
			String fileType = null;
			String variableName = null;
			// The set removes names repeated across rows, so the array has no defined order.
			HashSet<String> h = new HashSet<String>();
			for (Result res : scanner) {
				fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
				if(fileTypeBytes != null) {
				    fileType = (new String(fileTypeBytes, "UTF-8"));
				    uploadStatusStr = "";
				    uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
				    if(uploadStatusBytes != null) {
				    	uploadStatusStr = (new String(uploadStatusBytes, "UTF-8"));
				    }
				    // Rows of type "event" count whatever their upload status, while
				    // "iot_variable" rows count only with status "parser succeed" or
				    // "Collecting...".
				    if ((fileType.equals("event") || (fileType.equals("iot_variable") && ("parser succeed".equals(uploadStatusStr) || "Collecting...".equals(uploadStatusStr))))) {
					    variableNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
					    if(variableNameBytes != null) {
					    	variableName = new String(variableNameBytes, "UTF-8");
					    }
					    String[] variables = null;
					    if (variableName != null && !variableName.isEmpty()) {
						    // String.split drops trailing empty strings, so "a,b," yields [a, b],
						    // but "a,,b" still yields an empty-string element.
						    if(variableName.indexOf(",") >= 0) {
						    	variables = variableName.split(",");
						    } else {
						    	variables = new String[]{variableName};
						    }
					    }
					    if (variables != null) {
					        h.addAll(Arrays.asList(variables));
					    }
					}
				}
			}
			// Copies the distinct names into the JSON array that the caller receives.
			resultVariableArray.addAll(h);
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			// UnsupportedEncodingException from the UTF-8 decoding is also an IOException, so
			// decoding failures end up here too.
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
			// Closes the scanner before its table, and only logs a failed close, so the result or
			// the earlier exception still reaches the caller.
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
		
		return resultVariableArray;
	}
	
	
	public JSONArray getAttributeList(String tenantName, String userName, String rowKey) throws DaoExceptioin {
		// Same scan and bounds as getVariableTypes, but it returns distinct attribute names taken
		// from column_cluster:attribute_name.
		JSONArray resultVariableArray = new JSONArray();
		Table table = null;
		ResultScanner scanner = null;
		String fileConfigName = TableNameConfig.getFileConfig(tenantName);
		String startRow = userName;
		String endRow = userName;
		if("".equalsIgnoreCase(rowKey)) {
			startRow = startRow + "_0000000000000";
		    endRow = endRow + "_9999999999999";
		} else {
			startRow = rowKey;
		    endRow = rowKey;
		}
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
			Scan scan = new Scan();
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			scanner = table.getScanner(scan);
			byte[] fileTypeBytes = null;
			byte[] variableNameBytes = null;
			byte[] uploadStatusBytes = null;
			String uploadStatusStr = "";
			String fileType = null;
			String attributeName = null;
			HashSet<String> h = new HashSet<String>();
			for (Result res : scanner) {
				fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
				if(fileTypeBytes != null) {
					fileType = (new String(fileTypeBytes, "UTF-8"));
					uploadStatusStr = "";
				    uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
				    if(uploadStatusBytes != null) {
				    	uploadStatusStr = (new String(uploadStatusBytes, "UTF-8"));
				    }
					// Unlike the variable case, both "attribute_event" and "iot_attribute" rows
					// need status "parser succeed" or "Collecting..." to count.
					if((fileType.equals("attribute_event") || fileType.equals("iot_attribute")) && (("parser succeed").equals(uploadStatusStr) || "Collecting...".equals(uploadStatusStr))) {
						variableNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
					    if(variableNameBytes != null) {
					    	attributeName = new String(variableNameBytes, "UTF-8");
					    }
					    String[] attributes = null;
						if (attributeName != null && !attributeName.isEmpty()) {
						    if(attributeName.indexOf(",") >= 0) {
						    	attributes = attributeName.split(",");
						    } else {
						    	attributes = new String[]{attributeName};
						    }
						}
					    if (attributes != null) {
					        h.addAll(Arrays.asList(attributes));
					    }
					}
				}
			}
			resultVariableArray.addAll(h);
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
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
		
		return resultVariableArray;
	}
	
	
	
	
	/**
	 * Write the given file_info and column_cluster values into the file config row
	 * 
	 * @return false if writing failed
	 */
	public boolean putFileConfig (String tenantName, String rowKey, Map<String, String> fileInfoMap, Map<String, String> columnClusterMap) {
		// Builds one Put for rowKey from both maps and returns true only when the write and the
		// table close both succeed.
		Table table = null;
		String tableName = TableNameConfig.getFileConfig(tenantName);
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
            Put put = new Put(Bytes.toBytes(rowKey));

            // A null map is skipped, so passing null for one family writes only the other family's
            // columns.
            if (fileInfoMap != null) {
                for(String columnName : fileInfoMap.keySet()) {
                    put.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes(columnName), Bytes.toBytes(fileInfoMap.get(columnName)));
                }
            }
            if (columnClusterMap != null) {
                for(String columnName : columnClusterMap.keySet()) {
                    put.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes(columnName), Bytes.toBytes(columnClusterMap.get(columnName)));
                }
            }
            // All columns go in a single Put on one row, which HBase applies to that row
            // atomically.
            table.put(put);
        } catch(Exception e1) { 
            // Any exception, not only IOException, is logged and reported as false instead of
            // being thrown.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
            return false;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (IOException e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                    // This return in finally replaces the true below, so a failed close reports
                    // false even after the Put succeeded.
                    return false;
                }
            }
        }
        return true;
	}
	
public List<Map<String, HashSet<String>>> getVariableAttributeWithDims(String tenantName, String userName) throws DaoExceptioin {
		
	    // Always holds two maps when returned: index 0 maps variable names to dimension strings,
	    // index 1 maps attribute names to dimension strings.
	    List<Map<String, HashSet<String>>> returnObjectArray = new ArrayList<Map<String, HashSet<String>>>();
		
		
		Map<String, HashSet<String>> resultAttributeArray = new HashMap<String, HashSet<String>>();
		Map<String, HashSet<String>> resultVariableArray = new HashMap<String, HashSet<String>>();
		
		Table table = null;
		ResultScanner scanner = null;
		String fileConfigName = TableNameConfig.getFileConfig(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
			Scan scan = new Scan();
			// Same full user range as the other readers, so every row of the user is visited.
			scan.setStartRow(Bytes.toBytes(userName + "_0000000000000"));
		    scan.setStopRow(Bytes.toBytes(userName + "_9999999999999"));
			// Limits the fetched cells to the six columns this method reads, which cuts the data
			// sent per row.
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			scanner = table.getScanner(scan);
			String[] tmpObjectArray;
			// These sets record every name from qualifying rows, including rows without a
			// dimension, so those names still appear in the result.
			HashSet<String> attributeNameList = new HashSet<String>();
			HashSet<String> variableNameList = new HashSet<String>();
			for (Result res : scanner) {
				// The byte and string holders are declared per row, so a value from one row cannot
				// leak into the next.
				byte[] fileTypeBytes = null;
				byte[] objectNameBytes = null;
				byte[] dimNameBytes = null;
				byte[] uploadStatusBytes = null;
				byte[] processInfoBytes = null;
				String fileTypeStr = "";
				String objectName = "";
				String dimNameStr = "";
				String uploadStatusStr = "";
				String processInfoStr = "";
				fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
				uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
				if(uploadStatusBytes != null) {
			    	uploadStatusStr = (new String(uploadStatusBytes, "UTF-8"));
			    }
				fileTypeStr = fileTypeBytes == null ? "" : new String(fileTypeBytes, "UTF-8");
				processInfoBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
			    if(processInfoBytes != null ){
			    	processInfoStr = new String(processInfoBytes, "UTF-8");
			    }
				// Event and attribute_event rows qualify only when fully parsed.
				if ("event".equals(fileTypeStr) || "attribute_event".equals(fileTypeStr)) {
					if(!("parser succeed".equals(uploadStatusStr))) {
						continue;
					}
				}else if ("iot_variable".equals(fileTypeStr) || "iot_attribute".equals(fileTypeStr)) {
					// IoT rows also qualify while "Collecting...", unless process_info contains
					// "PQ-E-". For example, status "Collecting..." with process_info "PQ-E-..." is
					// skipped.
					if(!("parser succeed".equals(uploadStatusStr) || ("Collecting...".equals(uploadStatusStr) && !processInfoStr.contains("PQ-E-")))) {
						continue;
					}
				}else {
					// Rows of any other file type, or with no file_type cell, add nothing.
					continue;
				}
				dimNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
				if(dimNameBytes != null) {
					dimNameStr =  new String(dimNameBytes, "UTF-8");
				}
				// event and iot_variable rows feed the variable side, while attribute_event and
				// iot_attribute rows feed the attribute side.
				if ("event".equals(fileTypeStr) || "iot_variable".equals(fileTypeStr)) {
					objectNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
			    } else {
			    	objectNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
			    }
			    if(objectNameBytes != null) {
			    	objectName = new String(objectNameBytes, "UTF-8");
			    }
			    // Starts empty so that a row without a name cell adds no names and no dimension
			    // entries.
			    tmpObjectArray = new String[0];
			    
			    if(objectName != null && !objectName.isEmpty()) {
                    if(objectName.indexOf(",") >= 0) {
                        tmpObjectArray = objectName.split(",");
                    } else {
                    	tmpObjectArray = new String[]{objectName};
                    }
                }
			    
			    List<String> tmpObjNameList = Arrays.asList(tmpObjectArray);
			    if ("event".equals(fileTypeStr) || "iot_variable".equals(fileTypeStr)) {
                     variableNameList.addAll(tmpObjNameList);
                } else {
                    attributeNameList.addAll(tmpObjNameList);
                }
				// The dimension string is stored whole, so "d1,d2" becomes one set element, not
				// two.
				if (dimNameStr.isEmpty()) {
			        continue;
			    }
			    for (String tmpObjectName : tmpObjectArray) {
			    	// Builds a fresh set from the current entry plus the new dimension and puts it
			    	// back, replacing the stored set.
			    	HashSet<String> h = new HashSet<String>();
			    	if ("event".equals(fileTypeStr) || "iot_variable".equals(fileTypeStr)) {
			    		boolean existingFlg = false;
    					if (resultVariableArray.get(tmpObjectName) != null) {
    						//to check all the exisiting dim, to see if their are same
    						for (String singleDim : resultVariableArray.get(tmpObjectName)) {
						        // Wrapping both sides in "##" makes this an exact comparison for
						        // values without "##", so "d1" does not match a stored "d10".
						        if (("##" + singleDim + "##").contains("##" + dimNameStr + "##")) {
						            existingFlg = true;
						            break;
						        }
						    }
    						h.addAll(resultVariableArray.get(tmpObjectName));
						}
    					if (existingFlg) {
					        // An already recorded dimension leaves this name's entry unchanged and
					        // moves on to the next name.
					        continue;
					    } else {
						    h.add(dimNameStr);
						    if (h.size() > 0) {
						        resultVariableArray.put(tmpObjectName, h);
						    }
						}
			    	} else {
    					boolean existingFlg = false;
    					if (resultAttributeArray.get(tmpObjectName) != null) {
    						//to check all the exisiting dim, to see if their are same
    						for (String singleDim : resultAttributeArray.get(tmpObjectName)) {
						        if (("##" + singleDim + "##").contains("##" + dimNameStr + "##")) {
						            existingFlg = true;
						            break;
						        }
						    }
    						h.addAll(resultAttributeArray.get(tmpObjectName));
						}
    					if (existingFlg) {
					        continue;
					    } else {
						    h.add(dimNameStr);
						    if (h.size() > 0) {
							    resultAttributeArray.put(tmpObjectName, h);
						    }
						}
					}
	    		}
			    
			}
			// Gives names never seen with a dimension an empty set. For example, a qualifying
			// event row "v1,v2" with dimension "d1" and an iot_variable row "v3" with no dimension
			// end as {v1:[d1], v2:[d1], v3:[]}.
			for(String tmpAttributeName: attributeNameList) {
                if (resultAttributeArray.get(tmpAttributeName) == null) {
                    resultAttributeArray.put(tmpAttributeName, new HashSet<String>());
                }
            }
            for(String tmpVariableName: variableNameList) {
                if (resultVariableArray.get(tmpVariableName) == null) {
                    resultVariableArray.put(tmpVariableName, new HashSet<String>());
                }
            }
		    // The variable map is added first and the attribute map second; callers rely on this
		    // order, not on keys.
		    returnObjectArray.add(resultVariableArray);
            returnObjectArray.add(resultAttributeArray);
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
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
		
		return returnObjectArray;
	}	
	
	public JSONArray getFileNamesByVariableDim(String tenantName, String userName, String variableName, JSONArray dimList, Integer maxAnaFiles) throws DaoExceptioin {
		

		
		// Returns objects with "filename" and "timestamp" for qualifying rows that list
		// variableName and every dimension in dimList, newest keys first, capped at maxAnaFiles
		// when it is not null.
		JSONArray returnArray = new JSONArray();
		 
		Table table = null;
		ResultScanner scanner = null;
		String fileConfigName = TableNameConfig.getFileConfig(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
			Scan scan = new Scan();
			// In a reversed scan the start row must be the larger key, so the all-nines bound is
			// the start and the all-zeros bound is the stop.
			scan.setStopRow(Bytes.toBytes(userName + "_0000000000000"));
		    scan.setStartRow(Bytes.toBytes(userName + "_9999999999999"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
			scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("timestamp"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
			scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			// Rows come back in descending key order, so the row with the largest suffix is
			// considered first.
			scan.setReversed(true);
			scanner = table.getScanner(scan);
			for (Result res : scanner) {
				byte[] fileTypeBytes = null;
				byte[] variableNameBytes = null;
				byte[] dimNameBytes = null;
				byte[] timeStampBytes = null;
				byte[] uploadStatusBytes = null;
				byte[] processInfoBytes = null;
				byte[] fileNamePQBytes = null;
				String timeStampStr = "";
				String variableNameStr = "";
				String dimNameStr = "";
				String fileTypeStr = "";
				String uploadStatusStr = "";
				String processInfoStr = "";
				String fileNamePQStr = "";
				fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
				if(fileTypeBytes != null) { fileTypeStr = new String(fileTypeBytes, "UTF-8"); }
				
				uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
				if(uploadStatusBytes != null) { uploadStatusStr = new String(uploadStatusBytes, "UTF-8"); }
				
				processInfoBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
				if(processInfoBytes != null) { processInfoStr = new String(processInfoBytes, "UTF-8"); } 

				fileNamePQBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
				if (fileNamePQBytes != null) {
                    fileNamePQStr = new String(fileNamePQBytes, "UTF-8");
                }
				 
				 // Qualifies event rows that are "parser succeed", and iot_variable rows that are
				 // "parser succeed" or "Collecting..." without "PQ-E-" in process_info.
				 if (("event".equals(fileTypeStr) && "parser succeed".equals(uploadStatusStr)) || ("iot_variable".equals(fileTypeStr) && ("parser succeed".equals(uploadStatusStr) || ("Collecting...".equals(uploadStatusStr) && !processInfoStr.contains("PQ-E-"))))) {
				 
					JSONObject fileObject = new JSONObject();
					 
					dimNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
					if(dimNameBytes != null) {
						dimNameStr =  new String(dimNameBytes, "UTF-8");
					}
					
					timeStampBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("timestamp"));
					if(timeStampBytes != null) {
						timeStampStr =  new String(timeStampBytes, "UTF-8");
					}
					
					variableNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
					if(variableNameBytes != null) {
						variableNameStr = new String(variableNameBytes, "UTF-8");
					}
					// Exact token match: with variable_name "temp,pressure", the name "temp"
					// matches ",temp," but "tem" does not, so the row is skipped.
					if (!("," + variableNameStr + ",").contains("," + variableName + ",")) {
						continue;
					}
					
					boolean containsDimFlg = true;
	 				// Every requested dimension must be a token of the row's dimension string.
	 				// Dimension "a,b" passes ["a"] and ["a","b"] but fails ["c"], and an empty
	 				// dimList passes every row.
	 				for (Object tmpDimName : dimList) {
						String tmpDimStr = tmpDimName.toString();
						if (!(("," + dimNameStr + ",").contains("," + tmpDimStr + ","))) {
							containsDimFlg = false;
							break;
						}
					}
					if (!containsDimFlg) {
						continue;
					}
					// filename comes from file_name_pq and timestamp from
					// column_cluster:timestamp; a missing cell gives an empty string.
					fileObject.put("filename", fileNamePQStr);
					fileObject.put("timestamp", timeStampStr);
					returnArray.add(fileObject);
				 }
				// With maxAnaFiles 3 the scan stops as soon as three objects are collected; null
				// means no limit.
				if (maxAnaFiles != null) {
					if (returnArray.size() >= maxAnaFiles) {
						break;
					}
				}
			}
			// Returning inside try still runs the finally block, so the scanner and table are
			// closed before the caller gets the array.
			return returnArray;
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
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
	
    public JSONArray getFileNamesByObjectDim(String tenantName, String userName, String objectType, String objectName, JSONArray dimList, Integer maxAnaFiles) throws DaoExceptioin {
        

        
        // Generalises getFileNamesByVariableDim to variables ("parametric") or attributes
        // ("attribute"), adds a "collectingflag" marker, and may write a default timestamp back to
        // matching attribute rows.
        JSONArray returnArray = new JSONArray();
         
        Table table = null;
        String fileConfigName = TableNameConfig.getFileConfig(tenantName);
        ResultScanner scanner = null;
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
            Scan scan = new Scan();
            // Reversed-scan bounds are swapped as in getFileNamesByVariableDim, giving descending
            // key order.
            scan.setStopRow(Bytes.toBytes(userName + "_0000000000000"));
            scan.setStartRow(Bytes.toBytes(userName + "_9999999999999"));
            scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
            scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
            scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
            scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
            scan.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("timestamp"));
            scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
            scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
            scan.addColumn(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            scan.setReversed(true);
            scanner = table.getScanner(scan);
            for (Result res : scanner) {
                byte[] fileTypeBytes = null;
                byte[] dimNameBytes = null;
                byte[] timeStampBytes = null;
                byte[] uploadStatusBytes = null;
                byte[] processInfoBytes = null;
                byte[] fileNamePQBytes = null;
                String timeStampStr = "";
                String dimNameStr = "";
                String fileTypeStr = "";
                String uploadStatusStr = "";
                String processInfoStr = "";
                String fileNamePQStr = "";
                // The decoded row key is kept for the timestamp write-back below, which targets
                // this same row.
                String rowKey = new String(res.getRow(), "UTF-8");
                
                fileTypeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_type"));
                if(fileTypeBytes != null) { fileTypeStr = new String(fileTypeBytes, "UTF-8"); }
                
                uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
                if(uploadStatusBytes != null) { uploadStatusStr = new String(uploadStatusBytes, "UTF-8"); }
                
                processInfoBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("process_info"));
                if(processInfoBytes != null) { processInfoStr = new String(processInfoBytes, "UTF-8"); } 

                // includeFlag marks a row that passes the type and status rule, and collectingFlag
                // records that it passed while still "Collecting...".
                boolean includeFlag = false;
                boolean collectingFlag = false;
                // An objectType other than "parametric" or "attribute" leaves includeFlag false,
                // so the array comes back empty.
                if (objectType.equals("parametric")) {
                    // Since && binds tighter than ||, this reads (event and parsed) or
                    // (iot_variable and (parsed or (collecting and no "PQ-E-"))).
                    if("event".equals(fileTypeStr) && "parser succeed".equals(uploadStatusStr) || "iot_variable".equals(fileTypeStr) && ("parser succeed".equals(uploadStatusStr) || "Collecting...".equals(uploadStatusStr) && !processInfoStr.contains("PQ-E-"))) {
                        includeFlag = true;
                        if("Collecting...".equals(uploadStatusStr)) {
                            collectingFlag = true;
                        }
                    }
                } else if (objectType.equals("attribute")) {
                    if("attribute_event".equals(fileTypeStr) && "parser succeed".equals(uploadStatusStr) || "iot_attribute".equals(fileTypeStr) && ("parser succeed".equals(uploadStatusStr) || "Collecting...".equals(uploadStatusStr) && !processInfoStr.contains("PQ-E-"))) {
                        includeFlag = true;
                        if("Collecting...".equals(uploadStatusStr)) {
                            collectingFlag = true;
                        }
                    }
                }
                 
                if (includeFlag) {
                    JSONObject fileObject = new JSONObject();
                    
                    fileNamePQBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
                    if(fileNamePQBytes != null) {
                        fileNamePQStr = new String(fileNamePQBytes, "UTF-8");
                    }
                    dimNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("dimension"));
                    if(dimNameBytes != null) {
                        dimNameStr =  new String(dimNameBytes, "UTF-8");
                    }
                    
                    timeStampBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("timestamp"));
                    if(timeStampBytes != null) {
                        timeStampStr =  new String(timeStampBytes, "UTF-8");
                    }
                    
                    String objectNameStr = "";
                    if (objectType.equals("parametric")) {
                        byte[] variableNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("variable_name"));
                        if(variableNameBytes != null) {
                            objectNameStr = new String(variableNameBytes, "UTF-8");
                        }
                    } else if (objectType.equals("attribute")) {
                        byte[] attributeNameBytes = res.getValue(Bytes.toBytes("column_cluster"), Bytes.toBytes("attribute_name"));
                        if(attributeNameBytes != null) {
                            objectNameStr = new String(attributeNameBytes, "UTF-8");
                        }
                    }
                    // Same comma-token match as the variable method, applied to variable_name or
                    // attribute_name depending on objectType.
                    if (!("," + objectNameStr + ",").contains("," + objectName + ",")) {
                        continue;
                    }
                    
                    boolean containsDimFlg = true;
                    // A dimList holding only one empty string turns the dimension filter off.
                    // Without this check, the row would have to contain ",," to pass.
                    if ((dimList.size() != 1) || (! dimList.get(0).equals(""))) {
                        for (Object tmpDimName : dimList) {
                            String tmpDimStr = tmpDimName.toString();
                            if (!(("," + dimNameStr + ",").contains("," + tmpDimStr + ","))) {
                                containsDimFlg = false;
                                break;
                            }
                        }
                    }
                    if (!containsDimFlg) {
                        continue;
                    }
                    
                    // add in the process attribute timestamp column; fill with DATE
                    if(timeStampStr.equals("") && objectType.equals("attribute")) {
                        // The write goes through the table opened for the scan, so this read
                        // changes stored data, and later calls find "DATE" already set for this
                        // row.
                        Put put = new Put(Bytes.toBytes(rowKey));
                        put.addColumn(Bytes.toBytes("column_cluster"), Bytes.toBytes("timestamp"), Bytes.toBytes("DATE"));
                        table.put(put);
                        timeStampStr = "DATE";
                    }
                    
                    fileObject.put("filename", fileNamePQStr);
                    fileObject.put("timestamp", timeStampStr);
                    // The key is added only for collecting rows, so its absence means the row was
                    // "parser succeed".
                    if(collectingFlag) {
                        fileObject.put("collectingflag", "true");
                    }
                    
                    returnArray.add(fileObject);
                }
                // The limit is checked after every visited row, so no more than maxAnaFiles
                // objects are returned.
                if (maxAnaFiles != null) {
                    if (returnArray.size() >= maxAnaFiles) {
                        break; 
                    }
                }
            }
            return returnArray;
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            throw new DaoExceptioin("Exceptioin happened during getting variable types");
        } finally {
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
	
	
	
	public boolean deleteFileConfig(String tenant, List<String> rowkeyList) {
		// Deletes every row in rowkeyList and returns false if the batch or a close fails.
		Table table = null;
		
		try {
			String tblName = TableNameConfig.getFileConfig(tenant);
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tblName));
			List<Delete> deleteList = new ArrayList<Delete>();
			// One Delete per key is collected and sent in a single batch call.
			for(String rowkey : rowkeyList) {
				Delete delete = new Delete(Bytes.toBytes(rowkey));
				deleteList.add(delete);
			}
			table.delete(deleteList);
			table.close();
		} catch(Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {
			if (table != null) {
		        try {
		    		table.close();
		    	} catch (IOException e) {
		    		ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		    		return false;
		    	}
		    }
		}
		return true;
	}
	
public JSONArray getFilesByNameAndTime(String tenantName, String userName, String fileName, String startTime, String endTime) throws DaoExceptioin {
		
		// Returns rows of the user whose file_name_user equals fileName, each with its row key as
		// "fileId" and its "fileNamePQ", but only when its upload state allows it.
		JSONArray resultVariableArray = new JSONArray();
		Table table = null;
		String fileConfigName = TableNameConfig.getFileConfig(tenantName);
		String startRow = userName;
		String endRow = userName;
		// The range runs from user_startTime up to but excluding user_endTime; the keys compare as
		// bytes, so times of equal digit length sort numerically.
		startRow = startRow + "_" + startTime;
	    endRow = endRow + "_" + endTime;
		ResultScanner scanner = null;

		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(fileConfigName));
			Scan scan = new Scan();
			scan.setStartRow(Bytes.toBytes(startRow));
			scan.setStopRow(Bytes.toBytes(endRow));
			
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			// The filter runs on the region server, so only rows whose latest
			// file_info:file_name_user equals fileName byte for byte come back.
			SingleColumnValueFilter filter = new SingleColumnValueFilter(Bytes.toBytes("file_info"),
					  											Bytes.toBytes("file_name_user"),
					  											CompareFilter.CompareOp.EQUAL,
					  											new BinaryComparator(Bytes.toBytes(fileName)));
	        // Rows without a file_name_user cell are dropped instead of passing the filter.
	        filter.setFilterIfMissing(true);
	        filter.setLatestVersionOnly(true);
	        scan.setFilter(filter);
			scanner = table.getScanner(scan);
			byte[] uploadStatusBytes = null;
			byte[] uploadTimeBytes = null;
			byte[] fileNamePQBytes = null;
			for (Result res : scanner) {
				JSONObject fileObj = new JSONObject();
				fileObj.put("fileId", new String(res.getRow(), "UTF-8"));
				fileNamePQBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("file_name_pq"));
				uploadStatusBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_status"));
				uploadTimeBytes = res.getValue(Bytes.toBytes("file_info"), Bytes.toBytes("upload_time"));
				String uploadTimeStr = "";
			    if(uploadTimeBytes != null) {
			    	uploadTimeStr = new String(uploadTimeBytes, "UTF-8");
			    }
			    // A row needs both an upload status and a PQ file name to be returned at all.
			    if((uploadStatusBytes != null) && (fileNamePQBytes != null)){
			    	String uploadStatusStr = new String(uploadStatusBytes, "UTF-8");
			    	// The status test ignores case; a status containing neither "collecting" nor
			    	// "parsing" is returned right away.
			    	if(!(uploadStatusStr.toLowerCase().contains("collecting") || (uploadStatusStr.toLowerCase().contains("parsing")))) {
			    		fileObj.put("fileNamePQ", new String(fileNamePQBytes, "UTF-8"));
				    	resultVariableArray.add(fileObj);
			    	}
			    	// A parsing row is returned only after it has been parsing longer than the
			    	// timeout; without an upload time it is never returned.
			    	if(uploadStatusStr.toLowerCase().contains("parsing")) {
			            if (!uploadTimeStr.isEmpty()) {
			                // files stuck in parsing longer than the timeout are included as well
			                String timeOutStr = ConfigProperties.getPropertyValue("pq", "file_parser_timeout", "7200000");
			                Date uploadTimestamp = new Date();
			                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			                // The upload time must match "yyyy-MM-dd HH:mm:ss" in the default time
			                // zone. A ParseException reaches the catch below and becomes a
			                // DaoExceptioin.
			                uploadTimestamp = sdf.parse(uploadTimeStr);
			                // Uploaded at 10:00:00 and checked at 12:00:01, the elapsed 7201000 ms
			                // exceeds 7200000, so the row is included.
			                if (System.currentTimeMillis() - uploadTimestamp.getTime() > Long.valueOf(timeOutStr)) {
			                    fileObj.put("fileNamePQ", new String(fileNamePQBytes, "UTF-8"));
			                    resultVariableArray.add(fileObj);
			                }
			            }
			    	}
			    }
			}
		} catch (Exception e) {
			// Catches every exception here, including parse and number-format errors, and rethrows
			// it as one DaoExceptioin.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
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
		
		return resultVariableArray;
	}	

public boolean getAnaFlag(String tenantName, String rowKey) {
    
    // Returns true when any waiting or running analysis job of the tenant lists rowKey in its
    // using_files, and false otherwise.
    Table table = null;
    boolean anaFlag = false; 
    try {
        // Relies on the returned object holding "allRunningAnaJobs" and "allWaitingAnaJobs"
        // arrays; if either is missing, iterating it fails and the catch returns false.
        JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
        JSONArray allRunningAnaJobs = (JSONArray)allJobs.get("allRunningAnaJobs");
        JSONArray allWaitingAnaJobs = (JSONArray)allJobs.get("allWaitingAnaJobs");
        
        
        // Waiting jobs are checked before running jobs, and the first match ends the search with
        // true.
        for (Object tmpAnaJobObj: allWaitingAnaJobs) {
            JSONObject anaJobJSON = (JSONObject)tmpAnaJobObj;
            String jobTenant = anaJobJSON.get("tenant_id").toString();
            // Tenant ids compare case-insensitively, so "TenantA" matches "tenanta".
            if(!jobTenant.equalsIgnoreCase(tenantName)) {
                continue;
            } else {
                if(anaJobJSON.get("using_files") != null) {
                    // using_files is re-parsed from its string form, and contains matches rowKey
                    // only as a whole array element.
                    JSONArray usingFiles = JSONArray.parse(anaJobJSON.get("using_files").toString());
                    if(usingFiles.contains(rowKey)) {
                        return true;
                    }
                }
            }
        }
        
        for (Object tmpAnaJobObj: allRunningAnaJobs) {
            JSONObject anaJobJSON = (JSONObject)tmpAnaJobObj;
            String jobTenant = anaJobJSON.get("tenant_id").toString();
            if(!jobTenant.equalsIgnoreCase(tenantName)) {
                continue;
            } else {
                if(anaJobJSON.get("using_files") != null) {
                    JSONArray usingFiles = JSONArray.parse(anaJobJSON.get("using_files").toString());
                    if(usingFiles.contains(rowKey)) {
                        return true;
                    }
                }
            }
        }
    } catch (Exception e) {
        // Any failure, such as a job without tenant_id, is reported as "not in use".
        e.printStackTrace();
        return false;
    } finally {
        try {
            if (table != null) {
                table.close();
            }
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
    }
    // Reached only when no job of the tenant lists the row, so the result here is false.
    return anaFlag;
}
}
