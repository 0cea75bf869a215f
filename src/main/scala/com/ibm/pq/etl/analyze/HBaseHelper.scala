/*
 * Reads and writes rows in per-tenant HBase tables for notifications, execution status, analysis
 * scheduling, attribute parameters, attribute profiles and attribute KPIs, plus one row delete in
 * the tenant config table. Every method resolves its table name through TableNameConfig, opens a
 * Table on the shared "pq" connection from HbaseConnection, does one put, scan or delete, and
 * closes the table in a finally block. Row keys start with the user name, and parts are joined
 * with "_" and ","; the parameter lookups scan with regexes built on that same key shape. Most
 * failures are printed rather than thrown, and closeConnection closes the shared connection
 * itself.
 */
package com.ibm.pq.etl.analyze

import org.apache.hadoop.hbase._
import org.apache.hadoop.hbase.filter._
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.regex.Pattern

import scala.collection.JavaConversions._

import com.ibm.pmq.common.utils.TableNameConfig
import com.ibm.pmq.common.utils.HbaseConnection

object HBaseHelper {

  // CFs and columns for notification table
  val Notif_MsgDetailCF = "message_info"
  val Notif_MsgTopic = "msg_topic"
  val Notif_MsgLevel = "msg_level"
  val Notif_MsgContent = "msg_content"
  val Notif_UpdateTime = "update_time"
  val Notif_ReadFlag = "read_flag"
  val MsgTopic_ErrorFound = "Errors Found"
  val MsgTopic_AttributeAnalysisCompleted = "Attribute Analysis Completed"
  val MsgLevel_ERROR = "error"
  val MsgLevel_WARN = "warning"
  val MsgLevel_INFO = "info"

  // CFs and columns for execution status table
  val Execut_ExeutionDetailCF = "execution_detail"
  val Execut_ExecutionType = "execution_type"
  val Execut_AttributeName = "attribute_name"
  val Execut_VariableName = "variable_name"
  val Execut_DimColName = "dim_column_name"
  val Execut_DimColVal = "dim_column_value"
  val Execut_Runtime = "runtime"
  val Execut_ExeutionStatus = "execution_status"
  val Execut_ErrorMsg = "error_msg"
  /**
   * Status codes are stored as plain string cell values in the execution_status column, written
   * through putExecutionStatus, updateExecutionStatus or putPeriodAnaStatus.
   */
  val ExeStatus_QEWSStarted = "1"
  
  //Period Analysis started
  val AnalysisStarted = "0" 
  // using while screening in QEWS
  val ExeStatus_QEWSCompleted = "2"
  val ExeStatus_QEWSFailed = "29"
  // using while ETL in HBase
  val ExeStatus_HBaseETLStarted = "3"
  val ExeStatus_HBaseETLCompleted = "4"
  val ExeStatus_HBaseETLFailed = "49"

  
  
  // CFs and columns for attribute parameter table
  val AttributePara_RecordDetailCF = "record_detail"
  /**
   * These qualifiers are upper case while the other column names here are lower case; the
   * getAttributeParameters methods read them from record_detail, and the attribute name cell also
   * serves as a scan filter.
   */
  val AttributePara_AttributeName = "QEWS_ATTRIBUTE_NAME"
  val AttributePara_Lam0 = "QEWS_LAM0"
  val AttributePara_Lam1 = "QEWS_LAM1"
  val AttributePara_Prob = "QEWS_PROB"
  val AttributePara_NumOfVintage = "QEWS_NUMBER_OF_VINTAGES"
  val AttributePara_Rundate = "QEWS_RUNDATE"

  // CFs for attribute profile and attribute kpi tables
  val AttributeProfile_CF = "profile_pq"
  val AttributeKPI_CF = "kpi_pq"

  
  //Write notification information
  def putNotificationInfo(msgTopic: String, msgLevel: String, msg:String, userName:String, tenantId: String){

    // A new formatter is made on each call and formats in the JVM default time zone.
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val updateTime = sdf.format(new Timestamp(System.currentTimeMillis()))

    var msgMap = Map[String, String]()
    msgMap += (Notif_MsgTopic -> msgTopic)
    msgMap += (Notif_MsgLevel -> msgLevel)
    msgMap += (Notif_MsgContent -> msg)

    msgMap += (Notif_UpdateTime -> updateTime)
    // Every new notification starts with read_flag "0".
    msgMap += (Notif_ReadFlag -> "0")

    // The key is the user plus the current milliseconds, taken again after updateTime, so two
    // notifications for one user in the same millisecond share a row and the later put overwrites
    // its cells.
    val rowKey = userName + "_" + System.currentTimeMillis()

    putNotificationInfo(rowKey, msgMap, tenantId)

  }
  
