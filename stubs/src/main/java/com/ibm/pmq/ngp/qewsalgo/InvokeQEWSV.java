/*
 * Stand-in for the early-warning algorithm library (not available): the variable analysis, a
 * plain CUSUM of the values against the acceptable and unacceptable levels.
 *
 * Parameters: target, sigma (> 0), accept and unaccept level (different), type of control (1: one
 * side, towards the unacceptable level; 2: both sides, the levels mirrored about the target;
 * default 1), false alarm rate per point (default 0.001), number of points (the newest points
 * up to the runtime are used; default 10000) and runtime ("yyyy-MM-dd HH:mm:ss"; empty: all).
 * Data lines are "yyyy-MM-dd HH:mm:ss,<value>". With z = (x - (accept + unaccept) / 2) / sigma
 * towards the unacceptable side, scheme1 = max(0, scheme1 + z) and, for type 2, scheme2 the same
 * for the mirrored side; a point is a violation where a scheme exceeds the threshold got from the
 * false alarm rate.
 */
package com.ibm.pmq.ngp.qewsalgo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class InvokeQEWSV extends InvokeQEWSBasic {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String[] para = new String[8];
	private String[] data = new String[0];
	private String[] profile;
	private String[] kpi;

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public void setParaVariable(String target, String sigma, String accept, String unaccept, String control,
			String falseAlarmRate, String numPoints, String runtime) {
		para = new String[] { target, sigma, accept, unaccept, control, falseAlarmRate, numPoints, runtime };
	}

	public void setData(String[] data) {
		this.data = data == null ? new String[0] : data;
	}

	/** Checks the given parameters; empty ones are allowed here. Problems go to getErrorMsg(). */
	public void parseParaVariable(String target, String sigma, String accept, String unaccept, String control,
			String falseAlarmRate, String numPoints, String runtime) {
		setParaVariable(target, sigma, accept, unaccept, control, falseAlarmRate, numPoints, runtime);
		errorMsg = "";
		warningMsg = "";
		checked(false);
	}

	/** Parameters as numbers (null entries when absent and optional), or null after an error. */
	private double[] checked(boolean required) {
		double big = Double.MAX_VALUE;
		Double req = required ? null : Double.NaN;
		Double target = para("QEWS_TARGET", para[0], req, -big, big, false);
		Double sigma = para("QEWS_SIGMA", para[1], req, Double.MIN_VALUE, big, false);
		Double accept = para("QEWS_ACCEPT_LEVEL", para[2], req, -big, big, false);
		Double unaccept = para("QEWS_UNACCEPT_LEVEL", para[3], req, -big, big, false);
		Double control = para("QEWS_TYPE_OF_CONTROL", para[4], 1.0, 1, 2, true);
		Double far = para("QEWS_FALSE_ALARM_RATE", para[5], 0.001, Double.MIN_VALUE, 0.999999, false);
		Double points = para("QEWS_NUMBER_OF_POINTS", para[6], 10000.0, 1, Integer.MAX_VALUE, true);
		if (!isEmpty(para[2]) && accept != null && accept.equals(unaccept)) {
			error("PQ-E-0382", "QEWS_UNACCEPT_LEVEL", "equal to the accept level");
		}
		if (!isEmpty(para[7]) && parseTime(para[7]) == null) {
			error("PQ-E-0382", "runtime", "not yyyy-MM-dd HH:mm:ss");
		}
		if (!errorMsg.isEmpty()) {
			return null;
		}
		return new double[] { target, sigma, accept, unaccept, control, far, points };
	}

	/** 1 when the analysis ran (getProfile, getKpi), 0 when it failed (getErrorMsg). */
	public int qewsAnalyzeVariable() {
		errorMsg = "";
		warningMsg = "";
		double[] p = checked(true);
		if (p == null) {
			return 0;
		}
		String runtime = isEmpty(para[7]) ? null : para[7].trim();
		List<String> times = new ArrayList<String>();
		List<Double> values = new ArrayList<Double>();
		for (String line : data) {
			int comma = line == null ? -1 : line.lastIndexOf(',');
			Double v = comma < 0 ? null : toNumber(line.substring(comma + 1), -Double.MAX_VALUE, Double.MAX_VALUE, false);
			String time = comma < 0 ? "" : line.substring(0, comma).trim();
			if (v == null || parseTime(time) == null) {
				error("PQ-E-0382", "VARIABLE_VALUE", "not a time and a number");
				return 0;
			}
			if (runtime == null || parseTime(time).compareTo(parseTime(runtime)) <= 0) {
				times.add(time);
				values.add(v);
			}
		}
		int from = Math.max(0, values.size() - (int) p[6]);
		int n = values.size() - from;
		if (n == 0) {
			errorMsg = "PQ-E-0367##No event data found.;";
			return 0;
		}
		double target = p[0], sigma = p[1], accept = p[2], unaccept = p[3], far = p[5];
		int control = (int) p[4];
		double dir = Math.signum(unaccept - accept);
		double k = Math.abs(unaccept - accept) / (2 * sigma);
		double h = cusumThreshold(k, (control == 2 ? 2 : 1) / far);
		double ref1 = (accept + unaccept) / 2;
		double ref2 = 2 * target - ref1;
		double s1 = 0, s2 = 0, lastBadValue = 0;
		int lastBad = -1;
		List<String> lines = new ArrayList<String>();
		lines.add("variable_name,variable_timestamp,variable_val,scheme1_val,scheme2_val,violation_type");
		for (int i = 0; i < n; i++) {
			double x = values.get(from + i);
			s1 = Double.parseDouble(fmt(Math.max(0, s1 + dir * (x - ref1) / sigma)));
			if (control == 2) {
				s2 = Double.parseDouble(fmt(Math.max(0, s2 - dir * (x - ref2) / sigma)));
			}
			int violation = s1 > h ? (int) dir : s2 > h ? (int) -dir : 0;
			if (violation != 0) {
				lastBad = i;
				lastBadValue = s1 > h ? dir * s1 : -dir * s2;
			}
			lines.add(name.replace(",", " ") + "," + times.get(from + i) + "," + fmt(x) + "," + fmt(s1) + "," + fmt(s2)
					+ "," + violation);
		}
		double last = values.get(values.size() - 1);
		boolean unacceptNow = dir * (last - unaccept) >= 0 || (control == 2 && -dir * (last - (2 * target - unaccept)) >= 0);
		double severity = 10 * Math.max(s1, s2) / h;
		boolean alarmNow = Math.max(s1, s2) > h;
		profile = new String[] {
				"runtime,target,sigma,accept_level,unaccept_level,type_of_control,false_alarm_rate,num_points,"
						+ "threshold_upper,threshold_lower,rc,rcun,severity,forgiveness,lastbadptindex,lastbadptvalue,"
						+ "unaccept_factor_sigma,result_record,variable_color",
				(runtime == null ? times.get(times.size() - 1) : runtime) + "," + fmt(target) + "," + fmt(sigma) + ","
						+ fmt(accept) + "," + fmt(unaccept) + "," + control + "," + fmt(far) + "," + (int) p[6] + ","
						+ fmt(h) + "," + fmt(h) + "," + (lastBad >= 0 ? -1 : 0) + "," + (unacceptNow ? -1 : 0) + ","
						+ fmt(severity) + ",0," + Math.max(lastBad, 0) + "," + fmt(lastBadValue) + ","
						+ fmt((unaccept - target) / sigma) + "," + n + ","
						+ color(alarmNow, lastBad >= 0, severity, unacceptNow) };
		kpi = lines.toArray(new String[0]);
		return 1;
	}

	public String[] getProfile() {
		return profile;
	}

	public String[] getKpi() {
		return kpi;
	}

	private static java.util.Date parseTime(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setLenient(false);
		try {
			return f.parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
