package com.quavebex.lintangeati;

import android.widget.Toast;

/**
 * Run when a remote track's tags can't be read: the progress dialog goes and a toast says so.
 */
final class Audio612314_RemoteTagsFailure implements Runnable
{
    final Audio612314 owner;
    
    Audio612314_RemoteTagsFailure(final Audio612314 owner) {
        this.owner = owner;
    }
    
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
