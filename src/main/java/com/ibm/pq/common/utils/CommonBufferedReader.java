package com.ibm.pq.common.utils;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A BufferedReader made from a Reader.
 */
public class CommonBufferedReader extends BufferedReader {

	public CommonBufferedReader(Reader in) {
		super(in);
	}
}
