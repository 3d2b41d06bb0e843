/*
 * Stand-in (stubs/) for the RTSP client library's TCP transport: one socket that carries the RTSP
 * messages and, once data runs, the interleaved RTP that follows them.
 */
package br.com.voicetechnology.rtspclient.transport;

import br.com.voicetechnology.rtspclient.concepts.Response;
import br.com.voicetechnology.rtspclient.concepts.Transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class PlainTCP implements Transport {
	private static final int DEFAULT_RTSP_PORT = 554;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private volatile boolean dataRun = false;

	/**
	 * Connects to the URI's host and port (554 when none); reads then wait at most timeout ms. A URI
	 * without a host is reported as a host that cannot be found.
	 */
	public void connect(URI uri, int timeout) throws IOException {
		if (uri.getHost() == null) {
			throw new UnknownHostException("no host in \"" + uri + "\"");
		}
		Socket s = new Socket();
		int port = uri.getPort() == -1 ? DEFAULT_RTSP_PORT : uri.getPort();
		try {
			s.connect(new InetSocketAddress(uri.getHost(), port), timeout);
			s.setSoTimeout(timeout);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		// Buffered: bytes read ahead of the PLAY response stay here for receive().
		in = new BufferedInputStream(s.getInputStream());
		out = s.getOutputStream();
		dataRun = false;
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void setTCPDataRun(boolean run) {
		dataRun = run;
	}

	public boolean isTCPDataRun() {
		return dataRun;
	}

	public void setSocketTimeout(int ms) {
		try {
			socket.setSoTimeout(ms);
		} catch (SocketException e) {
			// a closed socket: the next receive fails
		}
	}

	public synchronized void send(String message) throws IOException {
		if (!isConnected()) {
			throw new IOException("not connected");
		}
		out.write(message.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads the bytes that follow; -1 at the end of the stream. */
	public int receive(byte[] buffer) throws IOException {
		return in.read(buffer);
	}

	/** Reads one response with its body; null when the stream ends before it. */
	public Response readResponse() throws IOException {
		String line = readLine();
		if (line == null) {
			return null;
		}
		Response response = new Response(line);
		while ((line = readLine()) != null && line.length() > 0) {
			response.addHeaderLine(line);
		}
		String contentLength = response.getHeader("Content-Length");
		if (contentLength != null) {
			byte[] body = new byte[Integer.parseInt(contentLength)];
			int offset = 0;
			while (offset < body.length) {
				int n = in.read(body, offset, body.length - offset);
				if (n == -1) {
					return null;
				}
				offset += n;
			}
			response.setBody(new String(body, StandardCharsets.UTF_8));
		}
		return response;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				return null;
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
