/*
 * Checks under Robolectric that launching the app through AppHost ends on the login screen showing
 * the first intro page.
 */
package com.velveza.ald1704;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensLoginWithItsFirstIntroPage() {
		AppHost host = new AppHost();
		host.launch();
		Activity activity = host.advance(1000);
		// getLocalClassName drops the app package prefix, so this only matches a LoginActivity
		// directly in that package.
		assertEquals("LoginActivity", activity.getLocalClassName());
		// The expected text is read from the string resource, so the check follows whatever value
		// IntrPage1 resolves to.
		assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.IntrPage1)));
	}
}