  /**
   * Unlike the other writers, this method has no catch: a failure in the table lookup or the put
   * reaches the caller, after the finally block has closed the table.
   */
  def putNotificationInfo(rowKey: String, msgMap: Map[String,String], tenantId: String){
    var table:Table = null
    try {
      val tableName = TableNameConfig.getNotification(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName))

      val p = new Put(rowKey.getBytes())
      
      // Each map key becomes one qualifier in message_info; a null value makes getBytes throw
      // before anything is written.
      msgMap.keys.foreach{
        colName =>
          p.addColumn(Notif_MsgDetailCF.getBytes, colName.getBytes, msgMap(colName).getBytes)
      }
      table.put(p)
    }finally{
      if(table != null){
        table.close()
      }
    }
  }

  
  
  
  /**
   * The row key holds the dimension column name, not its value, and there is no runtime part, so
   * each later call for the same user, attribute and dimension column overwrites the same row.
   */
  def putAttributeExecutionStatus(attributeName: String, dimcolName: String, dimcolVal: String, 
      status: String, errorMsg: String, userName: String, tenantId: String){
    var rowKey = ""
    var executionMap = Map[String,String]()
    
    try {

      executionMap += (Execut_ExecutionType -> "attribute")

      executionMap += (Execut_AttributeName -> attributeName)
      executionMap += (Execut_ExeutionStatus -> status)
      executionMap += (Execut_ErrorMsg -> errorMsg)

      // Example: user "u1", attribute "temp", dimcolName "line", dimcolVal "" gives key
      // "u1_temp,line" with no dimension cells; with dimcolName empty the key is just "u1_temp".
      if (dimcolName != null && dimcolName != "") {
        rowKey = userName + "_" + attributeName + "," + dimcolName
        if (dimcolVal != null && dimcolVal != "") {
          executionMap += (Execut_DimColName -> dimcolName)
          executionMap += (Execut_DimColVal -> dimcolVal)
        }
      } else {
        rowKey = userName + "_" + attributeName
      }

      putExecutionStatus(rowKey, executionMap, tenantId)

    }catch {
      // putExecutionStatus catches its own failures, so this catch only covers building the map
      // and the key.
      case et : Exception => et.printStackTrace()
    }
  }
  
  def putAttributeExecutionStatusPerItem(attributeName: String, dimcolName: String, dimcolVal: String, 
      runtime: String, status: String, errorMsg: String, userName: String, tenantId: String){
    var rowKey = ""
    var executionMap = Map[String,String]()
    
    try {

      executionMap += (Execut_ExecutionType -> "attribute")

      executionMap += (Execut_AttributeName -> attributeName)
      executionMap += (Execut_Runtime -> runtime)
      executionMap += (Execut_ExeutionStatus -> status)
      executionMap += (Execut_ErrorMsg -> errorMsg)

      // Only when both dimension arguments are empty is the key user_attribute_runtime. Otherwise
      // the value goes into the key, for example "u1_temp,L3_r5", and both dimension cells are
      // written; a null in either one then fails in putExecutionStatus and no row is written.
      if ((dimcolName == null || dimcolName == "") && (dimcolVal == null || dimcolVal == "")){
        rowKey = userName + "_" + attributeName + "_" + runtime
      }else {
        rowKey = userName + "_" + attributeName + "," + dimcolVal + "_" + runtime
        executionMap += (Execut_DimColName -> dimcolName)
        executionMap += (Execut_DimColVal -> dimcolVal)
      }

      putExecutionStatus(rowKey, executionMap, tenantId)

    }catch {
      case et : Exception => et.printStackTrace()
    }
  }

  /**
   * All map entries go into one Put under execution_detail, so the row's cells are written
   * together; failures are printed only, and callers get no sign that the write failed.
   */
  def putExecutionStatus(rowKey: String, executionMap: Map[String,String], tenantId: String){
    var table:Table = null
    try {
      
      val tableName = TableNameConfig.getExecutionStatus(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName))

      val p = new Put(rowKey.getBytes())
      
      executionMap.keys.foreach{
        colName =>
          p.addColumn(Execut_ExeutionDetailCF.getBytes, colName.getBytes, executionMap(colName).getBytes)
      }
          
      table.put(p)
    }catch{
      case e:Exception =>
        e.printStackTrace()
    } finally {
      if (table!=null)
        table.close()
    } 
  }

  /**
   * Only the execution_status cell is rewritten, and the row's other cells stay as they were. The
   * key must match one built by the put methods, or a new row holding just this cell appears.
   */
  def updateExecutionStatus(rowKey: String, exeStatus: String, tenantId: String){
    var table:Table = null
    try {

      val tableName = TableNameConfig.getExecutionStatus(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName))

      val p = new Put(rowKey.getBytes())
      p.addColumn(Execut_ExeutionDetailCF.getBytes, Execut_ExeutionStatus.getBytes, exeStatus.getBytes)

      table.put(p)
    }catch{
      case e:Exception =>
        e.printStackTrace()
    } finally {
      if (table!=null)
        table.close()
    }
  }
  
  def putPeriodAnaStatusPerItem(variableName: String, dimcolName: String, dimcolVal: String, 
      objType: String, status: String, runtime: String, userName: String, tenantId: String){
    
    // Example: user "u1", objType "attr", variable "v", dimcolName "line", dimcolVal "L3" gives
    // "u1_attr_v,L3##line". If either dimension part is null or empty, no suffix is added.
    var rowKey = userName + "_" + objType + "_" +variableName 
    if ((dimcolName != null) && (dimcolVal != null) && (dimcolName != "") && (dimcolVal != "")) {
      rowKey = rowKey + "," + dimcolVal + "##" + dimcolName
    }
    
    println("rowKey of putPeriodAnaStatusPerItem: "+ rowKey)
    
    putPeriodAnaStatus(rowKey, status, runtime, tenantId)
  }
  
  def putPeriodAnaStatus(rowKey: String, executionStatus: String, runtime: String, tenantId: String){
    var table:Table = null
    try {

      val tableName = TableNameConfig.getAnalysisScheduler(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName))

      val p = new Put(rowKey.getBytes())
      // The status cell is always written in config_info.
      p.addColumn("config_info".getBytes, "last_ana_status".getBytes, executionStatus.getBytes)
      // With a null or empty runtime the put leaves the earlier last_ana_time cell in place.
      if ((runtime!= null) && (!runtime.isEmpty())){
        p.addColumn("config_info".getBytes, "last_ana_time".getBytes, runtime.getBytes)
      }
       
      table.put(p)
    }catch{
      case e:Exception =>
        e.printStackTrace()
    } finally {
      if(table != null)
        table.close()
    }
  }
  
  /**
   * Lookup in two stages. It first tries rows without a dimension suffix, then rows with one whose
   * QEWS_ATTRIBUTE_NAME cell equals attributeName. It returns (lam0, lam1, prob, number of
   * vintages, rundate) from the first row found, with "" for each missing cell, for no match and
   * for any error.
   */
  def getAttributeParameters(attributeName: String,userName: String, tenantId: String):(String, String, String, String, String)= {
    
    var lam0 = ""
    var lam1 = ""
    var prob = ""
    var numofvintage = ""
    var rundate = ""
    
    var table:Table = null
    var scanner:ResultScanner = null
    try{
      val tablename = TableNameConfig.getAttributeParameterFile(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tablename))
      
      // userName and attributeName enter the regex unquoted, so regex metacharacters in them act
      // as pattern syntax. With user "u1" and attribute "temp", "u1_r5_temp" matches but
      // "u1_r5_temp,L3" does not.
      val rowkeysuffix = "^" + userName +"_.*_" + attributeName + "$"
 
      val s:Scan = new Scan()
      val filter:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL,  new RegexStringComparator(rowkeysuffix))
      s.setFilter(filter)
      // A reversed scan returns rows from the highest key down, so the single next() call takes
      // the greatest matching key, for example "u1_r5_temp" before "u1_r4_temp".
      s.setReversed(true)
      scanner=table.getScanner(s)

      var r = scanner.next()
      
      if (r == null){
        
        // This fallback covers keys carrying a dimension suffix after a comma, such as
        // "u1_r5_temp,L3".
        val rowkey1 = "^" + userName +"_.*_" + attributeName + ",.*"
        
        val s1:Scan = new Scan()
        val filter1:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(rowkey1))
        // FilterList defaults to MUST_PASS_ALL, so both filters must accept the row. A
        // SingleColumnValueFilter without setFilterIfMissing(true) also passes rows that lack the
        // QEWS_ATTRIBUTE_NAME cell.
        val  filter2:SingleColumnValueFilter = new SingleColumnValueFilter(AttributePara_RecordDetailCF.getBytes(), AttributePara_AttributeName.getBytes(),
                                   CompareFilter.CompareOp.EQUAL, attributeName.getBytes())
        val filterList = new FilterList();
        filterList.addFilter(filter1);  
        filterList.addFilter(filter2); 
        s1.setFilter(filterList)
        s1.setReversed(true)
        // The first scanner is closed before the variable is replaced, because the finally block
        // closes only the last scanner assigned.
        scanner.close()
        scanner=table.getScanner(s1)
        
        r = scanner.next()
        if (r!=null){
          val lam0B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam0.getBytes())
          val lam1B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam1.getBytes())
          val probB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Prob.getBytes())
          val numberofvintageB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_NumOfVintage.getBytes())
          val rundateB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Rundate.getBytes())
           
          // Cells absent from the row leave their tuple slot as "".
          if(lam0B!=null) lam0 = Bytes.toString(lam0B);
          if(lam1B!=null) lam1=Bytes.toString(lam1B);
          if(probB!=null) prob=Bytes.toString(probB)
          if(numberofvintageB!=null) numofvintage=Bytes.toString(numberofvintageB)
          if(rundateB!=null) rundate=Bytes.toString(rundateB)  
        }
      }
      else{  
        val lam0B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam0.getBytes())
        val lam1B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam1.getBytes())
        val probB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Prob.getBytes())
        val numberofvintageB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_NumOfVintage.getBytes())
        val rundateB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Rundate.getBytes())
           
        if(lam0B!=null) lam0 = Bytes.toString(lam0B);
        if(lam1B!=null) lam1=Bytes.toString(lam1B);
        if(probB!=null) prob=Bytes.toString(probB)
        if(numberofvintageB!=null) numofvintage=Bytes.toString(numberofvintageB)
        if(rundateB!=null) rundate=Bytes.toString(rundateB)  
         
      }  
    }
    catch {
      // Failures are printed and swallowed, so a caller sees the same empty strings for an error
      // as for a missing row.
      case ex: Exception => {
        ex.printStackTrace()
      }
    }
    finally {  
      if(scanner != null)
        scanner.close()
      if(table != null)
        table.close()
    } 
    
    (lam0,lam1,prob,numofvintage,rundate);
  }

  /**
   * Like getAttributeParameters, with an extra first stage. It tries the exact dimension key, then
   * the key without dimension, then any dimension key whose QEWS_ATTRIBUTE_NAME cell matches. Each
   * stage is a reversed scan that keeps only its first row.
   */
  def getAttributeParametersWithDimension(attributeName: String, dimension: String,userName: String, tenantId: String):(String, String, String, String, String)= {
    
    var lam0 = ""
    var lam1 = ""
    var prob = ""
    var numofvintage = ""
    var rundate = ""
    
    var table:Table = null
    var scanner:ResultScanner = null
    try{
      val tablename = TableNameConfig.getAttributeParameterFile(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tablename))
      
      // Example: user "u1", attribute "temp", dimension "L3" matches "u1_r5_temp,L3" only. The
      // dimension also goes into the regex unquoted.
      val rowkeysuffix = "^" + userName + "_.*_" + attributeName + "," + dimension + "$"
 
      val s:Scan = new Scan()
      val filter:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL,  new RegexStringComparator(rowkeysuffix))
      s.setFilter(filter)
      s.setReversed(true)
      scanner=table.getScanner(s)

      var r = scanner.next()
      
      if (r == null){
      
        // The second stage falls back to the attribute's row without a dimension, the same pattern
        // as the first stage of getAttributeParameters.
        val rowkeypart = "^" + userName + "_.*_" + attributeName + "$"
        
        val s1:Scan = new Scan()
        val filter1:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(rowkeypart))
         
        s1.setFilter(filter1)
        s1.setReversed(true)
        scanner.close()
        scanner=table.getScanner(s1)
        
        r = scanner.next()
        
        // The third stage is reached only when both earlier scans found nothing; it accepts any
        // dimension of the attribute.
        if (r == null){
          val rowkeypart2 = "^" + userName + "_.*_" + attributeName + ",.*"
          
          val s2:Scan = new Scan()
          val filter2:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(rowkeypart2))
          val  filter3:SingleColumnValueFilter = new SingleColumnValueFilter(AttributePara_RecordDetailCF.getBytes(), AttributePara_AttributeName.getBytes(),
                                     CompareFilter.CompareOp.EQUAL, attributeName.getBytes())
          val filterList = new FilterList();
          filterList.addFilter(filter2);  
          filterList.addFilter(filter3); 
          s2.setFilter(filterList)
          s2.setReversed(true)
          scanner.close()
          scanner=table.getScanner(s2)
          
          r = scanner.next()
          if (r != null){
            val lam0B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam0.getBytes())
            val lam1B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam1.getBytes())
            val probB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Prob.getBytes())
            val numberofvintageB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_NumOfVintage.getBytes())
            val rundateB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Rundate.getBytes())
             
            if(lam0B!=null) lam0 = Bytes.toString(lam0B);
            if(lam1B!=null) lam1=Bytes.toString(lam1B);
            if(probB!=null) prob=Bytes.toString(probB)
            if(numberofvintageB!=null) numofvintage=Bytes.toString(numberofvintageB)
            if(rundateB!=null) rundate=Bytes.toString(rundateB)  
          }
           
        }else{
          val lam0B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam0.getBytes())
          val lam1B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam1.getBytes())
          val probB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Prob.getBytes())
          val numberofvintageB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_NumOfVintage.getBytes())
          val rundateB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Rundate.getBytes())
           
          if(lam0B!=null) lam0 = Bytes.toString(lam0B);
          if(lam1B!=null) lam1=Bytes.toString(lam1B);
          if(probB!=null) prob=Bytes.toString(probB)
          if(numberofvintageB!=null) numofvintage=Bytes.toString(numberofvintageB)
          if(rundateB!=null) rundate=Bytes.toString(rundateB)   
        }
        
      }  
      else{  
        val lam0B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam0.getBytes())
        val lam1B=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Lam1.getBytes())
        val probB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Prob.getBytes())
        val numberofvintageB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_NumOfVintage.getBytes())
        val rundateB=r.getValue(AttributePara_RecordDetailCF.getBytes(),AttributePara_Rundate.getBytes())
           
        if(lam0B!=null) lam0 = Bytes.toString(lam0B);
        if(lam1B!=null) lam1=Bytes.toString(lam1B);
        if(probB!=null) prob=Bytes.toString(probB)
        if(numberofvintageB!=null) numofvintage=Bytes.toString(numberofvintageB)
        if(rundateB!=null) rundate=Bytes.toString(rundateB)  
         
      }  
         
    }
    catch {
      case ex: Exception => {
        ex.printStackTrace()
      }
    }
    finally {
      if(scanner != null)
        scanner.close()
      if(table != null)
        table.close()
    } 
    
    (lam0,lam1,prob,numofvintage,rundate);
  }
  
  
  /**
   * profile(0) holds comma-separated column names and profile(1) the matching values; each name
   * becomes a qualifier in profile_pq on the single row rowKey. It returns false on a bad array or
   * any failure, and then nothing is put.
   */
  def putAttributeProfiletoHBase(profile: Array[String], rowKey: String,tenantId: String): Boolean ={
    var ret = true
    var table : Table = null 
    // This length check runs before any table is opened, so a malformed profile costs no HBase
    // call.
    if (profile.length != 2)
      return false
    try {
      val tablename = TableNameConfig.getAnaAttributeProfile(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tablename))

      // String.split drops trailing empty fields, so header "x,y" with values "1," gives one
      // value; pvalue(1) then throws, the catch returns false and the Put is never sent. Extra
      // values past the header are ignored.
      val ptitle = profile(0).split(",")
      val pvalue = profile(1).split(",")
      
      val p = new Put(rowKey.getBytes())
      
      for (i <- 0 until ptitle.length) {
          p.addColumn(AttributeProfile_CF.getBytes, ptitle(i).getBytes, pvalue(i).getBytes)
      }

      table.put(p)
    } catch{
      case e:Exception =>
        ret = false
        e.printStackTrace()
    } finally {
      if (table != null) {
        table.close()
      }
    }
    return ret
  }
	
  
  /**
   * Removes the whole row rowKey and reports any exception as false.
   */
  def delPQJobFromQueue(rowKey: String): Boolean = {
    var ret = true
    var table : Table = null
    try {
      // The table name here takes no tenant argument, unlike every other lookup in this object.
      val tablename = TableNameConfig.getTenantConfig
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tablename))
      table.delete(new Delete(rowKey.getBytes()))
  
    } catch {
      case e: Exception =>
        ret = false
        e.printStackTrace()
     
    }finally {
      if (table != null)
        table.close()
    }
    return ret
  } 
  
  
  /**
   * kpi(0) is the comma-separated header and each later entry a data line. It replaces every row
   * named rowKeyPrefix plus "_" and digits with one row per data line, and returns false on any
   * failure.
   */
  def putAttributeKpitoHBase(kpi: Array[String], rowKeyPrefix: String,tenantId: String): Boolean = {
    var ret = true
    var table : Table = null
    var scanner:ResultScanner = null
    var puts:List[Put] = Nil
    val dels = new ArrayList[Delete]()
    // An empty array returns false before any table is touched; an array holding only the header
    // still deletes the old rows and puts nothing.
    if (kpi.length < 1)
      return false
    try {
      val tablename = TableNameConfig.getAnaAttributeKpi(tenantId)
      table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tablename))

      // First delete all kpi records for one attribute
      val s:Scan = new Scan()
      // RegexStringComparator matches anywhere in the key, so the pattern is anchored to the whole
      // key: only rows named by the literal rowKeyPrefix plus a numeric suffix are deleted.
      val filter:RowFilter = new RowFilter(CompareFilter.CompareOp.EQUAL,  new RegexStringComparator("^" + Pattern.quote(rowKeyPrefix) + "_[0-9]+$"))
      s.setFilter(filter)
      scanner=table.getScanner(s)
      for(res <- scanner){
        dels.add(new Delete(res.getRow))
      }

      // Then insert new kpi records
      val ktitle = kpi(0).split(",")
      for (j <- 1 until kpi.length) {
        val kvalue = kpi(j).split(",")
        val rowkey = rowKeyPrefix + "_" + (10000+j)
        val p = new Put(rowkey.getBytes())

        for (i <- 0 until kvalue.length) {
          // A data line with more fields than the header makes ktitle(i) throw. The catch turns
          // this into false before any old row is deleted.
          p.addColumn(AttributeKPI_CF.getBytes, ktitle(i).getBytes, kvalue(i).getBytes)
        }
        // Short data lines are padded with empty cells so each row carries every header column.
        // Example: header "a,b,c" and line "1,2" store c as "".
        if (kvalue.length < ktitle.length) {
          for (i <- kvalue.length until ktitle.length) {
            p.addColumn(AttributeKPI_CF.getBytes, ktitle(i).getBytes, "".getBytes)
          }
        }
        // Prepending reverses the list, which does not matter because each Put has its own key.
        puts = p :: puts
      }
      // The deletes are sent before the puts because the new keys also match the delete pattern;
      // in the other order the fresh rows would be removed.
      if(!dels.isEmpty)
        table.delete(dels)
      if(!puts.isEmpty)
        table.put(seqAsJavaList(puts))
    } catch {
      case ex:Exception=>
        ret = false
        ex.printStackTrace()
    } finally{
      if (null != scanner) scanner.close()
      if (table != null) table.close()
    }
    return ret
  }
  
  
  /**
   * Closes the shared "pq" connection that every method here obtains through HbaseConnection, so
   * it belongs after the last HBase call made through this object.
   */
  def closeConnection() {
    HbaseConnection.getHbaseConnection("pq").close()
  }
  
}
