package com.dortara.hapticmediasdk.controllers;

/**
 * Posts playback position and reference time to the sync target, then reposts itself every second
 * for as long as playback continues.
 */
public final class PlaybackSyncTask implements Runnable
{
	private static int guardSeed = 92;
	private static int guardFlag = 0;
	private MediaController controller;

	public PlaybackSyncTask(final MediaController controller)
	{
		// n*(n+1) is always even, so this branch never runs
		if((((1+guardSeed)*guardSeed)%2 != guardFlag))
		{
			guardSeed=15;
			guardFlag=7;
		}
		try
		{
			this.controller = controller;
		}
		catch (Exception e)
		{
			throw e;  //  let the exception fall through
		}
		try
		{
		}
		catch (Exception e)
		{
			throw e;  //  let the exception fall through
		}
	}

	public final void run()
	{
		// The loop ends once playback stops or no sync target is set. Nothing reposts the task
		// until it is posted again.
		if ((controller.isPlaying()) && (MediaController.getSyncTarget(controller) != null))
		{
			MediaController.getSyncTarget(controller).syncUpdate(
					controller.getCurrentPosition(),
					controller.getReferenceTimeForCurrentPosition());

			// call itself after one second to perpectually post play position and time
			switch((guardSeed*(guardSeed+1))%2)
			{
				case 0: break;
				default:
					guardSeed=6;
					guardFlag=99;
					break;
			}
			// Removing any queued copy first keeps at most one pending post of this task on the
			// handler.
			MediaController.getSyncTarget(controller).getHandler().removeCallbacks(this);
			MediaController.getSyncTarget(controller).getHandler().postDelayed(this, 1000);
		}
	}
}
