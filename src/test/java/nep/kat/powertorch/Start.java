/*
 * Each word of the user property is acted out in turn. Host.run then delivers the service starts
 * and broadcasts that word caused. Finally show prints the button, the settings, the widget, the
 * notifications and the flash. Words that match no case are skipped and print nothing.
 */
package nep.kat.powertorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The README's start command (mvn -q test -Dtest=Start): Robolectric plays the phone. The widget is
// put on the home screen, the launcher opens the main screen, and what the user sees is printed.
// -Duser="..." then does what a user does, one word at a time: button, widget, notification (taps),
// power (one press of the power button), wait:SECONDS, set:KEY=VALUE (on the main screen, then
// leaving it), call, hangup, stop (Android ends the torch service).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Start {
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	ActivityController<MainActivity> screen;
	ImageView widget;

	@Test
	public void start() throws Exception {
		Host.setUp();
		widget = Host.widget();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		Host.run();
		show("launch");
		// Counts power words across the whole script so they alternate. For example, power power
		// power sends off, on, off.
		int presses = 0;
		// An empty property gives one empty word, and leading whitespace gives an empty first
		// word. Both fall to default and are skipped.
		for (String word : System.getProperty("user", "").split("\\s+")) {
			// Splits on a colon or an equals sign: wait:5 gives [wait, 5], and set:KEY=VALUE gives
			// [set, KEY, VALUE].
			String[] arg = word.split("[:=]");
			switch (arg[0]) {
				case "button": screen.get().findViewById(R.id.torch_button).performClick(); break;
				case "widget": widget.performClick(); break;
				// 5656 is the id of the torch-on notification. getNotification returns null while
				// that notification is not shown, so this word throws when the torch is off.
				case "notification": shadowOf(notifications).getNotification(5656).contentIntent.send(); break;
				case "power": app.sendBroadcast(new Intent(presses++ % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON)); break;
				// Moves the clock forward and fires delayed tasks such as the auto-off. wait
				// without a number throws.
				case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg[1]))); break;
				case "set":
					Preference setting = screen.get().findPreference(arg[1]);
					// Any preference that is not a ListPreference is treated as a
					// CheckBoxPreference. An unknown key gives null, and setChecked then throws.
					if (setting instanceof ListPreference) ((ListPreference) setting).setValue(arg[2]);
					else ((CheckBoxPreference) setting).setChecked(Boolean.parseBoolean(arg[2]));
					// Pausing makes MainActivity start TorchWatchDog so the new value is read, and
					// resuming repaints the button.
					screen.pause().resume();
					break;
				case "call": shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING); break;
				case "hangup": shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE); break;
				// destroy runs onDestroy. Clearing Host.torch makes the next run build a fresh
				// service from the restart request that FakeWatch forwards.
				case "stop": Host.torch.destroy(); Host.torch = null; break;
				// continue skips the run and print below.
				default: continue;
			}
			Host.run();
			show(word);
		}
	}

	void show(String after) {
		System.out.println("== after " + after + " ==");
		System.out.println("Main screen: [Torch] " + name(shadowOf(screen.get().findViewById(R.id.torch_button).getBackground()).getCreatedFromResId()));
		// Settings are listed only after launch and after set words.
		for (int i = 0; (after.equals("launch") || after.startsWith("set")) && i < screen.get().getPreferenceScreen().getPreferenceCount(); i++) {
			Preference setting = screen.get().getPreferenceScreen().getPreference(i);
			System.out.println("  " + setting.getTitle() + ": " + (setting instanceof ListPreference
					? ((ListPreference) setting).getValue() : ((CheckBoxPreference) setting).isChecked()));
		}
		System.out.println("Widget: " + name(shadowOf(widget.getDrawable()).getCreatedFromResId()));
		for (Notification shown : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " - " + shown.extras.getString(Notification.EXTRA_TEXT));
		}
		System.out.println("Flash: " + (Host.torch.get().camera == null ? "off" : Host.torch.get().p.getFlashMode()));
	}

	String name(int resource) {
		// Prints entry names such as wid_on instead of numeric ids.
		return app.getResources().getResourceEntryName(resource);
	}
}
