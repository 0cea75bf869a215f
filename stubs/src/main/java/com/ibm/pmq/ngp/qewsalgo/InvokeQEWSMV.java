/*
 * Stand-in for the early-warning algorithm library (not available): the multivariate analysis of
 * a group of variables sharing one time axis.
 *
 * Input: VARIABLE_GROUP_NAME, EVENT_TIME (the times), VARIABLES (each VARIABLE_NAME,
 * VARIABLE_VALUE one a time, PARAMETER with QEWS_TARGET and QEWS_SIGMA), RUNTIME and
 * GROUP_PARAMETER (QEWS_ACCEPT_LEVEL, QEWS_UNACCEPT_LEVEL, QEWS_TYPE_OF_CONTROL,
 * QEWS_FALSE_ALARM_RATE, QEWS_NUMBER_OF_POINTS for the group statistic; QEWS_MEMBERS, the names
 * used, default all; QEWS_CORREL, their common correlation, default 0). The group statistic at a
 * time is the sum of the standardized values over sqrt(m + m (m - 1) correl), which is standard
 * normal in control; it is analysed like a variable with target 0 and sigma 1 (InvokeQEWSV).
 */
package com.ibm.pmq.ngp.qewsalgo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class InvokeQEWSMV extends InvokeQEWSBasic {
	private static final long serialVersionUID = 1L;

	public JSONObject qewsMultivariateService(JSONObject input) {
		errorMsg = "";
		warningMsg = "";
		JSONObject out = new JSONObject();
		JSONObject group = input.get("GROUP_PARAMETER") instanceof JSONObject ? (JSONObject) input.get("GROUP_PARAMETER")
				: new JSONObject();
		Object times = input.get("EVENT_TIME");
		Object variables = input.get("VARIABLES");
		Double correl = para("QEWS_CORREL", get(group, "QEWS_CORREL"), 0.0, 0, 0.999999, false);
		if (!(times instanceof JSONArray) || ((JSONArray) times).isEmpty()) {
			error("PQ-E-0381", "EVENT_TIME", "missing");
		} else if (!(variables instanceof JSONArray) || ((JSONArray) variables).isEmpty()) {
			error("PQ-E-0381", "VARIABLES", "missing");
		} else if (correl != null) {
			analyze(get(input, "VARIABLE_GROUP_NAME"), (JSONArray) times, (JSONArray) variables, group, correl,
					get(input, "RUNTIME"), out);
		}
		if (!errorMsg.isEmpty()) {
			out.put("error_message", errorMsg);
		}
		return out;
	}

	private void analyze(String groupName, JSONArray times, JSONArray variables, JSONObject group, double correl,
			String runtime, JSONObject out) {
		Object memberObj = group.get("QEWS_MEMBERS");
		String members = memberObj instanceof JSONArray ? "," + String.join(",", toStrings((JSONArray) memberObj)) + ","
				: isEmpty(get(group, "QEWS_MEMBERS")) ? null : "," + get(group, "QEWS_MEMBERS").replace(" ", "") + ",";
		double[] sum = new double[times.size()];
		JSONArray used = new JSONArray();
		for (Object o : variables) {
			JSONObject var = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
			String name = get(var, "VARIABLE_NAME");
			if (members != null && !members.contains("," + name + ",")) {
				continue;
			}
			JSONObject par = var.get("PARAMETER") instanceof JSONObject ? (JSONObject) var.get("PARAMETER") : new JSONObject();
			Double target = para("QEWS_TARGET", get(par, "QEWS_TARGET"), null, -Double.MAX_VALUE, Double.MAX_VALUE, false);
			Double sigma = para("QEWS_SIGMA", get(par, "QEWS_SIGMA"), null, Double.MIN_VALUE, Double.MAX_VALUE, false);
			Object values = var.get("VARIABLE_VALUE");
			if (!(values instanceof JSONArray) || ((JSONArray) values).size() != times.size()) {
				errorMsg += "PQ-E-0378#[VARIABLE_VALUE][" + name + "][EVENT_TIME]#sizes differ;";
			}
			if (!errorMsg.isEmpty()) {
				return;
			}
			for (int i = 0; i < sum.length; i++) {
				Double x = toNumber(String.valueOf(((JSONArray) values).get(i)), -Double.MAX_VALUE, Double.MAX_VALUE, false);
				if (x == null) {
					error("PQ-E-0382", "VARIABLE_VALUE", "not a number");
					return;
				}
				sum[i] += (x - target) / sigma;
			}
			used.add(name);
		}
		int m = used.size();
		if (m == 0) {
			error("PQ-E-0381", "QEWS_MEMBERS", "no variable of the group given");
			return;
		}
		String[] data = new String[sum.length];
		for (int i = 0; i < sum.length; i++) {
			data[i] = times.get(i) + "," + sum[i] / Math.sqrt(m + m * (m - 1) * correl);
		}
		InvokeQEWSV qewsv = new InvokeQEWSV();
		qewsv.setName(groupName);
		qewsv.setParaVariable("0", "1", get(group, "QEWS_ACCEPT_LEVEL"), get(group, "QEWS_UNACCEPT_LEVEL"),
				get(group, "QEWS_TYPE_OF_CONTROL"), get(group, "QEWS_FALSE_ALARM_RATE"),
				get(group, "QEWS_NUMBER_OF_POINTS"), runtime);
		qewsv.setData(data);
		if (qewsv.qewsAnalyzeVariable() == 0) {
			errorMsg += qewsv.getErrorMsg();
			return;
		}
		JSONObject result = new JSONObject();
		result.put("variable_group_name", groupName);
		result.put("members", used);
		result.put("profile", columns(qewsv.getProfile(), false));
		result.put("kpi", columns(qewsv.getKpi(), true));
		out.put("result", result);
		out.put("warning_message", warningMsg + qewsv.getWarningMsg());
	}

	/** Header line and value lines as one object: a value per column, or an array per column. */
	private static JSONObject columns(String[] lines, boolean arrays) {
		String[] names = lines[0].split(",");
		JSONObject obj = new JSONObject();
		for (int i = 0; i < names.length; i++) {
			JSONArray column = new JSONArray();
			for (int j = 1; j < lines.length; j++) {
				column.add(lines[j].split(",", -1)[i]);
			}
			obj.put(names[i], arrays ? column : column.get(0));
		}
		return obj;
	}

	private static String[] toStrings(JSONArray a) {
		String[] s = new String[a.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = String.valueOf(a.get(i));
		}
		return s;
	}

	private static String get(JSONObject obj, String key) {
		return obj.get(key) == null ? "" : obj.get(key).toString();
	}
}
