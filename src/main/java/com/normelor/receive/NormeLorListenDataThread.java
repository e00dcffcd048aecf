/*
 * Receives image data over UDP and passes each datagram to PacketUtilities.setPacket. Whenever
 * that returns an array, the array goes to mAppHandler as a stream frame or a snapshot, chosen by
 * byte 18. Connect needs bRunning already true; it posts MSG_CONNECT_INIT, the bound port and, if
 * binding fails, MSG_CONNECT_FAIL to mHandler. The image that first brings ImageCount to 1 also
 * triggers the resolution posts. Two consecutive failed or empty receives, about 6 seconds with
 * the 3 s timeout, end the thread with a failure message.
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

public class NormeLorListenDataThread extends Thread {
	public int SOURCE_UDP_PORT = 50005;
	public final int TARGET_UDP_PORT = 30864;	
	
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    
    public final int UDP_MODE_IMAGE 	= 0x40;
    public final int UDP_MODE_MESSAGE 	= 0x41;
    public final int UDP_MODE_RESPONE 	= 0x42;
    
    public boolean bRunning = false;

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
	byte[] mPayloadData = new byte[512*1024];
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
	
	/**
	 * Refreshed from offset 7 of every stream packet, but posted only when the first image of a
	 * run completes.
	 */
	byte[] v_resolution = new byte[4];
	
	/**
	 * Stays -1 until the first successful bind, then keeps the bound port so a later Connect binds
	 * it again.
	 */
	int port = -1;
	
	NormeLorListenDataThread(Handler Handle){
		mHandler = Handle;
	}

	public void setAppHandler(Handler Handle){
		mAppHandler = Handle;
	}

	/**
	 * No null check: Connect calls this first, so mHandler must be non-null before run starts.
	 */
	public void PostMessage(int MessageWhat) {
    	Message message = mHandler.obtainMessage(MessageWhat);
		mHandler.sendMessage(message);
    }
	
	public void PostPortMessage(int port) {
		if(mHandler == null)
			return;
		
    	Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_VIDEO_PROT);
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
	
	/**
	 * Frames that complete before setAppHandler supplies a handler are logged and dropped, not
	 * queued.
	 */
	public void PostImageToAPP(byte[] data) {
		if(mAppHandler == null)
		{
			Log.d("Message","Listen Data: Waiting ...");
			return;
		}
		
    	Message message = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_IMAGE_BUFFER);
    	Bundle bundle = new Bundle();
    	bundle.putByteArray("JEPGBuffer", data);
		message.setData(bundle);
		
		mAppHandler.sendMessage(message);
    }

	/**
	 * Logs each of the four bytes, so data must hold at least four, then sends them under the key
	 * Resolution with MSG_GET_RESOLUTION.
	 */
	public void PostResolutionToAPP(byte[] data) {
		if(mAppHandler == null)
		{
			Log.d("Message","Listen Data: Waiting ...");
			return;
		}
		
		Log.d("Message","resolution[0] = " + data[0]);
		Log.d("Message","resolution[1] = " + data[1]);
		Log.d("Message","resolution[2] = " + data[2]);
		Log.d("Message","resolution[3] = " + data[3]);
		
    	Message message = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_RESOLUTION);
    	Bundle bundle = new Bundle();
    	bundle.putByteArray("Resolution", data);
		message.setData(bundle);
		
		mAppHandler.sendMessage(message);
    }
	
	public void PostSnapshotToAPP(byte[] data) {
		if(mAppHandler == null)
		{
			Log.d("Message","Listen Data: Waiting ...");
			return;
		}
		
    	Message message = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_SNAPSHOT_BUFFER);
    	Bundle bundle = new Bundle();
    	bundle.putByteArray("SnapshotBuffer", data);
		message.setData(bundle);
		
		mAppHandler.sendMessage(message);
    }
	

    /**
     * Clearing the flag stops run only once the blocking receive returns or times out, within
     * about 3 seconds.
     */
    public void setRunning(boolean flag) {
        bRunning = flag;                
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
	 * Up to three bind attempts 50 ms apart, made only while bRunning is true. On success the
	 * socket gets a 3000 ms timeout and its port is posted to mHandler and stored in port.
	 */
	public boolean Connect()
	{
		boolean status = false;
		mErrorCode = NormeLorMSG.MSG_CONNECT_INIT;
		
		PostMessage(mErrorCode);
		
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
        	PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
        }
        
        Log.d("SendHB", "===================== NormeLorListenDataThread Connect is ZZZZZZZZZZZZZZZZZ :" + status);
        
		if(!status)
        {
        	Log.d("SendHB", "Connection is fail fail fail fail fail!! ZZZZZZZZZZZZZZZZZ");
        }
        
        
		return status;
	}

	@Override
	public void run() {
        // Datagrams longer than 2048 bytes are cut to this size by receive.
        byte[] message = new byte[2048];
        PacketUtilities pUtils = new PacketUtilities();
        // Resets per-run state, so the resolution is posted again for the first image and the
        // first sender is recorded again.
        mPayloadOffset = 0;
        ImageCount = 0;
        mbGetFirstPacket = false;
        
    	
    	if(!Connect())
    	{
    		bRunning = false;
    		return;
    	}
        
        while (bRunning) {
             packet = new DatagramPacket(message, message.length);

             if(packet!=null){
                   try {
                         datagramSocket.receive(packet);                         
 						// Any datagram with data clears the count, so only consecutive failures
 						// add up to the limit.
 						if(packet.getLength()>0)
 						{
 							miErrorCount = 0;
 						}
 						else if(packet.getLength() == 0)
 						{
 							Log.d("Time","Get Dat Timout!");
 							// An empty datagram counts as a failure just like a timeout.
 							miErrorCount += 1;
 							
 		                    if(miErrorCount >= 2 && bRunning)
 		                    {
 		                        // MSG_GET_IMAGE_FAIL is posted if any datagram has arrived in this
 		                        // run, MSG_GET_DATA_TIMEOUT if none ever did.
 		                        if(mbGetFirstPacket)
 		                        {
 		                        	PostMessage(NormeLorMSG.MSG_GET_IMAGE_FAIL);
 		                        }
 		                        else
 		                        {
 		                        	PostMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
 		                        }
 		                        
 		                        bRunning = false;	
 		                        break;
 		                     
 		                    }
 						}
 						
 						if(mbGetFirstPacket==false)
                        {
                            // The sender address is taken from the first datagram only, as a
                            // string.
                            DeviceIP = packet.getAddress().toString();
                            mbGetFirstPacket = true;                  
                        }                         
                   }catch (IOException e) {
                	    e.printStackTrace();
                	    
                	    // A timeout after 3000 ms throws here. Below the limit, continue skips
                	    // parsing, since the buffer holds nothing new.
                	    miErrorCount += 1;
                		
	                    if(miErrorCount >= 2 && bRunning)
	                    {
	                        if(mbGetFirstPacket)
	                        {
	                        	PostMessage(NormeLorMSG.MSG_GET_IMAGE_FAIL);
	                        }
	                        else
	                        {
	                        	PostMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
	                        }
	                        
	                        bRunning = false;	
	                		break;
	                    }
	                    
	                    continue;
                   }
                    
                   if (packet!=null){                   
                	byte[] Data=packet.getData();    

                	// Byte 18 tells a stream frame (0) from a snapshot (1)
                	if((Data[18] & 0xFF) == 0) 
                	{
        	    		   // The resolution bytes are copied before setPacket, so they come from
        	    		   // the latest frame packet rather than from a completed image.
        	    		   System.arraycopy(Data, 7, v_resolution, 0, 4);
                	       // setPacket gets the whole backing array plus the received length. A
                	       // null result means there is nothing to post for this datagram.
                	       final byte[] array = pUtils.setPacket(packet.getData(),packet.getLength());
						if(array != null)
						{
		                    ImageCount += 1; 
		                    PostImageToAPP(array);
		                    
		                    // ImageCount starts at 0 in each run, so the resolution goes out at
		                    // most once per run. A bare message goes to mHandler and the four
		                    // bytes go to mAppHandler.
		                    if(ImageCount==1)
		                    {
		                        PostMessage(NormeLorMSG.MSG_GET_RESOLUTION);		                        
		                        PostResolutionToAPP(v_resolution);
		                    }
						}
                	}
                	else if((Data[18] & 0xFF) == 1) 
                	{
                	       final byte[] array = pUtils.setPacket(packet.getData(),packet.getLength());
						if(array != null)
						{
		                    // Snapshots advance the same ImageCount that the frame branch tests
		                    // before posting the resolution.
		                    ImageCount += 1;                     
		                    PostSnapshotToAPP(array);
						}
                	}
                	
    	    }
                   packet = null;
           }      
           
             
  	}      
        Log.d("steven","packet length is ===> thread stop !!");
		// Reached by both the failure breaks and a cleared bRunning, so the socket is closed on
		// each way out of the loop.
		if (datagramSocket!=null) datagramSocket.close();    
  }
}
