/*
 * Runs the launcher activity once against the replacement service and dumps its window for
 * inspection.
 */
package br.com.pellevik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.pellevik.app.PelleVikActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -Pstart test): the web-service replacement on 127.0.0.1, the device at a known place,
 * then the launcher activity as the host runs it. Prints what the screen shows and writes
 * target/start.png. It asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("web service: " + webService().url());
		// setup takes the activity through create, start and resume.
		PelleVikActivity activity = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		// Waits for the first load to hide the progress bar, and fails with an AssertionError
		// after 15 seconds.
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// Gives late results half a second more to reach the screen.
		settle();
		View decor = activity.getWindow().getDecorView();
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		print(decor);
		// The bitmap matches the window's laid-out size under the configured 360x640 dp qualifier.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
	}

	/**
	 * Walks the tree depth first. An invisible view hides its whole subtree, and a TextView with
	 * text is printed without looking further down.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
