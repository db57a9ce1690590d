package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: opens the app as the phone's launcher does, prints the screen's texts and saves a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		Activity activity = host.advance(1000);
		System.out.println("Screen: " + activity.getLocalClassName());
		for (String text : AppHost.texts(activity)) System.out.println("  " + text);
		System.out.println("Screenshot: " + AppHost.screenshot(activity, "start.png"));
	}
}
