/*
 * Validates string values as numbers, numeric ranges, times, dates or members of a set. The
 * combined TimeHelper patterns are built and compiled once, when the object initializes. The two
 * shared formats are also made non-lenient there, so the strict checks reject values such as a
 * 13th month instead of rolling them over. The regex checks test shape only, while the strict
 * checks parse against one fixed layout.
 */
package pq

import java.text.ParsePosition

object ValidationHelper {
  val timeReg = TimeHelper.getTimeRegex
  val dateReg = TimeHelper.getDateRegex
  val timeRegex = timeReg.r
  val dateRegex = dateReg.r
  val sdfTime = TimeHelper.getTimeFormat
  val sdfDate = TimeHelper.getDateFormat
  sdfTime.setLenient(false)
  sdfDate.setLenient(false)
    
  val numFormat = "^-?[0-9]+(\\.[0-9]+)?$"
  val numRegex = numFormat.r
  val scienceFormat = "^((\\d+(\\.\\d+)?)[Ee]{1}[+-]?(\\d+))$"
  val scienceRegex = scienceFormat.r
  
  def isEmpty(str: String) = str.isEmpty()

  /**
   * "-12.5" fits numFormat and "1.5E10" fits scienceFormat, but "-1e5" fits neither, because the
   * scientific form takes no leading sign.
   */
  def isNumber(str: String) = {
    str.isEmpty() match {
        case true => false
        case _ => str.matches(numFormat) || str.matches(scienceFormat)
    }
  }
  
  def isNumberRegex(str: String) = {
    str.isEmpty() match {
        case true => false
        case _ => numRegex.findFirstIn(str).isDefined || scienceRegex.findFirstIn(str).isDefined
    }
  }

  def isLarger(str: String, num: Double) = {
    try {
      // Null or unparsable text yields false instead of throwing.
      str.toDouble > num
    } catch {
      case e: Exception => false
    }
  }
  
  def isLargerOrEqual(str: String, num: Double) = {
    try {
      str.toDouble >= num
    } catch {
      case e: Exception => false
    }
  }
  
  def isLessOrEqual(str: String, num: Double) = {
    try {
      str.toDouble <= num
    } catch {
      case e: Exception => false
    }
  }

  /**
   * Both bounds are inclusive. Text that does not parse fails both tests, which gives false.
   */
  def isBetween(str: String, start: Double, end: Double) = {
    isLargerOrEqual(str, start) && isLessOrEqual(str, end)
  }
  
  def isTime(str: String):Boolean = {
    return str.matches(timeReg)
  }
  
  def isTimeRegex(str: String):Boolean = {
    if (str == "") {
      false
    } else {
      timeRegex.findFirstIn(str).isDefined
    }
  }
  
  /**
   * Parsing with a ParsePosition reports failure through the position rather than by throwing. A
   * true result needs no error index and every character consumed, so "2021-02-30 10:00:00" and
   * input with trailing text both fail.
   */
  def isStrictTime(str: String):Boolean = {
    val position = new ParsePosition(0)
    try {
      sdfTime.parse(str, position);
    } catch {
      case e: Exception => return false
    }

    position.getErrorIndex < 0 && position.getIndex == str.length
  }
  
  def isDate(str: String):Boolean = {
    return str != "" && str.matches(dateReg);
  }
  
  def isDateRegex(str: String):Boolean = {
    if (str == "") {
      false
    } else {
      dateRegex.findFirstIn(str).isDefined
    }
  }
  
  def isStrictDate(str: String):Boolean = {
    val position = new ParsePosition(0)
    try {
      sdfDate.parse(str, position);
    } catch {
      case e: Exception => return false
    }

    position.getErrorIndex < 0 && position.getIndex == str.length
  }
  
  /**
   * The comparison against the listed values is exact and case-sensitive.
   */
  def isOneOf(str: String, range: String*) = range.contains(str)
}
