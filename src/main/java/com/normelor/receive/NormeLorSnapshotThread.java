/*
 * Keeps a Handler reference, but run is empty, so the thread ends at once.
 */
package com.normelor.receive;

import android.os.Handler;

public class NormeLorSnapshotThread extends Thread
{
	Handler mHandler = null;

	NormeLorSnapshotThread(Handler h)
	{
		mHandler = h;
	}

	@Override
	public void run()
	{
	}
};
