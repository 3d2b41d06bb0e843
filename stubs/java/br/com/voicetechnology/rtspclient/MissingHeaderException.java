/*
 * Stand-in (stubs/) for the RTSP client library's exception: a request lacks a header it needs.
 */
package br.com.voicetechnology.rtspclient;

public class MissingHeaderException extends Exception {
	public MissingHeaderException(String header) {
		super("missing header: " + header);
	}
}
