package cz.garberix.jakub.clockq;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import cz.garberix.jakub.clockq.widget.ClockQ;

public class UpdateService extends Service {
    /**
     * Stays null until onCreate runs, and start checks for this.
     */
    static Clock clock;

    /** Create the clockQ and draw the widget. */
    @Override
    public void onCreate() {
        // The clock draws from Settings' fields, so they are loaded in this process first.
        Settings.load(this);
        clock = new  Clock(this, AppWidgetManager.getInstance(this));
        start(true);
    }

    /**
     * Redraw the clockQ widget.
     *
     * @param updateParams
     *            True if preference parameters (such as font, size etc) should be reloaded.
     */

    static void start(boolean updateParams) {
        // Calls that arrive before the service has been created are ignored instead of failing.
        if (clock != null)
        {
            if (updateParams) {
                clock.updateParams();
            }
            clock.updateWidget();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Alarm ticks only redraw the time; preference changes reload the parameters through the
        // listener in Clock instead.
        start(false);
        ClockQ.updateWeatherIfOld(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
