/*
 * Stand-in (stubs/) for the RTSP client library's request: method, URI and headers.
 */
package br.com.voicetechnology.rtspclient.concepts;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
	public enum Method { OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN }

	private final Method method;
	private final String uri;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Request(Method method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public Request header(String name, Object value) {
		headers.put(name, String.valueOf(value));
		return this;
	}

	public Method getMethod() {
		return method;
	}

	public String getURI() {
		return uri;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(method + " " + uri + " RTSP/1.0\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		return text.append("\r\n").toString();
	}
}
