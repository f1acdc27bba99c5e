package org.velrato.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/*
 * Periodic background job that refreshes the alert feed and posts a
 * notification for items not seen before.
 */
public class AlertJobService extends JobService
{
    /**
     * Schedule lookups match on this id, so no other job in the app may use it.
     */
    private static final int JOB_ID = 6201;

    /**
     * Returns early if this job is already pending, so calling it on every start keeps the
     * existing period.
     */
    public static void schedule(Context ctx)
    {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        for (JobInfo j : js.getAllPendingJobs())
            if (j.getId() == JOB_ID) return;          // already scheduled
        // 900000 ms is 15 minutes, the platform's minimum periodic interval.
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, AlertJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)                   // survive reboot
                .setPeriodic(900000L);                // 15 min
        try { js.schedule(b.build()); } catch (Exception ignored) { }
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // refresh does network I/O, which may not run on the main thread where onStartJob is
        // called.
        new Thread(() ->
        {
            Alerts.refresh(getApplicationContext(), true);
            jobFinished(params, false); // done, no retry needed
        }).start();
        return true; // still working async
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return true; // retry
    }
}
