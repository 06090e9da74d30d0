/*
 * Soundboard playback service built on AudioService. onStartCommand maps the soundboard action
 * strings to the playback methods. A receiver registered in onCreate turns the
 * audio-becoming-noisy broadcast into a PAUSE command fed straight into onStartCommand. A PLAY
 * that arrives while already playing seeks back to zero before the inherited play runs. Audio
 * focus uses one cached AudioFocusRequest on API 26 and later and the music stream below that, and
 * focusState changes only when the listener reports success.
 */
package com.quavebex.lintangeati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  /**
   * Built once by buildFocusRequest and reused, so the request and the abandon calls pass the same
   * object.
   */
  protected AudioFocusRequest focusRequest = null;
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // The system sends this when output is about to get louder for the user, for example when a
      // headset is unplugged.
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        // pause the current stream (if allowed)
        Intent pauseIntent = new Intent("com.quavebex.lintangeati.soundboard.action.PAUSE", null, context, AudioService.class);
        pauseIntent.putExtra("com.quavebex.lintangeati.extra.IGNORE_PAUSE_IF_STOPPED", true);
        // Called directly rather than through startService, so the PAUSE branch runs pause(true)
        // at once on the receiver's thread.
        onStartCommand(pauseIntent, 0, 0);
      }
    }
  };

  @Override
  public IBinder onBind(final Intent intent) {
    return new LocalBinder<SoundboardService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // register the noisy receiver
    try {
      // Registered on the application context, so onDestroy must unregister through that same
      // context. A registration failure is swallowed and the service runs without the noisy pause.
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    } catch (final Exception e) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // unregister the noisy receiver
    try {
      // Unregistering a receiver that was never registered throws; that case is swallowed here.
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (final Exception e) {
    }
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {
    // update our state
    setPlaybackState(PlaybackState.Playing);

    // show a notification
    showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    refreshNotification();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A null intent or an action matching none of the branches is ignored.
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.quavebex.lintangeati.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.quavebex.lintangeati.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.quavebex.lintangeati.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.quavebex.lintangeati.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.quavebex.lintangeati.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.quavebex.lintangeati.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.quavebex.lintangeati.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.quavebex.lintangeati.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }

    // The system will not recreate this service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  protected final void onProgress(String path, long position) {
    // nothing to do here
  }

  @Override
  final void play(final Intent intent) {
    // restart the sound from the beginning if it is already playing
    if (playbackState == AudioService.PlaybackState.Playing) {
      if (player != null) {
        if (player.supportsCommand(AudioPlayer.PlayerCommand.SEEK_TO)) {
          player.seekTo(0);
        }
      }
    }

    super.play(intent);
  }

  @Override
  protected final void onPlaybackStart() {
    // nothing to do here
  }

  @Override
  protected final void onPlaybackPause() {
    // nothing to do here
  }

  @Override
  protected final void onPlaybackStop() {
    // nothing to do here
  }

  @Override
  protected final void onPlaybackComplete() {
    // nothing to do here
  }

  @Override
  protected final void setTitle(final String title) {
    // nothing to do here
  }

  @Override
  final int getNotificationId() {
    // Fixed notification id and, just below, the request code used by the notification.
    return 1;
  }

  @Override
  final int getNotificationRequestCode() {
    return 2;
  }

  @Override
  public final String getPlayAction() {
    return "com.quavebex.lintangeati.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.quavebex.lintangeati.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.quavebex.lintangeati.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.quavebex.lintangeati.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.quavebex.lintangeati.soundboard.action.REWIND";
  }

  @Override
  final void requestFocus() {
    // API 26 and later need an AudioFocusRequest; older versions request by stream type. Both
    // paths skip the request when focus is already held and leave focusState unchanged if the
    // listener reports failure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusState != FocusState.Focused) {
        if (focusListener != null) {
          if (focusListener.requestFocus(buildFocusRequest())) {
            focusState = FocusState.Focused;
          }
        }
      }
    } else {
      if (focusState != FocusState.Focused) {
        if (focusListener != null) {
          if (focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
          }
        }
      }
    }
  }

  @Override
  final AudioFocusRequest buildFocusRequest() {
    if (focusRequest == null) {
      // Asks for short focus during which other apps may duck. With setWillPauseWhenDucked(true)
      // the system does not duck this app itself and the listener gets the change. A delayed grant
      // is accepted.
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(getAudioAttributes())
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(focusListener)
        .build();
    }

    return focusRequest;
  }

  @Override
  final void abandonFocus() {
    // Mirrors requestFocus. On API 26 and later it abandons with the same cached request, and
    // focusState returns to NoFocus only when the listener reports success.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusState == FocusState.Focused) {
        if (focusListener != null) {
          if (focusListener.abandonFocus(buildFocusRequest())) {
            focusState = FocusState.NoFocus;
          }
        }
      }
    } else {
      if (focusState == FocusState.Focused) {
        if (focusListener != null) {
          if (focusListener.abandonFocus()) {
            focusState = FocusState.NoFocus;
          }
        }
      }
    }
  }

}
