/*
 * Stand-in for the early-warning algorithm library (not available): the shared part of the
 * algorithm classes, i.e. the error and warning texts and the checking of numeric parameters.
 * Messages are "<key>#[<name>]#<text>;" entries, the form ProcessJobReturnMsg translates.
 */
package com.ibm.pmq.ngp.qewsalgo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvokeQEWSBasic implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String errorMsg = "";
	protected String warningMsg = "";

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getWarningMsg() {
		return warningMsg;
	}

	/**
	 * Checks one numeric parameter: 1 when it is a number in [min, max] (whole when integer is
	 * set), or empty and allowEmpty is set; otherwise 0, with a warning that the default is used.
	 */
	public int parseDoublePara(String solution, String name, String value, String defaultValue, double min,
			double max, boolean integer, boolean allowEmpty) {
		if (isEmpty(value) ? allowEmpty : toNumber(value, min, max, integer) != null) {
			return 1;
		}
		warningMsg += solution + "-E-0382#[" + name + "]#not a number in range, " + defaultValue + " is used;";
		return 0;
	}

	/** The parsed value, the default for an empty value (an error if there is none), or null with an error. */
	protected Double para(String name, String value, Double defaultValue, double min, double max, boolean integer) {
		if (isEmpty(value)) {
			if (defaultValue == null) {
				error("PQ-E-0381", name, "missing");
			}
			return defaultValue;
		}
		Double d = toNumber(value, min, max, integer);
		if (d == null) {
			error("PQ-E-0382", name, "not a number in range");
		}
		return d;
	}

	protected void error(String key, String name, String text) {
		errorMsg += key + "#[" + name + "]#" + text + ";";
	}

	protected static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	protected static Double toNumber(String value, double min, double max, boolean integer) {
		try {
			double d = Double.parseDouble(value.trim());
			if (Double.isNaN(d) || d < min || d > max || (integer && d != Math.rint(d))) {
				return null;
			}
			return d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Six decimals at most, no exponent: the text the profile and KPI lines carry. */
	protected static String fmt(double d) {
		return new BigDecimal(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * Decision threshold h of a CUSUM max(0, S + z - k) of standard normal z whose in-control
	 * run length is arl, from Siegmund's approximation arl = (e^(2kb) - 2kb - 1) / (2k^2),
	 * b = h + 1.166, solved by bisection.
	 */
	protected static double cusumThreshold(double k, double arl) {
		double hi = 1;
		while (siegmund(k, hi) < arl && hi < 1e6) {
			hi *= 2;
		}
		double lo = 0;
		for (int i = 0; i < 100; i++) {
			double mid = (lo + hi) / 2;
			if (siegmund(k, mid) < arl) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return Math.max(hi, 1e-6);
	}

	private static double siegmund(double k, double h) {
		double b = h + 1.166;
		return k < 1e-9 ? b * b : (Math.exp(2 * k * b) - 2 * k * b - 1) / (2 * k * k);
	}

	/** 3 (red) alarm now, 4 (blue) alarm earlier only, 2 (yellow) severity of 3 or more or out of bounds now, else 1 (green). */
	protected static String color(boolean alarmNow, boolean alarmBefore, double severity, boolean unacceptNow) {
		return alarmNow ? "3" : alarmBefore ? "4" : (severity >= 3 || unacceptNow) ? "2" : "1";
	}
}
