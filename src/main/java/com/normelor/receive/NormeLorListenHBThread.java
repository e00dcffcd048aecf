/*
 * Waits on a UDP socket for a 12-byte heartbeat and reports its arrival to mHandler. Connect binds
 * the socket, posts the local port as MSG_SEND_TXWAKEUP_PROT and remembers it. run then receives
 * until a datagram tagged 0x0F at index 0 and 0x40 at index 6 appears, posts MSG_GET_HEART_BIT and
 * ends. Every tenth failed receive posts MSG_GET_HB_FAIL and forces a close and a rebind on the
 * same port. bRunning must be true before start.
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

public class NormeLorListenHBThread extends Thread {
	public int SOURCE_UDP_PORT = 50015;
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
	Handler mServiceHandler = null;
	String strResult = null;
	public int mDeviceCount = 0; 
	int i=0;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;	
	int mSendErrorCode = 0;		
	boolean mbSending = false;
	int mbFirstBring = 0;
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
	int mTimeout = 0;
    boolean bmServiceFindDevice = false;
    int packet_index = 0;
    int packetSize;
    int miErrorCount = 0;
    boolean mbGetHB = false;
    
	
	public static long FPS_MAX_INTERVAL = 1000000000;
	
	long start;
	long now;
	
	/**
	 * Stays -1 until the first bind, then keeps the port so each rebind in run reuses it.
	 */
	int port = -1;
	
	NormeLorListenHBThread(Handler Handle){
		mHandler = Handle;
	}

	/**
	 * Replaces the handler that receives the port, heartbeat-failure and heartbeat messages.
	 */
	public void setHandler(Handler Handle){
		mHandler = Handle;
	}
	
	public void PostPortMessage(int port) {
		if(mHandler == null)
			return;
		
    	Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_TXWAKEUP_PROT);
    	Bundle bundle = new Bundle();
    	bundle.putInt("port",port);
		message.setData(bundle);
		
		mHandler.sendMessage(message);	
    }

    public void ResetCount()
    {
        mbFirstBring = 0;
        ImageCount = 0;
    }	

    public void setDeviceState(boolean flag)
    {
        bmServiceFindDevice = flag;
     }	
    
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

	public void setPort(int port) {
		this.SOURCE_UDP_PORT = port;

	}
    
	/**
	 * Uses the shared field i as its counter and makes up to three attempts, sleeping 50 ms only
	 * after a failure. Because run calls it again on each pass while unconnected, a bind that
	 * keeps failing is retried about every 150 ms.
	 */
	public boolean Connect()
	{
		boolean status = false;
		
		for (i = 0; (i<3)&&bRunning; i++) {
            try {
            	 if(port == -1)
            		 datagramSocket = new DatagramSocket();
				else 
				{
					datagramSocket = new DatagramSocket(port);
				}
            	 
            	 datagramSocket.setSoTimeout(3000);
                
                status = true;
                Log.d("SendHB", "+++++ NormeLorListenHBThread Connect Successful !!");
                PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
                break;
            } catch (SocketException e) {
            	Log.d("SendHB", "--------------- NormeLorListenHBThread Connect Exception !!");
                e.printStackTrace();
            }
           try {
    	        sleep(50);
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
        }
        
        Log.d("SendHB", "===================== NormeLorListenHBThread Connect is BBBBBBBBBBB :" + status);
        
        if(!status)
        {
        	Log.d("SendHB", "Connection is fail fail fail fail fail!! BBBBBBBBBBB");
        }
        
		return status;
	}

	@Override
	public void run() {
        // Sized to the heartbeat; receive cuts any longer datagram to its first 12 bytes.
        byte[] message = new byte[12];
 
     	// Cleared at start so a heartbeat flag or failure count from an earlier run does not carry
     	// over.
     	miErrorCount = 0;
     	mbGetHB = false;
    	
    	
    	boolean bConnected = Connect();
        
    	while(bRunning)
    	{
    		if(!bConnected)
    		{
    			// The old socket still holds the remembered port, so it is closed first; otherwise
    			// binding that port again would fail.
    			if(datagramSocket!=null) datagramSocket.close();    
    			
    			bConnected = Connect();
    		}
    		else
    		{
            	Log.d("SendHB", "+++++ NormeLorListenHBThread Receive Loop !!");
                packet = new DatagramPacket(message, message.length);
    
    	        if(packet!=null){
    	             try {
    	                   datagramSocket.receive(packet);
    	                   Log.d("SendHB", "+++++ NormeLorListenHBThread Receive !!");
    	             }
    	             catch(IOException e)
    	             {
    	                e.printStackTrace();
    	                Log.d("SendHB", "--------------- NormeLorListenHBThread Exception !!");
    	                // With the 3000 ms timeout, ten failures are about 30 seconds without a
    	                // datagram. Non-heartbeat packets do not clear the count; only reaching 10
    	                // does.
    	                miErrorCount += 1;	                
                        if(miErrorCount >= 10 && bRunning){
                        	miErrorCount = 0;
                        	// mHandler is used without a null check here, so it must be set.
                        	Message message1 = mHandler.obtainMessage(NormeLorMSG.MSG_GET_HB_FAIL);
                    		mHandler.sendMessage(message1);
                    		
                    		// With bConnected false, the next pass closes the socket and calls
                    		// Connect again.
                    		bConnected = false;
                        }	                    
                        continue;
    	        	}
    	            
	                byte[] Data = packet.getData();
					if(Data != null && (Data.length == 12))
					{
						// Heartbeat tag: byte 0 is 0x0F and byte 6 is 0x40
						Log.d("SendHB", "+++++ NormeLorListenHBThread Parse Get HB !!");
						if((Data[0] == 0x0F) && (Data[6] == 0x40))
						{
							Log.d("SendHB", "+++++ NormeLorListenHBThread Get HB Tag !!");
							mbGetHB = true;
						}
					}
    	        }
    
	        	// mbGetHB is never cleared in the loop, so the first heartbeat ends the thread:
	        	// bRunning is cleared here and the socket is closed after the break.
	        	if(mbGetHB)
				{
					bRunning = false;
								
					Message message1 = mHandler.obtainMessage(NormeLorMSG.MSG_GET_HEART_BIT);
	            	
					mHandler.sendMessage(message1);							
					
					Log.d("Message", "Get Device HB IP Addr="+DeviceIP);		
					Log.d("SendHB", "+++++ NormeLorListenHBThread Get HB Successful !!");		
					break;
				}
    		}    		
     }    		      	
            
		if(datagramSocket!=null) datagramSocket.close();    
  }
}
