/*
 * Shadows AppWidgetManager and provides static helpers that mimic the phone. Call setUp first.
 * Call widget to place the widget and press to work the power button. Call run after each action,
 * because services the app starts only run when run delivers them. torch holds the single
 * TorchWatchDog controller across calls, as one process holds one service instance.
 */
package nep.kat.powertorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// The part of Android that Robolectric leaves to the test: the home screen updates a provider's
// widgets, the two raw sounds are known to the media player, and the services that the app starts
// are created and started.
@Implements(AppWidgetManager.class)
public class Host extends ShadowAppWidgetManager {
	/**
	 * null means no TorchWatchDog exists. run builds one on the first start request and reuses it
	 * afterwards, and callers reset it to null after destroying it.
	 */
	static ServiceController<TorchWatchDog> torch;

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Routes the ComponentName form to the id-array form, so an update from a provider reaches
		// the views that widget() created.
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	// A new app process: no service runs and the local broadcasts start empty.
	static void setUp() {
		torch = null;
		// Clears the static singleton, so receivers registered by a previous test's service do not
		// keep receiving broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		for (int sound : new int[] {R.raw.sound_up, R.raw.sound_down}) {
			// The shadow media player can prepare only sources that are registered here. Each
			// sound gets a 200 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://nep.kat.powertorch/" + sound),
					new ShadowMediaPlayer.MediaInfo(200, 0));
		}
	}

	// Presses the power button, the screen going off and on, 300 ms apart.
	static void press(int times) {
		for (int i = 0; i < times; i++) {
			// Even i sends SCREEN_OFF and odd i sends SCREEN_ON. For example, press(3) sends off,
			// on, off, and each one counts as a press.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			// Advances the clock by 300 ms and runs any delayed posts that fall due within it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	// Puts the widget on the home screen and returns its button.
	static ImageView widget() {
		Host host = Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		return host.getViewFor(host.createWidget(WidgetProvider.class, R.layout.widget_layout)).findViewById(R.id.widget_button);
	}

	// Starts each service that the app asked for, a running TorchWatchDog again, and delivers what
	// the main thread has due.
	@SuppressWarnings("unchecked")
	static TorchWatchDog run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the queue of startService requests. Starts requested while handling one, such as
		// FakeWatch starting TorchWatchDog, are picked up by the same loop.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (service == TorchWatchDog.class && torch != null) {
				// Reuses the existing instance as Android would: onStartCommand runs again without
				// a second onCreate.
				torch.withIntent(intent).startCommand(0, 1);
			} else if (service == TorchWatchDog.class) {
				torch = Robolectric.buildService(TorchWatchDog.class, intent).create().startCommand(0, 1);
			} else {
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Throws NullPointerException if no TorchWatchDog was started since setUp or the last
		// destroy.
		return torch.get();
	}
}
