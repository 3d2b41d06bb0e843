/*
 * Stand-in (stubs/) for the RTSP client library's client interface.
 */
package br.com.voicetechnology.rtspclient.concepts;

public interface Client {
	Transport getTransport();
}
