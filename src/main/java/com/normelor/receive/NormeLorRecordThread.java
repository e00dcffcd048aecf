/*
 * The constructor starts the sender at once, so it is running before this thread is. run sizes the
 * recorder buffer and reads until bRunning is cleared, forwarding each non-empty read as its own
 * array. On exit it releases the recorder, stops the sender and waits for it, then closes the
 * socket. Connect is public and is not called from run, so that socket exists only if a caller
 * connected first.
 */
package com.normelor.receive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Reads 8 kHz mono 16-bit PCM from the microphone and hands each chunk to a
 * NormeLorSendAudioDataThread. That sender thread is started in the constructor and stopped when
 * run ends.
 */
public class NormeLorRecordThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50007;
	public final int TARGET_UDP_PORT = 50007;
	
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	public boolean bRunning = false;	
	Handler mHandler = null; // handler for the main thread
	String strResult = null;
	
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;	
	String mstrHostName = NormeLorMSG.CAMERA_HOST;
	
	boolean mbBroadcast = false;

	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	
	int packet_index = 0;
	int miTryCount = 0;
	
	
	private AudioRecord audioRecord;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * At 8000 samples a second and two bytes per mono sample, audio arrives at 16000 bytes a
	 * second, so 160 bytes hold 10 ms.
	 */
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSizeInBytes = 0;
	
	
	byte buftmp=(byte) 0x00;
	byte[] buffer = {0x00,0x0F,0x00,0x00,(byte)0xB0,0x00,0x50,0x34,(byte)0x80,(byte)0x3E,(byte)0xB9,0x13,0x76,(byte)0xA8,(byte)0xA9,0x57}; 
	byte[] audio = null;
	boolean go = false;
	byte[]tmpBuf = new byte[176]; 
	
	byte[] saveBuf = new byte[0x00100000]; 
	int total = 0;
	int save = 0;
	
	/**
	 * The sender's running flag is set before it starts, so it is already true when its thread
	 * begins.
	 */
	NormeLorRecordThread (Handler handler){
		mHandler = handler;
		
		mNormeLorSendAudioDataThread = new NormeLorSendAudioDataThread (mHandler);
		mNormeLorSendAudioDataThread.setRunning(true);
		mNormeLorSendAudioDataThread.start();
	}
	
	public void PostMessage(int MessageType){	
		
		Log.d("Message", "SendHB :" + MessageType);
		Message message = mHandler.obtainMessage(MessageType);		
		mHandler.sendMessage(message);			
	}
	
	int port = -1;
	public void PostPortMessage(int inport){	
		
		if (mHandler == null ) 
		return;		
		
		// The port travels under the Bundle key "port", the same layout the snapshot thread uses.
		Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_AUDIO2_PROT);		
         
		Bundle b = new Bundle();
		b.putInt("port",inport);	
		message.setData(b);
		
		mHandler.sendMessage(message);				
	}
	
	public void setRunning (boolean bRun)
	{
		bRunning = bRun;
		Log.d("Quinn", "Thread setRunning : Record Audio ...");
	}
	
	public int getSocketPort(){
		if (datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	
	public class PostAudio implements Runnable {
		protected byte[] audio = null;

		public PostAudio (byte[] inBuffer)
		{
			audio = inBuffer;
		} 

		@Override
		public void run() {						
			new PostAudio(audio);
			Log.d("Quinn", "Post audio in record thread ...");
		}						
	}
	
	/**
	 * Keeps its own copy of the bytes, so later changes to buff do not reach audio, and sets go.
	 */
	public void setBuffer(byte[] buff){
		audio = new byte[buff.length];
		System.arraycopy(buff, 0, audio, 0, audio.length);
		go = true;
	}
	
	NormeLorSendAudioDataThread mNormeLorSendAudioDataThread = null;
	
	/**
	 * Each of up to three attempts resolves mstrHostName and then binds the socket. A failure at
	 * either step sleeps 50 ms and retries, and a cleared bRunning ends the attempts with false.
	 * On success the port is posted and remembered, so a later call rebinds it.
	 */
	public boolean Connect(){		
		
		boolean bSuccess = false;
		for (int retry = 0; retry < 3; retry++) {
			
			if (bRunning == false)
				break;
			
			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);			
			} catch (UnknownHostException e) {			
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			
			try {
				if(port == -1)
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port); 
				datagramSocket.setSoTimeout(3000);		
				bSuccess = true;
				PostPortMessage(datagramSocket.getLocalPort());
				port = datagramSocket.getLocalPort();	
				bSuccess = true;
				break;			
			} catch (SocketException e) { // Port ocupado
				e.printStackTrace();
			 	try {
			 		sleep(50);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}		
		}		
		if (!bSuccess){
			Log.d("log", "RecordThread : Connection send audio is fail fail fail fail fail!!");
		}
		return bSuccess;
	}

	/**
	 * Sleeps 50 ms before each check, for at most 201 checks (about 10 s). It returns true as soon
	 * as thr has ended and false if it is still alive after the last check.
	 */
	private boolean WaitForThreadStop (Thread thr){
		for (int retry = 0; retry <= 200; retry++){
			try {
				sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (thr.isAlive() == false){
				return true;
			}
		}
		return false;
	}
	
	public void run() {	
		mErrorCode = 0;
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,channelConfig, audioFormat);
		// Pads the buffer size up to the next multiple of 160. For example, 650 gives 800.
		if (bufferSizeInBytes%160 != 0){
			bufferSizeInBytes = bufferSizeInBytes + 160 - bufferSizeInBytes%160;
		}
		// The padded size serves both as the recorder's buffer and as each read request, so each
		// read asks for whole 10 ms blocks; for example, 800 bytes is 50 ms.
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,channelConfig, audioFormat, bufferSizeInBytes);
		
		byte[] buffer = new byte[bufferSizeInBytes];
		audioRecord.startRecording();
			
		while(bRunning){
		    int bufferReadResult = audioRecord.read(buffer, 0,bufferSizeInBytes);
		    Log.d("Quinn", "RecordThread : Mic read return length is :  " + bufferReadResult);		    

		    // A zero or negative return carries no audio, so it is skipped and the loop reads
		    // again.
		    if(bufferReadResult > 0){		    	
		    	Log.d("Quinn", "Record & Send Audio ");
		    	// A fresh array of exactly bufferReadResult bytes is handed over, because buffer
		    	// is overwritten by the next read.
		    	byte[] tmpbuff = new byte[bufferReadResult];
		    	System.arraycopy(buffer, 0, tmpbuff, 0, tmpbuff.length);
		    	mNormeLorSendAudioDataThread.setBuffer(true, tmpbuff);
		    } 
		}
		// The microphone is given back once recording ends.
		audioRecord.stop();
		audioRecord.release();
		
		// The sender is stopped only after the recorder is released, so no more buffers reach it;
		// the wait's result is not acted on.
		if (mNormeLorSendAudioDataThread!= null){
			mNormeLorSendAudioDataThread.setRunning(false);
			WaitForThreadStop(mNormeLorSendAudioDataThread);
			mNormeLorSendAudioDataThread = null;
			Log.d("Quinn", "StopListenThread : mNormeLorSendAudioDataThread EE ...");
		}
		
		if (datagramSocket != null)
		{
			datagramSocket.close();
		}
	}

}
