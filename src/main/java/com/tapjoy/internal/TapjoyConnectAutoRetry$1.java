package com.tapjoy.internal;

import com.tapjoy.TJConnectListener;

/**
 * Callback for the first attempt started by connect().
 */
final class TapjoyConnectAutoRetry$1 implements TJConnectListener
{
	final TapjoyConnectAutoRetry retry;

	TapjoyConnectAutoRetry$1(TapjoyConnectAutoRetry retry)
	{
		this.retry = retry;
	}

	public final void onConnectSuccess()
	{
		TapjoyConnectAutoRetry.access$2200(this.retry, RetryState.CONNECTED);
		TapjoyConnectAutoRetry.access$2300(this.retry, true);
	}

	public final void onConnectFailure()
	{
		// The retry task is created and started before listeners hear of the failure.
		this.retry.retryTask =new ConnectRetryTask(this.retry, (byte)0);
		this.retry.retryTask.start();
		TapjoyConnectAutoRetry.access$2300(this.retry, false);
	}
}
