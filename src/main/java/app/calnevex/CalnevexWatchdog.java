package app.calnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Heartbeat receiver: re-arms the heartbeat and checks that the tracking
 * service is running.
 */
public class CalnevexWatchdog extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Re-armed first so the heartbeat chain continues even if check throws.
        CalnevexGuard.arm(ctx, CalnevexGuard.WATCHDOG_MS);  // next heartbeat
        CalnevexGuard.check(ctx, "watchdog");
    }
}
