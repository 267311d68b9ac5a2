/*
 * Plays an alarm or notification sound from a URI string, first through a MediaPlayer and, if that
 * fails, through a system Ringtone. The mediaPlayer and ringtone fields are the shared state:
 * playSound and startRingtone both call stopSound first, and stopSound stops, releases and clears
 * whatever is held. A duration preference decides whether the sound loops and, when positive, when
 * a delayed stop ends it.
 */
package app.editor.listeners;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldanex.teatime.R;

public class AlarmSoundPlayer {

    public Context context;

    public MediaPlayer mediaPlayer = null;
    public Ringtone ringtone = null;

    public AlarmSoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * preferAlarmVolume picks STREAM_ALARM over STREAM_NOTIFICATION, both for the player and for
     * the ringtone fallback.
     */
    public void playSound(final String uri, final boolean preferAlarmVolume) {
        final int duration;

        stopSound();

        Log.v("TeaTime.AlarmSound", "playSound:  uri = " + uri);

        // A null or empty URI means silence: the previous sound has already been stopped and
        // nothing new starts.
        if (uri == null || uri.length() == 0) {
            return;
        }

        // Determine stream type
        final int streamType = preferAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
        // Duration in seconds, read as a string preference that defaults to "0"; e.g. "5" makes
        // the sound loop and schedules a stop after 5000 ms.
        duration = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this.context).getString(context.getString(R.string.pref_key_alarm_sound_duration), "0"));

        // Play sound
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(streamType);

        // reduce volume to actual according to the stream volume setting
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Scales playback by the stream's own level, e.g. volume 7 of a maximum 15 gives a factor
        // of about 0.47.
        float volume = (float) audioManager.getStreamVolume(streamType) / (float) audioManager.getStreamMaxVolume(streamType);
        Log.v("TeaTime.AlarmSound", "playSound:  volumeFactor = " + volume);

        mediaPlayer.setVolume(volume, volume);
        // Any nonzero duration loops, so a negative value loops with no timed stop.
        if (duration != 0)
            mediaPlayer.setLooping(true);

        try {
            mediaPlayer.setDataSource(context, Uri.parse(uri));
            // Completion only arrives for non-looping playback, i.e. when duration is 0, and then
            // releases the player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopSound();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        Log.v("TeaTime.AlarmSound", "playSound:  duration = " + mediaPlayer.getDuration() + " @ " + (duration * 1000));
                        Log.v("TeaTime.AlarmSound", "playSound:  mediaPlayer.start();");
                        mp.start();
                        if (duration > 0) {
                            // stop playback after the configured duration, unless a newer
                            // sound has replaced this player by then
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediaPlayer == mp)
                                        stopSound();
                                }
                            }, duration * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If starting fails, the ringtone fallback takes over, and it first stops
                        // and releases this player.
                        startRingtone(uri, preferAlarmVolume);
                    }
                }
            });
            // An exception from setting the data source or preparing jumps to the ringtone
            // fallback below.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // If there is a problem with MediaPlayer, try to use the ringtone fallback
            startRingtone(uri, preferAlarmVolume);
        }
    }

    /**
     * Stops the current sound, then plays the URI as a Ringtone on the chosen stream; if
     * RingtoneManager returns null nothing plays, and neither the duration preference nor the
     * volume factor is applied.
     */
    public final void startRingtone(String uri, boolean preferAlarmVolume) {
        stopSound();

        ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
        if (null != ringtone) {
            int streamType = preferAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
            ringtone.setStreamType(streamType);
            Log.v("TeaTime.AlarmSound", "startRingtone:  ringtone.play();");
            ringtone.play();
        }
    }

    /**
     * Stop and release sit in separate try blocks so release still runs if stop throws; clearing
     * both fields makes a second call do nothing.
     */
    public void stopSound() {
        if (null != mediaPlayer) {
            try {
                Log.v("TeaTime.AlarmSound", "stopSound:  mMediaPlayer.stop();");
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.v("TeaTime.AlarmSound", "stopSound:  mMediaPlayer.release();");
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the field lets the delayed stop see, via mediaPlayer == mp, that its player
            // is gone.
            mediaPlayer = null;
        }
        if (null != ringtone) {
            Log.v("TeaTime.AlarmSound", "stopSound:  ringtone.stop();");
            ringtone.stop();
            ringtone = null;
        }
    }
}
