/*
 * Drives TorchWatchDog directly. Each test begins with the widget placed and the service running.
 * It then acts through the toggle broadcast, power presses, widget and notification taps, settings
 * and call states. It checks the stored state, camera, sound, vibration, notification and widget
 * icon. players collects every MediaPlayer the service creates, in order, so get(0) is the first
 * sound played.
 */
package nep.kat.powertorch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class TorchWatchDogTest {
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	List<ShadowMediaPlayer> players = new ArrayList<>();
	ImageView widget;
	TorchWatchDog torch;

	@Before
	public void start() throws Exception {
		Host.setUp();
		// Registered before the service starts, so no player escapes the list.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		widget = Host.widget();
		app.startService(new Intent(app, TorchWatchDog.class));
		torch = Host.run();
	}

	boolean isOn() {
		return app.getSharedPreferences(TorchWatchDog.prefName, Context.MODE_PRIVATE).getBoolean(TorchWatchDog.OnOffName, false);
	}

	void toggle() throws Exception {
		// This is the same broadcast the main button sends, followed by run so anything it started
		// is delivered too.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.broadcast.onoffReceiver"));
		Host.run();
	}

	void setting(String key, String value) throws Exception {
		// Writes straight to DprefName, where MainActivity's settings land, then restarts the
		// service so onStartCommand reads the value again.
		app.getSharedPreferences(TorchWatchDog.DprefName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		app.startService(new Intent(app, TorchWatchDog.class));
		Host.run();
	}

	int widgetIcon() {
		return shadowOf(widget.getDrawable()).getCreatedFromResId();
	}

	long vibrated() {
		// The duration of the last vibration in milliseconds.
		return shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void pressesWithinTheWindowToggle() {
		Host.press(2);
		// The 2 s gap keeps the first pair apart from the later presses. Off after the lone press
		// and on after the next pair shows that only presses close together toggle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.press(1);
		assertFalse(isOn());
		Host.press(2);
		assertTrue(isOn());
	}

	@Test
	public void togglePlaysFeedbackAndShowsTheState() throws Exception {
		toggle();
		// Kept in a local because turning off sets torch.camera to null, while the released object
		// can still be inspected.
		Camera camera = torch.camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(R.raw.sound_up, players.get(0).getSourceResId());
		assertTrue(players.get(0).isReallyPlaying());
		assertEquals(250, vibrated());
		// 5656 is the on-notification. It is separate from the foreground notification 1212, which
		// stays while the service runs.
		Notification on = shadowOf(notifications).getNotification(5656);
		assertEquals("Flash light is on!", on.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.wid_on, widgetIcon());
		assertTrue(isOn());

		toggle();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(torch.camera);
		// A second player is created for the off sound, so get(1) holds it.
		assertEquals(R.raw.sound_down, players.get(1).getSourceResId());
		assertEquals(125, vibrated());
		assertNull(shadowOf(notifications).getNotification(5656));
		assertEquals(R.drawable.wid_off, widgetIcon());
		assertFalse(isOn());
	}

	@Test
	public void autoOffAfterTheSetMinutesOrNever() throws Exception {
		// One minute: the torch is still on at 59 s and off at 60 s, counted from the toggle that
		// turned it on.
		setting(TorchWatchDog.autoName, "1");
		toggle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(isOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(isOn());

		// 0 means no auto-off: an hour later the torch is still on.
		setting(TorchWatchDog.autoName, "0");
		toggle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertTrue(isOn());
	}

	@Test
	public void widgetTapToggles() throws Exception {
		widget.performClick();
		Host.run();
		assertTrue(isOn());
		assertEquals(R.drawable.wid_on, widgetIcon());
	}

	@Test
	public void notificationTapTurnsOff() throws Exception {
		toggle();
		// The notification's PendingIntent starts NotificationSRC, and run then builds it so its
		// toggle reaches the service.
		shadowOf(notifications).getNotification(5656).contentIntent.send();
		Host.run();
		assertFalse(isOn());
	}

	@Test
	public void nothingTogglesDuringACall() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		// Ringing and off-hook both block toggles from the broadcast and from presses. Only idle
		// lets the next toggle through.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		toggle();
		assertFalse(isOn());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.press(3);
		assertFalse(isOn());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		toggle();
		assertTrue(isOn());
	}

	// The camera held by another app: Camera.open fails.
	@Implements(Camera.class)
	public static class BusyCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraLeavesTheStateAndSaysSo() throws Exception {
		toggle();
		// The failure is reported by a toast, and the state and the on-notification stay
		// untouched.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Flash Light is occupied"));
		assertFalse(isOn());
		assertNull(shadowOf(notifications).getNotification(5656));
	}

	@Test
	public void destroyedServiceTurnsOffAndComesBack() throws Exception {
		toggle();
		Camera camera = torch.camera;
		// Ending the service must release the camera, store off, remove the notification and
		// repaint the widget before any restart.
		Host.torch.destroy();
		Host.torch = null;
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(isOn());
		assertNull(shadowOf(notifications).getNotification(5656));
		assertEquals(R.drawable.wid_off, widgetIcon());
		// onDestroy requested FakeWatch, which requests TorchWatchDog. run delivers both and, with
		// Host.torch null, builds a new instance.
		TorchWatchDog back = Host.run();
		assertNotSame(torch, back);
		// 1212 is the foreground notification id, so this shows that the new instance went
		// foreground again.
		assertEquals(1212, shadowOf(back).getLastForegroundNotificationId());
	}
}
