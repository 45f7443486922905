/*
 * Stand-in for the ambilwarna colour picker, which the served ambilwarna does not hold (it has only
 * its dialog). getView gives a field of colours: across it the hue, down it the saturation rising
 * from white to the full colour at the middle, then the value falling to black. A touch picks the
 * colour under it and tells the listener. The colour it is created with is not marked.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker {

	private static final int COLUMNS = 36;
	private static final int ROWS = 20;

	private final View view;

	public ColorPicker(Context context, int color, final OnColorSelectedListener listener) {
		view = new View(context) {
			private final Paint paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				float w = getWidth() / (float) COLUMNS;
				float h = getHeight() / (float) ROWS;
				for (int c = 0; c < COLUMNS; c++) {
					for (int r = 0; r < ROWS; r++) {
						paint.setColor(colorAt((c + 0.5f) / COLUMNS, (r + 0.5f) / ROWS));
						canvas.drawRect(c * w, r * h, (c + 1) * w, (r + 1) * h, paint);
					}
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
				float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
				listener.onColorSelected(colorAt(x, y));
				return true;
			}
		};
	}

	public View getView() {
		return view;
	}

	/** The colour at a place on the field, x and y from 0 to 1. */
	static int colorAt(float x, float y) {
		return Color.HSVToColor(new float[] { 360 * x, Math.min(1, 2 * y), Math.min(1, 2 - 2 * y) });
	}
}
