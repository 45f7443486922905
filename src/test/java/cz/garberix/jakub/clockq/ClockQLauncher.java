package cz.garberix.jakub.clockq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of ClockQ under Robolectric, doing what the Android host does: binds the store's
 * billing intent to the billing stand-in, launches SettingsApp as the launcher does, places a small
 * and a large widget, fires the minute alarm once, and writes the settings screen and the widget to
 * target/ as PNG files. Run: mvn test -Dtest=ClockQLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ClockQLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsApp settings = TestHost.startSettings();

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int small = widgets.createWidget(MainWidget.class, R.layout.clockq_widget_layout);
		widgets.createWidget(MainWidgetLarge.class, R.layout.clockq_widget_layout);

		TestHost.tick();
		TestHost.idle();

		System.out.println("Settings screen: " + writePng(settings.getWindow().getDecorView(), "settings.png"));
		System.out.println("Widget: " + writePng(widgets.getViewFor(small), "widget.png"));
	}

	private static File writePng(View view, String name) throws Exception {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(828, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(516, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A dark home screen behind, as the widget's white clock is drawn on nothing.
		canvas.drawColor(Color.DKGRAY);
		view.draw(canvas);
		File file = new File("target", name).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
