/*
 * Stand-in (stubs/) for the RTSP client library's response: status line, headers and body.
 */
package br.com.voicetechnology.rtspclient.concepts;

import java.util.ArrayList;
import java.util.List;

public class Response {
	private final String statusLine;
	private final int statusCode;
	private final List<String> headerLines = new ArrayList<String>();
	private String body;

	/** Throws IllegalArgumentException when the line is not an RTSP status line. */
	public Response(String statusLine) {
		String[] parts = statusLine.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
			throw new IllegalArgumentException("not an RTSP status line: " + statusLine);
		}
		this.statusLine = statusLine;
		this.statusCode = Integer.parseInt(parts[1]);
	}

	public void addHeaderLine(String line) {
		headerLines.add(line);
	}

	/** The value of the first header of that name, case-insensitively, or null. */
	public String getHeader(String name) {
		for (String line : headerLines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(statusLine + "\r\n");
		for (String line : headerLines) {
			text.append(line).append("\r\n");
		}
		return text.toString();
	}
}
