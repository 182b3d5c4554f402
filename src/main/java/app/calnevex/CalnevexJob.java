package app.calnevex;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class CalnevexJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters p) {
        // Re-arms the watchdog even when the service is healthy.
        CalnevexGuard.arm(this, CalnevexGuard.WATCHDOG_MS);   // revive the alarm chain too
        CalnevexGuard.check(this, "job");
        return false;   // work is done synchronously in check()
    }

    @Override
    public boolean onStopJob(JobParameters p) { return false; }
}
