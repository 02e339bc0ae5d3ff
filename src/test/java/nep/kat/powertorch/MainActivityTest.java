/*
 * Checks the main screen against a running TorchWatchDog. Launch shows the stored state, toggles
 * from the button or the widget reach the screen through the service's reply, and a changed
 * setting applies once the screen pauses. Every test starts with the torch stored as on, so the
 * first click turns it off.
 */
package nep.kat.powertorch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> screen;
	Button button;

	@Before
	public void launch() throws Exception {
		Host.setUp();
		// The value is stored before the activity exists, so a wid_on background proves that
		// launch read it.
		app.getSharedPreferences(TorchWatchDog.prefName, Context.MODE_PRIVATE).edit().putBoolean(TorchWatchDog.OnOffName, true).commit();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		button = screen.get().findViewById(R.id.torch_button);
		// Delivers the TorchWatchDog start requested in onCreate. Without it, Host.torch stays
		// null.
		Host.run();
	}

	int shown() {
		// Compares by the resource id the background drawable was created from, wid_on or wid_off.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void launchStartsTheServiceAndShowsTheStoredState() throws Exception {
		assertEquals("Power Torch is running...", shadowOf(Host.torch.get()).getLastForegroundNotification()
				.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.wid_on, shown());
	}

	@Test
	public void buttonTogglesAndFollowsOtherToggles() throws Exception {
		button.performClick();
		Host.run();
		assertEquals(R.drawable.wid_off, shown());
		button.performClick();
		Host.run();
		assertEquals(R.drawable.wid_on, shown());
		// This widget-style start bypasses the button, yet the screen still repaints, which shows
		// that it follows toggles from any source.
		app.startService(new Intent(app, TorchWatchDog.class).putExtra("fromWidget", true));
		Host.run();
		assertEquals(R.drawable.wid_off, shown());
	}

	@Test
	public void changedSettingTakesEffectOnLeaving() throws Exception {
		((ListPreference) screen.get().findPreference(TorchWatchDog.clickName)).setValue("2");
		// onPause starts TorchWatchDog again, and Host.run delivers that start so the service
		// reads the new value.
		screen.pause();
		Host.run();
		Host.press(2);
		assertEquals(R.drawable.wid_off, shown());
	}
}
