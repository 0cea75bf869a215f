/*
 * Sets the root log4j logger to ERROR, silencing INFO and WARN output from loggers that inherit
 * its level.
 */
package pq

import org.apache.log4j.Level
import org.apache.log4j.Logger

object LogHelper {
  def setLoggerLevel: Unit = {
    val rootLogger = Logger.getRootLogger
    rootLogger.setLevel(Level.ERROR)
  }
}
