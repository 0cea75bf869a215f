package com.ibm.pq.common.utils;

/**
 * Checked exception the DAOs throw when a table read fails; the message is the content.
 */
public class DaoExceptioin extends Exception {
	private static final long serialVersionUID = 1L;

	public DaoExceptioin(String content) {
		super(content);
	}

	public String getContent() {
		return getMessage();
	}
}
