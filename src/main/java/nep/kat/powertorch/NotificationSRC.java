/*
 * Turns a notification tap, which can only start a component, into the toggle broadcast that the
 * main button also sends. It then ends at once.
 */
package nep.kat.powertorch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

// Started by a tap on the "Flash light is on!" notification: the torch is on, so the toggle that
// TorchWatchDog receives turns it off.
public class NotificationSRC extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("info", "notification tapped");
		// A local broadcast reaches only receivers in this process, so the toggle has an effect
		// only while TorchWatchDog has its receiver registered.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.broadcast.onoffReceiver"));
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
