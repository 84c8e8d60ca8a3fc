package com.tapjoy.internal;

import com.tapjoy.TJConnectListener;

import java.util.concurrent.CountDownLatch;

/**
 * Records the outcome of one retry attempt. Either outcome releases the loop waiting on latch.
 */
final class ConnectRetryTask$1 implements TJConnectListener
{
	final ConnectRetryTask owner;
	final CountDownLatch latch;

	ConnectRetryTask$1(ConnectRetryTask owner, CountDownLatch latch)
	{
		this.owner = owner;
		this.latch = latch;
	}

	public final void onConnectSuccess()
	{
		owner.connected = true;
		this.latch.countDown();
	}

	public final void onConnectFailure()
	{
		this.latch.countDown();
	}
}
