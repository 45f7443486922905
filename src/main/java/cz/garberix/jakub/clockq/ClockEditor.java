package cz.garberix.jakub.clockq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import cz.garberix.jakub.clockq.widget.ClockQ;

/**
 * Design editor: a touch selects the element of the clock under it and a drag moves it; the two
 * bars scale and turn the selected element. The edits go straight into Settings' bounds, scales
 * and rotations, so the preview shows them; SettingsFragment keeps or drops them on the result
 * (confirm: RESULT_OK, cancel or Back: RESULT_CANCELED).
 */
public class ClockEditor extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/** The elements, in the order a touch looks for them. */
	static final int TIME = 0, DATE = 1, AMPM = 2, WEATHER = 3, BATTERY = 4;

	/** The scale bar runs from 0 to 275, for scales from 0.25 to 3. */
	private static final int SCALE_MIN = 25;

	private ImageView image;
	private SeekBar scaleBar;
	private SeekBar rotationBar;
	private final Paint framePaint = new Paint();

	private int selected = TIME;
	private float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_editor);

		image = (ImageView) findViewById(R.id.editorImage);
		scaleBar = (SeekBar) findViewById(R.id.editorScale);
		rotationBar = (SeekBar) findViewById(R.id.editorRotation);
		image.setOnTouchListener(this);
		scaleBar.setOnSeekBarChangeListener(this);
		rotationBar.setOnSeekBarChangeListener(this);

		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.YELLOW);

		// Sets the clock's paints and fonts from Settings once; while editing only the bounds,
		// scales and rotations change, and Clock.getNewBitmap reads those itself.
		image.setImageBitmap(ClockQ.getNewBitmap(this));
		select(TIME);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_confirm:
			setResult(RESULT_OK);
			finish();
			return true;
		case R.id.menu_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// From the view's pixels to the clock bitmap's.
		float[] p = { event.getX() - image.getPaddingLeft(), event.getY() - image.getPaddingTop() };
		Matrix toBitmap = new Matrix();
		image.getImageMatrix().invert(toBitmap);
		toBitmap.mapPoints(p);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			boolean[] shown = { true, Settings.DATE, Settings.AMPM, Settings.WEATHER_ENABLED, Settings.BATTERY };
			for (int e = TIME; e <= BATTERY; e++) {
				if (shown[e] && bounds(e).contains((int) p[0], (int) p[1])) {
					select(e);
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = Math.round(p[0] - lastX);
			int dy = Math.round(p[1] - lastY);
			bounds(selected).offset(dx, dy);
			p[0] = lastX + dx;
			p[1] = lastY + dy;
			redraw();
			break;
		}
		lastX = p[0];
		lastY = p[1];
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			float scale = (scaleBar.getProgress() + SCALE_MIN) / 100f;
			int rotation = rotationBar.getProgress() - 180;
			switch (selected) {
			case TIME: Settings.TIME_SCALE = scale; Settings.TIME_ROT = rotation; break;
			case DATE: Settings.DATE_SCALE = scale; Settings.DATE_ROT = rotation; break;
			case AMPM: Settings.AMPM_SCALE = scale; Settings.AMPM_ROT = rotation; break;
			case WEATHER: Settings.WEATHER_SCALE = scale; Settings.WEATHER_ROT = rotation; break;
			case BATTERY: Settings.BATTERY_SCALE = scale; Settings.BATTERY_ROT = rotation; break;
			}
			redraw();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** Selects an element: the bars show its scale and rotation, and a frame its bounds. */
	private void select(int element) {
		selected = element;
		float[] scales = { Settings.TIME_SCALE, Settings.DATE_SCALE, Settings.AMPM_SCALE, Settings.WEATHER_SCALE, Settings.BATTERY_SCALE };
		int[] rotations = { Settings.TIME_ROT, Settings.DATE_ROT, Settings.AMPM_ROT, Settings.WEATHER_ROT, Settings.BATTERY_ROT };
		scaleBar.setProgress(Math.round(scales[element] * 100) - SCALE_MIN);
		rotationBar.setProgress(rotations[element] + 180);
		redraw();
	}

	private static Rect bounds(int element) {
		return new Rect[] { Settings.TIME_BOUNDS, Settings.DATE_BOUNDS, Settings.AMPM_BOUNDS, Settings.WEATHER_BOUNDS, Settings.BATTERY_BOUNDS }[element];
	}

	private void redraw() {
		Bitmap bitmap = Clock.getNewBitmap();
		new Canvas(bitmap).drawRect(bounds(selected), framePaint);
		image.setImageBitmap(bitmap);
	}
}
