package com.dortara.hapticmediasdk.controllers;

/**
 * Posts playback position and reference time to the sync target, then reposts itself every second
 * for as long as playback continues.
 */
public final class PlaybackSyncTask implements Runnable
{
	private MediaController controller;

	public PlaybackSyncTask(final MediaController controller)
	{
		this.controller = controller;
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
			// Removing any queued copy first keeps at most one pending post of this task on the
			// handler.
			MediaController.getSyncTarget(controller).getHandler().removeCallbacks(this);
			MediaController.getSyncTarget(controller).getHandler().postDelayed(this, 1000);
		}
	}
}
