/*
 * Sends one UDP datagram carrying a caller-supplied command to a named host on port 50035 from a
 * worker thread, and reports the outcome to a Handler. The constructor copies the command bytes.
 * run then calls Connect to resolve the host and open a socket, stamps a sequence byte into the
 * buffer and sends it, retrying on send errors. setRunning(true) must be called before start,
 * because Connect and the send loop both stop as soon as bRunning is false.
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

public class NormeLorSetChannelThread extends Thread
{
	public final int 	SOURCE_UDP_PORT = 50035;
	public final int 	TARGET_UDP_PORT = 50035;
	public final int    UDP_MODE_SEND = 128;
	public final int    UDP_MODE_ACK = 129;

	public boolean      bRunning = false;
	Handler				mHandler = null;
	String 				strResult = null;
	InetAddress         mSenderAddress = null;
	InetAddress         mReceiverAddress = null;
	String mstrHostName = null;

	DatagramSocket      datagramSocket;
	DatagramPacket      packet;
	/**
	 * Fixed 17-byte copy of the command; byte 2 is overwritten with the sequence number before
	 * each send.
	 */
	byte [] 			buffer = new byte[17];
	boolean             mbBroadcast = false;
	int                 copyIndex = 0;
	int                 mSendLen = 0;
	int                 mErrorCode = 0;
	int 				packet_index = 0;
	int 				miTryCount = 0;
	// udp socket port.
	int                 port = -1;

	/**
	 * Copies the first nLen bytes of mbuffer into buffer, so nLen may be at most 17 and at most
	 * mbuffer.length.
	 */
	NormeLorSetChannelThread(Handler h,boolean bBroadcast,String hostname,byte [] mbuffer,int nLen)
	{
		mHandler = h;
		mstrHostName = hostname;
		mbBroadcast = bBroadcast;
		mSendLen = nLen;
		copyIndex = 0;
		while (copyIndex < mSendLen)
		{
			buffer[copyIndex] = mbuffer[copyIndex];
			copyIndex++;
		}
	}

	public void PostMessage(int nMessage)
	{
		Log.d("Message","SetChannel :"+nMessage);
		Message message = mHandler.obtainMessage(nMessage);
		mHandler.sendMessage(message);
	}
	public void PostPortMessage(int nPort)
	{
		if(mHandler == null)
			return;
		Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_CMD1_PROT);
		Bundle bundle = new Bundle();
		bundle.putInt("port", nPort);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	public int  getSocketPort()
	{
		if ( datagramSocket == null )
			return -1;
		return datagramSocket.getLocalPort() ;
	}
	/**
	 * Makes up to three attempts, and a failed host lookup or socket creation sleeps 50 ms and
	 * counts as one. A port of -1 asks the system for any free port; after a success the bound
	 * port is kept, so a later call binds that same port.
	 */
	public boolean	Connect()
	{
		boolean bConnect = false;
		int 	nLoop = 0;
		while (nLoop < 3)
		{
			if ( bRunning == false )
				break;
			try
			{
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
				try
				{
					sleep(50);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				nLoop++;
				continue;
			}
			try
			{
				if(port == -1)
					datagramSocket = new DatagramSocket( );
				else
					datagramSocket = new DatagramSocket(port);
				datagramSocket.setSoTimeout(3000);
				bConnect = true;
				datagramSocket.setBroadcast(true);
				PostPortMessage(datagramSocket.getLocalPort() );

				port = datagramSocket.getLocalPort();
				return true;

			}
			catch (SocketException e)
			{
				e.printStackTrace();

				try
				{
					sleep(50);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
			nLoop++;
		}
		return bConnect;
	}

	@Override
	public void run()
	{
		mErrorCode = 0;
		if(Connect() == false)
		{
			PostMessage(NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL);
			return;
		}
		while (bRunning == true)
		{
			// The sequence byte runs from 0 to 255 and wraps: when packet_index is 255 the byte
			// sent is 0xFF, then the counter resets to 0.
			buffer[2] = (byte) (packet_index);
			packet_index++;
			// the sequence number is a single byte
			if(packet_index == 256)
			{
				packet_index = 0;
			}

			if ( mErrorCode == 0 )
				packet = new DatagramPacket(buffer, mSendLen, mReceiverAddress, TARGET_UDP_PORT);
			else
				break;
			if (packet != null)
			{
				try
				{
					Log.d("dana","Set Channel : send packet"+0);
					datagramSocket.send(packet);
					mErrorCode = NormeLorMSG.MSG_WIFI_SET_CHANNEL_OK;
					break;
				}
				catch (IOException e)
				{
					e.printStackTrace();

					// A failed send leaves mErrorCode at 0 and retries after 100 ms; the seventh
					// failure sets the fail code and ends the loop.
					miTryCount++;
					if ( miTryCount > 6 )
					{
						mErrorCode = NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL;
						break;
					}
				}
			}
			try
			{
				sleep(100);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
		}
		Log.d("dana","FragementDeviceSetup : PostErrorEmssage"+mErrorCode);

		// If the loop ended because bRunning went false before any send succeeded, the code posted
		// here is 0.
		PostMessage(mErrorCode);

		if ( datagramSocket != null)
			datagramSocket.close();
	}
};
