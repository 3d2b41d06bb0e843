/*
 * Buffers RTP packets in FIFO order and paces playback from them. write appends a packet and
 * records its timestamp as the newest; ready() holds playback back until the buffered timestamp
 * span passes the jitter size. GetNextInterval turns the gap between the last read packet and the
 * head packet into a delay in microseconds, scaled by how full the buffer is. read pops the head
 * and remembers its sequence number and timestamp for the next interval.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FIFO of RTP packets; all timestamps are in sample_rate units and jitter_size is in milliseconds.
 */
public class JitterBuffer {
	
	private String TAG="JitterBuffer";
	private int jitter_size;
	private int sample_rate;
	private boolean ready;
	/**
	 * This is the timestamp of the most recently written packet, not the largest one seen; reset
	 * leaves it, pre_ts and pre_sq unchanged.
	 */
	private long latest_ts;
	
	private long pre_ts;
	private int pre_sq;
	
	
	private ConcurrentLinkedQueue<RtpPacket> queue = new ConcurrentLinkedQueue<RtpPacket>();

	public JitterBuffer(int j_size,int s_rate) {
		jitter_size = j_size;
		sample_rate=s_rate;
		ready=false;
	}
	
	public void write(RtpPacket rtpPacket){
		queue.offer(rtpPacket);
		latest_ts=rtpPacket.getTimestamp();
	}
	
	public void reset(){
		queue.clear();
		ready=false;
	}
	
	public RtpPacket read(){
		if(queue.isEmpty()){
			return null;
		}else{
			RtpPacket rtp=queue.poll();
			if(rtp!=null){
				pre_sq=rtp.getSequenceNumber();
				pre_ts=rtp.getTimestamp();
			}
			return rtp;
		}
	}
	
	public int size(){
		if(queue.isEmpty()){
			return 0;
		}else{
			return queue.size();
		}
	}
	
	public RtpPacket peek(){
		return queue.peek();
	}
	
	/**
	 * Once ready is true it stays true until the queue empties, and after that the buffer has to
	 * refill past the threshold before playback resumes.
	 */
	public boolean ready(){
		
		if(!ready){
			RtpPacket rtpPacket=peek();
			if(rtpPacket==null){
				return false;
			}
			long header_ts=rtpPacket.getTimestamp();
			
			// start playing once the buffered span exceeds the jitter size (ms)
			if(latest_ts-header_ts> sample_rate * jitter_size/1000){   
				Log.i(TAG, "Start to play!!");
				ready=true;
			}
		}else{
			if(queue.isEmpty()){
				ready=false;
				Log.i(TAG, "queue Empty()");
			}
		}
		return ready;
	}
	
	public int GetNextInterval(){
		RtpPacket rtpPacket=peek();
		
		if(rtpPacket==null){
			return 0;
		}

		long next_interval = 0;

		long now_ts = rtpPacket.getTimestamp();
		int now_sq=rtpPacket.getSequenceNumber();

		long total_ts = latest_ts - now_ts;
		int jitter_length = sample_rate * jitter_size/1000;
		
		
		// While pre_ts is 0, as before the first read, or when the head shares the previous
		// timestamp, the method returns 0.
		if (pre_ts != 0 && pre_ts != now_ts) {
			long p1 = now_ts - pre_ts;
			int p2 = now_sq - pre_sq;
			if(p2!=0){
				// This gives timestamp units per sequence step; for example, a timestamp gap of
				// 320 across 2 sequence numbers yields 160.
				next_interval = Math.abs((p1 / p2));
				
			}else{
				next_interval=0;
			}   
			
			// shorten or stretch the interval depending on how full the buffer is
			if (total_ts > jitter_length*(2)) {
				next_interval = next_interval * 3 / 10;
			}else if (total_ts > jitter_length*(1.8)) {
				next_interval = next_interval * 35 / 100;
			}else if (total_ts > jitter_length*(1.6)) {
				next_interval = next_interval * 40/ 100;
			}else if (total_ts > jitter_length*(1.5)) {
				next_interval = next_interval * 45/ 100;
			}else if (total_ts > jitter_length*(1.4)) {
				next_interval = next_interval * 50/ 100;
			}else if (total_ts > jitter_length*(1.35)) {
				next_interval = next_interval * 55/ 100;
			}else if (total_ts > jitter_length*(1.3)) {
				next_interval = next_interval * 60/100;
			}else if (total_ts > jitter_length*(1.25)) {
				next_interval = next_interval * 62/ 100;
			}else if (total_ts > jitter_length*(1.15)) {
				next_interval = next_interval * 63/ 100;
			}else if (total_ts > jitter_length*(1.05)) {
				next_interval = next_interval * 65/ 100;
			}else if (total_ts <= jitter_length*6/10) {
				next_interval = next_interval * 12/ 10;
			}else if (total_ts <= jitter_length*7/10) {
				next_interval = next_interval * 10/ 10;
			}else if (total_ts <= jitter_length*8/10) {
				next_interval = next_interval * 9/ 10;
			}else if (total_ts <= jitter_length*9/10) {
				next_interval = next_interval * 8/ 10;
			}else{
				next_interval = next_interval * 7/ 10;
			}
			
			// convert timestamp units to microseconds
			next_interval = next_interval * 1000000 / sample_rate;
			// Any interval over one second is replaced with a fixed 20000 µs.
			if(next_interval>1000000){
				next_interval=20000;
			}
		} 
		return (int) (next_interval);
	}
	
}
