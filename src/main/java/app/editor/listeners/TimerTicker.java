/*
 * Refreshes the steeping notification about once a second as a Runnable that reposts itself on the
 * service's handler. Each run works out the seconds left from elapsedRealtime, cancels the
 * notification and stops rescheduling once steeping has ended or time is up, and otherwise
 * rebuilds the notification only while the display is on, though it keeps reposting while the
 * display is off.
 */
package app.editor.listeners;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import com.beldanex.teatime.TeaTimeService;

/** Look after notification update */
public class TimerTicker implements Runnable {

    public final TeaTimeService service;
    public final TimerStateStore timerState;
    public final long startRealtime;
    public final long endTime;

    public TimerTicker(TeaTimeService service, long endTime, long startRealtime, TimerStateStore timerState) {
        this.service = service;
        this.endTime = endTime;
        this.startRealtime = startRealtime;
        this.timerState = timerState;
    }

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public void run() {
        // endTime counts seconds from startRealtime, e.g. endTime 180 with 45000 ms elapsed leaves
        // 135; integer division drops the partial second.
        long remainingSeconds = this.endTime - ((SystemClock.elapsedRealtime()-this.startRealtime) / 1000);
        boolean displayOn = false;

        // Before API 20 only PowerManager.isScreenOn is available; later the default display's
        // state is used, and any state other than STATE_ON counts as off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            displayOn = pm.isScreenOn();
        } else {
            DisplayManager dm = (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            displayOn = d.getState() == Display.STATE_ON;
        }

        if (!TeaTimeService.steeping || remainingSeconds <= 0) {
            // no need to continue
            TeaTimeService.cancelSteepNotification(service.notifier);
            // Returning without postDelayed ends the loop; a new ticker must be posted to start it
            // again.
            return;
        }

        if(displayOn) {
            // only update in case of display is on
            service.notifier.notify(TeaTimeService.NOTIFY_ID,
                    service.updateSteepNotification(this.startRealtime,this.endTime,this.timerState).build()
            );
        }
        service.handler.postDelayed(this, 1000);
    }
}
