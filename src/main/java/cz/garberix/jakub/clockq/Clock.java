/*
 * Turns the current time, date, AM/PM marker, battery level and weather text into one transparent
 * bitmap and pushes it, with an optional click action, to every widget of both providers.
 * updateParams must run before getNewBitmap, because it builds the static paints that drawing
 * reads. UpdateService.start(true) calls them in that order. Every setting comes from Settings'
 * static fields, and the paints, battery level and preferences are static too, so every Clock
 * instance draws from the same state.
 */
package cz.garberix.jakub.clockq;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.util.Log;
import android.widget.RemoteViews;

import cz.garberix.jakub.clockq.widget.ClockQ;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders the clock as a bitmap from Settings' fields and pushes it to both widget providers; the
 * first instance registers as the preference listener and later instances reuse the shared static
 * paints and preferences.
 */
public class Clock implements OnSharedPreferenceChangeListener{
    //RELATIVE SIZE FOR TEXT
    final static int SIZE = 3;

    /**
     * With SIZE 3 the bitmap is 414 by 258 pixels; font sizes are multiplied by the same factor so
     * text keeps its proportion to the bitmap.
     */
    static final int BITMAP_WIDTH = 138 * SIZE;

    static final int BITMAP_HEIGHT = 86 * SIZE;
    /**
     * Non-null once the first Clock has registered itself as the change listener, which stops
     * later instances from registering again.
     */
    static SharedPreferences mPrefs;
    Context context;
    static Typeface font;
    AppWidgetManager appWidgetManager;
    static Paint pTime, pTimeHoneycomb2;
    static Paint pAMPM, pAMPMHoneycomb2;
    static Paint pDate, pDateHoneycomb2;
    static Paint pWeather, pBattery;
    static String sTimeFormat24 = "H:mm";
    static String sTimeFormat12 = "h:mm";
    static String sDateFormatDefault = "d.M.yyyy";
    private static Date timeStamp;
    /** Battery level in percent from the last battery broadcast, or -1 before there is one. */
    private static int battery = -1;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Paints are rebuilt before the redraw so the new bitmap already uses the changed font,
        // colours and opacity.
        updateParams();
        updateWidget();
        Log.d("clockq", "SET");
    }

    public Clock(Context context, AppWidgetManager appWidgetManager) {
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        if (mPrefs	== null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void updateParams ()
    {

        String mFont = Settings.FONT;
        String[] mFonts = context.getResources().getStringArray(R.array.fonts_values);
        String[] mSizes = context.getResources().getStringArray(R.array.fonts_sizes);
        String[] mSizesSmall = context.getResources().getStringArray(R.array.fonts_sizes_small);
        // The chosen font's position in fonts_values picks its large and small sizes from the two
        // parallel size arrays.
        String mSize =mSizes[indexInArray(mFont, mFonts)];
        String mSizeSmall =mSizesSmall[indexInArray(mFont, mFonts)];
        int color = Settings.COLOR;
        int datecolor = Settings.DATE_COLOR;

        int ampmcolor = Settings.AMPM_COLOR;

        boolean shadow = Settings.SHADOW;
        boolean strokemode = Settings.STROKE_MODE;
        // Opacity is a percentage turned into a 0–255 alpha: 100 gives 255, and 50 gives 127 after
        // the cast drops the .5.
        int opacity = (int) (2.55 * Settings.OPACITY);
        font = loadFont("fonts/" + mFont);
        // A size string such as "20" becomes a 60-pixel text size. Only the time paint can use
        // stroke mode; the small paints always fill.
        pTime = getFontPaint(color, Integer.parseInt(mSize)*SIZE, font, opacity, Align.CENTER, strokemode, shadow);
        pAMPM = getFontPaint(ampmcolor, Integer.parseInt(mSizeSmall) * SIZE , font, opacity, Align.RIGHT, false, shadow);
        pDate = getFontPaint(datecolor, Integer.parseInt(mSizeSmall) * SIZE,  font, opacity, Align.LEFT, false, shadow);
        pWeather = getFontPaint(Settings.WEATHER_COLOR, Integer.parseInt(mSizeSmall) * SIZE, font, opacity, Align.RIGHT, false, shadow);
        pBattery = getFontPaint(Settings.BATTERY_COLOR, Integer.parseInt(mSizeSmall) * SIZE, font, opacity, Align.LEFT, false, shadow);
        // Refreshes the static battery level, so a settings change also shows the current charge.
        readBattery();
        if (isFontHoneycomb()) {
            // The highlight layer for the AndroidClock font is drawn at 60% of the main opacity
            // (255 becomes 153) and without a shadow, on top of the main text.
            pTimeHoneycomb2 = getFontPaint(color, Integer.parseInt(mSize)*SIZE, loadFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.CENTER, strokemode, false);
            pAMPMHoneycomb2 = getFontPaint(ampmcolor, Integer.parseInt(mSizeSmall) * SIZE , loadFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.RIGHT, false, false);
            pDateHoneycomb2 = getFontPaint(datecolor, Integer.parseInt(mSizeSmall) * SIZE,  loadFont("fonts/" + "AndroidClock_Highlight.ttf"), (int)(0.6*opacity), Align.LEFT, false, false);
        }
    }



    public void updateWidget()
    {
        readBattery();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.clockq_widget_layout);
        // The same RemoteViews, bitmap and click handler go to both providers below, so both sizes
        // show an identical image.
        remoteViews.setImageViewBitmap(R.id.time, getNewBitmap());
        if( Settings.CLICK_APP_ENABLED ) {
            registerOnClick(context, AppWidgetManager.getInstance(context), mPrefs, remoteViews);
        }

        ComponentName thisLargeWidget = new ComponentName(context, MainWidgetLarge.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisLargeWidget), remoteViews);
        ComponentName thisWidget = new ComponentName(context, MainWidget.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);

        Log.d("clockq", "ClockQ Widget Updated");
    }


    /**
     * Linear search by equals that returns the first matching index, or -1 when nothing matches.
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
        // The stroke width only affects drawing when the style is STROKE.
        paint.setStrokeWidth(4);
        paint.setColor(FontColor);
        paint.setTextSize(FontSize);
        paint.setTextAlign(align);
        // Alpha is set after the colour because setColor replaces the alpha with the colour's own.
        paint.setAlpha(Opacity);

        if (shadow ) {
            // Radius and offsets use integer division: a 60-pixel font gives 3, and fonts under 20
            // pixels give 0.
            paint.setShadowLayer(FontSize / 20, FontSize / 20, FontSize / 20, Settings.SHADOW_COLOR);
        }

        return paint;
    }

    public static Bitmap getNewBitmap()
    {
        // One shared instant feeds the time, date and AM/PM strings, so they cannot disagree
        // across a minute boundary.
        timeStamp = new Date();
        // Settings.IS_24 holds the stored preference; the system 24-hour setting is only its default.
        String tPattern = Settings.IS_24 ? sTimeFormat24 : sTimeFormat12;
        if( Settings.LEADING_ZERO ) {
            // "H:mm" becomes "HH:mm", so hours under ten get a leading zero.
            tPattern = tPattern.charAt(0) + tPattern;
        }
        String time = new SimpleDateFormat(tPattern).format(timeStamp);
        // The hours are the text before the colon, for example "09" from "09:05". Both time
        // patterns contain a colon.
        String hours = Settings.BOLD_HOURS ? time.substring(0, time.indexOf(':')) : null;

        String date = new SimpleDateFormat(Settings.DATE_FORMAT).format(timeStamp);

        // The "a" pattern gives the locale's AM/PM marker. It is formatted even in 24-hour mode
        // but only drawn when Settings.AMPM is set.
        String ampm = new SimpleDateFormat("a").format(timeStamp);

        Bitmap myBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        int degrees = Settings.ROTATE_ANGLE;
        float scale = Settings.SCALE / 100f;
        // SCALE is a percentage (80 gives 0.8). This scale and the rotation below apply to every
        // element, around the bitmap centre, before each element adds its own transform.
        myCanvas.scale(scale, scale, BITMAP_WIDTH/2f,BITMAP_HEIGHT/2f );
        myCanvas.rotate(degrees, BITMAP_WIDTH/2f,BITMAP_HEIGHT/2f );

        // Each element sits in its own bounds, placed by its paint's alignment: the date and the
        // battery at the left edge, AM/PM and the weather at the right edge.
        drawInBounds(myCanvas, time, hours, Settings.TIME_BOUNDS, Settings.TIME_SCALE, Settings.TIME_ROT, pTime);
        if (Settings.DATE) {
            drawInBounds(myCanvas, date, null, Settings.DATE_BOUNDS, Settings.DATE_SCALE, Settings.DATE_ROT, pDate);
        }
        if (Settings.AMPM) {
            drawInBounds(myCanvas, ampm, null, Settings.AMPM_BOUNDS, Settings.AMPM_SCALE, Settings.AMPM_ROT, pAMPM);
        }
        // The -1 check skips the battery text until a reading has succeeded.
        if (Settings.BATTERY && battery >= 0) {
            drawInBounds(myCanvas, battery + "%", null, Settings.BATTERY_BOUNDS, Settings.BATTERY_SCALE, Settings.BATTERY_ROT, pBattery);
        }
        if (Settings.WEATHER_ENABLED && ClockQ.weather != null) {
            drawInBounds(myCanvas, ClockQ.weather, null, Settings.WEATHER_BOUNDS, Settings.WEATHER_SCALE, Settings.WEATHER_ROT, pWeather);
        }

        // The second pass draws the highlight paints over the same bounds as the first, so the two
        // layers line up.
        if (isFontHoneycomb()) {
            drawInBounds(myCanvas, time, hours, Settings.TIME_BOUNDS, Settings.TIME_SCALE, Settings.TIME_ROT, pTimeHoneycomb2);
            if (Settings.DATE) {
                drawInBounds(myCanvas, date, null, Settings.DATE_BOUNDS, Settings.DATE_SCALE, Settings.DATE_ROT, pDateHoneycomb2);
            }
            if (Settings.AMPM) {
                drawInBounds(myCanvas, ampm, null, Settings.AMPM_BOUNDS, Settings.AMPM_SCALE, Settings.AMPM_ROT, pAMPMHoneycomb2);
            }
        }
        return myBitmap;
    }

    /**
     * Draws text vertically centred in bounds, at the left edge, the centre or the right edge as the
     * paint aligns it, scaled and turned about the centre of the bounds. When bold is given (the
     * hours of the centred time), that leading part is drawn again over itself in fake bold.
     */
    private static void drawInBounds(Canvas canvas, String text, String bold, Rect bounds, float scale, int degrees, Paint paint)
    {
        // The save and restore around each element keep its own rotation and scale from carrying
        // over to the next element.
        canvas.save();
        canvas.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        float x = paint.getTextAlign() == Align.LEFT ? bounds.left
                : paint.getTextAlign() == Align.RIGHT ? bounds.right : bounds.exactCenterX();
        // Ascent is negative and descent positive, so this moves the baseline until the glyphs are
        // centred: with ascent -45 and descent 12, y is centerY + 16.5.
        float y = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(text, x, y, paint);
        if (bold != null) {
            // Puts the bold part's left edge at the full text's left edge, given that the paint is
            // centred. For a 200-pixel text with an 80-pixel hours part, boldX is x - 60.
            float boldX = x - (paint.measureText(text) - paint.measureText(bold)) / 2;
            // The paint is static and shared, so fake bold is switched off again straight after
            // use.
            paint.setFakeBoldText(true);
            canvas.drawText(bold, boldX, y, paint);
            paint.setFakeBoldText(false);
        }
        canvas.restore();
    }

    private void readBattery() {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) {
            // Integer percent of level over scale: level 45 on scale 50 gives 90. A null status
            // leaves the previous value.
            battery = 100 * status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    }

    private static boolean isFontHoneycomb() {

        return Settings.FONT.equals("AndroidClock.ttf");
    }

    private Typeface loadFont(String font)
    {
        // A new Typeface is created from the app's assets on each call.
        return Typeface.createFromAsset(context.getAssets(), font);
    }


    private void registerOnClick(Context context, AppWidgetManager appWidgetManager, SharedPreferences mPrefs, RemoteViews remoteViews) {
        // %%ALARM%% opens the alarm settings; any other value is a package, opened by its launch
        // intent. A package that is gone leaves the widget without a click handler.
        Intent intent = Settings.CLICK_APP.equals("%%ALARM%%") ? new Intent(AlarmClock.ACTION_SHOW_ALARMS)
                : context.getPackageManager().getLaunchIntentForPackage(Settings.CLICK_APP);
        if (intent == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.time, pendingIntent);
        // Only the small provider is updated here. updateWidget then pushes the same views to both
        // providers.
        ComponentName thisWidget = new ComponentName(context, MainWidget.class);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }


}
