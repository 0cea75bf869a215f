/*
 * Stand-in for the early-warning algorithm library (not available): the attribute target
 * estimator. It reads the input*.dat files of a folder, lines
 * "<attribute>|<attribute;dims>|<test id>|<date>|<tested>|<failed>|<dims...>", and writes
 * <workDir>/javaoutput/p/u/target/output.csv, a line per attribute key and test id (no header):
 * EWSK, key, test id, last date, estimated proportion (failed / tested), vintages, tested,
 * failed, min / lower quartile / median / upper quartile / max tested per vintage, the
 * Clopper-Pearson interval at confidence beta, tested over all keys, the peer performance (mean
 * proportion of the keys with at least minyards tested, alpha trimmed at each end), the target
 * proportion (w * own + (1 - w) * peer, w = tested / (tested + minyards)), top tier (1 when the
 * upper bound is at most the peer performance) and w. Bad input writes no output.
 */
package com.ibm.bams.ews;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.BetaDistribution;

public class Target {
	private final File workDir;

	public Target(String workDir) {
		this.workDir = new File(workDir);
	}

	public void estprobrfe(String inputDir, double alpha, double beta, double minyards) throws IOException {
		// key|test id -> EWSK, last date, then one {tested, failed} per vintage
		Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();
		File[] files = new File(inputDir).listFiles();
		if (files != null) {
			Arrays.sort(files);
		}
		for (File f : files == null ? new File[0] : files) {
			String fileName = f.getName();
			if (!fileName.startsWith("input") || !fileName.endsWith(".dat")) {
				continue;
			}
			String ewsk = fileName.substring(5, fileName.length() - 4).replaceFirst("^_", "");
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty()) {
					continue;
				}
				String[] v = line.split("\\|", -1);
				double tested = v.length < 7 ? -1 : number(v[4]);
				double failed = v.length < 7 ? -1 : number(v[5]);
				if (tested < 0 || failed < 0 || failed > tested) {
					System.err.println("Target: bad input line in " + fileName + ": " + line);
					return;
				}
				String key = v[1] + "|" + v[2];
				if (!groups.containsKey(key)) {
					groups.put(key, new ArrayList<String[]>());
					groups.get(key).add(new String[] { ewsk, v[3] });
				}
				String[] head = groups.get(key).get(0);
				if (v[3].compareTo(head[1]) > 0) {
					head[1] = v[3];
				}
				groups.get(key).add(new String[] { String.valueOf(tested), String.valueOf(failed) });
			}
		}
		if (groups.isEmpty()) {
			System.err.println("Target: no input data in " + inputDir);
			return;
		}
		double testedAll = 0, failedAll = 0;
		List<Double> peers = new ArrayList<Double>();
		for (List<String[]> g : groups.values()) {
			double[] tf = totals(g);
			testedAll += tf[0];
			failedAll += tf[1];
			if (tf[0] > 0 && tf[0] >= minyards) {
				peers.add(tf[1] / tf[0]);
			}
		}
		double peer = testedAll > 0 ? failedAll / testedAll : 0;
		int trim = (int) Math.floor(alpha * peers.size());
		if (peers.size() > 2 * trim) {
			java.util.Collections.sort(peers);
			double sum = 0;
			for (double p : peers.subList(trim, peers.size() - trim)) {
				sum += p;
			}
			peer = sum / (peers.size() - 2 * trim);
		}
		File outDir = new File(workDir, "javaoutput" + File.separator + "p" + File.separator + "u" + File.separator + "target");
		outDir.mkdirs();
		PrintWriter out = new PrintWriter(new File(outDir, "output.csv"), "UTF-8");
		try {
			for (Map.Entry<String, List<String[]>> e : groups.entrySet()) {
				List<String[]> g = e.getValue();
				double[] tf = totals(g);
				double tested = tf[0], failed = tf[1];
				double[] sizes = new double[g.size() - 1];
				for (int i = 1; i < g.size(); i++) {
					sizes[i - 1] = Double.parseDouble(g.get(i)[0]);
				}
				Arrays.sort(sizes);
				double own = tested > 0 ? failed / tested : 0;
				double lower = failed == 0 ? 0 : new BetaDistribution(failed, tested - failed + 1).inverseCumulativeProbability((1 - beta) / 2);
				double upper = failed == tested ? 1 : new BetaDistribution(failed + 1, tested - failed).inverseCumulativeProbability((1 + beta) / 2);
				double w = tested / (tested + minyards);
				String[] key = e.getKey().split("\\|", -1);
				out.print(g.get(0)[0] + "," + key[0] + "," + key[1] + "," + g.get(0)[1] + "," + fmt(own) + "," + sizes.length
						+ "," + fmt(tested) + "," + fmt(failed) + "," + fmt(sizes[0]) + "," + fmt(quantile(sizes, 0.25)) + ","
						+ fmt(quantile(sizes, 0.5)) + "," + fmt(quantile(sizes, 0.75)) + "," + fmt(sizes[sizes.length - 1])
						+ "," + fmt(lower) + "," + fmt(upper) + "," + fmt(testedAll) + "," + fmt(peer) + ","
						+ fmt(w * own + (1 - w) * peer) + "," + (upper <= peer ? 1 : 0) + "," + fmt(w) + "\r\n");
			}
		} finally {
			out.close();
		}
	}

	private static double[] totals(List<String[]> g) {
		double[] tf = new double[2];
		for (int i = 1; i < g.size(); i++) {
			tf[0] += Double.parseDouble(g.get(i)[0]);
			tf[1] += Double.parseDouble(g.get(i)[1]);
		}
		return tf;
	}

	private static double quantile(double[] sorted, double q) {
		double pos = q * (sorted.length - 1);
		int i = (int) Math.floor(pos);
		return i + 1 < sorted.length ? sorted[i] + (pos - i) * (sorted[i + 1] - sorted[i]) : sorted[i];
	}

	private static double number(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? -1 : d;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String fmt(double d) {
		return new BigDecimal(d).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
