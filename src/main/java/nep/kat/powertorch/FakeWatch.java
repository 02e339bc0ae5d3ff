/*
 * Forwards its start request to TorchWatchDog and stops itself at once, so it never stays running
 * on its own.
 */
package nep.kat.powertorch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

// TorchWatchDog starts this service on create and again on destroy: it starts TorchWatchDog, which
// brings it back after it was destroyed, or only reloads the settings when it is running.
public class FakeWatch extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("info", "FakeWatch started");
		startService(new Intent(this, TorchWatchDog.class));
		stopSelf();
		// With START_NOT_STICKY, the system does not recreate this service after its process is
		// killed, because stopSelf has already ended it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
