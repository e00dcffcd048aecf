/*
 * Streams audio bytes over UDP in fixed 176-byte packets to the host named by mstrHostName. A
 * caller hands bytes to setBuffer, which raises bSending. Once Connect has resolved the host and
 * opened the socket, run takes that array, puts in front any bytes left from the previous round,
 * and cuts the result into 160-byte payloads. Each payload follows a 16-byte header whose byte 2
 * is a wrapping packet counter, and its bytes are swapped in pairs before sending.
 * setRunning(true) must come before start, because both Connect and the send loop stop when
 * bRunning is false.
 */
package com.normelor.receive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NormeLorSendAudioDataThread extends Thread {
	public final int SOURCE_UDP_PORT = 50007;
    public final int TARGET_UDP_PORT = 50007;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	// volatile, as run spins on both and must see each setBuffer and setRunning
	public volatile boolean bRunning = false;
	public volatile boolean bSending = false;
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
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	int miTryCount = 0;
	private AudioRecord audioRecord;
	private int bufferSizeInBytes = 0;
	private int audioSource = MediaRecorder.AudioSource.MIC; // 麥克風
	/*
	 * 设置音频的采样频率，每秒钟能够采样的次数，采样率越高，音质越高。 给出的实例是 44100、22050、11025
	 */
	private static int sampleRateInHz = 8000;
	/*
	 * 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
	 */
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	/*
	 * 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
	 */
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	byte buftmp = 0;
	/**
	 * Header template: its 16 bytes open every packet, with byte 2 overwritten by the packet
	 * counter before each copy.
	 */
	byte [] buffer = {0x00, (byte)0x0F, 0x00, 0x00,
		    (byte)0xB0, 0x00, 0x50, 0x34,
		    (byte)0x80, 0x3E, (byte)0xB9, 0x13,
		    (byte)0x76, (byte)0xA8, (byte)0xA9, 0x57};
	
	byte [] audio = null;
	boolean go  = false;
	/**
	 * tmpBuf is rebuilt for every packet: cleared from zeroBuf, then given the header, then the
	 * payload; 176 is the 16-byte header plus the 160-byte payload.
	 */
	byte[] tmpBuf= new byte[176],zeroBuf=new byte[176];//整頓封包回傳使用
	byte[] saveBuf = new byte[1048576];
	
	int total=0;
	int save = 0;
	BlockingQueue<byte[]> mAudioQueue = new ArrayBlockingQueue<byte[]>(0x100000);
	Handler mhPostAudio = new Handler();

	/**
	 * Unlike PostPortMessage, this uses mHandler without a null check, so it needs a handler from
	 * the constructor.
	 */
	public void PostMessage(int what)
	{
		Log.d("Message", "SendHB :"+ what);
		Message ms = mHandler.obtainMessage(what);
		mHandler.sendMessage(ms);
	}

	/**
	 * Reports the bound local port to the owner as MSG_SEND_AUDIO2_PROT, with the number under the
	 * Bundle key "port"; it does nothing when no handler was given.
	 */
	public void PostPortMessage(int port)
	{
		if(mHandler == null)
			return;
		Message ms = mHandler.obtainMessage(NormeLorMSG.MSG_SEND_AUDIO2_PROT);
		Bundle data = new Bundle();
		data.putInt("port", port);
		ms.setData(data);
		mHandler.sendMessage(ms);
	}

	NormeLorSendAudioDataThread(Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * Setting false ends run after the round in progress and closes the socket. Setting true must
	 * happen before start, or Connect gives up at once and run returns.
	 */
	public void setRunning(boolean run)
	{
		bRunning = run;
        Log.d("NormeLorLog", "Thread setRunning : Send Audio ...");
        for(int i = 0; i < 176; i++)
        {
        	zeroBuf[i] = 0;
        }
	}

	/**
	 * Returns -1 until Connect has opened a socket.
	 */
	public int getSocketPort()
	{
		if(datagramSocket == null)
			return -1;
		return datagramSocket.getLocalPort();
	}

	int mMicDataLength = 0;
	int mQueueSize = 0;
	/**
	 * Copies b so the caller may reuse its array; a null b throws. bSending takes the value of go,
	 * so setBuffer(false, b) stores data without sending it. A second call before run takes the
	 * data replaces the first copy, which is then never sent.
	 */
	public synchronized void setBuffer(boolean go, byte [] b)
	{
		audio  = new byte [b.length];
		System.arraycopy(b, 0,  audio, 0,  audio.length);
		bSending = go;
		this.go=true;
	}

	/**
	 * For example, a length of 320 gives a queue size of 6; a length of 0 throws
	 * ArithmeticException.
	 */
	public void SetMicReaderLength(int iLength)
	{
		mMicDataLength = iLength;
		mQueueSize = 1920 / mMicDataLength;
	}

	/**
	 * Tries up to three times, pausing 50 ms after a failed name lookup or socket bind, and stops
	 * early once bRunning is false. On success the socket binds to port if an earlier Connect set
	 * it, otherwise to any free port. That port is posted to the handler and saved in port, so a
	 * later Connect rebinds the same one.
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
				// The 3000 ms timeout applies only to receive calls, and this class only sends.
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
			Log.d("log", "Send Audio Thread : Connection send audio is fail fail fail fail fail!!");
		}
		return bConnect;
	}
	
	/**
	 * -1 means no port has been chosen yet; Connect replaces it with the bound port.
	 */
	int port = -1;
	/**
	 * Queues one audio array in mAudioQueue and raises bSending; put blocks while the queue is
	 * full.
	 */
	public class PostAudio implements Runnable {
		protected byte[] audio = null;

		public PostAudio(byte[] audio) {
			this.audio = audio;
		}

		@Override
		public void run() {
			try {
				bSending = true;
				mAudioQueue.put(audio);
				Log.d("NormeLorLog", "Record thread ==> put data !!" + mAudioQueue.size());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the tail of the last round that did not fill a 160-byte payload. The tail is always
	 * shorter than 160 bytes, so 2048 bytes are enough.
	 */
	int mRemainLength = 0;
	byte[] mRemainData = new byte[2048];
	/**
	 * Returns without notifying the handler when Connect fails; otherwise it starts with counter 0
	 * and no carried bytes.
	 */
	public void run()  
	{  		
		mErrorCode = 0;

		if(!Connect())
        {
            return;
        }
		mRemainLength = 0;
		packet_index = 0;
		buffer[2] = 0;
		while(bRunning)
		{
			if(bSending)
			{
				Log.d("NormeLorLog", "Send Audio Thread :  running ...");
				byte [] bufRemain = null;
				byte [] audio;
				// The round takes the data and clears the flag together, so a setBuffer made while
				// this round is sent starts the next one.
				synchronized(this)
				{
					audio = this.audio;
					bSending = false;
				}
		        // For example, 20 carried bytes and a 500-byte array make a 520-byte round: three
		        // packets take 480 bytes and 40 are carried on.
		        if(mRemainLength > 0)
		        {
		        	byte [] buf = new byte[mRemainLength + audio.length];
		        	System.arraycopy(mRemainData, 0, buf, 0, mRemainLength);
		        	System.arraycopy(audio, 0, buf, mRemainLength, audio.length);
					bufRemain = buf;
		        }
				else 
				{
					bufRemain = new byte[audio.length];
					System.arraycopy(audio, 0, bufRemain, 0, audio.length);
				}

				Log.d("NormeLorLog", String.format("Send Length %d, %d", mRemainLength,audio.length));
				int loop = 0;

				while(true)
				{
						int Datalength = 160;
						// bytes that don't fill a whole packet are kept for the next round
						if(loop + Datalength > bufRemain.length)
						{
							mRemainLength = bufRemain.length - loop;
							System.arraycopy(bufRemain, loop,  mRemainData, 0,  mRemainLength);
							break;
						}
				
						// The counter wraps from 255 to 0 just below, so byte 2 repeats every 256
						// packets.
						buffer[2] = (byte)packet_index;
						System.arraycopy(zeroBuf, 0,  tmpBuf, 0,  176);
						System.arraycopy(buffer, 0,  tmpBuf, 0,  16);
						System.arraycopy(bufRemain, loop,  tmpBuf, 16,  Datalength);
		                // Starting at 16 leaves the header as it is. Payload bytes 0x12, 0x34 go
		                // out as 0x34, 0x12, and the last pair swapped is bytes 174 and 175.
		                int index = 16;
		                // swap the byte order of each 16-bit sample
		                while(index < tmpBuf.length)
		                {
		                	buftmp = tmpBuf[index];
		                	tmpBuf[index] = tmpBuf[index+1];
		                	tmpBuf[index+1] = buftmp;
		                	index += 2;
		                }
						

						Log.d("NormeLorLog", String.format("Packet index : 0x%x", tmpBuf[2]));
		                packet_index++;
				    	if(packet_index == 256)
				    		packet_index = 0;

						loop += Datalength;
						// The same tmpBuf is reused for every packet. A failed send is only
						// printed and the packet is not retried.
						packet = new DatagramPacket(tmpBuf, 176,
								mReceiverAddress, TARGET_UDP_PORT);					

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
		}
		// Closing here frees the bound port once the loop has seen bRunning false between rounds.
		if(datagramSocket != null)
			datagramSocket.close();
	}  

 }
