package com.ibm.pq.common.utils;

import java.math.BigDecimal;

public class MathUtil {
	
	public static Double roundDoubleValue(Double doubleVal, Integer scale){
		// A null input yields 0.0, not null.
		Double returnVal = 0.0;
		if(doubleVal != null){
			// BigDecimal.valueOf(double) uses the double's decimal string, so 2.675 at scale 2 rounds to
			// 2.68.
			BigDecimal decimal = BigDecimal.valueOf(doubleVal.doubleValue());
            returnVal = Double.parseDouble(decimal.setScale(scale,BigDecimal.ROUND_HALF_UP).toString());  
		}
		return returnVal;
	}
	
	/**
	 * Check if a string is number or not
	 */
	public static boolean isDouble(String str) {
	    try {
	        // This accepts "NaN", "Infinity" and exponents. A null input throws
	        // NullPointerException, which is not caught.
	        Double.parseDouble(str);
	        return true;
	    } catch(NumberFormatException e) {
	        return false;
	    }
	}
}
