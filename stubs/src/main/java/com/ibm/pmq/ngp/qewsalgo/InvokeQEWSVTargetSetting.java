/*
 * Stand-in for the early-warning algorithm library (not available): target setting for a
 * variable from its values (VARIABLE_VALUE, newest first) and PARAMETER.
 *
 * QEWS_MODE 0: target and sigma are the mean and standard deviation of the values; 1: target is
 * QEWS_TARGET, sigma the standard deviation of the values; 2: both are given (QEWS_TARGET,
 * QEWS_SIGMA), no values needed. QEWS_NUMBER_OF_POINTS caps the values used. The accept level is
 * QEWS_ACCEPT_LEVEL or the target; the unaccept level is QEWS_UNACCEPT_LEVEL or the target plus
 * QEWS_SPEC_DEVIATION (default 2 sigma), below the target for QEWS_TYPE_OF_CONTROL 1 (the
 * default) with a negative QEWS_LIMITATION.
 */
package com.ibm.pmq.ngp.qewsalgo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class InvokeQEWSVTargetSetting extends InvokeQEWSBasic {
	private static final long serialVersionUID = 1L;

	private String[] profile;

	/** 1 when the parameters can be used, 0 when not (getErrorMsg). */
	public int checkAndSetPara(JSONObject parameters) {
		errorMsg = "";
		warningMsg = "";
		return checked(parameters) == null ? 0 : 1;
	}

	/** mode, target, sigma, type of control, spec deviation, limitation, accept, unaccept (NaN when not given). */
	private double[] checked(JSONObject par) {
		double big = Double.MAX_VALUE;
		Double mode = para("QEWS_MODE", get(par, "QEWS_MODE"), null, 0, 2, true);
		boolean given = mode != null && mode > 0;
		Double target = para("QEWS_TARGET", get(par, "QEWS_TARGET"), given ? null : Double.NaN, -big, big, false);
		Double sigma = para("QEWS_SIGMA", get(par, "QEWS_SIGMA"), mode != null && mode == 2 ? null : Double.NaN,
				Double.MIN_VALUE, big, false);
		Double control = para("QEWS_TYPE_OF_CONTROL", get(par, "QEWS_TYPE_OF_CONTROL"), 1.0, 1, 2, true);
		Double spec = para("QEWS_SPEC_DEVIATION", get(par, "QEWS_SPEC_DEVIATION"), Double.NaN, Double.MIN_VALUE, big, false);
		Double limitation = para("QEWS_LIMITATION", get(par, "QEWS_LIMITATION"), 1.0, -big, big, false);
		Double accept = para("QEWS_ACCEPT_LEVEL", get(par, "QEWS_ACCEPT_LEVEL"), Double.NaN, -big, big, false);
		Double unaccept = para("QEWS_UNACCEPT_LEVEL", get(par, "QEWS_UNACCEPT_LEVEL"), Double.NaN, -big, big, false);
		if (!errorMsg.isEmpty()) {
			return null;
		}
		return new double[] { mode, target, sigma, control, spec, limitation, accept, unaccept };
	}

	public JSONObject qewsAutoTargetService(JSONObject input) {
		errorMsg = "";
		warningMsg = "";
		JSONObject out = new JSONObject();
		Object parObj = input.get("PARAMETER");
		double[] p = null;
		if (parObj instanceof JSONObject) {
			p = checked((JSONObject) parObj);
		} else {
			error("PQ-E-0381", "PARAMETER", "missing");
		}
		if (p != null) {
			compute(p, (JSONObject) parObj, input.get("VARIABLE_VALUE"), out);
		}
		if (!errorMsg.isEmpty()) {
			out.put("error_message", errorMsg);
		}
		return out;
	}

	private void compute(double[] p, JSONObject par, Object valueObj, JSONObject out) {
		double target = p[1], sigma = p[2];
		if (p[0] < 2) {
			JSONArray values = valueObj instanceof JSONArray ? (JSONArray) valueObj : new JSONArray();
			String points = get(par, "QEWS_NUMBER_OF_POINTS");
			int n = values.size();
			if (!isEmpty(points) && parseDoublePara("PQ", "QEWS_NUMBER_OF_POINTS", points, String.valueOf(n), 1,
					Integer.MAX_VALUE, true, false) == 1) {
				n = Math.min(n, (int) Double.parseDouble(points.trim()));
			}
			if (n == 0) {
				errorMsg = "PQ-E-0367##No event data found.;";
				return;
			}
			double sum = 0, sq = 0;
			for (int i = 0; i < n; i++) {
				Double x = toNumber(String.valueOf(values.get(i)), -Double.MAX_VALUE, Double.MAX_VALUE, false);
				if (x == null) {
					error("PQ-E-0382", "VARIABLE_VALUE", "not a number");
					return;
				}
				sum += x;
				sq += x * x;
			}
			double mean = sum / n;
			sigma = n < 2 ? 0 : Math.sqrt(Math.max(0, (sq - n * mean * mean) / (n - 1)));
			if (p[0] == 0) {
				target = mean;
			}
			if (!(sigma > 0)) {
				error("PQ-E-0382", "VARIABLE_VALUE", "values do not vary");
				return;
			}
		}
		int control = (int) p[3];
		double dir = control == 2 || p[5] >= 0 ? 1 : -1;
		double accept = Double.isNaN(p[6]) ? target : p[6];
		double unaccept = Double.isNaN(p[7]) ? target + dir * (Double.isNaN(p[4]) ? 2 * sigma : p[4]) : p[7];
		if (accept == unaccept) {
			error("PQ-E-0382", "QEWS_UNACCEPT_LEVEL", "equal to the accept level");
			return;
		}
		profile = new String[] { "type_of_control,spec_deviation,limitation,target,sigma,accept_level,unaccept_level",
				control + "," + fmt(Math.abs(unaccept - target)) + "," + (control == 2 ? "0" : fmt(dir)) + ","
						+ fmt(target) + "," + fmt(sigma) + "," + fmt(accept) + "," + fmt(unaccept) };
		String[] names = profile[0].split(",");
		String[] values = profile[1].split(",");
		JSONObject profileObj = new JSONObject();
		for (int i = 0; i < names.length; i++) {
			profileObj.put(names[i], values[i]);
		}
		JSONObject result = new JSONObject();
		result.put("profile", profileObj);
		out.put("result", result);
		out.put("warning_message", warningMsg);
	}

	public String[] getProfile() {
		return profile;
	}

	private static String get(JSONObject par, String key) {
		return par == null || par.get(key) == null ? "" : par.get(key).toString();
	}
}
