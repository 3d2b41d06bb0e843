/*
 * Stand-in (stubs/) for the RTSP client library: a small RTSP/1.0 client over one TCP connection.
 * Requests are sent at once; each response is read on the client's own reader thread and handed to
 * the ClientListener, which may send the next request from inside that callback.
 */
package br.com.voicetechnology.rtspclient;

import br.com.voicetechnology.rtspclient.concepts.Client;
import br.com.voicetechnology.rtspclient.concepts.ClientListener;
import br.com.voicetechnology.rtspclient.concepts.Request;
import br.com.voicetechnology.rtspclient.concepts.Response;
import br.com.voicetechnology.rtspclient.concepts.Transport;
import br.com.voicetechnology.rtspclient.transport.PlainTCP;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

public class RTSPClient implements Client {
	/** How long a request waits for its response before requestTimeout(), in ms. */
	private static final int RESPONSE_TIMEOUT = 5000;

	private PlainTCP transport;
	private ClientListener listener;
	private int cseq = 0;
	private String session;
	private String controlURI;
	private volatile Request pending;

	public void setTransport(Transport transport) {
		this.transport = (PlainTCP) transport;
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	public void setClientListener(ClientListener listener) {
		this.listener = listener;
	}

	public void options(String uri, URI target) throws IOException {
		send(new Request(Request.Method.OPTIONS, uri), target);
	}

	public void describe(URI uri) throws IOException {
		send(new Request(Request.Method.DESCRIBE, uri.toString()).header("Accept", "application/sdp"), uri);
	}

	/**
	 * SETUP of one track: the resource is resolved against the control URI, and the transport is
	 * interleaved on the RTSP connection for "TCP" or the given UDP port pair otherwise.
	 */
	public void setup_stun(URI controlURI, int port, int mediaType, String resource, int channel1,
			int channel2, String connectType) throws IOException {
		this.controlURI = controlURI.toString();
		String target = resource.startsWith("rtsp://") ? resource
				: this.controlURI + (this.controlURI.endsWith("/") ? "" : "/") + resource;
		String transportSpec = "TCP".equals(connectType)
				? "RTP/AVP/TCP;unicast;interleaved=" + channel1 + "-" + channel2
				: "RTP/AVP;unicast;client_port=" + port + "-" + (port + 1);
		send(new Request(Request.Method.SETUP, target).header("Transport", transportSpec), controlURI);
	}

	public void play() throws IOException, MissingHeaderException {
		send(sessionRequest(Request.Method.PLAY).header("Range", "npt=0.000-"), null);
	}

	/**
	 * Once data runs nobody reads the answer: the connection closes right after the request. A
	 * session whose connection is already gone has nothing left to tear down.
	 */
	public void teardown() throws IOException, MissingHeaderException {
		if (!transport.isConnected()) {
			return;
		}
		send(sessionRequest(Request.Method.TEARDOWN), null);
		if (transport.isTCPDataRun()) {
			transport.disconnect();
		}
	}

	private Request sessionRequest(Request.Method method) throws MissingHeaderException {
		if (session == null || controlURI == null) {
			throw new MissingHeaderException("Session");
		}
		return new Request(method, controlURI);
	}

	/** The first request connects the transport and starts the reader thread. */
	private synchronized void send(Request request, URI target) throws IOException {
		if (!transport.isConnected()) {
			if (target == null) {
				throw new IOException("not connected");
			}
			transport.connect(target, RESPONSE_TIMEOUT);
			new Thread(this::read, "RTSPClient-reader").start();
		}
		request.header("CSeq", ++cseq);
		if (session != null) {
			request.header("Session", session);
		}
		pending = request;
		transport.send(request.toString());
	}

	/** Reads responses until data runs or the connection ends. */
	private void read() {
		try {
			while (!transport.isTCPDataRun()) {
				Response response;
				try {
					response = transport.readResponse();
				} catch (SocketTimeoutException e) {
					if (pending != null) {
						pending = null;
						listener.requestTimeout();
					}
					continue;
				}
				if (response == null) {
					throw new EOFException("connection closed by the server");
				}
				Request request = pending;
				pending = null;
				if (request == null) {
					continue;
				}
				String sessionHeader = response.getHeader("Session");
				if (sessionHeader != null) {
					session = sessionHeader.split(";")[0].trim();
				}
				if (request.getMethod() == Request.Method.DESCRIBE && response.getBody() != null) {
					listener.mediaDescriptor(this, response.getBody());
				}
				listener.response(this, request, response);
			}
		} catch (IOException e) {
			Request request = pending;
			if (request != null && transport.isConnected()) {
				listener.requestFailed(this, request, e);
			}
		} catch (RuntimeException e) {
			if (transport.isConnected()) {
				listener.generalError(this, e);
			}
		}
	}
}
