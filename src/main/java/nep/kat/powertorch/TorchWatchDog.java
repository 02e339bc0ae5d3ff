/*
 * Runs as a foreground service that toggles the camera flash as a torch when the screen turns on
 * or off a set number of times within a short window, and also on a widget start intent or a local
 * broadcast. Each toggle path shown here goes through turnTorchOnOff, which skips the change
 * during a call, plays sound and vibration feedback, and then calls switchTorch to drive the
 * camera. The on/off state lives in a shared preference that switchTorch reads before each switch
 * and writes after it, and the widget image, the light-on notification and an auto-off timer
 * follow that state. Settings are reloaded from a separate preference file on each start command.
 */
package nep.kat.powertorch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class TorchWatchDog extends Service{
	/**
	 * Held open only while the torch is on: switchTorch opens it when null, and on switch-off
	 * releases it and sets it back to null. p holds the parameters of the current camera.
	 */
	Camera camera;
	Camera.Parameters p;

	/**
	 * Screen on/off events seen in the current window; resetCounter clears it when the window
	 * ends, and screenReceiver clears it after a toggle.
	 */
	int counter =0;
	Handler handler = new Handler();
	Runnable resetCounter = new Runnable() {
		@Override
		public void run() {
			counter=0;

		}
	};

	/**
	 * vibVal and ringVal come from settings in getData and gate the feedback; isLightOn mirrors
	 * the stored on/off preference and is reloaded from it before each use.
	 */
	boolean vibVal,ringVal,isLightOn=false;
	/**
	 * Set true while ringing or off-hook and false when idle by the listener made in onCreate;
	 * while true, turnTorchOnOff changes nothing.
	 */
	boolean isInCall;
	PhoneStateListener callStateListener;
	
	final Context context = this;

	Handler autoOffHandler = new Handler();
	/**
	 * Fires timerT milliseconds after the torch goes on. It stays pending only while the torch is
	 * on, because both switch-off branches of switchTorch remove it.
	 */
	Runnable autoOff = new Runnable() {

		@Override public void run() {

			turnTorchOnOff();
			autoOffHandler.removeCallbacks(autoOff);
			// A call skips the toggle, so the timer is posted again to switch off after the call.
			if (isInCall && timerT != 0) {
				autoOffHandler.postDelayed(autoOff, timerT);
			}
		}
	};
	/**
	 * Holds the torch on/off state under OnOffName.
	 */
	SharedPreferences sharedPreferences;
	/**
	 * Settings file read by getData; its name follows the package's default-preferences naming.
	 */
	SharedPreferences DsharedPreferences;
	
	
	
    public static final String vibName = "vib_pref";
    public static final String ringName = "ring_pref";
    /**
     * Filled by getData: timerT is the auto-off delay in milliseconds, where 0 turns auto-off off,
     * clicksT is the number of screen events needed, and secondsT is the counting window in
     * seconds.
     */
    int timerT, clicksT, secondsT;
    public static final String prefName = "preferences";
    public static final String DprefName = "nep.kat.powertorch_preferences";
	 public static final String autoName = "autooff_pref";
	 public static final String powerName = "power_pref";
	 public static final String clickName = "clicks_pref";
	 public static final String OnOffName = "LightPref";

	@Override
	public void onCreate() {

		Log.i("info", "created");
		DsharedPreferences	= getSharedPreferences(DprefName, MODE_PRIVATE);

		
		sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
		
	
		// Broadcast Receiver for power button
		IntentFilter screenUpdate = new IntentFilter();
 screenUpdate.addAction(Intent.ACTION_SCREEN_ON);
screenUpdate.addAction(Intent.ACTION_SCREEN_OFF);

						// Screen-on and screen-off broadcasts both feed the press counter; this
						// receiver is unregistered in onDestroy.
						registerReceiver(screenReceiver, screenUpdate);
// Keeps the service in the foreground with an ongoing notification.
setUpAsForeground();
		      registerBroadcastReceivers();
				      
				      startService(new Intent(this, FakeWatch.class));
		      TelephonyManager telephonyManager =
		              (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		                callStateListener = new PhoneStateListener() {

		                    @Override
		                    public void onCallStateChanged(int state, String incomingNumber) {
		                        //state here is the call state. compare the constant of state with TelephonyManager

								if (state == TelephonyManager.CALL_STATE_RINGING) {
		                            isInCall = true;

		                            Log.d("ada", "Phone Is Riging");
		                        }
		                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
		                            isInCall = true;
		                            Log.d("ada", "Phone is Currently in A call");
		                        }
		                        if (state == TelephonyManager.CALL_STATE_IDLE) {
		                           isInCall = false;
		                           Log.d("ada", "phone is neither ringing nor in a call");
		                        }
		                    }
		                };
		                // Keeps isInCall current; onDestroy passes LISTEN_NONE to stop the
		                // updates.
		                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {

		Log.i("info", "Destroyed");
		// The camera is held only while the torch is on, so it is switched off and released only
		// in that case.
		if (isLightOn) {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
			camera.stopPreview();
			camera.release();
				camera = null;
		}
	unregisterReceiver(screenReceiver);
		
		// The stored state is forced to off, so the first toggle after a restart turns the torch
		// on.
		isLightOn = false;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(OnOffName, isLightOn);
		editor.commit();
		unregisterBroadcastReceivers();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		 stopForeground(true);
		autoOffHandler.removeCallbacks(autoOff);

		cancelNoti();
		
		// Resets every WidgetProvider widget to the off image.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews(
				context.getPackageName(), 
				R.layout.widget_layout);
		
		ComponentName thisWidget = new ComponentName(
				context, 
				WidgetProvider.class);
		 remoteViews.setImageViewResource(R.id.widget_button, R.drawable.wid_off);
		 appWidgetManager.updateAppWidget(thisWidget, remoteViews);

		       NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		       nMgr.cancel(0);
		   
		   // Starts FakeWatch again, as onCreate does.
		   startService(new Intent(this, FakeWatch.class));
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("info", "started");
	// Reloads settings on every start, so changed settings apply without recreating the service.
	getData();
	
	   // A START_STICKY restart can deliver a null intent, which only logs.
	   if (intent != null) {
		   Log.i("info", "1");
           // A start with fromWidget set to true toggles the torch; any other start only refreshes
           // the settings.
           if (intent.getBooleanExtra("fromWidget", false)){
			   Log.i("info", "in");
			   turnTorchOnOff();
           }
           else {
			   Log.i("info", "out");

           }
       }
		   else{
			   Log.i("info", "fuck");
		   }
		return START_STICKY;
	}

	// Toggles the torch with sound and vibration feedback, unless a call is active
	public void turnTorchOnOff() {
		// The state comes from the stored preference, not the field, so the feedback matches the
		// switch that switchTorch makes next. Nothing changes while a call is ringing or
		// active.
		isLightOn = sharedPreferences.getBoolean(OnOffName, false);
		if (!isInCall) {
			// Switching off plays the down sound with a 125 ms vibration; switching on plays the
			// up sound with a 250 ms one.
			if (isLightOn) {
				ringOff();
				vibrateOff();
			} else {
				ringOn();
				vibrateOn();
			}
			switchTorch();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public  void onReceive(Context context, Intent intent) {
			

			// A power-button press is counted from both screen-on and screen-off broadcasts. The
			// first press opens a window of secondsT seconds, e.g. 2 gives 2000 ms, after which
			// resetCounter resets the count.
			if(counter==0){
				handler.postDelayed(resetCounter, secondsT*1000);
			}
			counter++;
			
				Log.i("info", counter + " clickes");
			Log.i("info", counter + " clickes");
			// Example with clicksT 3 and secondsT 2: a third event within 2000 ms toggles the
			// torch, and then the count and the pending reset are cleared. A clicksT of 1 or less
			// toggles on every event.
			if(counter>=clicksT ){
				turnTorchOnOff();
				counter=0;
				handler.removeCallbacks(resetCounter);
			}
		}
	};


	void setUpAsForeground() {
	    // Build the notification


		 NotificationCompat.Builder builder =new NotificationCompat.Builder (context )
	        .setSmallIcon(R.drawable.ic_noti)
	        .setContentTitle("Power Torch")
			.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentText("Power Torch is running...")

				.setOngoing(true);
// Set flag to prevent swiping away

		Notification notification = builder.build();
		// These flags keep the user from clearing the notification; id 1212 is used only here.
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		 notification.flags |= Notification.FLAG_NO_CLEAR;

		 notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    startForeground(1212, notification);
	}
	public void getData(){

	     vibVal = DsharedPreferences.getBoolean(vibName, true);
	     ringVal = DsharedPreferences.getBoolean(ringName, true);
	     // Numbers are stored as strings and parsed, so a value that is not a whole number makes
	     // parseInt throw NumberFormatException. The defaults are 5 minutes of auto-off, 3 events
	     // and a 2-second window.
	     timerT = Integer.parseInt(DsharedPreferences.getString(autoName,"5"));
	     clicksT  = Integer.parseInt(DsharedPreferences.getString(clickName, "3"));
	     secondsT = Integer.parseInt(DsharedPreferences.getString(powerName, "2"));
	    // Minutes to milliseconds, e.g. the default 5 becomes 300000.
	    timerT = timerT * 60000;

	}
	 public void vibrateOn() {
		  	  if (vibVal) {
		  		              Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		  		              v.vibrate(250);
  
      }
      }
	  public void vibrateOff() {
	  	  if (vibVal) {

		  		              Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	  		              v.vibrate(125);


	  	  }
	  }
	  public void notification() {
		   // Tapping the notification starts the NotificationSRC service; FLAG_CANCEL_CURRENT
		   // replaces any earlier pending intent with request code 0.
		   Intent notificationIntent = new Intent(this, NotificationSRC.class);
		   PendingIntent contentIntent = PendingIntent.getService(this, 0,
		           notificationIntent,
		           PendingIntent.FLAG_CANCEL_CURRENT);

		   Notification noti = new Notification.Builder(this)
		       .setContentTitle("Flash light is on!")
		       .setContentText("Tap to turn off the flash light.").setSmallIcon(R.drawable.ic_noti)
		       .setContentIntent(contentIntent).build();
		   NotificationManager notificationManager = 
		     (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		   
		   noti.flags |= Notification.FLAG_ONGOING_EVENT;
		   noti.flags |= Notification.FLAG_SHOW_LIGHTS;
		   noti.flags |= Notification.FLAG_AUTO_CANCEL;

		   // Id 5656 is the one cancelNoti removes when the torch goes off.
		   notificationManager.notify(5656, noti);

	  }

	  public void cancelNoti(){
		       NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		       nMgr.cancel(5656);
	  }
	
    public void switchTorch() {
    	   // The stored state, not the camera field, decides which way the switch goes.
    	   isLightOn = sharedPreferences.getBoolean(OnOffName, false);
		   
		// With no camera held, it is opened first. This also covers a stored on state with no open
		// camera, where the camera is opened only to turn the flash off and release it again.
		if (camera == null) {
			
			try{
			// Camera.open throws when another app holds the camera; the catch shows a toast, and
			// the stored state is then written back unchanged.
			camera = Camera.open();
			p = camera.getParameters();
		if (isLightOn) {
            	Log.i("info", "torch is turn off!");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
               
                // Releasing the camera on the off path lets the next switch reopen it.
                camera.stopPreview();
                camera.release();
    			camera = null;
                isLightOn = false;
            	
        		// Cancels the pending auto-off so it cannot fire after the torch is already off.
        		autoOffHandler.removeCallbacks(autoOff);
        		cancelNoti();
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        		RemoteViews remoteViews = new RemoteViews(
        				getPackageName(), 
        				R.layout.widget_layout);
        		
        		ComponentName thisWidget = new ComponentName(
        				this, 
        				WidgetProvider.class);
        		 remoteViews.setImageViewResource(R.id.widget_button, R.drawable.wid_off);
        		 appWidgetManager.updateAppWidget(thisWidget, remoteViews);

            } else {
            	Log.i("info", "torch is turn on!");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                // The camera stays open while the torch is on, so the next switch takes the
                // held-camera branch.
                camera.startPreview();
            	isLightOn = true;
            	notification();

            	// The timer calls the same toggle through autoOff, so auto-off also plays the
            	// sound and vibration feedback.
            	if(timerT!=0){
            		autoOffHandler.postDelayed(autoOff, timerT);
            	}
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        		RemoteViews remoteViews = new RemoteViews(
        				getPackageName(), 
        				R.layout.widget_layout);
        		
        		ComponentName thisWidget = new ComponentName(
        				this, 
        				WidgetProvider.class);
        		 remoteViews.setImageViewResource(R.id.widget_button, R.drawable.wid_on);
        		 appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    		
            	
            }
            

		
			}				
			catch (Exception e) {
				
									Toast.makeText(getApplicationContext(),

								  "Flash Light is occupied by some other app.\nFlash Light can't be activated via power button when the app is running in the foreground.", Toast.LENGTH_LONG).show();
			        		Log.e("PowerTorch", "exception", e);
			
			}
		}
		else
		{

			// A held camera means the torch was switched on earlier; the same two branches follow,
			// but without the exception handling.
			p = camera.getParameters();
		if (isLightOn) {
        	Log.i("info", "torch is turn off!");
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
           
            camera.stopPreview();
            camera.release();
			camera = null;
            isLightOn = false;
        	
    		autoOffHandler.removeCallbacks(autoOff);
    		cancelNoti();
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    		RemoteViews remoteViews = new RemoteViews(
    				getPackageName(), 
    				R.layout.widget_layout);
    		
    		ComponentName thisWidget = new ComponentName(
    				this, 
    				WidgetProvider.class);
    		 remoteViews.setImageViewResource(R.id.widget_button, R.drawable.wid_off);
    		 appWidgetManager.updateAppWidget(thisWidget, remoteViews);

        } else {
        	Log.i("info", "torch is turn on!");
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            camera.startPreview();
        	isLightOn = true;
        	notification();

        	if(timerT!=0){
        		autoOffHandler.postDelayed(autoOff, timerT);
        	}
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    		RemoteViews remoteViews = new RemoteViews(
    				getPackageName(), 
    				R.layout.widget_layout);
    		
    		ComponentName thisWidget = new ComponentName(
    				this, 
    				WidgetProvider.class);
    		 remoteViews.setImageViewResource(R.id.widget_button, R.drawable.wid_on);
    		 appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		
        	
        }
        
		}

	    // commit writes synchronously, so the next read in turnTorchOnOff or switchTorch sees the
	    // new state.
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		    editor.putBoolean(OnOffName, isLightOn);
		    editor.commit();

	    
	    
	    // Tells local receivers of this action that the state changed.
	    Intent i = new Intent("com.broadcast.onoffMainReceiver");
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
		}
    /**
     * Lets other components toggle the torch through the local broadcast action registered in
     * registerBroadcastReceivers.
     */
    private BroadcastReceiver OnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
        
        turnTorchOnOff();
		}
	};

	
	public void registerBroadcastReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(OnOffReceiver,
				new IntentFilter("com.broadcast.onoffReceiver"));

	}

	public void unregisterBroadcastReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(OnOffReceiver);

	}
	
	   public void showToast(String msg){
		    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
		    
		    
		}
    public void ringOff() {

        if (ringVal) {
    	MediaPlayer torchSoundDown = MediaPlayer.create(this, R.raw.sound_down);
    	// Each call creates a new player, which releases itself when playback ends.
    	torchSoundDown.setOnCompletionListener(MediaPlayer::release);
        torchSoundDown.start();
               
        }
        }
	   public void ringOn() {

   	  if (ringVal) {
   		 MediaPlayer torchSoundUp = MediaPlayer.create(this, R.raw.sound_up);
   		 torchSoundUp.setOnCompletionListener(MediaPlayer::release);
  torchSoundUp.start();
                 
         }
       }
}
