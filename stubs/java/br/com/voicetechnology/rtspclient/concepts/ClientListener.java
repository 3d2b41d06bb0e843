/*
 * Stand-in (stubs/) for the RTSP client library's listener: every callback comes from the
 * client's reader thread.
 */
package br.com.voicetechnology.rtspclient.concepts;

public interface ClientListener {
	void requestFailed(Client client, Request request, Throwable cause);

	void response(Client client, Request request, Response response);

	void generalError(Client client, Throwable error);

	void requestTimeout();

	void mediaDescriptor(Client client, String descriptor);
}
