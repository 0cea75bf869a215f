/*
 * Supplies the regex patterns and fixed formats used to check date-time and date strings. Each
 * pattern list is passed with a pipe to ArrayHelper.join to form one combined pattern, which
 * ValidationHelper compiles and matches. Each call to the two SimpleDateFormat getters returns a
 * new instance.
 */
package pq

import java.text.SimpleDateFormat

object TimeHelper {
  def getTimeRegList: List[String] = {
    // Every time pattern is anchored with ^ and $ and requires seconds. Some allow an optional
    // leading digit, so text such as "3/5/2021 1:07:09" fits stf12.
    val stf0 = "^[1-2][0-9][0-9][0-9]-[0-1][0-9]-[0-3][0-9] ([0-2]|)[0-9](:[0-5][0-9])(:[0-5][0-9])$"
    val stf12 = "^([0-3]|)[0-9]/([0-1]|)[0-9]/[1-2][0-9][0-9][0-9] ([0-2]|)[0-9](:[0-5][0-9])(:[0-5][0-9])$"
    val stf34 = "^[1-2][0-9][0-9][0-9]/([0-1]|)[0-9]/([0-3]|)[0-9] ([0-2]|)[0-9](:[0-5][0-9])(:[0-5][0-9])$"
    val stf5 = "^[0-3][0-9]\\.[0-1][0-9]\\.[1-2][0-9][0-9][0-9] [0-2][0-9](:[0-5][0-9])(:[0-5][0-9])$"
    val stf6 = "^[0-1][0-9]-[0-3][0-9]-[1-2][0-9][0-9][0-9] [0-2][0-9](:[0-5][0-9])(:[0-5][0-9]) (AM|PM)$"
    val stf7 = "^([0-1]|)[0-9]/([0-3]|)[0-9]/[1-2][0-9][0-9][0-9] ([0-2]|)[0-9](:[0-5][0-9])(:[0-5][0-9]) (AM|PM)$"

    List(stf0, stf12, stf34, stf5, stf6, stf7)
  }

  def getTimeRegex: String = {
    val regList = getTimeRegList;
    ArrayHelper.join(regList, "|")
  }

  def getTimeFormat: SimpleDateFormat = {
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  }

  def getDateFormat: SimpleDateFormat = {
    new SimpleDateFormat("yyyy-MM-dd")
  }

  def getDateRegList: List[String] = {
    // format: yyyy-MM-dd
    // format: M/d/yyyy dd/MM/yyyy
    // format: yyyy/M/d
    // format: dd.MM.yyyy
    // format: MM-dd-yyyy
    val reg0 = """^[1-2][0-9][0-9][0-9]-[0-1][0-9]-[0-3][0-9]"""
    // The date patterns have no $ anchor, so findFirstIn accepts text that only begins with a
    // date, such as "2021-03-05 10:00". String.matches still needs the whole string to fit.
    val reg12 = """^([0-3]|)[0-9]/([0-1]|)[0-9]/[1-2][0-9][0-9][0-9]|^([0-1]|)[0-9]/([0-3]|)[0-9]/[1-2][0-9][0-9][0-9]"""
    val reg34 = """^[1-2][0-9][0-9][0-9]/([0-1]|)[0-9]/([0-3]|)[0-9]"""
    val reg5 = "^[0-3][0-9]\\.[0-1][0-9]\\.[1-2][0-9][0-9][0-9]"
    val reg6 = "^[0-1][0-9]-[0-3][0-9]-[1-2][0-9][0-9][0-9]"

    List(reg0, reg12, reg34, reg5, reg6)
  }

  def getDateRegex: String = {
    val regList = getDateRegList
    ArrayHelper.join(regList, "|")
  }
}
