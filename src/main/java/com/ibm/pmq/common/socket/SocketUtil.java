package com.ibm.pmq.common.socket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class SocketUtil {
	private static final Integer MAX_SIZE = 1024;

	public static void writeStr2Stream(String str,OutputStream out) throws IOException{
		try {
			BufferedOutputStream writer = new BufferedOutputStream(out);
			writer.write(str.getBytes());
			writer.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public static String readStrFromStream(InputStream in) throws IOException{
	    StringBuffer result = new StringBuffer("");
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    int len;
	    char[] cbuffer = new char[MAX_SIZE];
	    try {
	    	// the message ends where the peer ends its output
	    	while ((len = reader.read(cbuffer)) != -1) {
	    		result.append(cbuffer, 0, len);
	    	}
		} catch (SocketTimeoutException e) {
			// the read timeout ends the message of a peer that keeps its output open
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return result.toString();
	}
}
