package cz.garberix.jakub.clockq;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders the clock as a bitmap and pushes it to both widget providers; the first instance
 * registers as the preference listener and later instances reuse the shared static paints and
 * preferences.
 */
public class Clock implements OnSharedPreferenceChangeListener{
    //RELATIVE SIZE FOR TEXT
    final static int SIZE = 3;

    /**
     * Layout is designed on a 138 x 86 grid and multiplied by SIZE, so the bitmap is 414 x 258
     * pixels.
     */
    static final int BITMAP_WIDTH = 138 * SIZE;

    static final int BITMAP_HEIGHT = 86 * SIZE;
    static SharedPreferences mPrefs;
    Context context;
    static Typeface font;
    AppWidgetManager appWidgetManager;
    static Paint pTime, pTimeHoneycomb2;
    static Paint pAMPM, pAMPMHoneycomb2;
    static Paint pDate, pDateHoneycomb2;
    static String sTimeFormat24 = "H:mm";
    static String sTimeFormat12 = "h:mm";
    static String sDateFormatDefault = "d.M.yyyy";
    private static Date timeStamp;
    private static boolean is24;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateParams();
        updateWidget();
        Log.d("clockq", "SET");
    }

    public Clock(Context context, AppWidgetManager appWidgetManager) {
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        // Only the first Clock registers, so later instances do not add more listeners; the
        // registered listener keeps the context of that first instance.
        if (mPrefs	== null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        // Read on every construction, so a later change to the system 12/24-hour setting takes
        // effect once a new Clock is built.
        is24 = DateFormat.is24HourFormat(context);
    }

    public void updateParams ()
    {

        // The font name must appear in fonts_values; otherwise indexInArray returns -1 and the
        // size lookups below throw.
        String mFont = mPrefs.getString("font", "BITING.TTF");
        String[] mFonts = context.getResources().getStringArray(R.array.fonts_values);
        String[] mSizes = context.getResources().getStringArray(R.array.fonts_sizes);
        String[] mSizesSmall = context.getResources().getStringArray(R.array.fonts_sizes_small);
        String mSize =mSizes[indexInArray(mFont, mFonts)];
        String mSizeSmall =mSizesSmall[indexInArray(mFont, mFonts)];
        int color = Color.parseColor(mPrefs.getString("color", "#ffffff"));
        int datecolor = Color.parseColor(mPrefs.getString("dateColor", "#ffffff"));

        int ampmcolor = Color.parseColor(mPrefs.getString("ampmColor", "#ffffff"));

        boolean shadow = mPrefs.getBoolean("shadow", true);
        boolean strokemode = mPrefs.getBoolean("strokemode", false);
        // Converts a 0-100 percentage to a 0-255 alpha, e.g. 90 becomes 229.
        int opacity = (int) (2.55 * mPrefs.getInt("opacity", 90));
        font = setFont("fonts/" + mFont);
        pTime = getFontPaint(color, Integer.parseInt(mSize)*SIZE, font, opacity, Align.CENTER, strokemode, shadow);
        pAMPM = getFontPaint(ampmcolor, Integer.parseInt(mSizeSmall) * SIZE , font, opacity, Align.RIGHT, false, shadow);
        pDate = getFontPaint(datecolor, Integer.parseInt(mSizeSmall) * SIZE,  font, opacity, Align.LEFT, false, shadow);
        // The highlight paints are only assigned while that font is selected; getNewBitmap draws
        // them under the same check.
        if (isFontHoneycomb()) {
            pTimeHoneycomb2 = getFontPaint(color, Integer.parseInt(mSize)*SIZE, setFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.CENTER, strokemode, false);
            pAMPMHoneycomb2 = getFontPaint(ampmcolor, Integer.parseInt(mSizeSmall) * SIZE , setFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.RIGHT, false, false);
            pDateHoneycomb2 = getFontPaint(datecolor, Integer.parseInt(mSizeSmall) * SIZE,  setFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.LEFT, false, false);
        }
    }



    void updateWidget()
    {
        Bitmap newBM = getNewBitmap();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.clockq_widget_layout);
        remoteViews.setImageViewBitmap(R.id.time, newBM );
        // Without this step the widget gets no click handler, so tapping it does nothing.
        if( mPrefs.getBoolean("clickAppEnabled", false) ) {
            registerOnClick(context, AppWidgetManager.getInstance(context), mPrefs, remoteViews);
        }

        // The same RemoteViews go to both providers, so small and large widgets always show the
        // same image.
        ComponentName thisLargeWidget = new ComponentName(context, MainWidgetLarge.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisLargeWidget), remoteViews);
        ComponentName thisWidget = new ComponentName(context, MainWidget.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);

        Log.d("clockq", "ClockQ Widget Updated");
    }


    /**
     * Returns -1 when name is absent; callers use the result directly as an array index.
     */
    static int indexInArray(String name, String[] array) {

        for (int i = 0; i<array.length; i++) {
            if (array[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }


    private Paint getFontPaint(int FontColor, int FontSize, Typeface Font, int Opacity, Align align, boolean stroke, boolean shadow)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(Font);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        // The width only matters in STROKE style; FILL ignores it.
        paint.setStrokeWidth(4);
        paint.setColor(FontColor);
        paint.setTextSize(FontSize);
        paint.setTextAlign(align);
        paint.setAlpha(Opacity);

        if (shadow ) {
            // Radius and offsets scale with the text size, e.g. size 60 gives 3 pixels; integer
            // division makes sizes under 20 produce no shadow.
            paint.setShadowLayer(FontSize / 20, FontSize / 20, FontSize / 20, Color.parseColor(mPrefs.getString("shadowColor", "black")));
        }

        return paint;
    }

    /**
     * Reads the static paints, so updateParams must have run at least once before this is called.
     */
    public static Bitmap getNewBitmap()
    {
        timeStamp = new Date();
        SimpleDateFormat tFormat;
        // The stored preference wins; the system 24-hour setting is only the default.
        if( mPrefs.getBoolean("2412", is24) ) {
            tFormat = new SimpleDateFormat(sTimeFormat24);
        } else {
            tFormat = new SimpleDateFormat(sTimeFormat12);
        }
        String time = tFormat.format(timeStamp);

        SimpleDateFormat dFormat = new SimpleDateFormat(mPrefs.getString("dateformat", sDateFormatDefault));
        String date = dFormat.format(timeStamp);

        SimpleDateFormat ampmFormat = new SimpleDateFormat("a");
        String ampm = ampmFormat.format(timeStamp);

        Bitmap myBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        int degrees = mPrefs.getInt("rotate", 0);
        float scale = mPrefs.getInt("scale", 100) / 100f;
        // Scaling and rotation are both about the centre, so the transformed text stays centred in
        // the bitmap.
        myCanvas.scale(scale, scale, BITMAP_WIDTH/2f,BITMAP_HEIGHT/2f );
        myCanvas.rotate(degrees, BITMAP_WIDTH/2f,BITMAP_HEIGHT/2f );

        // Date and AM/PM are anchored at the top-left and top-right corners, matching their LEFT
        // and RIGHT alignment.
        myCanvas.drawText(time, BITMAP_WIDTH/2f, 60 * SIZE, pTime);
        if (mPrefs.getBoolean("date", false)) {
            myCanvas.drawText(date, 2 * SIZE, 20 * SIZE, pDate);
        }
        if (mPrefs.getBoolean("ampm", false)) {
            myCanvas.drawText(ampm, 137 * SIZE, 20 * SIZE, pAMPM);
        }

        // The highlight layer is drawn after the base text so it sits on top of it.
        if (isFontHoneycomb()) {
            myCanvas.drawText(time, BITMAP_WIDTH/2, 60 * SIZE, pTimeHoneycomb2);
            if (mPrefs.getBoolean("date", false)) {
                myCanvas.drawText(date, 2 * SIZE, 20 * SIZE, pDateHoneycomb2);
            }
            if (mPrefs.getBoolean("ampm", false)) {
                myCanvas.drawText(ampm, 137 * SIZE, 20 * SIZE, pAMPMHoneycomb2);
            }
        }
        return myBitmap;
    }

    private static boolean isFontHoneycomb() {

        return mPrefs.getString("font", "BITING.TTF").equals("AndroidClock.ttf");
    }

    private Typeface setFont(String font)
    {
        return Typeface.createFromAsset(context.getAssets(), font);
    }


    private void registerOnClick(Context context, AppWidgetManager appWidgetManager, SharedPreferences mPrefs, RemoteViews remoteViews) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(ComponentName
                .unflattenFromString(
                        mPrefs.getString("clickApp", "cz.garberix.jakub.clockq/cz.garberix.jakub.clockq.SettingsApp")
                ));

        intent.addCategory("android.intent.category.LAUNCHER");
        // Request code 0 means every call returns the same PendingIntent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.time, pendingIntent);
        ComponentName thisWidget = new ComponentName(context, MainWidget.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }


}
