/*
 * Stand-in (stubs/) for the RTSP client library's transport interface.
 */
package br.com.voicetechnology.rtspclient.concepts;

public interface Transport {
	boolean isConnected();

	void disconnect();

	/** true: RTSP messages are over, the connection now carries interleaved data only. */
	void setTCPDataRun(boolean run);
}
