/*
 * Stand-in for the early-warning algorithm library (not available): the attribute analysis, a
 * plain Poisson CUSUM of the failures between the acceptable and the unacceptable failure rate.
 *
 * Parameters: lam0 (acceptable rate, > 0), lam1 (unacceptable rate, > lam0), prob (chance of no
 * false alarm over the vintages analysed, default 0.99), number of vintages (the newest ones are
 * used; default all) and run date. Data lines are "<vintage>,<produced>,<tested>,<failed>".
 * cusum = max(0, cusum + failed - k * tested), k = (lam1 - lam0) / ln(lam1 / lam0); a vintage is
 * a violation where cusum exceeds threshold = ln(vintages / (1 - prob)) / ln(lam1 / lam0).
 */
package com.ibm.pmq.ngp.qewsalgo;

import java.util.ArrayList;
import java.util.List;

public class InvokeQEWSL extends InvokeQEWSBasic {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String[] para = new String[5];
	private String[] data = new String[0];
	private String[] profile;
	private String[] kpi;

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public void setParaAttribute(String lam0, String lam1, String prob, String vintages, String runDate) {
		para = new String[] { lam0, lam1, prob, vintages, runDate };
	}

	public void setData(String[] data) {
		this.data = data == null ? new String[0] : data;
	}

	/** Checks the given parameters; empty ones are allowed here. Problems go to getErrorMsg(). */
	public void parseParaAttribute(String lam0, String lam1, String prob, String vintages, String runDate) {
		setParaAttribute(lam0, lam1, prob, vintages, runDate);
		errorMsg = "";
		warningMsg = "";
		checked(false);
	}

	private double[] checked(boolean required) {
		Double req = required ? null : Double.NaN;
		Double lam0 = para("QEWS_LAM0", para[0], req, Double.MIN_VALUE, Double.MAX_VALUE, false);
		Double lam1 = para("QEWS_LAM1", para[1], req, Double.MIN_VALUE, Double.MAX_VALUE, false);
		Double prob = para("QEWS_PROB", para[2], 0.99, Double.MIN_VALUE, 0.999999, false);
		Double vintages = para("QEWS_NUMBER_OF_VINTAGES", para[3], 0.0, 1, Integer.MAX_VALUE, true);
		if (lam0 != null && lam1 != null && lam1 <= lam0) {
			error("PQ-E-0382", "QEWS_LAM1", "not above QEWS_LAM0");
		}
		return errorMsg.isEmpty() ? new double[] { lam0, lam1, prob, vintages } : null;
	}

	/** 1 when the analysis ran (getProfile, getKpi), 0 when it failed (getErrorMsg). */
	public int qewsAnalyzeAttribute() {
		errorMsg = "";
		warningMsg = "";
		double[] p = checked(true);
		if (p == null) {
			return 0;
		}
		int from = p[3] == 0 ? 0 : Math.max(0, data.length - (int) p[3]);
		int n = data.length - from;
		if (n == 0) {
			errorMsg = "PQ-E-0367##No event data found.;";
			return 0;
		}
		double[][] q = new double[n][];
		double totalTested = 0, totalFailed = 0;
		for (int i = 0; i < n; i++) {
			String[] f = data[from + i] == null ? new String[0] : data[from + i].split(",", -1);
			q[i] = new double[3];
			for (int j = 0; j < 3; j++) {
				Double d = f.length == 4 ? toNumber(f[j + 1], 0, Double.MAX_VALUE, false) : null;
				if (d == null) {
					error("PQ-E-0382", "FAILED_QTY", "vintage data not date and three quantities");
					return 0;
				}
				q[i][j] = d;
			}
			totalTested += q[i][1];
			totalFailed += q[i][2];
		}
		double lam0 = p[0], lam1 = p[1];
		double k = (lam1 - lam0) / Math.log(lam1 / lam0);
		double h = Math.max(1e-6, Math.log(n / (1 - p[2])) / Math.log(lam1 / lam0));
		List<String> lines = new ArrayList<String>();
		lines.add("qews_attribute_name,vintage_no,vintage_date,produced_qty,tested_qty,failed_qty,failure_rate,cusum,"
				+ "failure_rate_vs_produced,pct_failed,pct_failed_cumulate,pct_tested_cumulate,violation");
		double s = 0, cumTested = 0, cumFailed = 0;
		int lastBad = 0;
		for (int i = 0; i < n; i++) {
			double produced = q[i][0], tested = q[i][1], failed = q[i][2];
			s = Double.parseDouble(fmt(Math.max(0, s + failed - k * tested)));
			cumTested += tested;
			cumFailed += failed;
			if (s > h) {
				lastBad = i + 1;
			}
			lines.add(name.replace(",", " ") + "," + (i + 1) + "," + data[from + i].split(",")[0] + "," + fmt(produced)
					+ "," + fmt(tested) + "," + fmt(failed) + "," + fmt(ratio(failed, tested)) + "," + fmt(s) + ","
					+ fmt(ratio(failed, produced)) + "," + fmt(100 * ratio(failed, totalFailed)) + ","
					+ fmt(100 * ratio(cumFailed, totalFailed)) + "," + fmt(100 * ratio(cumTested, totalTested)) + ","
					+ (s > h ? 1 : 0));
		}
		double lastRate = ratio(q[n - 1][2], q[n - 1][1]);
		double allRate = ratio(totalFailed, totalTested);
		double severity = 10 * s / h;
		profile = new String[] {
				"qews_lam0,qews_lam1,qews_prob,qews_number_of_vintages,qews_rundate,threshold,k,forgiveness,rcun,"
						+ "severity,last_bad_point,sup_alarm1_flag,sup_alarm2_flag,severity_sup_alarm1,"
						+ "severity_sup_alarm2,attribute_color",
				fmt(lam0) + "," + fmt(lam1) + "," + fmt(p[2]) + "," + (p[3] == 0 ? n : (int) p[3]) + "," + (para[4] == null ? "" : para[4].trim())
						+ "," + fmt(h) + "," + fmt(k) + ",0," + (lastRate >= lam1 ? -1 : 0) + "," + fmt(severity) + ","
						+ lastBad + "," + (lastRate >= lam1 ? 1 : 0) + "," + (allRate >= lam1 ? 1 : 0) + ","
						+ fmt(lastRate / lam1) + "," + fmt(allRate / lam1) + ","
						+ color(s > h, lastBad > 0, severity, lastRate >= lam1) };
		kpi = lines.toArray(new String[0]);
		return 1;
	}

	public String[] getProfile() {
		return profile;
	}

	public String[] getKpi() {
		return kpi;
	}

	private static double ratio(double a, double b) {
		return b > 0 ? a / b : 0;
	}
}
