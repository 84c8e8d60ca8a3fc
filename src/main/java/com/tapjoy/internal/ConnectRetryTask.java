/*
 * Runs the background retry loop for TapjoyConnectAutoRetry. Each pass takes the newest request
 * from advanceRequest, calls doConnect, and blocks on a latch until the listener reports back; on
 * failure it notifies listeners and waits with a growing backoff. A connectivity-change receiver
 * stays registered for the whole loop and is unregistered in the finally block. onCancel sets
 * finished and resets the backoff, which wakes a sleeping waitBackoff and ends the loop after the
 * current pass. onFinish clears retry.retryTask only if it still points at this task.
 */
package com.tapjoy.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.tapjoy.TJConnectListener;

import java.util.concurrent.CountDownLatch;

final class ConnectRetryTask extends BackgroundTask
{
	private boolean finished;
	boolean connected;
	private Context context;
	final TapjoyConnectAutoRetry retry;
	private BroadcastReceiver connectivityReceiver =new ConnectRetryTask$2(this);

	ConnectRetryTask(TapjoyConnectAutoRetry retry)
	{
		this.retry = retry;
	}

	@Override
	protected final void onCancel()
	{
		this.finished = true;
		retry.resetBackoff();
	}

	@Override
	protected final void onStart()
	{
		retry.setState(RetryState.RETRYING);
	}

	@Override
	protected final void onFinish()
	{
		if(retry.retryTask == this)
		{
			retry.retryTask = null;
		}

		if(retry.getState() == RetryState.RETRYING)
		{
			retry.setState(RetryState.STOPPED);
		}
	}

	@Override
	protected final void runRetryLoop()
	{
		// The context of the current request is kept so the receiver is unregistered from the same
		// context it was registered with.
		this.context = this.retry.advanceRequest().context;
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.context.registerReceiver(this.connectivityReceiver, filter);

		try {
			while(!this.finished) {
				final CountDownLatch latch = new CountDownLatch(1);
				ConnectParams request = this.retry.advanceRequest();
				// A false return means no attempt was started: listeners get a failure and the
				// loop ends, with the finally block still unregistering the receiver.
				if(!retry.doConnect(request.context, request.sdkKey, request.connectFlags, new TJConnectListener()
				{
					// Records the outcome of this attempt. Either outcome releases the wait on latch.
					public final void onConnectSuccess()
					{
						connected = true;
						latch.countDown();
					}

					public final void onConnectFailure()
					{
						latch.countDown();
					}
				})) {
					retry.notifyListeners(false);
					return;
				}

				try {
					// An interrupt just ends the wait, and the connected flag is checked as it
					// stands.
					latch.await();
				} catch (InterruptedException e) {
				}

				if(this.connected) {
					this.retry.setState(RetryState.CONNECTED);
					this.retry.notifyListeners(true);
					return;
				}

				retry.notifyListeners(false);
				// back off exponentially, capped at one hour
				long delay = Math.max(retry.backoffMillis, 1000L);
				// The next wait is four times this one: 1000, 4000, 16000, 64000 ms and so on,
				// until it reaches 3600000.
				retry.backoffMillis = Math.min(delay << 2, 3600000L);
				retry.waitBackoff(delay);
			}
		} finally {
			unregisterConnectivityReceiver();
		}

	}

	private void unregisterConnectivityReceiver()
	{
		this.context.unregisterReceiver(this.connectivityReceiver);
	}

}
