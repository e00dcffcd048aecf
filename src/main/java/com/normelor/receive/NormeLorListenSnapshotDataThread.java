/*
 * Receives snapshot datagrams over UDP and hands finished images to the app through an Android
 * Handler. run first calls Connect, which binds the socket and reports its local port to mHandler.
 * It then loops on receive until bRunning is cleared, feeding matching packets to a
 * PacketUtilities instance and posting any non-null result to mAppHandler. setRunning(true) must
 * come before start, because Connect stops at once while bRunning is false.
 */
package com.normelor.receive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NormeLorListenSnapshotDataThread extends Thread{	
	public final int TARGET_UDP_PORT = 50035;
	public int SOURCE_UDP_PORT = 50035;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;
	
	public boolean bRunning = false;	
	Handler mHandler = null; // handler for the main thread
	Handler mAppHandler = null; //  handler for APP
	String strResult = null;
	public int mDeviceCount = 0;
	int i = 0;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	
	boolean mbGetFirstPacket = false;
	int ImageCount = 0;
	DatagramPacket send_packet,packet;
	DatagramSocket datagramSocket;
	int packetIndex = 0;
	int tmp_packetIndex = 0;
	
	boolean fail_tag = false;
	
	int packetSize;
	byte[] mPayloadData = new byte[0x00080000];
	int mPayloadOffset = 0;
	int mJpegHdeaderLength = 589;	//485+8+96
	int mLastWidth = 0;
	int mLastHeight = 0;
	int mLastQP = 0;
	int miErrorCount = 0;
	
	boolean bmServiceFindDevice = false;
	int packet_index = 0;

	long PostFirstImageTime = 0;
	long StartListenTime = 0;
	
	/**
	 * The app handler is attached separately through setAppHandler, so images that arrive before
	 * that call are dropped.
	 */
	NormeLorListenSnapshotDataThread (Handler handler){
		mHandler = handler;
	}
	
	public void setAppHandler(Handler handler){
		mAppHandler = handler;
	}
	
	public void PostMessageToAPP (int MessageType)
	{		
		if (mAppHandler == null ) 
			return;
		Log.d("Message", "Listen Data:" + MessageType);
		Message message = mAppHandler.obtainMessage(MessageType);
		mAppHandler.sendMessage(message);
	}	  
    
	/**
	 * With no app handler the image is logged and discarded, not queued; otherwise it travels in a
	 * MSG_GET_SNAPSHOT_BUFFER message under the Bundle key "SnapshotBuffer".
	 */
	public void PostImageToAPP(byte[] data)
	{
		if (mAppHandler == null ) 
		{
			Log.d("Message", "Listen Data: Waiting ...");
			return;	
		}
				
		Message	message = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_SNAPSHOT_BUFFER);		
         
		Bundle b = new Bundle();
		b.putByteArray("SnapshotBuffer",data);
         
		message.setData(b);
		mAppHandler.sendMessage(message);			
	}
	
	/**
	 * Stays -1 until the first successful Connect, which binds an ephemeral port; later Connect
	 * calls bind that same port again.
	 */
	int port = -1;
	public void PostPortMessage(int inport)	{	
		
		if (mHandler == null ) 
			return;		
		Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_CMD1_PROT);		
         
		Bundle b = new Bundle();
		b.putInt("port",inport);	
		message.setData(b);
		
		mHandler.sendMessage(message);				
	}
	
	public void setRunning (boolean bRun){
		bRunning = bRun;
	}
	
	public int getSocketPort(){
		if (datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	
	/**
	 * Makes up to three attempts, sleeping 50 ms after each SocketException, and returns false
	 * early if bRunning is cleared. The port is posted before it is stored, so the listener learns
	 * it on every successful connect.
	 */
	public boolean Connect()
	{		
		boolean bSuccess = false;
		mErrorCode = 1;
		for (int retry = 0; retry < 3; retry++) {
			if (bRunning == false)
				break;

			//create a new socket
			try {
				if (port == -1)
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);
				//set timeout time
				datagramSocket.setSoTimeout(3000); //timeout 3 second 				
				
				bSuccess = true;		
				PostPortMessage(datagramSocket.getLocalPort());
				port = datagramSocket.getLocalPort();	
				
				break;
				
			} catch (SocketException e) { // Port ocupado
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		Log.d("avery", "===================== NormeLorListenSnapshotDataThread Connect is AAAAAAAAAAAAAAA :" + bSuccess);
		if(bSuccess == false){
			Log.d("avery", "NormeLorListenSnapshotDataThread Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
		}
		return bSuccess;
		
	}
	
	public static long FPS_MAX_INTERVAL = 1000000000;
	
	public void run() {
			
		//create a new socket
		byte[] bReceiveBuf = new byte[2048];
		
		PacketUtilities PU = new PacketUtilities();
		mPayloadOffset = 0;
		ImageCount = 0;
		mbGetFirstPacket = false;
		
		if(Connect()==false){
			bRunning = false;
			return;
		}
		 
		while (bRunning) {				
			packet = new DatagramPacket(bReceiveBuf, bReceiveBuf.length);
			if (packet == null) continue;
			try {
				//this method will be blocked until a packet is received or time out
				datagramSocket.receive(packet);
			} 
			catch (IOException e) { // exceptionS, including time out				
				// Timeouts and other receive errors are not reported; the loop just checks
				// bRunning again.
				continue;
			}		  	
		  	 
		  	byte[] state = packet.getData();
		  			  	
		  	// Byte 7 holds the mode and byte 8 the kind. Only mode UDP_MODE_SEND (0x80) with kind
		  	// 0x02 is passed on, and every other datagram is ignored.
		  	int iState = state[7]&0xff;
		  	int iPer = state[8]&0xff;
		  	
		  	
		  	if((iState == UDP_MODE_SEND) && (iPer == 0x02))
	  		{	  		
		  		byte[] dataOut = PU.setPacket(packet.getData(), packet.getLength());
		  		
		  		// A null result means no complete image is ready for this packet, so nothing is
		  		// posted.
		  		if(dataOut != null)
		  		{
		  			ImageCount++;		  			
		  			PostImageToAPP(dataOut);
		  		}
		  	}	  			  				
		  	packet=null;
		}	
		
		if (datagramSocket != null)
		{
			datagramSocket.close();
		}
	}	
}
