/*
 * Plays audio sent over UDP. run binds a socket through Connect, then receives datagrams of up to
 * 528 bytes and strips the 16-byte header from each. It swaps each byte pair of the payload,
 * appends the result to playbuffer, and writes the gathered data to an 8000 Hz mono 16-bit
 * AudioTrack after every fourth accepted packet. bRunning must be true before start, because
 * Connect makes no attempt otherwise and run then exits.
 */
package com.normelor.receive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NormeLorListenAudioDataThread extends Thread {
	public int SOURCE_UDP_PORT = 50006;
	public final int TARGET_UDP_PORT = 50006;
	
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    
    public final int UDP_MODE_IMAGE 	= 0x40;
    public final int UDP_MODE_MESSAGE 	= 0x41;
    public final int UDP_MODE_RESPONE 	= 0x42;
    
    public boolean bRunning = false;
    // 1 plays the received audio, 0 mutes it
    public int sound=1;

    DatagramSocket datagramSocket;
    DatagramPacket packet;
    DatagramPacket send_packet;
	String DeviceIP;
	
	Handler mHandler = null;	
	Handler mAppHandler = null;
	String strResult = null;
	public int mDeviceCount = 0; 
	int i=0;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;	
	int mSendErrorCode = 0;		
	boolean mbSending = false;
	boolean mbGetFirstPacket = false;
	int ImageCount = 0;
	int packetIndex = 0;
	int tmp_packetIndex = 0;
	boolean fail_tag = false;
	int mPayloadOffset = 0;
	int mJpegHdeaderLength = 589;
	int mLastWidth = 0;
	int mLastHeight = 0;
	int mLastQP = 0;
	int miErrorCount = 0;
    boolean bmServiceFindDevice = false;
    int packet_index = 0;
    int packetSize;
	public static long FPS_MAX_INTERVAL = 1000000000;
	
	long start;
	long now;
	long PostFirstImageTime = 0;
	long StartListenTime = 0;
	
	int intSize;
	AudioTrack at;
	/**
	 * Holds four payloads between writes. 2048 bytes is exactly four 512-byte payloads, the
	 * largest a 528-byte datagram can carry after its 16-byte header.
	 */
	byte[] playbuffer = new byte[2048];
	byte[] savebuffer = new byte[1024*1024];
	byte buftmp = 0;
	/**
	 * total is the fill level of playbuffer and write counts the payloads appended since the last
	 * flush. Both return to 0 after the fourth.
	 */
	int write = 0, length=0, total =0, save =0;
	int all=0;
	
	/**
	 * Stays -1 until the first successful bind, then holds the bound local port so any later
	 * Connect binds that same port again.
	 */
	int port = -1;
	
	NormeLorListenAudioDataThread(Handler Handle){
		mHandler = Handle;
	}

	public void setAppHandler(Handler Handle){
		mAppHandler = Handle;
	}
	
	public void setSoundFlag(int value){
		sound = value;
	}

	/**
	 * Unlike the other Post methods this does not check mHandler, so the constructor must have
	 * been given a non-null handler.
	 */
	public void PostMessage(int MessageWhat) {
		Log.d("Message","Listen Data:" + MessageWhat);
    	
    	Message message = mHandler.obtainMessage(MessageWhat);
		mHandler.sendMessage(message);
    }	
	
	public void PostPortMessage(int port) {
		if(mHandler == null)
			return;
		
    	Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_AUDIO1_PROT);
    	Bundle bundle = new Bundle();
    	bundle.putInt("port",port);
		message.setData(bundle);
		
		mHandler.sendMessage(message);	
    }
	
	public void PostMessageToAPP(int MessageWhat) {
		if(mAppHandler == null)
			return;
			
		Log.d("Message","Listen Data:" + MessageWhat);
    	
    	Message message = mAppHandler.obtainMessage(MessageWhat);
		mAppHandler.sendMessage(message);
    }
	
	public void PostImageToAPP(byte[] data) {
		if(mHandler == null)
			return;
		
    	Message message = mHandler.obtainMessage(NormeLorMSG.MSG_GET_IMAGE_BUFFER);
    	Bundle bundle = new Bundle();
    	bundle.putByteArray("JEPGBuffer", data);
		message.setData(bundle);
		
		mHandler.sendMessage(message);
    }

	public void PostAudioToAPP(byte[] data) {
		if(mAppHandler == null)
			return;
		
    	Message message = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_AUDIO_BUFFER);
    	Bundle bundle = new Bundle();
    	bundle.putByteArray("AudioBuffer", data);
		message.setData(bundle);
		
		mAppHandler.sendMessage(message);
    }
	
    /**
     * Every call, even setRunning(true), zeroes sound, so playback stays muted until
     * setSoundFlag(1) follows. Clearing the flag ends run only once the blocking receive returns
     * or times out, within about 3 seconds.
     */
    public void setRunning(boolean flag) {
        bRunning = flag;
        sound = 0;
        Log.d("Steven","Thread setRunning : Listen Audio ...");         
    }	
    
    public int getSocketPort(){
    	int i;
    	
    	if(datagramSocket == null)
    		i = -1;
    	else
    		i = datagramSocket.getLocalPort();
    	
    	return i;
    }
    
	/**
	 * Makes up to three bind attempts, 50 ms apart, and only while bRunning is true. On success
	 * the socket gets a 3000 ms receive timeout and its port is posted to mHandler before being
	 * stored in port.
	 */
	public boolean Connect()
	{
		boolean status = false;
		mErrorCode = 1;
		
		for (int i = 0; (i<3)&&bRunning; i++) {
            try {
            	 if(port == -1)
            		 datagramSocket = new DatagramSocket();
				else 
				{
					datagramSocket = new DatagramSocket(port);
				}
            	 datagramSocket.setSoTimeout(3000);
                
                status = true;
                PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
                break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
           try {
    	        sleep(50);
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
        }
        
        if(!status)
        {
        	Log.d("log", "Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
        }
		return status;
	}

    @Override
    public void run() {
        byte[] message = new byte[528];
    	
    	if(!Connect())
    	{
    		bRunning = false;
    		return;
    	}
    	
        // At 8000 Hz and 2 bytes per sample, a full 2048-byte flush is 1024 samples, 128 ms of
        // sound.
        intSize= AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        at =new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);             
        at.play();
     
        while (bRunning) {
             packet = new DatagramPacket(message, message.length);

             if(packet!=null){    
                   try {
                         datagramSocket.receive(packet);        
                   } catch(IOException e) {
                            // A 3000 ms timeout lands here too, and continue sends control back to
                            // the bRunning check.
                            continue;
                   }
                    
                   byte[] Data=packet.getData();    

                   // The first 16 bytes are the header; bytes 4 and 5 hold the packet size (little endian)
                     int check;
              		
                     // A size below 16, the header alone, makes the packet be skipped.
              		check = Data[5] & 0xff;
              		packetSize = check << 8;
              		check = Data[4] & 0xff;
              		// Example: byte 4 = 0x10 and byte 5 = 0x02 give 0x0210 = 528, leaving 512
              		// payload bytes.
              		packetSize += check;
                     
              		if ( packetSize >= 16)
              		{
              		// Drops a packet whose declared size exceeds what was received, or whose
              		// payload would not fit in the space left in playbuffer. A dropped packet does
              		// not count toward the four.
              		if (packetSize > packet.getLength() || total + (packetSize - 16) > playbuffer.length)
              			continue;
              		write++;
              		
              		byte[] array = new byte [packetSize-16];
              		
                    System.arraycopy(Data, 16, array, 0, array.length);
                    
                    // Swap the byte order of each 16-bit sample
              		for(int j = 0 ; j + 1 < array.length ; j +=2)
              		{
              			buftmp = array[j];
              			array[j] = array[j+1] ;
              			array[j+1] = buftmp; 
              		}
              		 
              		System.arraycopy(array, 0, playbuffer, total, array.length);              		
              		total+=array.length;

	            	 if (write == 4 ) //透過換表頭，取得將串好的資料來播放。
	 				 {
	            		// The flush happens on the fourth appended payload whatever their sizes.
	            		// When sound is not 1 the data is discarded, but the counters still reset,
	            		// so the buffer is reused from its start.
	            		if (sound ==1) at.write(playbuffer,0,total);
	            		total = 0;
	            		length = 0;
	            		write =0;
	 				 }
              		}
    	    }
             packet = null;
  	}        
		if (datagramSocket!=null) datagramSocket.close();    
  }
}
