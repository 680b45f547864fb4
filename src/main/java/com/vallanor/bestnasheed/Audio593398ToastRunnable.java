package com.vallanor.bestnasheed;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio593398ToastRunnable implements Runnable
{
  final Audio593398 owner;

  Audio593398ToastRunnable(Audio593398 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
