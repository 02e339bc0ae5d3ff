/*
 * Shows the torch state as the button background and asks TorchWatchDog to toggle it through a
 * local broadcast. The service replies on onoffMainReceiver, and that reply repaints the button.
 * The state lives in prefName, not in this activity, so onResume and every reply read it afresh.
 */
package nep.kat.powertorch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

// The main screen: the torch button above the settings, which land in the default preferences file
// (TorchWatchDog.DprefName).
public class MainActivity extends PreferenceActivity {
	Button torchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		addPreferencesFromResource(R.xml.preferences);
		torchButton = findViewById(R.id.torch_button);
		torchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button does not repaint here. It changes only when the service's reply
				// broadcast arrives, so a toggle the service refuses leaves the picture as it was.
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.broadcast.onoffReceiver"));
			}
		});
		// This registration is paired with the unregister in onDestroy. Without that pairing, the
		// LocalBroadcastManager singleton would keep calling a finished activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(onOffMainReceiver,
				new IntentFilter("com.broadcast.onoffMainReceiver"));
		// Starting TorchWatchDog while it already runs only delivers another onStartCommand, so
		// reopening the screen never creates a second service.
		startService(new Intent(this, TorchWatchDog.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		showState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onStartCommand reads the settings again, so changes take effect.
		startService(new Intent(this, TorchWatchDog.class));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onOffMainReceiver);
		super.onDestroy();
	}

	void showState() {
		// Reads the state file prefName, not DprefName where the settings are saved. A missing key
		// counts as off.
		boolean isLightOn = getSharedPreferences(TorchWatchDog.prefName, MODE_PRIVATE).getBoolean(TorchWatchDog.OnOffName, false);
		Log.i("info", "main screen: torch " + (isLightOn ? "on" : "off"));
		torchButton.setBackgroundResource(isLightOn ? R.drawable.wid_on : R.drawable.wid_off);
	}

	private BroadcastReceiver onOffMainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showState();
		}
	};
}
