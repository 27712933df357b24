/*
 * Stand-in for the support library's android.support.v4.app.JobIntentService: work is started
 * as a service command and handed to onHandleWork on the platform IntentService's worker thread,
 * one piece at a time.
 */
package android.support.v4.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class JobIntentService extends IntentService {

    public JobIntentService() {
        super("JobIntentService");
    }

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // jobId is ignored here; the library schedules jobs by it.
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) onHandleWork(intent);
    }

    protected abstract void onHandleWork(Intent intent);
}
