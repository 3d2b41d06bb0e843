package com.elvefen.rtspplayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Reads RTP packets from a UDP socket, one datagram each.
 */
class RtpSocket {

    private DatagramSocket mSocket;

    public RtpSocket(DatagramSocket socket) {
        mSocket = socket;
    }

    /**
     * Blocks for one datagram of at most size bytes; a failed or timed-out read throws.
     */
    public RtpPacket receive(int size) throws IOException {
        byte[] buffer = new byte[size];
        DatagramPacket datagram = new DatagramPacket(buffer, size);
        mSocket.receive(datagram);
        return new RtpPacket(buffer, datagram.getLength());
    }
}
