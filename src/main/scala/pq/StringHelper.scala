/*
 * Small string helpers that build comma-separated lists and test whether values occur in string
 * arrays, either exactly, ignoring case, or for every element of a subset.
 */
package pq

object StringHelper {
  def appendList(strList: String, e: String): String = {
    if (strList == "") {
      e
    } else {
      strList + "," + e
    }
  }
  
  /**
   * An empty subset gives true, and the loop returns false at the first element that fullSet
   * lacks.
   */
  def containsEach(fullSet: Array[String], subset: Array[String]): Boolean = {
    for (i <- subset.indices) {
      if ( !fullSet.contains(subset(i)) ) return false
    }
    true
  }

  def containsIgnoreCase(fullSet: Array[String], target: String): Boolean = {
    val targetUpper = target.toUpperCase
    val arr = fullSet.filter { item => item.toUpperCase().equals(targetUpper)}
    arr.length > 0
  }

  def contains(fullSet: Array[String], target: String): Boolean = {
    val arr = fullSet.filter { item => item.equals(target)}
    arr.length > 0
  }
}
