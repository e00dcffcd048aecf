/*
 * Sends one of two 13-byte command datagrams to the host in mstrHostName about every 100 ms until
 * bRunning is cleared. setPreview picks video_buffer or buffer, and setbuffer patches four bytes
 * of video_buffer that go out from the next pass on. Both arrays share one wrapping counter
 * written to byte 2, so switching modes does not restart it. Connect binds the socket and posts
 * its port to the handler before the loop starts.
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

public class NormeLorSendSnapshotCMDThread extends Thread {
	// 與Server端連線
	DatagramSocket datagramSocket = null;
	DatagramPacket packet = null;
	
	public final int SOURCE_UDP_PORT = 50036;
    public final int TARGET_UDP_PORT = 50036;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	/**
	 * Must be true before start, or Connect makes no attempt and run posts MSG_CONNECT_FAIL.
	 */
	public boolean bRunning = false;
	Handler mHandler = null;

	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = NormeLorMSG.CAMERA_HOST;
	
	boolean mbBroadcast = false;
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	/**
	 * -1 means no port has been chosen yet; after the first successful Connect it holds the bound
	 * port, which later binds reuse.
	 */
	int port = -1;
	boolean is_preview = true;
	
	/**
	 * Sent while is_preview is false; run writes bytes 8 to 11 back to these same values before
	 * each send.
	 */
	byte[] buffer={0,15,0,0,12,0,64,52,(byte)0x80,2,(byte)0xE0,1,1};


	byte[] video_buffer={0,15,0,0,12,0,64,52,(byte)0xE0,1,0x10,1,00};
	//4 byte time value
	

	public void PostMessage(int what)
	{
		Log.d("Message", "SendHB :"+ what);
		Message ms = mHandler.obtainMessage(what);
		mHandler.sendMessage(ms);
	}

	/**
	 * Posts MSG_SEND_CMD2_PROT with the bound port under "port"; it does nothing without a
	 * handler.
	 */
	public void PostPortMessage(int port)
	{
		if(mHandler == null)
			return;
		Message ms = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_CMD2_PROT);
		Bundle data = new Bundle();
		data.putInt("port", port);
		ms.setData(data);
		mHandler.sendMessage(ms);
	}

	NormeLorSendSnapshotCMDThread(Handler handler)
	{
		mHandler = handler;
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


	//True = video
	//False = Snapshot
	public void setPreview(boolean bmode)
	{
		is_preview = bmode;
	}
	/**
	 * Copies the first four bytes of time into bytes 8 to 11 of video_buffer; time must hold at
	 * least four bytes or arraycopy throws. Only preview packets carry these bytes.
	 */
	public void setbuffer(byte [] time)
	{
		System.arraycopy(time, 0,  video_buffer, 8,  4);
	}
	
	public boolean isPreview( )
	{
		return is_preview;
	}

	/**
	 * Tries up to three times with 50 ms pauses, stopping early if bRunning is false. It binds to
	 * the saved port if there is one, otherwise to a free port, then posts the port and saves it.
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
				if(port == -1)
				{
					datagramSocket = new DatagramSocket();
				}
				else
				{
					datagramSocket = new DatagramSocket(port);
				}
				datagramSocket.setSoTimeout(3000);
				bConnect = true;
                PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		if(!bConnect)
		{
			Log.d("log", "send Snapshot cmd Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bConnect;
	}

	public void run()  
	{  
		mErrorCode = 0;

		if(!Connect())
        {
			PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
            return;
        }
		while(bRunning)
		{
			// is_preview is read again on every pass, so setPreview switches the command type
			// from the next packet on.
			if(is_preview) {
				/* start talking to the server */ 

				video_buffer[2] = (byte)packet_index;
				packet_index++;
				if(packet_index == 256)
					packet_index = 0;

				if(mErrorCode == 0)
				{
					packet = new DatagramPacket(video_buffer, video_buffer.length,
							mReceiverAddress, TARGET_UDP_PORT); // 送過去

					if(packet != null)
					{
						try {
							// Send errors are only printed; no count is kept and the loop goes on.
							datagramSocket.send(packet);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			else {
				/* start talking to the server */ 

				buffer[2] = (byte)packet_index;
				packet_index++;
				if(packet_index == 256)
					packet_index = 0;

				if(mErrorCode == 0)
				{
					// Because these four bytes are reset on every snapshot pass, any change to
					// them lasts only until the next send.
					buffer[8]=(byte) 0x80;
					buffer[9]=(byte) 0x02;
					buffer[10]=(byte) 0xE0;
					buffer[11]=(byte) 0x01;
					
					packet = new DatagramPacket(buffer, buffer.length,
							mReceiverAddress, TARGET_UDP_PORT); // 送過去

					if(packet != null)
					{
						try {
							datagramSocket.send(packet);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				
			}
			
			try {
				// This pause sets the command rate and how soon a cleared bRunning is seen.
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// The socket is closed only after the loop ends.
		if(datagramSocket != null)
			datagramSocket.close();
	}  
}
