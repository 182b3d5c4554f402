package app.calnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalnevexBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // Calnevex only resumes itself if tracking is wanted.
            if (!CalnevexGuard.wanted(ctx)) return;
            // Re-arm the watchdog and job, then start the service.
            CalnevexGuard.arm(ctx, CalnevexGuard.WATCHDOG_MS);
            CalnevexGuard.scheduleJob(ctx);
            CalnevexGuard.start(ctx, "boot");
        } catch (Exception e) {
            // The error is written to boot_error.txt, since a receiver has no caller to report it
            // to.
            CalnevexStore.write(ctx, "boot_error.txt", String.valueOf(e));
        }
    }
}
