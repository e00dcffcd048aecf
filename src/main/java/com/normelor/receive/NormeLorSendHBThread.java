/*
 * Sends a 25-byte heartbeat datagram to the host given to the constructor about every 100 ms until
 * bRunning is cleared. The packet carries a wrapping counter in byte 2 and seven port numbers at
 * bytes 11 to 24, each stored as two bytes with the low byte first. The constructor fills in
 * defaults and the setters replace them. Connect writes the socket's own local port into the pair
 * that setRxWakeupPort sets. A failed Connect and long runs of failed sends are reported through
 * the handler.
 */
package com.normelor.receive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NormeLorSendHBThread extends Thread {
	// 與Server端連線
	DatagramSocket datagramSocket = null;
	DatagramPacket packet = null;
	
	public final int SOURCE_UDP_PORT = 50025;
    public final int TARGET_UDP_PORT = 50025;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	/**
	 * Must be true before start: Connect makes no attempt while it is false, and run then posts
	 * MSG_CONNECT_FAIL.
	 */
	public boolean bRunning = false;
	Handler mHandler = null;

	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = null;

	boolean mbBroadcast = false;
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	byte [] buffer = {0, 0x0f, 0, 0,
		    0x19, 0, 0x40, 0x30,
		    0, 0x55, (byte)0xaa, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0
		};

	/**
	 * Uses mHandler without a null check, so it needs a handler from the constructor.
	 */
	public void PostMessage(int what)
	{
		Log.d("Message", "SendHB :"+ what);
		Message ms = mHandler.obtainMessage(what);
		mHandler.sendMessage(ms);
	}

	/**
	 * Posts MSG_SEND_RXWAKEUP_PROT with the port under "port"; it does nothing without a handler.
	 */
	public void PostPortMessage(int port)
	{
		if(mHandler == null)
			return;
		Message ms = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_RXWAKEUP_PROT);
		Bundle data = new Bundle();
		data.putInt("port", port);
		ms.setData(data);
		mHandler.sendMessage(ms);
	}

	NormeLorSendHBThread(Handler handler, boolean broadcast, String strHost)
	{
		mHandler = handler;
		mstrHostName = strHost;
		mbBroadcast = broadcast;

		// Every heartbeat sends the whole array, 25 bytes.
		mSendLen = buffer.length;
		// Default ports, low byte first, e.g. bytes 11/12 = 0x55, 0xc3 give port 0xc355 (50005).
		buffer[12] = (byte)0xc3;
		buffer[11] = 0x55;
		buffer[14] = (byte)0xc3;
		buffer[13] = 0x56;
		buffer[16] = (byte)0xc3;
		buffer[15] = 0x57;
		buffer[18] = (byte)0xc3;
		buffer[17] = 0x5f;
		buffer[20] = (byte)0xc3;
		buffer[19] = 0x69;
		buffer[22] = (byte)0xc3;
		buffer[21] = 0x73;
		buffer[24] = (byte)0xc3;
		buffer[23] = 0x74;
	}

	public void setRunning(boolean run)
	{
		bRunning = run;
	}

	public int getSocketPort()
	{
		if(datagramSocket == null)
			return -1;
		return datagramSocket.getLocalPort();
	}
	
	/**
	 * Each setter writes a port low byte first into its pair, and bits above 16 are dropped. For
	 * example, 4660 (0x1234) gives byte 11 = 0x34 and byte 12 = 0x12. The change goes out with the
	 * next heartbeat, since run sends this same array on every pass.
	 */
	public void setVideoPort(int port)
	{
		buffer[12] = (byte) ((port >> 8) & 0xff);
		buffer[11] = (byte) (port & 0xff);
	}
	
	public void setAudio1Port(int port)
	{
		buffer[14] = (byte) ((port >> 8) & 0xff);
		buffer[13] = (byte) (port & 0xff);
	}

	public void setAudio2Port(int port)
	{
		buffer[16] = (byte) ((port >> 8) & 0xff);
		buffer[15] = (byte) (port & 0xff);
	}

	public void setTxWakeupPort(int port)
	{
		buffer[18] = (byte) ((port >> 8) & 0xff);
		buffer[17] = (byte) (port & 0xff);
	}

	public void setRxWakeupPort(int port)
	{
		buffer[20] = (byte) ((port >> 8) & 0xff);
		buffer[19] = (byte) (port & 0xff);
	}

	public void setCmd1Port(int port)
	{
		buffer[22] = (byte) ((port >> 8) & 0xff);
		buffer[21] = (byte) (port & 0xff);
	}

	public void setCmd2Port(int port)
	{
		buffer[24] = (byte) ((port >> 8) & 0xff);
		buffer[23] = (byte) (port & 0xff);
	}

	/**
	 * Up to three attempts with 50 ms pauses, stopping early if bRunning is false. The socket
	 * takes any free local port, and that port replaces the default at bytes 19 and 20, so each
	 * heartbeat carries this socket's own port.
	 */
	public boolean Connect()
	{
		boolean bConnect = false;
		for(int i = 0; i < 3 && bRunning; i++) {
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
				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(3000);
				bConnect = true;
                setRxWakeupPort(datagramSocket.getLocalPort());
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				Log.d("SendHB", "Create DatagramSocket Fail ");
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		Log.d("SendHB", "===================== NormeLorSendHBThread Connect is CCCCCCCCC :" + bConnect);
		
		if(!bConnect)
		{
			Log.d("SendHB", "Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bConnect;
	}

	public void run(){
		
		mErrorCode = 0;

		// A failed Connect is reported as MSG_CONNECT_FAIL before the thread ends.
		if(!Connect())
        {
			PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
            return;
        }
		while(bRunning)
		{

			/* start talking to the server */ 
		    buffer[2] = (byte)packet_index;
		    packet_index++;
	    	if(packet_index == 256)
	    		packet_index = 0;

				if(mErrorCode == 0)
				{
					packet = new DatagramPacket(buffer, mSendLen,
							mReceiverAddress, TARGET_UDP_PORT); // 送過去
					
					if(packet != null)
					{
						try {
							datagramSocket.send(packet);
							miTryCount = 0;
						} catch (IOException e1) {
							e1.printStackTrace();
							// miTryCount counts failed sends in a row and is reset by any success.
							// Because the old value is compared, the 22nd failure in a row is the
							// first to post MSG_SEND_HEART_BIT_FAIL, and every later failure posts
							// it again.
							if(miTryCount++ > 20)
							{
								PostMessage(NormeLorMSG.MSG_SEND_HEART_BIT_FAIL);
								Log.d("SendHB", "Post MSG_SEND_HEART_BIT_FAIL !! ");
							}
						}
					}
				}
			
			try {
				// This pause sets the heartbeat rate. It also means setRunning(false) can take up
				// to about 100 ms to end the loop.
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.d("SendHB", "NormeLorSendHBThread ===> Stop !! ");
		// The socket is closed only after the loop ends.
		if(datagramSocket != null)
			datagramSocket.close();
	}
}
