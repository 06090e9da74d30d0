/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.quavebex.lintangeati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
  }

}
