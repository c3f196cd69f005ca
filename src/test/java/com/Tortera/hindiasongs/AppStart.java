/*
 * Runs as a JUnit test under Robolectric with native graphics. start builds the dashboard, or
 * resolves the screen property to an Activity class, has the host serve it and opens it. It then
 * prints every visible non-empty text in the window and saves a PNG of the decor view under
 * target. Nothing is asserted: the printed text and the drawn image are the output.
 */
package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.idle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): launches DashboardActivity, or with -Dscreen=NAME
 * opens that screen from the launcher's row, prints what the screen shows and draws it to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/** The host's part: bindService reaches the real AudioService. */
	@Rule
	public final ScreenHost host = new ScreenHost();

	@Test
	public void start() throws Exception
	{
		// An empty name, the default, keeps the dashboard as the screen shown.
		String screen = System.getProperty("screen", "");
		// setup drives the activity through create, start and resume, so it is laid out and
		// visible.
		Activity shown = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		if (!screen.isEmpty()) {
			// The screen's playlist manager runs what the screen starts, as the system would.
			Class<? extends Activity> type = Class.forName("com.Tortera.hindiasongs." + screen).asSubclass(Activity.class);
			host.serveManager(type);
			shown = host.open(type);
		}
		idle();
		System.out.println("Screen: " + shown.getTitle());
		View root = shown.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative target directory under the working directory, with the file named after the
		// screen, or DashboardActivity when none was given.
		File png = new File("target", (screen.isEmpty() ? "DashboardActivity" : screen) + ".png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to " + png);
	}

	/**
	 * Depth-first walk that prints each non-empty TextView indented by two spaces; returning on a
	 * hidden view also skips all its children.
	 */
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
