/*
 * Keeps per-user, per-variable QEWS parameter rows in a tenant's HBase table, with every value
 * held as a UTF-8 string in the record_detail family. Row keys are the user name, an underscore, a
 * 13-digit segment, an underscore and the variable name, sometimes followed by a comma and a
 * dimension value. One method writes cells from a JSON object. Three others read them back as a
 * set of filled column names, a map of complete variables, or one best row, and
 * getParameterByVariable chains that last lookup from specific to general.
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
import java.util.List;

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

public class ParameterFileDao {
   
    /**
     * Output keys used only by getMatchParameterByVariable, which returns stored QEWS_* cells
     * under these lower-case names; for example, a stored QEWS_Accept_Level value comes back under
     * "accept_level".
     */
    public static String PARA_Target =  "target";
    public static String PARA_Sigma =  "sigma";
    public static String PARA_AcceptLevel =  "accept_level";
    public static String PARA_UnacceptLevel = "unaccept_level";
    public static String PARA_TypeOfControl = "type_of_control";
    public static String PARA_FalseAlarmRate = "false_alarm_rate";
    public static String PARA_NumPoints = "num_points";
    /**
     * update the setting for variable baseline
     * 
     * @param tenantName
     * @param variable
     * @param userName
     * @return
     * @throws DaoExceptioin 
     */
    public boolean updateVariableParameterColumns(String tenantName, String userName, String variable, JSONObject parameterJsonObject) throws DaoExceptioin {
        // The method returns true when the batch is written; on an IOException it throws
        // DaoExceptioin instead, so callers see failure as an exception rather than as a false
        // result.
        boolean updatedResult = true;
        ResultScanner scanner = null;
        
        // Each input starts empty and stays empty when its key is missing or null in the JSON;
        // later an empty string means "do not write this column", so sending "" never clears a
        // stored value.
        String qewsTaragetString = "";
        String qewsAcceptString = "";
        String qewsUnacceptString = "";
        String qewsSigmaString = "";
        String qewsTypfOfControlString = "";
        String qewsFalseAlarmRateString = "";
        String qewsNumOfPointsString = "";
        String runTimeString = "";
        
        // toString turns any JSON value into text, so a numeric 2.5 is stored as the string "2.5";
        // every cell this method writes is a string.
        if(parameterJsonObject.get("QEWS_Target") != null) {
            qewsTaragetString = parameterJsonObject.get("QEWS_Target").toString();
        }
        if(parameterJsonObject.get("QEWS_Accept_Level") != null) {
            qewsAcceptString = parameterJsonObject.get("QEWS_Accept_Level").toString();
        }
        if(parameterJsonObject.get("QEWS_Unaccept_Level") != null) {
            qewsUnacceptString = parameterJsonObject.get("QEWS_Unaccept_Level").toString();
        }
        if(parameterJsonObject.get("QEWS_Sigma") != null) {
            qewsSigmaString = parameterJsonObject.get("QEWS_Sigma").toString();
        }
        if(parameterJsonObject.get("QEWS_Type_of_Control") != null) {
            qewsTypfOfControlString = parameterJsonObject.get("QEWS_Type_of_Control").toString();
        }
        if(parameterJsonObject.get("QEWS_False_Alarm_Rate") != null) {
            qewsFalseAlarmRateString = parameterJsonObject.get("QEWS_False_Alarm_Rate").toString();
        }
        if(parameterJsonObject.get("QEWS_Number_of_Points") != null) {
            qewsNumOfPointsString = parameterJsonObject.get("QEWS_Number_of_Points").toString();
        }
        if(parameterJsonObject.get("QEWS_Runtime") != null) {
            runTimeString = parameterJsonObject.get("QEWS_Runtime").toString();
        }
        
        Table table = null;
        // Resolves the tenant-specific table name; every method repeats this lookup, so each call
        // only touches the given tenant's table.
        String parameterFileName = TableNameConfig.getParameterFile(tenantName);
        try {
            // A new Table handle is taken from the shared "pq" connection on each call and closed
            // in finally; only the table is closed here, not the connection.
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));
            Scan scan = new Scan();
            // Bounds the scan to keys that begin with the user name, an underscore and a 13-digit
            // segment; the start row is inclusive and the stop row exclusive, so for user alice
            // the key alice_0000000000005_temp is scanned and bob_0000000000005_temp is not.
            String startRow = userName + "_" + "0000000000000";
            String endRow = userName + "_" + "9999999999999";
            // RegexStringComparator finds the pattern anywhere in the key, and nothing anchors the
            // end after the variable, so variable "temp" also matches rows of "temperature" or
            // "temp,lineA"; the exact comparison with the stored QEWS_Variable cell below narrows
            // these to the requested variable.
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator(
                                                                                userName + "_" + ".*" + "_" + variable 
                                                                                + ".*"));
            scan.setFilter(filter);
            scan.setStartRow(Bytes.toBytes(startRow));
            scan.setStopRow(Bytes.toBytes(endRow));
            // Fetches up to 100 rows per round trip and keeps this scan's blocks out of the block
            // cache, since each row is read only once.
            scan.setCaching(100);
            scan.setCacheBlocks(false);
            scanner = table.getScanner(scan);
            // Each matching row gets its own Put keyed by that row, and all Puts are sent together
            // in a single table.put after the scan ends.
            Put put = null;
            List<Put> puts = new ArrayList<Put>();
            
            for (Result res : scanner) {
                put = new Put(res.getRow());
                // The key regex can match other variables, so only rows whose stored QEWS_Variable
                // equals the requested name are updated.
                String tmpVaraibleName = new String(res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Variable")));
                
                if (tmpVaraibleName.equals(variable)) {
                    // Only non-empty inputs become cells; an HBase Put replaces just the columns
                    // it names, so columns not sent here keep their current values in the row.
                    if(!qewsTaragetString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Target"), Bytes.toBytes(qewsTaragetString));
                    }
                  
                    if(!qewsAcceptString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Accept_Level"), Bytes.toBytes(qewsAcceptString));
                    }
                    if(!qewsUnacceptString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Unaccept_Level"), Bytes.toBytes(qewsUnacceptString));
                    }
                    if(!qewsSigmaString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Sigma"), Bytes.toBytes(qewsSigmaString));
                    }
                    if(!qewsTypfOfControlString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Type_of_Control"), Bytes.toBytes(qewsTypfOfControlString));
                    }
                    if(!qewsFalseAlarmRateString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_False_Alarm_Rate"), Bytes.toBytes(qewsFalseAlarmRateString));
                    }
                    if(!qewsNumOfPointsString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Number_of_Points"), Bytes.toBytes(qewsNumOfPointsString));
                    }
                    if(!runTimeString.isEmpty()) {
                        put.addColumn(Bytes.toBytes("record_detail"), 
                                Bytes.toBytes("QEWS_Runtime"), Bytes.toBytes(runTimeString));
                    }
                    // Every row of this variable gets the same values, so if the user has several
                    // rows for it with different 13-digit segments, they all end up identical in
                    // the columns that were sent.
                    puts.add(put);
                }
            }
            // No row exists for this variable yet, so one is created with the all-zero 13-digit
            // segment; for example, user alice and variable temp give key
            // alice_0000000000000_temp, which sits at the inclusive start of the scan range, so
            // later calls find and update it.
            if(puts.size() == 0) {
                String newRowKey = userName + "_" + "0000000000000" + "_" + variable;
                put = new Put(Bytes.toBytes(newRowKey));
                // QEWS_Variable is written only for new rows; every reader compares this cell with
                // the requested variable, so a row without it would never be found.
                put.addColumn(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Variable"), Bytes.toBytes(variable));
                if(!qewsTaragetString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Target"), Bytes.toBytes(qewsTaragetString));
                }
              
                if(!qewsAcceptString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Accept_Level"), Bytes.toBytes(qewsAcceptString));
                }
                if(!qewsUnacceptString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Unaccept_Level"), Bytes.toBytes(qewsUnacceptString));
                }
                if(!qewsSigmaString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Sigma"), Bytes.toBytes(qewsSigmaString));
                }
                if(!qewsTypfOfControlString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Type_of_Control"), Bytes.toBytes(qewsTypfOfControlString));
                }
                if(!qewsFalseAlarmRateString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_False_Alarm_Rate"), Bytes.toBytes(qewsFalseAlarmRateString));
                }
                if(!qewsNumOfPointsString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Number_of_Points"), Bytes.toBytes(qewsNumOfPointsString));
                }
                if(!runTimeString.isEmpty()) {
                    put.addColumn(Bytes.toBytes("record_detail"), 
                            Bytes.toBytes("QEWS_Runtime"), Bytes.toBytes(runTimeString));
                }
                puts.add(put);
            }
            // The batch is never empty at this point, because the branch above adds a new row
            // whenever the scan matched nothing.
            table.put(puts);
        } catch (IOException e) {
            // Logs the cause and then throws DaoExceptioin with a fixed message; only that string
            // is passed on, so the details of the cause are found in the log.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            updatedResult = false;
            throw new DaoExceptioin("Exception happended during updating variable parameters");
        } finally {
            // The scanner is closed before the table it came from. A failure while closing the
            // table is logged and swallowed, so it never replaces an exception already thrown from
            // the try block.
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
        return updatedResult;
    }
    
    /**
     * get for variable baseline
     * 
     * @param tenantName
     * @param variable
     * @param userName
     * @return
     * @throws DaoExceptioin 
     */
    public HashSet<String> getParametersColumns(String tenantName, String userName, String variable) throws DaoExceptioin {
        // Collects the names of the QEWS_* columns that hold a non-empty value in any row for this
        // user and variable. The set is a union over rows, so a column filled in only one of
        // several rows still appears. An empty set means no matching row or no filled column.
        Table table = null;
        HashSet<String> retSetList = new HashSet<String>();
        ResultScanner scanner = null;

        String parameterFileName = TableNameConfig.getParameterFile(tenantName);
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));
            Scan scan = new Scan();

            // Uses the same key range and unanchored regex as updateVariableParameterColumns; rows
            // of other variables that the regex lets through are dropped by the QEWS_Variable
            // check below.
            String startRow = userName + "_" + "0000000000000";
            String endRow = userName + "_" + "9999999999999";
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator(
                                                                                userName + "_" + ".*" + "_" + variable 
                                                                                + ".*"));
            scan.setFilter(filter);
            scan.setStartRow(Bytes.toBytes(startRow));
            scan.setStopRow(Bytes.toBytes(endRow));
            scan.setCaching(100);
            scan.setCacheBlocks(false);
            scanner = table.getScanner(scan);
            
            for (Result res : scanner) {
                
                byte[] variableNameBytes = null;
                byte[] unacceptLevelBytes = null;
                byte[] sigmaBytes = null;
                byte[] typeOfControlBytes = null;
                byte[] falseAlarmRateBytes = null;
                byte[] numOfPointsBytes = null;
                byte[] runTimeBytes = null;
                byte[] targetBytes = null;
                byte[] acceptLevelBytes = null;
                
                String variableNameStr = "";
                String unacceptLevelStr = "";
                String sigmaStr = "";
                String typeOfControlStr = "";
                String falseAlarmRateStr = "";
                String numOfPointsStr = "";
                String runTimeStr = "";
                String targetStr = "";
                String acceptLevelStr = "";
                
                
                // A missing QEWS_Variable cell leaves the name empty, so such a row never matches
                // a non-empty variable.
                variableNameBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Variable"));
                if(variableNameBytes != null) {
                    variableNameStr = new String(variableNameBytes, "UTF-8");
                }
                
                if (variableNameStr.equals(variable)) {
                    targetBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Target"));
                    if(targetBytes != null) {
                        targetStr = new String(targetBytes, "UTF-8");
                    }
                    
                    acceptLevelBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Accept_Level"));
                    if(acceptLevelBytes != null) {
                        acceptLevelStr = new String(acceptLevelBytes, "UTF-8");
                    }
                    
                    unacceptLevelBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Unaccept_Level"));
                    if(unacceptLevelBytes != null) {
                        unacceptLevelStr = new String(unacceptLevelBytes, "UTF-8");
                    }
                    
                    sigmaBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Sigma"));
                    if(sigmaBytes != null) {
                        sigmaStr = new String(sigmaBytes, "UTF-8");
                    }
                    
                    typeOfControlBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Type_of_Control"));
                    if(typeOfControlBytes != null) {
                        typeOfControlStr = new String(typeOfControlBytes, "UTF-8");
                    } 
                    
                    falseAlarmRateBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_False_Alarm_Rate"));
                    if(falseAlarmRateBytes != null) {
                        falseAlarmRateStr = new String(falseAlarmRateBytes, "UTF-8");
                    }
                    
                    numOfPointsBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Number_of_Points"));
                    if(numOfPointsBytes != null) {
                        numOfPointsStr = new String(numOfPointsBytes, "UTF-8");
                    }
                    
                    runTimeBytes = res.getValue(Bytes.toBytes("record_detail"), Bytes.toBytes("QEWS_Runtime"));
                    if(runTimeBytes != null) {
                        runTimeStr = new String(runTimeBytes, "UTF-8");
                    }
                    // A column counts only if its cell is present and non-empty, so a cell stored
                    // as "" is treated like a missing one; for example, QEWS_Sigma="" leaves
                    // QEWS_Sigma out of the set. Runtime and the optional columns are reported
                    // here as well.
                    if(targetBytes != null && !targetStr.isEmpty()) {
                        retSetList.add("QEWS_Target");
                    }
                    if(acceptLevelBytes != null && !acceptLevelStr.isEmpty()) {
                        retSetList.add("QEWS_Accept_Level");
                    }
                    if(unacceptLevelBytes != null && !unacceptLevelStr.isEmpty()) {
                        retSetList.add("QEWS_Unaccept_Level");
                    }
                    if(sigmaBytes != null && !sigmaStr.isEmpty()) {
                        retSetList.add("QEWS_Sigma");
                    }
                    if(typeOfControlBytes != null && !typeOfControlStr.isEmpty()) {
                        retSetList.add("QEWS_Type_of_Control");
                    }
                    if(falseAlarmRateBytes != null && !falseAlarmRateStr.isEmpty()) {
                        retSetList.add("QEWS_False_Alarm_Rate");
                    }
                    if(numOfPointsBytes != null && !numOfPointsStr.isEmpty()) {
                        retSetList.add("QEWS_Number_of_Points");
                    }
                    if(runTimeBytes != null && !runTimeStr.isEmpty()) {
                        retSetList.add("QEWS_Runtime");
                    }
                    
                } 
            }
        } catch (IOException e) {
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
        return retSetList;
    }
    
    /**
     * get all the variable parameter columns for the input user
     * 
     * @param tenantName
     * @param userName
     * @return
     * @throws DaoExceptioin 
     */
    public JSONObject getAllVariableRequiredParameterColumns(String tenantName, String userName)
                                                                        throws DaoExceptioin {
        // Builds one JSON object keyed by each stored QEWS_Variable value. Each entry holds that
        // variable's target, accept level, unaccept level and sigma under their QEWS_* column
        // names; the optional columns are not read.
        JSONObject variableParameterColumns = new JSONObject();
        ResultScanner scanner = null;
        Table table = null;
        String parameterFileName = TableNameConfig.getParameterFile(tenantName);
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));
            Scan scan = new Scan();
    
            String startRow = userName + "_" + "0000000000000";
            String endRow = userName + "_" + "9999999999999";
            // The regex only requires the user prefix, so every row in the user's key range is
            // read, with up to 500 rows fetched per round trip for this wider scan.
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator(
                                                                                userName + "_" + ".*"));
            scan.setFilter(filter);
            scan.setStartRow(Bytes.toBytes(startRow));
            scan.setStopRow(Bytes.toBytes(endRow));
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            scanner = table.getScanner(scan);
            
            for(Result res : scanner) {
                JSONObject parameterColumns = new JSONObject();
                byte[] qewsVariableBytes = null;
                byte[] qewsTargetBytes = null;
                byte[] qewsAcceptBytes = null;
                byte[] qewsUnacceptBytes = null;
                byte[] qewsSigmaBytes = null;
                
                String qewsVariableString = "";
                String qewsTaragetString = "";
                String qewsAcceptString = "";
                String qewsUnacceptString = "";
                String qewsSigmaString = "";
                
                qewsVariableBytes = res.getValue(Bytes.toBytes("record_detail"), 
                                                          Bytes.toBytes("QEWS_Variable"));
                if(qewsVariableBytes != null) {
                    qewsVariableString = new String(qewsVariableBytes, "UTF-8");
                }
                qewsTargetBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Target"));
                if(qewsTargetBytes != null) {
                    qewsTaragetString = new String(qewsTargetBytes, "UTF-8");
                }
                qewsAcceptBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Accept_Level"));
                if(qewsAcceptBytes != null) {
                    qewsAcceptString = new String(qewsAcceptBytes, "UTF-8");
                }
                qewsUnacceptBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Unaccept_Level"));
                if(qewsUnacceptBytes != null) {
                    qewsUnacceptString = new String(qewsUnacceptBytes, "UTF-8");
                }
                qewsSigmaBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Sigma"));
                if(qewsSigmaBytes != null) {
                    qewsSigmaString = new String(qewsSigmaBytes, "UTF-8");
                }
                
                // A row is included only when its variable name and all four required values are
                // non-empty; other rows are skipped without notice. If two rows carry the same
                // variable, the later one in ascending key order overwrites the earlier entry; for
                // example, alice_0000000000001_temp replaces alice_0000000000000_temp.
                if(!qewsVariableString.isEmpty() && !qewsTaragetString.isEmpty() 
                        && !qewsAcceptString.isEmpty() && !qewsUnacceptString.isEmpty()
                        && !qewsSigmaString.isEmpty()) {
                    parameterColumns.put("QEWS_Target", qewsTaragetString);
                    parameterColumns.put("QEWS_Accept_Level", qewsAcceptString);
                    parameterColumns.put("QEWS_Unaccept_Level", qewsUnacceptString);
                    parameterColumns.put("QEWS_Sigma", qewsSigmaString);
                    variableParameterColumns.put(qewsVariableString, parameterColumns);
                }
            }
        } catch (IOException e) {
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
    
    public JSONObject getParameterByVariable(String tenantName, String userName, String varName, String dimValue) throws DaoExceptioin{
    		// Tries lookups from most to least specific and keeps the first non-empty result. With
    		// dimValue "lineA", it looks for a key ending in "temp,lineA", then one ending in
    		// "temp", then any "temp,<dim>". With an empty dimValue, it looks for a key ending in
    		// "temp", then any "temp,<dim>". If none finds a complete row, an empty JSON object is
    		// returned.
    		JSONObject parameters=getMatchParameterByVariable(tenantName,userName,varName,dimValue,true);
    		if(parameters.isEmpty()){
    			//no dimension given: fall back to rows of the variable with any dimension
    			if(dimValue.isEmpty()){
    				parameters=getMatchParameterByVariable(tenantName,userName,varName,dimValue,false);
    			}else{
    				parameters=getMatchParameterByVariable(tenantName,userName,varName,"",true);
    				if(parameters.isEmpty()){
    					//no rule without dimension either: fall back to rows of the variable with any dimension
    					parameters=getMatchParameterByVariable(tenantName,userName,varName,dimValue,false);
    				}
    			}
    		}
		return parameters;
        
    }
    
    public JSONObject getMatchParameterByVariable(String tenantName, String userName, String varName, String dimValue, boolean matchFlag) throws DaoExceptioin {
        // Returns the values of the first complete row that matches the pattern, under the PARA_*
        // keys. The loop breaks after that row, so at most one row contributes, and an empty
        // object means no matching row had all required values.
        JSONObject parameterColumns = new JSONObject();
        Table table = null;
        ResultScanner scanner = null;
        String parameterFileName = TableNameConfig.getParameterFile(tenantName);
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(parameterFileName));
            Scan scan = new Scan();
            // Default pattern: the key ends in the bare variable name, i.e. a row with no
            // dimension; it matches alice_0000000000000_temp but not
            // alice_0000000000000_temp,lineA.
            String regexStr=userName + "_" + ".*_" + varName;
            if(matchFlag){
	            	if(!dimValue.isEmpty()){
	            		// With a dimension, the key must end in exactly "varName,dimValue", such
	            		// as alice_0000000000000_temp,lineA.
	            		regexStr=userName + "_" + ".*_" + varName+","+dimValue;
	            }
            }else{
            		// When matchFlag is false, dimValue is ignored and any text after the comma is
            		// accepted, including none. A bare variable name with no comma never matches.
            		regexStr=userName + "_" + ".*_" + varName+",.*";
            }
            
            // Unlike the other scans, the pattern is anchored with ^ and $ so the whole key must
            // match, and no start or stop row is set, so the filter alone picks rows across the
            // table. The greedy ".*_" accepts any middle segment, including one that contains
            // underscores.
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator("^" + regexStr + "$"));
            scan.setFilter(filter);
            scan.setCacheBlocks(false);
            // A reversed scan visits keys in descending order, so among matching rows the highest
            // key is tried first; for example, alice_0000000000002_temp is taken before
            // alice_0000000000000_temp.
            scan.setReversed(true);
            scanner = table.getScanner(scan);
            
            for(Result res : scanner) {
                byte[] qewsVariableBytes = null;
                byte[] qewsTargetBytes = null;
                byte[] qewsAcceptBytes = null;
                byte[] qewsUnacceptBytes = null;
                byte[] qewsSigmaBytes = null;
                
                String qewsVariableString = "";
                String qewsTaragetString = "";
                String qewsAcceptString = "";
                String qewsUnacceptString = "";
                String qewsSigmaString = "";
                
                qewsVariableBytes = res.getValue(Bytes.toBytes("record_detail"), 
                                                          Bytes.toBytes("QEWS_Variable"));
                if(qewsVariableBytes != null) {
                    qewsVariableString = new String(qewsVariableBytes, "UTF-8");
                }
                qewsTargetBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Target"));
                if(qewsTargetBytes != null) {
                    qewsTaragetString = new String(qewsTargetBytes, "UTF-8");
                }
                qewsAcceptBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Accept_Level"));
                if(qewsAcceptBytes != null) {
                    qewsAcceptString = new String(qewsAcceptBytes, "UTF-8");
                }
                qewsUnacceptBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Unaccept_Level"));
                if(qewsUnacceptBytes != null) {
                    qewsUnacceptString = new String(qewsUnacceptBytes, "UTF-8");
                }
                qewsSigmaBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Sigma"));
                if(qewsSigmaBytes != null) {
                    qewsSigmaString = new String(qewsSigmaBytes, "UTF-8");
                }
                
                // Rows missing the variable name or any of the four required values are passed
                // over, and the scan moves on to the next lower key, so an incomplete newer row
                // does not hide an older complete one.
                if(qewsVariableString.isEmpty() || qewsTaragetString.isEmpty() 
                        || qewsAcceptString.isEmpty() || qewsUnacceptString.isEmpty()
                        || qewsSigmaString.isEmpty()) {
                	continue;
                }
                // The required values go out under the lower-case PARA_* keys, not under the
                // QEWS_* column names used by the other readers.
                parameterColumns.put(PARA_Target, qewsTaragetString);
                parameterColumns.put(PARA_AcceptLevel, qewsAcceptString);
                parameterColumns.put(PARA_UnacceptLevel, qewsUnacceptString);
                parameterColumns.put(PARA_Sigma, qewsSigmaString);
                
                byte[] qewsFalseAlarmRateBytes = null;
                byte[] qewsNumberOfPointsBytes = null;
                byte[] qewsTypeOfControlBytes = null;
                
                String qewsFalseAlarmRate = "";
                String qewsNumberOfPoints = "";
                String qewsTypeOfControls = "";
                
                qewsFalseAlarmRateBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_False_Alarm_Rate"));
                // Optional values are added whenever the cell exists, even if it holds an empty
                // string, unlike the required ones, which must be non-empty; a missing cell leaves
                // its key out of the result.
                if(qewsFalseAlarmRateBytes != null) {
                	qewsFalseAlarmRate = new String(qewsFalseAlarmRateBytes, "UTF-8");
                	parameterColumns.put(PARA_FalseAlarmRate, qewsFalseAlarmRate);
                }
                qewsNumberOfPointsBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Number_of_Points"));
                if(qewsNumberOfPointsBytes != null) {

                	qewsNumberOfPoints = new String(qewsNumberOfPointsBytes, "UTF-8");
                	parameterColumns.put(PARA_NumPoints, qewsNumberOfPoints);
                }
                qewsTypeOfControlBytes = res.getValue(Bytes.toBytes("record_detail"), 
                        Bytes.toBytes("QEWS_Type_of_Control"));
                if(qewsTypeOfControlBytes != null) {

                	qewsTypeOfControls = new String(qewsTypeOfControlBytes, "UTF-8");
                	parameterColumns.put(PARA_TypeOfControl, qewsTypeOfControls);
                }
                // Stops after the first complete row; without this break, rows with lower keys
                // would overwrite these values and could mix in optional keys from a different
                // row.
                break;
            }
        } catch (IOException e) {
            // Same handling as the other readers: the cause is logged, and a DaoExceptioin with a
            // fixed message is thrown in its place.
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
        
        return parameterColumns;
    }
}
