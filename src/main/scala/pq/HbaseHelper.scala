/*
 * Wraps HBase client calls that take and return plain strings: values are encoded with
 * Bytes.toBytes and cell parts decoded with Bytes.toString. Tables come from HbaseConnection by
 * project name, and admin helpers list tables, namespaces and families or truncate a table. Scans
 * are built by attaching a row prefix, a key range or column filters to a Scan before
 * table.getScanner. The scan readers close their scanner in a finally block, so a failing read
 * still releases it.
 */
package pq

import org.apache.hadoop.hbase.client.{Connection, _}
import org.apache.hadoop.hbase._
import org.apache.hadoop.hbase.util.Bytes
import com.ibm.pmq.common.utils.HbaseConnection

object HbaseHelper {

  var connection: Connection = null

  def addHBaseColumn(put: Put, family: String, col: String, value: String): Put = {
    put.addColumn(Bytes.toBytes(family), Bytes.toBytes(col), Bytes.toBytes(value))
  }

  def getBytes(s: String): Array[Byte] ={
    Bytes.toBytes(s)
  }

  def getTable(tableName: String, project: String = "pq"): Table = {
    HbaseConnection.getHbaseConnection(project).getTable(TableName.valueOf(tableName))
  }

  def closeTable(table: Table): Unit ={
    table.close()
  }

  def getAdmin(conn: Connection): Admin = {
    conn.getAdmin
  }

  def closeAdmin(admin: Admin): Unit ={
    admin.close()
  }

  /**
   * HBase only truncates a disabled table, so an enabled table is disabled first. The true flag
   * keeps the existing region splits, and the table is re-enabled only if it is still disabled
   * afterwards.
   */
  def truncateTable(admin: Admin, tableName: String): Unit = {
    val tn = TableName.valueOf(tableName)
    if (admin.isTableEnabled(tn)) admin.disableTable(tn)
    admin.truncateTable(tn, true)
    if (admin.isTableDisabled(tn)) admin.enableTable(tn)
  }

  def getPut(key: String): Put ={
    new Put(getBytes(key))
  }

  /**
   * The prefix sets both the start and stop row, so only keys beginning with str are returned.
   */
  def setRowKeyPrefix(scan: Scan, str: String): Unit = {
    scan.setRowPrefixFilter(Bytes.toBytes(str))
  }

  /**
   * The start row is inclusive and the stop row exclusive, so a scan from "a" to "c" returns keys
   * under "c" but not "c" itself.
   */
  def setRowKeyRange(scan: Scan, start: String, end: String) = {
    scan.setStartRow(Bytes.toBytes(start))
    scan.setStopRow(Bytes.toBytes(end))
  }

  def setColumnFilter(scan: Scan, columnList: List[(String, String)]) = {
    for ( (family, col) <- columnList){
      scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(col));
    }
  }

  /**
   * Names are prepended, so the list is in reverse of the admin's order, with each entry as
   * namespace:name, e.g. "default:users".
   */
  def listTable(admin: Admin): List[String] ={
    var tableList = List[String]()
    val tableNames: Array[TableName] = admin.listTableNames()
    for ( table <- tableNames ){
      tableList = s"${table.getNamespaceAsString}:${table.getNameAsString}" :: tableList
    }
    tableList
  }

  /**
   * Prepending reverses the order the admin returns.
   */
  def listNamespace(admin: Admin): List[String] ={
    val namespaces: Array[NamespaceDescriptor] = admin.listNamespaceDescriptors()
    var names = List[String]()
    for (ns <- namespaces){
      val name = ns.getName
      names = name :: names
    }
    names
  }

  /**
   * Family names come out in reverse of the descriptor's iteration order.
   */
  def listFamilies(admin: Admin, tn: String): List[String] ={
    val tableName = TableName.valueOf(tn)
    val td: HTableDescriptor = admin.getTableDescriptor(tableName)
    val families: java.util.Collection[HColumnDescriptor] = td.getFamilies
    val fi = families.iterator()
    var list = List[String]()
    while(fi.hasNext) {
      val f = fi.next()
      list = f.getNameAsString :: list
    }
    list
  }

  /**
   * Scans the whole table with an unfiltered Scan and prints one line per row.
   */
  def printTable(table: Table): Unit = {
    println(s"\n### ${table.getName} ###")
    val scan = new Scan()
    val scanner = table.getScanner(scan)
    try {
      printTable(scanner)
    } finally {
      closeScanner(scanner)
    }
  }

  /**
   * Each row prints as its key followed by its cells, e.g. "[r1], cf:a -> 1, cf:b -> 2". The loop
   * ends when next() returns null.
   */
  def printTable(scanner: ResultScanner): Unit = {
    var result: Result = scanner.next()
    while (result != null ){
      var i = 0;
      for (cell <- result.rawCells()){
        // the row key is printed once, before the first cell of the row
        if (i == 0){
          print(s"[${Bytes.toString(CellUtil.cloneRow(cell))}]")
        }
        print( s", ${getFamily(cell)}:${getQualifier(cell)} -> ${getValue(cell)}")
        i += 1
      }
      println();
      result = scanner.next()
    }
  }

  /**
   * Each matching row becomes a map from "family:qualifier" to its value, appended in scan order.
   * The row key itself is not kept.
   */
  def getRowsByPrefix(table: Table, rowKeyPrefix: String): List[Map[String, String]] = {
    val scan = new Scan()
    setRowKeyPrefix(scan, rowKeyPrefix)
    val scanner = table.getScanner(scan)
    var scannerList = List[Map[String, String]]()
    var scannedRes: Result = null
    try {
      scannedRes = scanner.next()
      while (scannedRes != null) {
        var values = Map[String, String]()
        for (cell <- scannedRes.rawCells()){
          getValue(cell)
          values += (s"${getFamily(cell)}:${getQualifier(cell)}" -> getValue(cell))
        }
        scannedRes = scanner.next()
        scannerList = scannerList :+ values
      }
    } finally {
      closeScanner(scanner)
    }
    scannerList
  }

  /**
   * Returns true once the delete call returns. Any exception is printed and turned into false
   * rather than thrown.
   */
  def deleteSingleRow(table: Table, rowKey: String): Boolean = {
    val delete = new Delete(Bytes.toBytes(rowKey))
    try {
      table.delete(delete)
      return true
    } catch {
      case e: Exception => e.printStackTrace()
    }
    false
  }

  def getValue(cell: Cell): String = {
    Bytes.toString(CellUtil.cloneValue(cell))
  }

  def getFamily(cell: Cell): String = {
    Bytes.toString(CellUtil.cloneFamily(cell))
  }

  def getQualifier(cell: Cell): String = {
    Bytes.toString(CellUtil.cloneQualifier(cell))
  }

  def closeScanner(scanner: ResultScanner): Unit = {
    scanner.close()
  }

  /**
   * Closes the connection that HbaseConnection returns for the "pq" project.
   */
  def closeConnection(): Unit = {
    HbaseConnection.getHbaseConnection("pq").close()
  }

}
