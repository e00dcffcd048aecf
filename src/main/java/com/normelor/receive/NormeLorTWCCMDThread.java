/*
 * Opens a UDP socket toward the camera host, sends framed commands to port 50035 and waits for one
 * framed reply, handing its payload to a Handler. run calls Connect, which resolves the host and
 * binds a socket. It then loops on receive until a datagram arrives, checks its header, and posts
 * either the payload or a wrong-data code before closing the socket. writeTWCCmd builds the same
 * 8-byte header and sends through the socket and address that Connect set up, so it can only
 * succeed between a successful Connect and the socket close. setRunning(true) must come before
 * start, or Connect gives up at once.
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

public class NormeLorTWCCMDThread extends Thread
{
	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;
	public final int UDP_MODE_SEND = 128;
	public final int UDP_MODE_ACK = 129;
	public final int UDP_MODE_IMAGE = 64;
	public final int UDP_MODE_MESSAGE = 65;

	public boolean      bRunning = false;
	Handler				mHandler = null;
	String 				strResult = null;
	InetAddress         mSenderAddress = null;
	InetAddress         mReceiverAddress = null;
	String mstrHostName = NormeLorMSG.CAMERA_HOST;

	DatagramSocket      datagramSocket;
	DatagramPacket      packet;
	boolean             mbBroadcast = false;

	int                 counter = 0;
	int                 mSendLen = 0;
	int                 mErrorCode = 0;
	int 				packet_index = 0;
	int 				miTryCount = 0;
	/**
	 * Until Connect succeeds this is 50035. After that it holds the local port.
	 */
	int 				port = TARGET_UDP_PORT;
	/**
	 * Sequence number written into byte 2 of each outgoing command; it advances only after a
	 * successful send and wraps from 255 to 0.
	 */
	int 				mPacketIndex = 0;
	int					miErrorCount = 0;
	/**
	 * Receive buffer; a longer datagram is cut to 2048 bytes.
	 */
	byte [] 			buffer = new byte[2048];

	NormeLorTWCCMDThread(Handler h)
	{
		mHandler = h;
		mPacketIndex = 0;
	}

	public void PostMessage(int nMessage)
	{
		Message message = mHandler.obtainMessage(nMessage);
		mHandler.sendMessage(message);
	}

	public void PostPortMessage(int nPort)
	{
		if ( mHandler == null )
			return;

		Message message = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_CMD1_PROT);
		Bundle bundle = new Bundle();
		bundle.putInt("port",nPort);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	public void PostDataToAPP(byte [] mData)
	{
		if ( mHandler == null )
			return;

		Message message = mHandler.obtainMessage(NormeLorMSG.MSG_GET_TWC_DATA);
		Bundle bundle = new Bundle();
		bundle.putByteArray("TWCData", mData);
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
	 * Returns false without sending when cmd plus the header exceeds 256 bytes, or when the send
	 * throws. For a 4-byte cmd the packet is 12 bytes and byte 4 holds 12.
	 */
	public boolean writeTWCCmd(byte [] cmd)
	{
		int mindex = mPacketIndex;
		int totalsize = cmd.length + 8;
		if(totalsize > 256)
		{
			return false;
		}
		// 8 byte header: version, command, sequence, reserved, total size, reserved, sub command (2 bytes)
		byte[] CommandContent = new byte[totalsize];
		CommandContent[0] = 0;
		CommandContent[1] = (byte)0x0f;
		CommandContent[2] = (byte)mindex;
		CommandContent[3] = (byte)0x00;
		CommandContent[4] = (byte)(totalsize);
		CommandContent[5] = (byte)0x00;
		CommandContent[6] = (byte)0x40;
		CommandContent[7] = (byte)0x33;
		System.arraycopy(cmd,0,CommandContent,8,cmd.length);

		DatagramPacket packet = new DatagramPacket(CommandContent, CommandContent.length, mReceiverAddress, TARGET_UDP_PORT);
		try
		{
			datagramSocket.send(packet);
			mPacketIndex++;
			if(mPacketIndex == 256)
			{
				mPacketIndex = 0;
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public void setbuffer(byte [] mBuffer)
	{
	}

	/**
	 * Makes up to three attempts. If the system-chosen port cannot be bound, it scans ports 10000
	 * to 64999 and keeps the first that binds. Only an unresolved host or a scan that finds no
	 * free port moves on to the next attempt.
	 */
	public boolean	Connect()
	{
		boolean bConnect = false;
		int 	nLoop = 0;
		while ( nLoop < 3 )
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
				datagramSocket = new DatagramSocket( );
				datagramSocket.setSoTimeout(3000);
				bConnect = true;
				PostPortMessage(datagramSocket.getLocalPort());
				port = datagramSocket.getLocalPort();
				bConnect = true;
				break;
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

				// fall back to the first free port in a fixed range
				for(int i = 10000; i < 65000; i++)
				{
					try
					{
						datagramSocket = new DatagramSocket(i);
						datagramSocket.setSoTimeout(3000);
						bConnect = true;
						PostPortMessage(datagramSocket.getLocalPort());
						port = datagramSocket.getLocalPort();
						bConnect = true;
						break;
					}
					catch(SocketException es)
					{
						es.printStackTrace();
					}
				}
				if ( bConnect )
					break;
			}
			nLoop++;
		}

		if ( bConnect == false )
		{
			Log.d("log", "TWCCmd Connection is fail!");
		}
		return bConnect;
	}

	@Override
	public void run()
	{
		if(Connect() == false)
		{
			PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
			return;
		}

		PostMessage(NormeLorMSG.MSG_TWC_CONNECT_SUCCESS);
		miErrorCount = 0;
		// A receive timeout after 3 s, or any other I/O error, re-posts the connect-success code
		// and waits again. The loop exits after the first datagram that arrives, whatever its
		// content.
		while (bRunning == true)
		{
			Log.d("Dana", "TWC Thread ...");
			packet = new DatagramPacket(buffer, buffer.length);
			if ( packet == null )
				continue;
			try
			{
				datagramSocket.receive(packet);
				Log.d("Dana", "Receive TWC data ...");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				PostMessage(NormeLorMSG.MSG_TWC_CONNECT_SUCCESS);
				continue;
			}

			byte [] received = packet.getData();
			// Datagrams shorter than the 8-byte header are dropped without any message.
			if (received == null || received.length > 2048 || received.length <= 0 || packet.getLength() < 8)
			{
			}
			else
			{
				// Bytes 6 and 7 must match the sub command 0x40 0x33 that writeTWCCmd also sends.
				if((received[6] == 0x40) &&(received[7] == 0x33))
				{
					// pass the payload after the header to the handler
					byte[] mData = new byte[packet.getLength() - 8];
					System.arraycopy(received,8,mData,0,(packet.getLength() - 8));
					PostDataToAPP(mData);
				}
				else
				{
					/*
					 * unexpected sub command: drop the data and notify the handler.
					 * */
					PostMessage(NormeLorMSG.MSG_GET_TWC_WRONG_DATA);
				}
			}
			break;
		}

		if ( datagramSocket != null )
			datagramSocket.close();
	}
};
