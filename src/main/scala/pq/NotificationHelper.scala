/*
 * Builds notification strings of the form key#[arg1][arg2]...#text, where the text is either a
 * description passed in by the caller or a template looked up by message code in a fixed map. The
 * numbered getMsgN methods and getMsg take the text directly, while getMsgPQ fetches it from
 * msgMap by key. In every case each argument is wrapped in square brackets and the pieces are
 * joined with no separator, so the middle section keeps argument order. Templates are returned as
 * stored, with their $-placeholders left in place.
 */
package pq

object NotificationHelper {
  
  /**
   * Fixed-arity forms pass their arguments on to getMsg; each supplies at least one argument, so
   * the reduce there always has input.
   */
  def getMsg1(key: String, desc: String, arg1: String) : String = {
    getMsg(key, desc, arg1)
  }
  
  def getMsg2(key: String, desc: String,  arg1: String, arg2: String) : String = {
    getMsg(key, desc, arg1, arg2)
  }
  
  def getMsg3(key: String, desc: String,  arg1: String, arg2: String, arg3: String) : String = {
    getMsg(key, desc, arg1, arg2, arg3)
  }
  
  def getMsg4(key: String, desc: String,  arg1: String, arg2: String, arg3: String, arg4: String) : String = {
    getMsg(key, desc, arg1, arg2, arg3, arg4)
  }
  
  def getMsg5(key: String, desc: String,  arg1: String, arg2: String, arg3: String, arg4: String, arg5: String) : String = {
    getMsg(key, desc, arg1, arg2, arg3, arg4, arg5)
  }
  
  /**
   * Example: getMsg("K", "d", "x", "y") gives K#[x][y]#d. Called with no args, reduce on the empty
   * sequence throws UnsupportedOperationException.
   */
  def getMsg(key: String, desc: String,  args: String*) : String = {
    var arr = args.map(elem => "[" + elem + "]")
    key + "#" + arr.reduce(_ + _) + "#" + desc
  }
  
  /**
   * Same layout as getMsg, but the trailing text comes from msgMap, and an unknown key yields "No
   * value for key: " plus the key instead of failing. Example: getMsgPQ("PQ-E-1027", "a.csv")
   * gives PQ-E-1027#[a.csv]#File parser Failed: can not find file $file. With no args it throws
   * like getMsg.
   */
  def getMsgPQ(key: String, args: String*) : String = {
    var arr = args.map(elem => "[" + elem + "]")
    val msg = msgMap.get(key)
    var output = ""
    msg match {
        case None => output = "No value for key: " + key
        case Some(value) => output = value
    }
    
    // The lookup result does not affect the bracketed middle, so the arguments still appear when
    // the key is unknown.
    key + "#" + arr.reduce(_ + _) + "#" + output
  }
  
  /**
   * Codes containing -I- are informational notices and codes containing -E- are parse failures.
   * The $-named tokens are only text here, and nothing in this object replaces them with the
   * bracketed arguments.
   */
  val msgMap: scala.collection.immutable.Map[String, String] = scala.collection.immutable.Map(
// Notification
      "PQ-I-1001" -> "File parser succeeded for $file as type $type.",
      "PQ-I-1002" -> "<b>$variables variable types</b> were added from uploaded files.",
      "PQ-I-1003" -> "<b>$attributes attribute types</b> were added from uploaded files.",
      "PQ-I-1004" -> "<b>$variables variable types</b> were added from IoT files.",
      "PQ-I-1005" -> "<b>$attributes attribute types</b> were added from IoT files.",
      // Parsing Error
      "PQ-E-1001" -> "File parser Failed: unrecognized file type for $file.",
      "PQ-E-1003" -> "File parser Failed: missing mandatory column or columns '$cols' for '$file' as file type '$type', case sensitive.",
      "PQ-E-1004" -> "File parser Failed: missing mandatory column or columns '$cols' for '$file' as file type '$type', case insensitive.",
      "PQ-E-1005" -> "File parser Failed: missing mandatory value at row $row in $column for $file as file type $type.", 
      "PQ-E-1006" -> "File parser Failed: missing Date format column for $file as file type $type.",
      "PQ-E-1007" -> "File parser Failed: more than one Date format detected in $row for $file as file type $type.",
      "PQ-E-1009" -> "File parser Failed: invalid character '$char' at $row in $column for $file as file type $type.",
      "PQ-E-1010" -> "File parser Failed: require not empty value at $row in $column for $file as file type $type.",
      "PQ-E-1011" -> "File parser Failed: value is not number at $row in $column for $file as file type $type.",
      "PQ-E-1012" -> "File parser Failed: value is not larger than $num at $row in $column for $file as file type $type.",
      "PQ-E-1013" -> "File parser Failed: value is not larger than or equal to $num at $row in $column for $file as file type $type.",
      "PQ-E-1014" -> "File parser Failed: value is not one of $values at $row in $column for $file as file type $type.",
      "PQ-E-1015" -> "File parser Failed: QEWS_ACCEPT is greater than QEWS_TARGET, but value of column QEWS_UNACCEPT is less than QEWS_ACCEPT at row $row for file $file as file type $type.",
      "PQ-E-1016" -> "File parser Failed: QEWS_ACCEPT is less than QEWS_TARGET, but value of column QEWS_UNACCEPT is greater than QEWS_ACCEPT at row $row for file $file as file type $type.", 
      "PQ-E-1017" -> "File parser Failed: value is less than QEWS_LAM0 at $row in $column for $file as file type $type.",
      "PQ-E-1018" -> "File parser Failed: value is not right date time format, such as yyyy-MM-dd hh:mm:ss at $row in $column for $file as file type $type.",
      "PQ-E-1019" -> "File parser Failed: value is not right date format, such as yyyy-MM-dd at $row in $column for $file as file type $type.",
      "PQ-E-1020" -> "File parser Failed: value is not between range $range at row $row in column $column for file $file as file type $type.",
      "PQ-E-1021" -> "File parser Failed: no data found for $file as type $type.",
      "PQ-E-1022" -> "File parser Failed: no variables for $file as type $type.",
      "PQ-E-1023" -> "File parser Failed: no attributes for $file as type $type.",
      "PQ-E-1024"-> "File parser Failed: value is not right for any of date format at $row in $column for $file as file type $type.", 
      "PQ-E-1025"-> "File parser Failed: value is not consistent for date format at $row in $column for $file as file type $type.", 
      "PQ-E-1026" -> "File parser Failed: column number is $expectNum in file header, but at row $row, column number is $actual for file '$file' as file type '$type'.",
      "PQ-E-1027" -> "File parser Failed: can not find file $file."
      )
  
}
