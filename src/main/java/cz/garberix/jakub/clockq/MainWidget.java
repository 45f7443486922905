/*
 * Keeps a repeating one-minute alarm that starts UpdateService, which redraws the clock. The
 * alarm, its PendingIntent and the service intent are static, so the small provider and
 * MainWidgetLarge, which inherits this code, share one alarm. Each onUpdate replaces that alarm.
 * onDisabled cancels it only when no widget of either size is left.
 */
package cz.garberix.jakub.clockq;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class MainWidget extends AppWidgetProvider{

    /**
     * The period is in milliseconds.
     */
    static final int REFRESH_RATE = 60 * 1000; // every minute
    static AlarmManager	alarm;
    static PendingIntent pendingIntent;
    private static Intent updateService;
    public static Clock clock;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The previous alarm is cancelled before a new one is scheduled, so repeated onUpdate
        // calls leave only one repeating alarm.
        if (pendingIntent != null)
        {
            pendingIntent.cancel();
        }
        if (alarm != null)
        {
            alarm.cancel(pendingIntent);
        }

        updateService = new Intent(context, UpdateService.class);
        alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getService(context, 0 ,updateService, Intent.FLAG_ACTIVITY_NEW_TASK);

        Date now = new Date();
        // Zeroing the seconds sets the first trigger at the start of the current minute. That time
        // has already passed, so the alarm fires at once and then repeats every minute. RTC alarms
        // do not wake a sleeping device.
        now.setSeconds(0);

        alarm.setRepeating(AlarmManager.RTC,
                now.getTime(), REFRESH_RATE, pendingIntent);

        // Redraws at once with reloaded parameters, but only if the service has already created
        // its clock.
        UpdateService.start(true);
    }


    /**
     * Called when the last widget of this size is removed. Cancels the shared update alarm unless
     * widgets of the other size remain.
     */
    @Override
    public void onDisabled(Context context){
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Both sizes are counted, because the last widget of one size may go while widgets of the
        // other size remain.
        if (manager.getAppWidgetIds(new ComponentName(context, MainWidget.class)).length
                + manager.getAppWidgetIds(new ComponentName(context, MainWidgetLarge.class)).length > 0) {
            return;
        }
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        if (alarm != null) {
            alarm.cancel(pendingIntent);
        }
    }
}
