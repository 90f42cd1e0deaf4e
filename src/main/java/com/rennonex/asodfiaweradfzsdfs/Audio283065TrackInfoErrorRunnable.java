/*
 * Error outcome for an Audio283065 track info request. It holds only the screen, since no item is
 * needed, and the screen also serves as the toast's Context.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283065TrackInfoErrorRunnable implements Runnable
{
	private final Audio283065 outer;

	Audio283065TrackInfoErrorRunnable (final Audio283065 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run ()
	{
		// Only the progress dialog is removed and a long toast is shown. No track info dialog
		// opens.
		outer.removeDialog(3); // progress dialog
		Toast.makeText
		(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
		.show();
	}
}
