package com.ibm.iot.common.utils;

/**
 * The collector's name for the shared date helpers of com.ibm.pmq.common.utils.DateUtil.
 */
public class DateUtil extends com.ibm.pmq.common.utils.DateUtil {
}
