/*
 * Handles three timer broadcasts. Dismissing the ready notification resets the timer, releases the
 * screen wake lock and unregisters this receiver from the application context. The timer-ended
 * action marks the timer finished and cancels the scheduled alarm. The hide action removes the
 * steeping notification, and unknown or null actions are ignored.
 */
package com.beldanex.teatime;

import app.util.AlarmScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.editor.listeners.ScreenWakeLock;

public class TeaTimeReceiver extends BroadcastReceiver {
    public TeaTimeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(TeaTimeService.ACTION_NOTIFICATION_READY_DELETED)) {
                // Stop playback, hide notification, reset time (for the teatime fragment).
                TeaTimeService.resetTimer(context);

                // Release screen wakelock if wanted.
                ScreenWakeLock.releaseWakeLock();

                // ToDo: is this the deleteIntent for the notification? -> only then try to unregister.
                try {
                    // If this instance is not registered on the application context, this throws
                    // IllegalArgumentException, which is only logged.
                    context.getApplicationContext().unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else if (action.equals(TeaTimeService.ACTION_TIMER_ENDED)) {
                TeaTimeService.finishTimer(context);

                // Cancel the pending alarm.
                boolean createIfMissing = false;
                // With createIfMissing false, a null result is possible, and then there is nothing
                // to cancel.
                PendingIntent cancelPendingIntent = AlarmScheduler.createAlarmIntent(context, createIfMissing);
                if (cancelPendingIntent != null) {
                    // An AlarmManager failure is swallowed so the PendingIntent itself is still
                    // cancelled afterwards.
                    try
                    {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null)
                            alarmManager.cancel(cancelPendingIntent);
                    }
                    catch (Exception e) {

                    }

                    // Also cancel pending intent.
                    cancelPendingIntent.cancel();
                }
            } else if (action.equals(TeaTimeService.ACTION_HIDE_NOTIFICATION)) {
                TeaTimeService.hideNotification(context);
            }
        }
    }
}
