/*
 * Checks string arrays for membership, with or without regard to case, and prints or concatenates
 * strings with a separator between them. Each helper stands alone and shares no state.
 */
package pq

object ArrayHelper {
  def containsIgnoreCase(arr: Array[String], target: String): Boolean = {
    // Scans the whole array instead of stopping at the first match; true if any element matches.
    val result = arr.filter(_.equalsIgnoreCase(target))
    result.length > 0
  }

  def containsAllIgnoreCase(expectAll: Array[String], target: Array[String]): (Boolean, Array[String]) = {
    var allTarget = target.toSet
    // Targets are upper-cased, so expected entries differing only in case still match.
    allTarget = allTarget.map(_.toUpperCase)

    // compare upper-cased, but report the missing entries as given
    val result: Set[String] = expectAll.toSet.filterNot(e => allTarget.contains(e.toUpperCase))
    (result.size == 0, result.toArray)
  }

  def containsAll(expectAll: Array[String], target: Array[String]): (Boolean, Array[String]) = {
    val allTarget = target.toSet

    // Set difference drops duplicates, so ["a","a","b"] against ["a"] gives (false, ["b"]).
    val result: Set[String] = expectAll.toSet -- allTarget
    (result.size == 0, result.toArray)
  }

  def printArray(arr: Array[String]) = {
    System.out.print("[")
    for((s, i) <- arr.zipWithIndex) {
      if (i != 0) {
        System.out.print(", ")
      }
      System.out.print(s)
    }
    System.out.println("]")
  }

  def join(arr: Array[String], sep: String = ","): String = {
    val sb = new StringBuffer()
    // The index skips the separator before the first element, so an empty array yields "".
    for((s,i) <- arr.zipWithIndex) {
      if(i != 0) {
        sb.append(sep)
      }
      sb.append(s)
    }
    sb.toString
  }

  def join(l : List[String], sep : String) : String = {
    var i = 0
    val sb = new StringBuffer()
    for(elem <- l) {
      if(i != 0) {
        sb.append(sep)
      }
      sb.append(elem)
      i = i + 1
    }
    sb.toString
  }

  def join(set: Set[String], sep: String) : String = {
    var i = 0
    val sb = new StringBuffer()
    // Output order follows the set's iteration order, not insertion order.
    for(elem <- set) {
      if(i != 0) {
        sb.append(sep)
      }
      sb.append(elem)
      i = i + 1
    }
    sb.toString
  }
}
