package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldanex.teatime.TeaTimeService;

/**
 * Confirms the shown timer when its ready notification is dismissed.
 */
public class FinishReceiver extends BroadcastReceiver {
    public final TeaTimeFragment host;

    public FinishReceiver(TeaTimeFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TeaTimeService.ACTION_NOTIFICATION_READY_DELETED.equals(intent.getAction())) {
            host.finishSteeping(false);
        }
    }
}
