/*
 * Coordinates connecting with retries. connect either reports success at once, makes a first
 * attempt through the subclass's doConnect, or queues the request for a retry already under way. A
 * failed first attempt starts a ConnectRetryTask, which pulls requests through advanceRequest and
 * sleeps in waitBackoff. The lock guards the listener list, both requests and the backoff
 * condition. Each notifyListeners call delivers one outcome and empties the list, so a listener
 * hears about one result only.
 */
package com.tapjoy.internal;

import android.app.Application;
import android.content.Context;

import com.tapjoy.TJConnectListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TapjoyConnectAutoRetry
{
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition retryCondition = lock.newCondition();

	private volatile RetryState state = RetryState.STOPPED;
	private final LinkedList listeners = new LinkedList();
	private ConnectParams activeRequest;
	private ConnectParams pendingRequest;

	ConnectRetryTask retryTask;
	/**
	 * Next backoff wait in milliseconds; ConnectRetryTask grows it, and resetBackoff and an early
	 * wake-up in waitBackoff set it back to 1000.
	 */
	long backoffMillis = 1000L;

	protected abstract boolean doConnect(Context context, String sdkKey, Hashtable connectFlags, TJConnectListener listener);

	public boolean isConnected()
	{
		return this.state == RetryState.CONNECTED;
	}

	public boolean connect(Context context, String sdkKey, Hashtable connectFlags, TJConnectListener listener)
	{
		this.lock.lock();

		try
		{
			if(listener != null)
			{
				this.listeners.addLast(AndroidListenerProxy.newProxyInstance(listener, TJConnectListener.class));
			}

			// Any context that is not the Application is swapped for its application context
			// before being stored in the request.
			ConnectParams request = new ConnectParams(this, !(context instanceof Application)?context.getApplicationContext():context, sdkKey, connectFlags);
			RetryState current = this.state;

			switch(current)
			{
				case CONNECTED:
					this.notifyListeners(true);
					return true;
				case STOPPED:
					this.activeRequest = request;
					if(this.doConnect(request.context, request.sdkKey, request.connectFlags, new TJConnectListener()
					{
						// Callback for the first attempt.
						public final void onConnectSuccess()
						{
							setState(RetryState.CONNECTED);
							notifyListeners(true);
						}

						public final void onConnectFailure()
						{
							retryTask = new ConnectRetryTask(TapjoyConnectAutoRetry.this);
							retryTask.start();
							notifyListeners(false);
						}
					})) {
						this.setState(RetryState.TRYING);
						return true;
					}

					// When doConnect refuses to start, waiting listeners are dropped without any
					// callback and the caller only sees false.
					this.listeners.clear();
					return false;
				case TRYING:
				case RETRYING:
					// A newer pending request replaces an older one; advanceRequest promotes it to
					// active on the retry task's next pass.
					this.pendingRequest = request;
					return true;
				case BACKOFF:
					this.pendingRequest = request;
					// Signalling the condition cuts a current waitBackoff short, so the queued
					// request is tried without waiting out the delay.
					this.resetBackoff();
					return true;
				default:
					this.setState(RetryState.STOPPED);
					return false;
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	final RetryState getState()
	{
		return this.state;
	}

	final void setState(RetryState state)
	{
		this.lock.lock();

		try
		{
			this.state = state;
		}
		finally
		{
			this.lock.unlock();
		}

	}

	final ConnectParams advanceRequest()
	{
		this.lock.lock();

		ConnectParams request;
		try
		{
			if(this.pendingRequest != null)
			{
				this.activeRequest = this.pendingRequest;
				this.pendingRequest = null;
			}

			request = this.activeRequest;
		}
		finally
		{
			this.lock.unlock();
		}

		return request;
	}

	final void notifyListeners(boolean state)
	{
		this.lock.lock();
		ArrayList l;
		try
		{
			if(this.listeners.size() == 0)
			{
				return;
			}

			// Listeners are copied and cleared under the lock but called after it is released, so
			// a listener added during the callbacks waits for the next outcome.
			l = new ArrayList(this.listeners);
			this.listeners.clear();
		}
		finally
		{
			this.lock.unlock();
		}

		Iterator i = l.iterator();

		while(i.hasNext())
		{
			TJConnectListener listener = (TJConnectListener)i.next();
			if(state)
			{
				listener.onConnectSuccess();
			}
			else
			{
				listener.onConnectFailure();
			}
		}

	}

	final void resetBackoff()
	{
		this.lock.lock();

		try
		{
			this.backoffMillis = 1000L;
			this.retryCondition.signal();
		}
		finally
		{
			this.lock.unlock();
		}

	}

	final boolean waitBackoff(long timeout)
	{
		this.lock.lock();

		try
		{
			this.setState(RetryState.BACKOFF);
			// await returns true only when resetBackoff signalled before the timeout; a timeout or
			// interrupt leaves backoffMillis as the caller set it, and the method returns false in
			// every case.
			if(this.retryCondition.await(timeout, TimeUnit.MILLISECONDS))
			{
				this.backoffMillis = 1000L;
			}

			return false;
		}
		catch (InterruptedException e)
		{
			return false;
		}
		finally
		{
			this.setState(RetryState.RETRYING);
			this.lock.unlock();
		}
	}
}
