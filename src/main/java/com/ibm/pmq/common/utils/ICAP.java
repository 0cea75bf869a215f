package com.ibm.pmq.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ICAP client (RFC 3507) for the antivirus scan of uploads: the content is sent as the body of an
 * HTTP response in a RESPMOD request to icap://host:port/service. The server answers 204 (no
 * modification needed) or sends the content back for clean content, and sends a block page
 * (an HTTP error response) in its place for refused content.
 */
public class ICAP {

	private static final String ICAP_VERSION = "ICAP/1.0";
	private static final String USER_AGENT = "PQ ICAP Client/1.0";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 600000;
	private static final int BUFFER_SIZE = 8192;

	private String serverIP;
	private int port;
	private String icapService;

	/**
	 * Preview size offered by the server in its OPTIONS answer; -1 when it offers none.
	 */
	private int stdPreviewSize = -1;

	public ICAP(String serverIP, int port, String icapService) {
		this.serverIP = serverIP;
		this.port = port;
		this.icapService = icapService;
	}

	/**
	 * Sends the stream (length bytes as announced by the caller; it is read to its end) to the
	 * server and returns true when the server leaves it unmodified, false when it refuses it.
	 */
	public boolean scanStream(InputStream fileInStream, int length) throws IOException, ICAPException {
		// OPTIONS: the service must exist; it tells the preview size.
		getOptions();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(serverIP, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			int status;

			// RESPMOD: the content as the body of an HTTP response to a GET of it.
			String reqHeader = "GET / HTTP/1.1\r\n"
					+ "Host: " + serverIP + "\r\n"
					+ "\r\n";
			String resHeader = "HTTP/1.1 200 OK\r\n"
					+ "Content-Type: application/octet-stream\r\n"
					+ "Content-Length: " + length + "\r\n"
					+ "\r\n";
			byte[] preview = new byte[0];
			boolean allInPreview = true;
			if (stdPreviewSize >= 0) {
				preview = readUpTo(fileInStream, stdPreviewSize);
				// the preview holds everything when the stream ends within it
				int next = preview.length < stdPreviewSize ? -1 : fileInStream.read();
				allInPreview = (next == -1);
				if (!allInPreview) {
					byte[] withNext = new byte[preview.length + 1];
					System.arraycopy(preview, 0, withNext, 0, preview.length);
					withNext[preview.length] = (byte) next;
					preview = withNext;
				}
			}
			int previewLength = allInPreview ? preview.length : stdPreviewSize;
			String respmod = "RESPMOD icap://" + serverIP + ":" + port + "/" + icapService + " " + ICAP_VERSION + "\r\n"
					+ "Host: " + serverIP + "\r\n"
					+ "User-Agent: " + USER_AGENT + "\r\n"
					+ "Allow: 204\r\n"
					+ (stdPreviewSize >= 0 ? "Preview: " + previewLength + "\r\n" : "")
					+ "Encapsulated: req-hdr=0, res-hdr=" + reqHeader.length() + ", res-body="
					+ (reqHeader.length() + resHeader.length()) + "\r\n"
					+ "\r\n"
					+ reqHeader + resHeader;
			out.write(respmod.getBytes(StandardCharsets.US_ASCII));

			if (stdPreviewSize >= 0) {
				writeChunk(out, preview, 0, previewLength);
				if (allInPreview) {
					out.write("0; ieof\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					return isUnmodified(in);
				}
				out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Map<String, String> previewHeaders = new HashMap<String, String>();
				status = readResponse(in, previewHeaders);
				if (status != 100) {
					// the server decided on the preview alone
					return decide(status, in, previewHeaders);
				}
				// the byte read past the preview goes first
				writeChunk(out, preview, previewLength, preview.length - previewLength);
			}
			byte[] buffer = new byte[BUFFER_SIZE];
			int readLength;
			while ((readLength = fileInStream.read(buffer)) != -1) {
				writeChunk(out, buffer, 0, readLength);
			}
			out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			return isUnmodified(in);
		} finally {
			socket.close();
		}
	}

	private void getOptions() throws IOException, ICAPException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(serverIP, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			String options = "OPTIONS icap://" + serverIP + ":" + port + "/" + icapService + " " + ICAP_VERSION + "\r\n"
					+ "Host: " + serverIP + "\r\n"
					+ "User-Agent: " + USER_AGENT + "\r\n"
					+ "Encapsulated: null-body=0\r\n"
					+ "\r\n";
			socket.getOutputStream().write(options.getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			Map<String, String> optionsHeaders = new HashMap<String, String>();
			int status = readResponse(socket.getInputStream(), optionsHeaders);
			if (status != 200) {
				throw new ICAPException("Could not get options from the ICAP server, status " + status);
			}
			if (optionsHeaders.containsKey("preview")) {
				stdPreviewSize = Integer.parseInt(optionsHeaders.get("preview").trim());
			}
		} finally {
			socket.close();
		}
	}

	private boolean isUnmodified(InputStream in) throws IOException, ICAPException {
		Map<String, String> headers = new HashMap<String, String>();
		int status = readResponse(in, headers);
		return decide(status, in, headers);
	}

	/**
	 * 204: left unmodified, clean. 200: the server sends back a response of its own; the content
	 * passes only when that encapsulated HTTP response still has a 2xx status (servers that do not
	 * answer 204 send the content back unchanged), a block page (403 etc.) refuses it.
	 */
	private boolean decide(int status, InputStream in, Map<String, String> headers) throws IOException, ICAPException {
		if (status == 204) {
			return true;
		}
		if (status == 200) {
			String encapsulated = headers.get("encapsulated");
			if (encapsulated == null || !encapsulated.contains("res-hdr")) {
				return false;
			}
			String httpStatusLine = readLine(in);
			String[] parts = httpStatusLine == null ? new String[0] : httpStatusLine.split(" ");
			return parts.length > 1 && parts[1].startsWith("2");
		}
		throw new ICAPException("Unexpected ICAP status " + status);
	}

	private void writeChunk(OutputStream out, byte[] data, int offset, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(data, offset, len);
		out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	private byte[] readUpTo(InputStream is, int size) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		while (bos.size() < size) {
			int readLength = is.read(buffer, 0, Math.min(buffer.length, size - bos.size()));
			if (readLength == -1) {
				break;
			}
			bos.write(buffer, 0, readLength);
		}
		return bos.toByteArray();
	}

	/**
	 * Reads the status line and headers (names lower-cased) of an ICAP response; returns the status.
	 */
	private int readResponse(InputStream in, Map<String, String> headers) throws IOException, ICAPException {
		String statusLine = readLine(in);
		if (statusLine == null || !statusLine.startsWith("ICAP/")) {
			throw new ICAPException("Invalid ICAP response: " + statusLine);
		}
		String[] parts = statusLine.split(" ");
		if (parts.length < 2) {
			throw new ICAPException("Invalid ICAP response: " + statusLine);
		}
		int status = Integer.parseInt(parts[1]);
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return status;
	}

	private String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				bos.write(c);
			}
		}
		if (c == -1 && bos.size() == 0) {
			return null;
		}
		return new String(bos.toByteArray(), StandardCharsets.US_ASCII);
	}
}
