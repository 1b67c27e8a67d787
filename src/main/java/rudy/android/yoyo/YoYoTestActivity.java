/*
 * Runs an intermittent 20 m shuttle-run test as one activity. It picks one of four speed and
 * shuttle tables, times each shuttle with chained CountDownTimers and plays cues through a
 * SoundPool, ringtones or vibration. After a stop it shows the reached level, an estimated VO2max
 * and calories. Control runs from onClick on the start button, through an optional lead-in timer,
 * to start_up and then startRun; each shuttle timer's onFinish either rests and calls startRun
 * again, advances the level, or ends the run through stopRun at the table's zero speed. The
 * integer isRunning is the shared state (0 idle, 1 stopped awaiting reset, 2 running or in
 * lead-in) that gates resume, reset and the timer callbacks. Preferences are reread by
 * init_display whenever the screen is idle, and helper dialogs cover screenshots, sharing,
 * feedback email, norms tables and a rating prompt.
 */
package rudy.android.yoyo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class YoYoTestActivity extends Activity implements View.OnClickListener, SensorEventListener{
	/**
	 * Request code passed to requestPermissions in checkPermissions and matched again in
	 * onRequestPermissionsResult to resume the screenshot.
	 */
	public static final int INT_SCREENSHOT = 2;
	/**
	 * Tick interval of the shuttle timer; onTick adds this amount to run_time, and
	 * disable_button_for_a_moment reuses it as its 100 ms delay.
	 */
	final long COUNTDOWN_INTERVAL = 100; // internal resolution is tenth of a second
	final long LEAD_IN_COUNTDOWN_INTERVAL = 200; // resolution for lead in timer
	final long REST_COUNTDOWN_INTERVAL = 200;   // resolution for rest timer
	/**
	 * Smoothing weight in the level-change correction: new factor = (old * 4 + current) / 5, so
	 * one level's measurement moves the factor by a fifth of its deviation.
	 */
	private static final int WEIGHT_PREVIOUS_RUNS = 4; // weight to assign to previous runs
	final int SHUTTLEDISTANCE = 20; // How far apart are the shuttles, in meters.
	final int NOTIFICATION_TIME = 500;  // in mS
	final int LEAD_IN_TIME = 6000;
	/**
	 * Minimum covered distance in metres (50 shuttles of 20 m) before a VO2max estimate is shown.
	 */
	final int MIN_VO2MAX_DISTANCE = 1000;
	/**
	 * Most of these flags mirror same-named preferences reloaded by init_display; show_once,
	 * quoteShown and hasStarted are session flags set only by this activity.
	 */
	boolean quoteShown, lead_in, level_two, built_in_beep, endurance, blockVolumeChange, level_voice_cue, 
	rest_last3, show_once, halfway_sound, enhanced_bluetooth, do_vibrate, stop_run_dialog, show_quote, hasStarted;
	MediaPlayer mp;
	PowerManager pm;
	PowerManager.WakeLock wl;
	View mlayout;
	protected TextView distanceLabel, levelresult, runTimeLabel, tv_auto_stop,
	runLevelLabel, showLevelLabel, levelSecsLabel, showBeepLabel, beepSecsLabel,showLevelSecs, showBeepSecs, showSpeed;
	protected Button startRun, btnTestType;
	protected ImageButton chg_settings, show_info, goPro, show_vo2max_norms, share, have_query, screenshot;
	AudioManager am;
	private SettingsContentObserver mSettingsContentObserver;
	/**
	 * runSpeed is in metres per hour (10000 means 10 km/h). runLevel_mSecs counts down the time
	 * left in the current level, while runLevel_TotmSecs keeps the level's full length for the
	 * progress bar. run_time is the displayed elapsed time and start_millis the wall-clock start
	 * used to resync it.
	 */
	protected long runSpeed, runLevel_mSecs, runLevel_TotmSecs, shuttles_done,
	run_mSecsbetwnBeeps, run_time, start_millis, launch_count;
	/**
	 * runLevel is 1-based into the tables. level_shuttles counts shuttles finished in the current
	 * level and drops to 0 at each level change, which the voice and vibration cues use to spot a
	 * level's first shuttle. recovery_secs is the rest after every second shuttle.
	 */
	protected int runLevel, ShuttlesAtLevel, level_shuttles, recovery_secs;
	private ProgressBar levelProgress;
	/**
	 * Each shuttle, rest and lead-in creates a fresh timer, so these fields hold the latest
	 * instance; stopRun cancels all four.
	 */
	protected CountDownTimer runBeepDownTimer, leadinTimer, restTimer, moveTimer;
	final int VIBRATE_TIME = 200; // in milli-seconds
	/**
	 * Active tables chosen by setupTest; index runLevel-1 gives the speed in metres per hour and
	 * the number of 20 m shuttles for that level.
	 */
	int[] runLevelshuttles, runLevelspeed;
	/**
	 * Speed tables in metres per hour, each paired with the shuttle table of the same prefix; R
	 * tables serve tests with endurance off, E tables those with it on. A trailing 0 ends the
	 * test, which onFinish detects; e.g. level 1 here runs 2 shuttles at 10000 m/h, 7200 ms each.
	 */
	int[] Rlevel1speed = {10000, 12000, 13000, 13500, 14000, 14500, 15000, 15500, 16000, 16500, 17000, 17500,
			18000, 18500, 19000, 0};
	int[] Rlevel1shuttles = {2, 2, 4, 6, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 0};
	int[] Rlevel2speed = {13000, 15000, 16000, 16500, 17000, 17500, 18000, 18500, 19000, 19500, 20000, 20500,
			21000, 21500, 22000, 0};
	int[] Rlevel2shuttles = {2, 2, 4, 6, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 0};
	int[] Elevel1speed = {8000, 9000, 10000, 10500, 10750, 11000, 11250, 11500, 11750, 12000, 12250, 12500,
			12750, 13000, 13250, 13500, 13750, 14000, 14250, 14500, 0};
	/**
	 * Endurance tables hold 20 levels against 15 for the others; every shuttle count is even,
	 * matching the rest that follows every second shuttle.
	 */
	int[] Elevel1shuttles = {4, 4, 4, 16, 16, 16, 6, 6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 0};
	int[] Elevel2speed = {11500, 12500, 13500, 14000, 14250, 14500, 14750, 15000, 15250, 15500, 15750, 16000,
			16250, 16500, 16750, 17000, 17250, 17500, 17750, 18000, 0};
	int[] Elevel2shuttles = {4, 4, 4, 16, 16, 16, 6, 6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 0};
	protected Ringtone level_rt;
	protected Ringtone shuttle_rt;
	protected Ringtone rest_rt;
	final Context app_context = this;
	private String TAG = "Yo:yo";
	private SoundPool soundPool;
	AlertDialog mAlertDialog;
	/**
	 * SoundPool IDs filled by LoadSounds: 0 built-in beep, 1 to 29 the level1 to level29 resources
	 * (reached by the speed-derived index and the lead-in count), 30 rest beep, 31 bluetooth, 32
	 * auto-stop, 33 halfway beep. Entries stay 0 until loading has run.
	 */
	private int[] soundID = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	/**
	 * myVolume is the music stream's ratio 0..1 used as SoundPool volume; correction_factor starts
	 * at 1 and scales level timing at each level change.
	 */
	private float myVolume, correction_factor = 1;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	@SuppressWarnings("unused")
	private float mLastX, mLastY, mLastZ;
	/**
	 * Boxed, so each is null until first assigned: auto_stop in init_display, autoStopped in
	 * onClick, mInitialized in start_up and movement_detected in check_movement.
	 */
	private Boolean mInitialized, auto_stop, autoStopped, movement_detected;
	/**
	 * Per-axis change in m/s² between two consecutive accelerometer readings that counts as
	 * movement; replaced by the movement_sensitivity preference when auto-stop is on.
	 */
	private float MOVEMENT_SENSITIVITY = 5.0f; // set accelerometer sensitivity
	/**
	 * Counts 100 ms ticks of the current shuttle timer; startRun resets it, so cue timing restarts
	 * at every shuttle.
	 */
	private int ticks;
	/**
	 * 0 = idle, 1 = stopped with results and a Reset button, 2 = running or in lead-in.
	 */
	protected int isRunning;
	protected int start_button_color = Color.GRAY;
	protected int stop_button_color = Color.GRAY;
	Vibrator my_vibrator;
	/**
	 * True when the next startRun begins a level and must first sound the level tone; set by
	 * start_up and at each level change, cleared in startRun.
	 */
	boolean new_level = true;
	/**
	 * After this delay the stop confirmation dialog closes itself and the run goes on.
	 */
	private final int STOP_BUTTON_TIME_OUT = 3000; // 3 seconds
	/**
	 * Main-thread handler used only for the stop dialog's timeout; pending posts are cleared
	 * before each new stop dialog.
	 */
	Handler myHandler = new Handler();
	DBAdapter db;
	String WRITE_EXTERNAL_STORAGE_PERMISSION ="android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Order matters: views are looked up before listeners attach, init_sounds assigns the
	 * AudioManager that set_MyVolume and the content observer read, and the DBAdapter must exist
	 * before onResume reaches init_display, which may call show_quote.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yoyo);
		mlayout = findViewById(R.id.main_layout);
		mlayout.setBackgroundResource(R.drawable.dark_landscape);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only when a run starts, and released in stopRun.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// If no accelerometer exists, mAccelerometer stays null and init_display turns auto_stop
		// off.
		try {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		catch(Exception e){
			e.printStackTrace(); // if no accelerometer just use timer beep
		}


		connect_interface();
		setup_listeners();
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			TextView t = (TextView)findViewById(R.id.textVersion);
			t.setText(version);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("tag", e1.getMessage());
		}
		// Set default values only once
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		startRun.setBackgroundColor(start_button_color);  // start/stop run button

		init_sounds();
		// Database name and version come from string resources, so the version string must parse
		// as an integer.
		db = new DBAdapter(this, getString(R.string.dbadapter_db_name), Integer.parseInt(getString(R.string.dbadapter_db_version)));
		caution_airplane_mode(); //if turned on, shows a dialog; can be disabled via options
		//Register SettingsContentObserver 
		mSettingsContentObserver = new SettingsContentObserver( new Handler() );
		// Any change under Settings.System triggers the observer, which recomputes myVolume from
		// the music stream.
		this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,mSettingsContentObserver );
		set_MyVolume(); // reset volume
	}

	/**
	 * Turns the music stream's current index into a 0..1 ratio, e.g. 12 of 15 gives 0.8, which
	 * play_soundpool passes as left and right volume.
	 */
	private void set_MyVolume() {
		float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		myVolume = (curr_volume / max_volume);
	}

	private void connect_interface() {
		startRun = (Button) findViewById(R.id.run_start);
		chg_settings = (ImageButton) findViewById(R.id.btn_settings);
		show_info = (ImageButton) findViewById(R.id.show_info);
		show_vo2max_norms = (ImageButton) findViewById(R.id.show_vo2max_norms);
		share = (ImageButton) findViewById(R.id.share);
		btnTestType =  (Button) findViewById(R.id.btnTestType);
		runLevelLabel = (TextView) findViewById(R.id.level_count_label);
		distanceLabel = (TextView) findViewById(R.id.distance_label);
		runTimeLabel = (TextView) findViewById(R.id.run_time_label);
		showLevelSecs = (TextView) findViewById(R.id.show_level_secs);
		showLevelLabel = (TextView) findViewById(R.id.level_label);
		levelSecsLabel = (TextView) findViewById(R.id.secs_label);
		showSpeed = (TextView) findViewById(R.id.current_speed);
		showBeepSecs = (TextView) findViewById(R.id.show_beep_secs);
		showBeepLabel = (TextView) findViewById(R.id.textView3);
		beepSecsLabel = (TextView) findViewById(R.id.textView4);
		levelresult = (TextView) findViewById(R.id.level_result);
		levelProgress = (ProgressBar) findViewById(R.id.levelProgress);
		tv_auto_stop =  (TextView) findViewById(R.id.auto_stop);
		goPro = (ImageButton) findViewById(R.id.go_pro);
		screenshot = (ImageButton) findViewById(R.id.screenshot);
		have_query = (ImageButton) findViewById(R.id.have_query);
	}

	/**
	 * Volume swipes stay on while idle; start_up turns them off and stopRun turns them back on.
	 */
	private void setup_listeners() {
		startRun.setOnClickListener(this);
		chg_settings.setOnClickListener(this);
		show_info.setOnClickListener(this);
		show_vo2max_norms.setOnClickListener(this);
		goPro.setOnClickListener(this);
		screenshot.setOnClickListener(this);
		have_query.setOnClickListener(this);
		share.setOnClickListener(this);
		btnTestType.setOnClickListener(this);
		swipe_listener(true);
	}

	/**
	 * Creates a one-stream SoundPool on the music stream, starts loading every cue in the
	 * background, routes the hardware volume keys to the music stream and sets normal ringer mode,
	 * showing a toast if either audio call throws.
	 */
	private void init_sounds() {
		// With a single stream, starting a new sound can cut off one still playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		new LoadSounds().execute(); // load in background
		try  {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),"Caution: Error with audio control - setVolumeControlStream. You may need to turn off other music or video apps.", Toast.LENGTH_LONG).show();
		}
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),"Caution: Error with audio control - ringermode. You may need to turn off other music or video apps.", Toast.LENGTH_LONG).show();
		}
		// The low-volume warning runs only while the check_80 preference is on (default true).
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("check_80", true)) 
			check_volume_min_80();
	}

	public void check_volume_min_80() { // warn if volume is below 80% of max
		float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float vol_perc = curr_volume/max_volume;
		// e.g. index 11 of 15 gives 0.73 and shows the warning; 12 of 15 gives exactly 0.8 and
		// does not.
		if (vol_perc < 0.8){
			show_dialog(getResources().getString(R.string.lowvolumehdr), getResources().getString(R.string.lowvolumesummary), AlertDialog.THEME_HOLO_LIGHT, false);
		}
	}

	/**
	 * loop follows SoundPool: 0 plays once and 1 plays twice, so play_soundpool(0, 1) sounds the
	 * built-in beep two times; soundIndex must be 0 to 33.
	 */
	public void play_soundpool (int soundIndex, int loop) { // SoundPool based Sound Beep
		try {
			soundPool.play(soundID[soundIndex], myVolume, myVolume, 1, loop, 1f);
		}
		catch (Exception e){
			Toast.makeText(getApplicationContext(), "Caution: Error while trying to beep", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on first start and on return from settings; skipped after a run so results stay on
	 * screen until Reset.
	 */
	@Override
	public void onResume() {  // gets called after Prefs are set
		super.onResume();
		if (isRunning == 0)  // only if we have not run any test
			init_display();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		if (isRunning == 2) stopRun(); // run or lead-in on: release wake lock, timers, sensor and player
		soundPool.release();
	}

	/**
	 * Reloads every preference-driven flag, rebuilds the tables through setupTest, resolves the
	 * three ringtones and resets counters to the idle state. runLevel must be 1 before setupTest,
	 * which indexes the tables with runLevel-1.
	 */
	public void init_display() { //Things that we need to do on startup
		runLevel = 1;
		shuttles_done = 0;
		SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		level_two = my_prefs.getBoolean("level_two", false);
		endurance = my_prefs.getBoolean("endurance", false);
		lead_in = my_prefs.getBoolean("lead_in", false);
		built_in_beep = my_prefs.getBoolean("built_in_beep", false);
		enhanced_bluetooth = my_prefs.getBoolean("enhanced_bluetooth", false);
		show_quote = my_prefs.getBoolean("show_quote", true);
		launch_count = my_prefs.getLong("launch_count", 0);
		// First-run dialogs appear only while the stored launch_count is 0, and only once per
		// activity instance; launch_count rises at each Reset.
		if ((launch_count == 0) && (show_once == false)){
			show_dialog(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.cautiononce), getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.cautionmsg), AlertDialog.THEME_HOLO_LIGHT, false);
			show_dialog(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.basics),getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.basicsmsg) + "\n\n" + getResources().getString(R.string.testselection_message), AlertDialog.THEME_HOLO_LIGHT, false);
			show_once = true;
		} // end if
		stop_run_dialog = my_prefs.getBoolean("stop_run_dialog", false);
		rest_last3 = my_prefs.getBoolean("rest_last3", false);
		halfway_sound = my_prefs.getBoolean("halfway_sound", false);
		do_vibrate = my_prefs.getBoolean("do_vibrate", false);
		// The vibrator is fetched only when vibration is on; every vibrateIt call is guarded by
		// do_vibrate.
		if (do_vibrate) my_vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		blockVolumeChange = my_prefs.getBoolean("blockVolumeChange", false);
		setupTest();// whether level two etc.; should be called after preferences are reloaded
		// Auto-stop needs an accelerometer; without one the preference is ignored.
		if (mAccelerometer != null) {
			auto_stop = my_prefs.getBoolean("auto_stop", false);
			if (auto_stop) {
				String move_sensitivity = my_prefs.getString("movement_sensitivity", "5"); 
				if (move_sensitivity.length() == 0) // set default value of 5
					MOVEMENT_SENSITIVITY = 5.0f;
				else
					MOVEMENT_SENSITIVITY = Float.parseFloat(move_sensitivity);
			}
		}
		else auto_stop = false;
		if (auto_stop == true) {
			tv_auto_stop.setVisibility(View.VISIBLE);
			tv_auto_stop.setTextColor(Color.YELLOW);
		}
		else 
			tv_auto_stop.setVisibility(View.GONE);

		// Each tone preference holds a ringtone URI string. getRingtone may return null, hence the
		// check, and the tone is moved to the music stream so it shares the volume of the
		// SoundPool cues.
		String my_Tone = my_prefs.getString("shuttle_tone", "DEFAULT_SOUND");
		shuttle_rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(my_Tone)); // Notification
		if (shuttle_rt != null) shuttle_rt.setStreamType(AudioManager.STREAM_MUSIC);

		level_voice_cue = my_prefs.getBoolean("level_voice_cue", true);
		my_Tone = my_prefs.getString("level_tone", "DEFAULT_SOUND");
		level_rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(my_Tone)); // Notification
		if (level_rt != null) level_rt.setStreamType(AudioManager.STREAM_MUSIC);

		my_Tone = my_prefs.getString("rest_tone", "DEFAULT_SOUND");
		rest_rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(my_Tone)); // Notification
		if (rest_rt != null) rest_rt.setStreamType(AudioManager.STREAM_MUSIC);

		// These resets repeat some above and leave the idle state that onClick treats as start.
		shuttles_done = 0;
		run_time = 0;
		isRunning = 0;
		level_shuttles = 0;
		levelProgress.setVisibility(View.GONE);

		if (my_prefs.getBoolean("screen_visibility_check", true)) { // possibly user has set large font sizes which hides buttons
			mlayout.post(new Runnable() { public void run() { // wait for layout to be ready
			if(!(isViewFullyVisible(chg_settings))){
				show_dialog(getResources().getString(R.string.fontsizetoolarge), 
						getResources().getString(R.string.fontsizemsg), 0, false);
			}
			}});
		}
		// With launch_count starting at 0 and rising by one per Reset, quotes can appear at counts
		// 3, 8, 13 and so on.
		if (launch_count%5 == 3) {  // every 5th time only
			if (show_quote) { // show only if user has set this pref
				if (! quoteShown) { // show quote only once
					show_quote();
					quoteShown = true;
				}
			}
		}
	}

	/**
	 * Compares the view's bottom edge in screen coordinates with the display height; e.g. a button
	 * at y 1800 and 150 px high on a 1920 px display ends at 1950 and counts as cut off.
	 */
	private boolean isViewFullyVisible(View view) { // check if the bottom of the view is on screen
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int[] location = {0, 0};
		view.getLocationOnScreen(location);
		return screenHeight >= location[1] + view.getHeight();
	}

	/**
	 * Acts only when check_airplane is enabled (default false); AIRPLANE_MODE_ON reads 1 while
	 * airplane mode is on.
	 */
	private void caution_airplane_mode() { // shows a caution if airplane mode is off
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("check_airplane", false)) {
			int airplane_mode = Settings.System.getInt(getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0);
			boolean isAirplaneModeOn = (airplane_mode == 1);
			if (isAirplaneModeOn == false) // show a caution dialog on startup
				show_dialog(getResources().getString(R.string.airplanehdr), getResources().getString(R.string.airplanemsg), AlertDialog.THEME_HOLO_LIGHT, false);
		}
	}

	/**
	 * Picks the table pair and rest length from level_two and endurance: tests with endurance off
	 * rest 10 s, endurance tests 5 s. It then derives the first level's timing from runLevel,
	 * which stays 1 while idle.
	 */
	private void setupTest() {
		if (level_two) {
			if (!endurance){
				runLevelspeed = Rlevel2speed;
				runLevelshuttles = Rlevel2shuttles;
				recovery_secs = 10;
			}
			else {
				runLevelspeed = Elevel2speed;
				runLevelshuttles = Elevel2shuttles;
				recovery_secs = 5;
			}
		}
		else {
			if (!endurance){
				runLevelspeed = Rlevel1speed;
				runLevelshuttles = Rlevel1shuttles;
				recovery_secs = 10;
			}
			else {
				runLevelspeed = Elevel1speed;
				runLevelshuttles = Elevel1shuttles;
				recovery_secs = 5;
			}
		}
		// Set up first level
		runSpeed = runLevelspeed[runLevel-1];
		ShuttlesAtLevel = runLevelshuttles[runLevel-1];
		// MilliSeconds between beePs.
		run_mSecsbetwnBeeps = SHUTTLEDISTANCE * 3600 * 1000 / runSpeed;
		// Interval per 20 m shuttle = 20 * 3600 * 1000 / speed: at 10000 m/h that is 72,000,000 /
		// 10000 = 7200 ms, and a 2-shuttle level lasts 14400 ms.
		runLevel_mSecs = ShuttlesAtLevel * run_mSecsbetwnBeeps;
		runLevel_TotmSecs = runLevel_mSecs;
		init_display_text();
		// Restores the live level label and hides the final result.
		show_level_result(false);
	}

	public void init_display_text() {  //Things that we need to do on startup
		showBeepSecs.setTextColor(getResources().getColor(R.color.white));
		showBeepLabel.setTextColor(getResources().getColor(R.color.white));
		showLevelSecs.setTextColor(getResources().getColor(R.color.white));
		showLevelLabel.setTextColor(getResources().getColor(R.color.white));
		setBtnTestType();
		startRun.setText(getResources().getString(R.string.start));
		startRun.setTextColor(Color.BLUE);
		display_beep_time(run_mSecsbetwnBeeps);  //Beep every x seconds.
		display_level_time(runLevel_mSecs);
		showLevelCount();
		// Splits metres per hour into km/h: 13500 gives 13, then (13500 - 13000) / 10 = 50, shown
		// as 13.50; 10000 shows as 10.0.
		showSpeed.setText(getResources().getString(R.string.speed) + ": "+ String.valueOf((int)runSpeed/1000)+ "." + String.valueOf((int)(runSpeed-((int)runSpeed/1000*1000))/10) + " " + getResources().getString(R.string.kph));
		showLevelLabel.setText(getResources().getString(R.string.level) + " ");
		levelSecsLabel.setText(" " + getResources().getString(R.string.secs));
		showBeepLabel.setText(getResources().getString(R.string.beep) + " ");
		beepSecsLabel.setText(" " + getResources().getString(R.string.secs));
		display_run_time(0);  // not ideal if running
		chg_settings.setVisibility(View.VISIBLE);
		show_info.setVisibility(View.VISIBLE);
		goPro.setImageResource(R.drawable.pro);
		goPro.setVisibility(View.VISIBLE);
		have_query.setVisibility(View.VISIBLE);
		// The norms and screenshot buttons appear only after a run; stopRun shows them and hides
		// share.
		show_vo2max_norms.setVisibility(View.GONE);
		screenshot.setVisibility(View.GONE);
		share.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the label from two flags, e.g. endurance on with level_two gives the endurance
	 * string, "-", the level string and " 2".
	 */
	public void setBtnTestType(){
		String TestType = endurance ? getResources().getString(R.string.endurance) : getResources().getString(R.string.recovery);
		TestType +=  level_two ? "-" + getResources().getString(R.string.level) + " 2" : "-" + getResources().getString(R.string.level) + " 1";
		btnTestType.setText(TestType);
	}

	/**
	 * Shows the value as seconds with one decimal, e.g. 7200 gives 7.2. While running, 0 shows as
	 * 0.0; otherwise 0 or less shows the n/a string, which display_results uses when no VO2max can
	 * be estimated.
	 */
	public void display_beep_time(long milliseconds) {
		if (isRunning == 2){ // running
			this.showBeepSecs.setText(String.format(Locale.US, "%.1f", (float) (milliseconds * 1.0/1000)));
		}
		else {
			if (milliseconds > 0) {
				this.showBeepSecs.setText(String.format(Locale.US, "%.1f", (float) (milliseconds * 1.0/1000)));
			}
			else {
				this.showBeepSecs.setText(getResources().getString(R.string.na));
			}
		}
	}

	/**
	 * Clamps negative input to 0 and sets the bar to the elapsed share of runLevel_TotmSecs, e.g.
	 * 3600 ms left of 14400 gives 75; an exception from the division is printed and the text
	 * update stays.
	 */
	public void display_level_time(long milliseconds) {
		if (milliseconds < 0) milliseconds = 0;
		this.showLevelSecs.setText(String.format(Locale.US, "%.1f", (float) (milliseconds * 1.0/1000)));
		try {
			levelProgress.setProgress((int) ((runLevel_TotmSecs-milliseconds)*100/runLevel_TotmSecs));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats time as minutes:seconds with a zero-padded second, e.g. 65000 ms gives 1:05.
	 * Distance comes from shuttles_done, e.g. 7 shuttles give 140 m and [3] completed pairs.
	 */
	public void display_run_time(long milliseconds){
		long run_secs = milliseconds/1000;
		long run_mins = run_secs/60;
		long run_secs_mins = run_secs - (run_mins*60);
		long run_dist = shuttles_done * SHUTTLEDISTANCE;
		if (run_secs_mins < 10) {
			this.runTimeLabel.setText(getResources().getString(R.string.time) + " : "+ String.valueOf(run_mins)+":0"+ String.valueOf(run_secs_mins));
		}
		else {
			this.runTimeLabel.setText(getResources().getString(R.string.time) + " : "+ String.valueOf(run_mins)+":"+ String.valueOf(run_secs_mins));
		}
		this.distanceLabel.setText(getResources().getString(R.string.distance) + " : " + String.valueOf(run_dist) + " m " + "["+ String.valueOf((int)(shuttles_done/2)) + "]");
	}

	/**
	 * After the first shuttle it adds one, so the label shows the level of the shuttle now
	 * running; e.g. after 1 shuttle on Rlevel1 the goal is 40 m, which is level 5.1.
	 */
	public void showLevelCount(){
		if (shuttles_done == 0){   //in the case [reset (to startup display) run endurance-rest] are pressed;
			this.runLevelLabel.setText(getResources().getString(R.string.level) + " : " + calc_level_from_distance(endurance, level_two, shuttles_done * SHUTTLEDISTANCE));
		}
		else {
			this.runLevelLabel.setText(getResources().getString(R.string.level) + " : " + calc_level_from_distance(endurance, level_two, (shuttles_done + 1) * SHUTTLEDISTANCE));
		}
	}

	/**
	 * Starts one shuttle: optionally sounds the level tone, resets the tick counter, arms the
	 * auto-stop check, then runs a CountDownTimer of run_mSecsbetwnBeeps. Its onFinish updates
	 * counters and then schedules a rest, calls startRun for the next shuttle, or stops at the
	 * zero speed. Each rest's onFinish calls startRun again, so a run is a chain of timers, not a
	 * loop.
	 */
	public void startRun() {
		// If we have hit the next level, beep before getting started
		if (new_level) {
			if (built_in_beep) // Sawtooth built-in beep
				play_soundpool(0, 1);
			else
				new SoundBeep().execute("0"); // Level tone
		}
		new_level = false;
		display_beep_time(run_mSecsbetwnBeeps);  //Beep every x seconds.
		display_level_time(runLevel_mSecs);
		// Captured so this timer keeps its own interval even if onFinish changes
		// run_mSecsbetwnBeeps at a level change.
		final long runMilliSecs = run_mSecsbetwnBeeps;
		ticks = 0;

		if (do_vibrate) vibrateIt(VIBRATE_TIME);
		showLevelCount(); // at every level - takes care of halfway case
		// Each shuttle re-arms a fresh 2 s movement check.
		if (auto_stop) check_movement();
		runBeepDownTimer = new CountDownTimer(runMilliSecs, COUNTDOWN_INTERVAL) {
			boolean bluetooth_played = false;
			boolean halfway_played = false;
			// The halfway cue fires once, on the first tick with less than half the interval left,
			// e.g. near 3.6 s remaining of 7200 ms.
			long halfMilliSecs = runMilliSecs/2;
			public void onTick(long millisUntilFinished) {   // executes every 100 mS (interval)
				display_beep_time(millisUntilFinished);
				// Time left in the level = the later shuttles still to run plus the rest of this
				// one; runLevel_mSecs still includes the current shuttle until onFinish subtracts
				// it.
				display_level_time(runLevel_mSecs - run_mSecsbetwnBeeps + millisUntilFinished);
				// Approximate elapsed time advanced per tick; onFinish replaces it with wall-clock
				// time.
				run_time += COUNTDOWN_INTERVAL;
				display_run_time(run_time); 
				if (halfway_sound && !halfway_played && (halfMilliSecs > millisUntilFinished)){
					halfway_played = true;
					if (do_vibrate) vibrateIt(VIBRATE_TIME/2);
					play_soundpool(33, 0);
				}

				ticks++;  // 100, 200, 300, ..., 1000
				// Play level sound
				if (level_voice_cue && (level_shuttles == 0 && (runLevel > 1 || ! (lead_in)))) {
					// Level cues only sound on a level's first shuttle, and not on level 1 when
					// the lead-in has already counted down. The index maps speed to level number,
					// e.g. 10000 gives 2500 * 2 / 1000 = 5 and 13500 gives 12.
					if ( ticks == 8 ) {   // 800 mS
						play_soundpool((int) (runSpeed-7500)*2/1000, 0);	// voice cue index from the speed
					}
					// A second cue at 1.2 s is added only for speeds that are not multiples of 100
					// m/h, such as 10750, whose first index truncates 6.5 to 6.
					if (runSpeed-((int)runSpeed/100*100) > 0 && (ticks == 12)) { //0.5, 1200mS e.g. 13.5 or 9.5
						play_soundpool(5, 0);
					}
				}
				// Play vibration
				if (level_shuttles == 0 && do_vibrate && ticks == 6) { 
					vibrateIt(VIBRATE_TIME);  // 600 mS
				}	
			}
			// The finished shuttle is counted and subtracted from the level's remaining time
			// before the test below decides whether the level goes on.
			public void onFinish() {  // end of shuttle
				level_shuttles++;
				// Resyncing with the wall clock keeps timer drift and rest time from building up
				// in the displayed time.
				run_time = System.currentTimeMillis() - start_millis;
				runLevel_mSecs = runLevel_mSecs - run_mSecsbetwnBeeps;
				shuttles_done++;
				// At least one full interval left means another shuttle in this level; e.g.
				// Rlevel1 level 1 has 14400 - 7200 = 7200 left after shuttle 1 and goes on, then 0
				// after shuttle 2 and ends. Even counts get the rest tone because a rest follows,
				// odd ones the shuttle tone.
				if (runLevel_mSecs >= run_mSecsbetwnBeeps) {
					if (shuttles_done%2 == 0){  // half shuttle
						if (built_in_beep) // Sawtooth built-in beep
							play_soundpool(30, 0);
						else
							new SoundBeep().execute("2"); // Low Tone
					}
					else {
						if (built_in_beep) // Sawtooth built-in beep
							play_soundpool(0, 0);
						else
							new SoundBeep().execute("1"); // Notification Tone
					}
				}
				else {  //Onto a new Level
					// Moves to the next table row; the zero speed ends the run after one last
					// display update.
					runLevel++;
					new_level = true;
					level_shuttles = 0;  // Level matches shuttle this value is incremented at end of level
					runSpeed = runLevelspeed[runLevel-1];
					ShuttlesAtLevel = runLevelshuttles[runLevel-1];
					if (runSpeed == 0){ //We have no more levels
						display_run_time(run_time);
						stopRun();
						return;
					}
					else {
						// Correct run time if user rested more than recommended
						double act_run_time = System.currentTimeMillis() - start_millis + recovery_secs*1000;
						// Compares expected time to reach this level, rests included, with actual
						// time plus one rest: the finished level's last rest has not yet run at
						// this point. A ratio above 1 means the runner is behind schedule.
						double cum_run_millis = calc_cumulative_millis(runLevel); // goal / expected time
						float cum_run_time_ratio = (float) (act_run_time / cum_run_millis);
						// if user rest is too much, we will get ratio > 1
						float current_correction_factor = (float) (Math.pow(cum_run_time_ratio, (runLevel - 1)*3));
						// The deviation is raised to a power of 3 per level past the first,
						// blended with weight 4 into the previous factor and clamped to
						// 0.98..1.02; e.g. entering level 3 with ratio 1.05: 1.05^6 is about 1.34,
						// (4 * 1 + 1.34) / 5 is about 1.07, clamped to 1.02.
						correction_factor = (correction_factor * WEIGHT_PREVIOUS_RUNS + current_correction_factor)/ (WEIGHT_PREVIOUS_RUNS + 1);
						if (correction_factor < 0.98) correction_factor = (float) 0.98;  // 2% rank speed-up allowed due to rest
						if (correction_factor > 1.02) correction_factor = (float) 1.02;  // 2% rank slow-down allowed due to rest
						// A factor above 1 shortens the level; e.g. Rlevel1 level 3, 4 shuttles at
						// 13000 m/h: 288,000,000 / 13260 = 21719 ms instead of 22153, so 5429 ms
						// per shuttle. With at most 16 shuttles the int product stays at
						// 1,152,000,000, below the int limit.
						runLevel_mSecs = runLevel_TotmSecs = (long) (ShuttlesAtLevel * SHUTTLEDISTANCE * 3600 * 1000) / (long) (runSpeed * correction_factor);
						// Corrected ms betw beeps
						run_mSecsbetwnBeeps = runLevel_mSecs / ShuttlesAtLevel;
						showSpeed.setText(getResources().getString(R.string.speed) + " : " + String.valueOf((int)runSpeed/1000)+"."+String.valueOf((int)(runSpeed-((int)runSpeed/1000*1000))/10) + " " + getResources().getString(R.string.kph));
						display_level_time(0); // at the start of level, zero seconds need to be shown; else last shown value is displayed
						if (built_in_beep) // play sound now
							play_soundpool(30, 0);
						else
							new SoundBeep().execute("2"); // Low Tone
					}
				} // end else new level
				// Rests follow every even shuttle, that is every finished out-and-back pair; odd
				// shuttles chain straight into startRun.
				if (shuttles_done%2 == 0){  // half shuttle -- put the rest timer here
					showBeepLabel.setText(getResources().getString(R.string.rest));
					display_beep_time(recovery_secs*1000);
					final long restMilliSecs = (long) recovery_secs*1000;
					restTimer = new CountDownTimer(restMilliSecs, REST_COUNTDOWN_INTERVAL) { // 200 mS

						// Tick counter; every 5th 200 ms tick is about one second.
						int i = 1; // counter

						public void onTick(long millisUntilFinished) {
							// The isRunning check keeps these callbacks silent once stopRun has
							// set the state to 1.
							if (isRunning == 2){
								if (i++%5 == 0) { // once a second
									// Beeps once a second except in the last second; with
									// rest_last3 on, only ticks with more than 1000 and less than
									// 2500 ms left beep.
									if (millisUntilFinished <= 1000 || (rest_last3 && millisUntilFinished >= 2500)); // no beep
									else { // rest_last3 or not
										if (built_in_beep) // Sawtooth built-in beep
											play_soundpool(30, 0);
										else 
											new SoundBeep().execute("2");
									}
									// i was already incremented by the test above, so the 5th tick
									// shows recovery_secs - 1, e.g. 9.0 for a 10 s rest.
									display_beep_time((recovery_secs - i/5)*1000);
								}
								run_time = run_time + REST_COUNTDOWN_INTERVAL;
								display_run_time(run_time);
							}
						}

						// Ends the rest with the level tone and starts the next shuttle; if a
						// level just changed, startRun sounds another level tone because new_level
						// is set.
						public void onFinish() {
							if (isRunning == 2){
								if (built_in_beep) // Sawtooth built-in beep
									play_soundpool(0, 0);
								else
									new SoundBeep().execute("0"); // Level Tone
								run_time = run_time + REST_COUNTDOWN_INTERVAL;
								showBeepLabel.setText(getResources().getString(R.string.beep) + " ");
								startRun(); // begin level now
							}
						}
					}.start();
				}
				else { // begin level without rest
					startRun();// new (half) level is started
				}
			}
		}.start();
		// Runs on every startRun call, right after the timer starts; isRunning is already 2 when
		// coming from onClick.
		startRun.setText(getResources().getString(R.string.stop));
		startRun.setTextColor(Color.RED);
		startRun.setBackgroundColor(stop_button_color);
		isRunning = 2; //2 = running
	}

	/**
	 * Uses VibrationEffect with alarm audio attributes on API 26 and above, and the plain duration
	 * call below that.
	 */
	private void vibrateIt (int time) {  // deprecated in API 26 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				my_vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE),new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM)
						.build());
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		else {
			my_vibrator.vibrate(time);
		}
	}

	/**
	 * Gives the runner 2 s from each shuttle's start to produce one accelerometer jump above
	 * MOVEMENT_SENSITIVITY. Without one, the auto-stop sound plays three times (loop 2) and the
	 * run stops with autoStopped set, which adds "*" to the Reset label.
	 */
	private void check_movement() { 
		movement_detected = false;
		tv_auto_stop.setTextColor(Color.RED); // default color
		moveTimer = new CountDownTimer(2000, 100) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				if (auto_stop && movement_detected == false) {
					play_soundpool(32, 2); // auto-stop sound
					autoStopped = true;
					stopRun();
				}
				else {
					tv_auto_stop.setTextColor(Color.YELLOW);
				}
			}
		}.start();
	}

	/**
	 * Releases what a run holds (wake lock, looping player, timers, sensor listener,
	 * keep-screen-on), switches to state 1 and shows results. Each release is guarded, so it also
	 * works when stopped during the lead-in.
	 */
	public void stopRun() {
		if (wl != null && wl.isHeld()) wl.release();
		try {
			if (mp != null && mp.isPlaying()){ //playing; cannot restart after it is over
				mp.stop();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		swipe_listener(true); // allow swipe up for volume change
		if (runBeepDownTimer != null) runBeepDownTimer.cancel();
		if (restTimer != null) restTimer.cancel();
		if (leadinTimer != null) leadinTimer.cancel();
		if (moveTimer != null) moveTimer.cancel();
		levelProgress.setVisibility(View.GONE);
		isRunning = 1; //1 = Stopped
		startRun.setText(getResources().getString(R.string.reset));
		startRun.setTextColor(Color.BLUE);
		startRun.setBackgroundColor(start_button_color);
		if (autoStopped)
			startRun.setText(getResources().getString(R.string.reset) + "*");
		else
			startRun.setText(getResources().getString(R.string.reset));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The listener was registered in start_up only when auto_stop was on, so the same flag
		// decides unregistering.
		if (auto_stop == true) mSensorManager.unregisterListener(this);
		display_results();
		show_vo2max_norms.setVisibility(View.VISIBLE);
		screenshot.setVisibility(View.VISIBLE);
		share.setVisibility(View.GONE);
		hasStarted = false;
	}

	/**
	 * Reuses the beep and level fields for results: the VO2max value, scaled by 1000, shows as x.x
	 * through display_beep_time, and calc_calories's value divided by 1000 through
	 * display_level_time. e.g. 1200 m on level 1 gives (36.4 + 10.08) * 1000 = 46480, shown as
	 * 46.5.
	 */
	public void display_results() {
		// No estimate for endurance tests or under 1000 m; passing 0 while stopped shows n/a.
		if (endurance || shuttles_done * SHUTTLEDISTANCE < MIN_VO2MAX_DISTANCE) { // cannot estimate vo2max
			display_beep_time(0);
		}
		else {
			long run_vo2_max = calc_vo2_max(shuttles_done * SHUTTLEDISTANCE);
			display_beep_time(run_vo2_max);
		}
		showBeepLabel.setText(getResources().getString(R.string.estvo2max) + " : ");
		beepSecsLabel.setText("");
		showBeepSecs.setTextColor(getResources().getColor(R.color.SlateBlue));
		showBeepLabel.setTextColor(getResources().getColor(R.color.SlateBlue));
		showLevelSecs.setTextColor(getResources().getColor(R.color.SlateBlue));
		showLevelLabel.setTextColor(getResources().getColor(R.color.SlateBlue));
		long calories = calc_calories(shuttles_done, SHUTTLEDISTANCE, endurance, level_two);
		display_level_time(calories);
		showLevelLabel.setText(getResources().getString(R.string.estcalories) + " : ");
		levelSecsLabel.setText("");
		show_level_result(true);
	}

	/**
	 * true swaps the live level label for the final result; false restores the live label.
	 */
	public void show_level_result(Boolean finished_run) {
		if (finished_run) {
			runLevelLabel.setVisibility(View.GONE);
			levelresult.setVisibility(View.VISIBLE);
			levelresult.setTextColor(getResources().getColor(R.color.LightBlue));
			levelresult.setText(getResources().getString(R.string.level) + " : " + calc_level_from_distance(endurance, level_two, (shuttles_done * SHUTTLEDISTANCE)));
		}
		else {
			runLevelLabel.setVisibility(View.VISIBLE);
			levelresult.setVisibility(View.GONE);
		}
	}

	/**
	 * Converts a distance into a level string by walking the tables: each sub-level is 2 shuttles
	 * (40 m), and a row's count / 2 sub-levels are used before the next row. The number is (speed
	 * - 7500) * 2 / 1000, with ".5" added for speeds not divisible by 100. e.g. 100 m on Rlevel1
	 * ends in row 3 at 13000 m/h, giving 11.1; 0 m gives 5.0.
	 */
	public String calc_level_from_distance(Boolean endurance, Boolean level_two, long goal){
		int[] runLevelshuttles;
		int[] runLevelspeed;
		if (level_two) {
			if (!endurance){
				runLevelshuttles = Rlevel2shuttles;
				runLevelspeed = Rlevel2speed;
			}
			else {
				runLevelshuttles = Elevel2shuttles;
				runLevelspeed = Elevel2speed;
			}
		}
		else {
			if (!endurance){
				runLevelshuttles = Rlevel1shuttles;
				runLevelspeed = Rlevel1speed;
			}
			else {
				runLevelshuttles = Elevel1shuttles;
				runLevelspeed = Elevel1speed;
			}
		}
		int level_sub_level = 0; int i = 0;
		while (goal > 0) {
			for (level_sub_level = 1; level_sub_level <= runLevelshuttles[i]/2; level_sub_level++){
				goal = goal - 2 * SHUTTLEDISTANCE;
				if (goal <= 0){
					break;
				}
			}
			if (goal <= 0){
				break;
			}
			i++;
		}
		long floor_speed = runLevelspeed[i];
		if (floor_speed-(floor_speed/100*100) == 0)
			return String.valueOf(((floor_speed-7500)*2/1000)) + "." + String.valueOf(level_sub_level);
		else
			return String.valueOf(((floor_speed-7500)*2/1000)) + ".5." + String.valueOf(level_sub_level);
	}

	/**
	 * Linear estimate from distance in metres, scaled by 1000 to pass through display_beep_time;
	 * level two uses the second pair of numbers. e.g. 2000 m on level two: 45.3 + 27.2 = 72.5,
	 * returned as 72500.
	 */
	public long calc_vo2_max(long goal) {
		long vo2_max;
		if (! level_two)
			vo2_max = (long) ((36.4 + 0.0084 * goal) * 1000);
		else
			vo2_max = (long) ((45.3 + 0.0136 * goal) * 1000);
		return vo2_max;
	}

	/**
	 * For run_start, isRunning chooses the action: 2 stops (optionally through a confirm dialog
	 * that closes itself after 3 s), 1 resets to idle and counts a launch, and 0 starts a run with
	 * or without lead-in.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			share_app();
			break;
		case R.id.btnTestType:
			if (isRunning == 0) show_testtype_dialog();
			break;
		case R.id.show_vo2max_norms:
			show_yoyo_norms() ;
			break;
		case R.id.screenshot:
			// On API 23 and above without the permission, this requests it and shows a toast; the
			// grant callback then opens the screenshot dialog.
			if (!checkPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, INT_SCREENSHOT))
				Toast.makeText(this, getResources().getString(R.string.permissionnotgranted), Toast.LENGTH_LONG).show(); // 'not granted', try again.
			else
				takeScreenshot();
			break;
		case R.id.run_start:
			disable_button_for_a_moment();  // disable for 0.1s
			if (isRunning == 2){ // stop
				if (stop_run_dialog == true) {
					try {
						myHandler.removeCallbacksAndMessages(null); // remove pending actions before handler blocks
					} catch (Exception e) {
						e.printStackTrace();
					} 
					stopRunDialog();
					// If the user has not answered within STOP_BUTTON_TIME_OUT, the dialog closes
					// and the run goes on, since stopRun was never called.
					myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mAlertDialog.isShowing()) {
								try {
									mAlertDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, STOP_BUTTON_TIME_OUT);
				}
				else
					stopRun();
				break;
			}
			else if (isRunning == 1){ // reset
				init_display();  // does not reset Pref:Level, Endurance, and Lead in
				SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = my_prefs.edit();
				// launch_count counts resets; init_display reads it for the first-run dialogs and
				// the quote schedule on its next reload.
				launch_count ++;
				editor.putLong("launch_count", launch_count);
				editor.commit();
				quoteShown = false;
				// Each reset also counts toward the separate rating prompt.
				rateMyApp(this);
				break;
			}
			// isRunning == 0 -- start
			wl.acquire(); // Device may still go to sleep
			// When bluetooth is enabled this starts the looping player that stopRun later stops.
			is_bluetooth_connected();  // bluetooth is on ?
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			chg_settings.setVisibility(View.GONE);
			show_info.setVisibility(View.GONE);
			goPro.setVisibility(View.GONE);
			show_vo2max_norms.setVisibility(View.GONE);
			have_query.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			startRun.setText(getResources().getString(R.string.stop));
			startRun.setTextColor(Color.RED);
			autoStopped = false;
			isRunning = 2; // running also during lead in, so setting isRunning here
			if (lead_in) {
				// A 6 s lead-in with 200 ms ticks: every 5th tick plays sound indices 5 down to 1,
				// then onFinish starts the run unless it was stopped meanwhile.
				leadinTimer = new CountDownTimer(LEAD_IN_TIME, LEAD_IN_COUNTDOWN_INTERVAL) {
					int i = 1; // counter
					int j = 5; // countdown
					public void onTick(long millisUntilFinished) {
						if (isRunning == 2 && i++%5 == 0 && j > 0) {  // 5,4,3,2,1 -- every 1s
							play_soundpool(j--, 0);
						}
					}
					public void onFinish() { // don't execute if stopped
						if (isRunning == 2) start_up();
					}
				}.start();
			}
			else {
				start_up();
			}
			break;
		case R.id.show_info:
			show_info() ;
			break;
		case R.id.go_pro:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.yoyopro")));
			break;
		case R.id.have_query:
			have_a_query();
			break;
		case R.id.btn_settings:
			startActivity(new Intent(getBaseContext(), PreferenceSelect.class));
			break;
		}
	}

	/**
	 * The negative button opens the laps table for the current test type.
	 */
	private void show_info() { // show howto document
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.howtohdr));
		adb.setMessage(getResources().getString(R.string.howto));
		adb.setPositiveButton(getResources().getString(R.string.close), null);
		adb.setNegativeButton(getResources().getString(R.string.lapstable), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showLapsTable();
			}
		});
		adb.create().show();
	}

	/**
	 * Shows a full-screen image chosen from endurance and level_two.
	 */
	public void showLapsTable(){
		ImageView ivLaps = new ImageView(this);
		if (!endurance){
			if (!level_two) ivLaps.setImageResource(R.drawable.yoyoir1);
			else ivLaps.setImageResource(R.drawable.yoyoir2);
		}
		else {
			if (!level_two) ivLaps.setImageResource(R.drawable.yoyoie1);
			else ivLaps.setImageResource(R.drawable.yoyoie2);
		}
		Dialog settingsDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		settingsDialog.setContentView(ivLaps);
		settingsDialog.show();
	}

	/**
	 * Confirmation dialog naming the Pictures subfolder; only Yes saves.
	 */
	private void takeScreenshot() { //Screenshot Alert Build
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setIcon(R.drawable.screenshot);
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.takescreenshothdr));
		adb.setMessage(getResources().getString(R.string.takescreenshotmsg) + " /" 
				+ Environment.DIRECTORY_PICTURES +"/" + getResources().getString(R.string.app_name));
		adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				take_the_Screenshot();
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.create().show();
	}

	/**
	 * Names have minute resolution, as "<app name>-yyyy-MM-dd--HH-mm.jpg", so two captures in one
	 * minute share a name. The root view is copied through its drawing cache, and any Throwable,
	 * out-of-memory included, is reported in a dialog.
	 */
	private void take_the_Screenshot(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd--HH-mm", Locale.US);
		String format_filename = getResources().getString(R.string.app_name) + "-" + format.format(new Date()) + ".jpg";
		try  {
			View img = this.getWindow().getDecorView().getRootView();
			img.setDrawingCacheEnabled(true);
			// Copying the cache bitmap keeps the image after the cache is disabled on the next
			// line.
			Bitmap bm = Bitmap.createBitmap(img.getDrawingCache());
			img.setDrawingCacheEnabled(false); // clear drawing so it's free to be garbage collected
			saveImage(bm, format_filename);
			// Hidden after saving, so one result screen is captured once.
			screenshot.setVisibility(View.GONE);
		} catch (Throwable e) {
			e.printStackTrace();
			show_dialog("FAILED", "Error: " + e.getMessage(), AlertDialog.THEME_HOLO_LIGHT, false);
		}
	}

	/**
	 * On API 29 and above inserts a MediaStore row under Pictures/<app name> and writes through
	 * its stream; below that writes a file in the public Pictures folder, first creating the
	 * subfolder and returning with a toast if that fails.
	 */
	private void saveImage(Bitmap bm, String fileName) throws IOException 
	{
		File sdCard;
		OutputStream out;
		String subFolder = getResources().getString(R.string.app_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES +"/" +  subFolder);
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			out = resolver.openOutputStream(imageUri);
		}
		else { // below Q
			sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File dir = new File(sdCard.toString(), subFolder); 
			if (!dir.exists() && !dir.mkdirs()) {
				Toast.makeText(this, "Can't create sub-directory " + dir.getAbsolutePath()+ " to save image.",
						Toast.LENGTH_LONG).show();
				return; 
			}
			File imageFile = new File(dir, fileName); 
			out = new FileOutputStream(imageFile);
		}
		// JPEG at quality 100.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close(); // always close
		show_dialog(getResources().getString(R.string.screenshotsavedhdr), fileName + ":" + getResources().getString(R.string.screenshotsavedmsg)+
				" /" + Environment.DIRECTORY_PICTURES +"/" + subFolder, AlertDialog.THEME_HOLO_LIGHT, false);
	}

	/**
	 * Preselects the current test type; choosing one saves it, relabels the button and reruns
	 * setupTest so the idle screen shows the new first level. onClick opens it only while idle.
	 */
	private void show_testtype_dialog() { // test type selection
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.testtype_title));
		String [] testOptions = new String[4];
		testOptions[0] = getResources().getString(R.string.recovery) + " - " + getResources().getString(R.string.level) + " 1";
		testOptions[1] = getResources().getString(R.string.recovery) + " - " + getResources().getString(R.string.level) + " 2";
		testOptions[2] = getResources().getString(R.string.endurance) + " - " + getResources().getString(R.string.level) + " 1";
		testOptions[3] = getResources().getString(R.string.endurance) + " - " + getResources().getString(R.string.level) + " 2";
		int init = 3;  // by default endurance-level 2
		if (!endurance && !level_two)  init = 0;
		else if (!endurance && level_two) init = 1;
		else if (endurance && !level_two) init = 2;

		adb.setSingleChoiceItems(testOptions, init , new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				switch(which){
				case 0: // Recovery
					endurance = false; level_two = false;
					break;
				case 1:
					endurance = false; level_two = true;
					break;
				case 2:
					endurance = true; level_two = false;
					break;
				case 3:
					endurance = true; level_two = true;
					break;
				}
				saveTestType();
				setBtnTestType();
				setupTest();
				dialog.dismiss();
			}
		});
		adb.setCancelable(false);
		adb.create().show();
	}

	/**
	 * Stored under the same keys init_display reads, so the next reload keeps the choice.
	 */
	private void saveTestType() {
		SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = my_prefs.edit();
		editor.putBoolean("endurance", endurance);
		editor.putBoolean("level_two", level_two);
		editor.commit();
	}

	/**
	 * Yes stops the run; Cancel does nothing and the run goes on. The dialog is kept in
	 * mAlertDialog for the timed dismissal in onClick.
	 */
	private void stopRunDialog(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.stoprun));
		adb.setMessage(getResources().getString(R.string.areyousure));
		adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopRun();
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		mAlertDialog = adb.create();
		mAlertDialog.show();
	}

	/**
	 * Sends a plain-text share intent whose link is built from the package name; any exception is
	 * ignored.
	 */
	public void share_app(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setTitle(getResources().getString(R.string.shareapp));
		adb.setMessage(getResources().getString(R.string.shareappmsg));
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString( R.string.app_name));
					String str = "\n" + getResources().getString(R.string.share) + "\n\n";
					i.putExtra(Intent.EXTRA_TEXT, str +  "https://play.google.com/store/apps/details?id=" + app_context.getPackageName() + "\n\n");
					startActivity(Intent.createChooser(i, "Choose One"));
				} catch (Exception e) {
				}
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * Opens an email draft whose body ends with device data and every stored preference.
	 */
	public void have_a_query(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setTitle(getResources().getString(R.string.haveaquery));
		adb.setMessage(getResources().getString(R.string.queryinfo));
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				call_email_client(getResources().getString( R.string.app_name) + " " + getResources().getString(R.string.querysubject), 
						"\n\n\n________________________\n" + getResources().getString(R.string.writeabove) + "\n\n" + get_all_preferences());
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * Keys are sorted by the TreeSet, so preferences are listed in a stable order, one "key:
	 * value" per line.
	 */
	private String get_all_preferences(){
		String stringBuffer = "The following information will help the developer diagnose issues:\n\n" + get_app_os_info()
		+ "\n\nApp Settings";
		Map<String, ?> prefMap = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getAll();
		Set<String> prefKeySet = new TreeSet<String>(prefMap.keySet());
		Iterator<String> prefIter = prefKeySet.iterator() ;
		while(prefIter.hasNext()){
			String prefKey = prefIter.next();
			stringBuffer = stringBuffer.trim();
			stringBuffer += "\n" + prefKey + ": " + prefMap.get(prefKey);
		}
		return stringBuffer;
	}

	/**
	 * Returns brand, model, manufacturer, SDK level and versionName-versionCode; if the package
	 * lookup fails, the version part stays empty.
	 */
	private String get_app_os_info() {
		String version_info = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_info = pInfo.versionName + "-" + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String device_info = "Basic App/Device Information" + "\nDevice: " + android.os.Build.BRAND + "-" + android.os.Build.MODEL
				+ "-" + android.os.Build.MANUFACTURER + "\nAPI-SDK: " + android.os.Build.VERSION.SDK + "\nApp. Version: "+ version_info;
		return device_info;
	}

	/**
	 * Builds a send intent with a fixed recipient, subject and body and shows a chooser, then
	 * finish() closes this activity. With no app to handle it, a toast appears instead.
	 */
	public void call_email_client(String subject_msg, String body_msg){ //Auto send email intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setData(Uri.parse("mailto:"));
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@yoyotest.example"});
		intent.putExtra(Intent.EXTRA_TEXT, body_msg);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject_msg);
		try {
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendingmail)));
			finish();
		} 
		catch (ActivityNotFoundException ex){
			try {
				Toast.makeText(this, getResources().getString(R.string.sorryemailclient), Toast.LENGTH_SHORT).show();
			} catch (Exception ee) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.emailfailed), Toast.LENGTH_SHORT).show();
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Generic non-cancelable dialog with one OK button; with finish true, OK also closes the
	 * activity.
	 */
	public void show_dialog(final String title, final String msg, int dialog_theme, final Boolean finish) { //Alert Build
		AlertDialog.Builder adb = new AlertDialog.Builder(this, dialog_theme);
		adb.setCancelable(false);
		adb.setTitle(title);
		adb.setMessage(msg); //Display caution to user
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finish) finish();
			}
		});
		adb.create().show();
	}

	/**
	 * Keeps myVolume in step with the music stream, so SoundPool cues follow volume changes made
	 * while the app runs.
	 */
	public class SettingsContentObserver extends ContentObserver { 
		// get Volume changes 
		public SettingsContentObserver(Handler handler) { 
			super(handler); 
		} 
		@Override 
		public boolean deliverSelfNotifications() { 
			return super.deliverSelfNotifications(); 
		} 
		@Override 
		public void onChange(boolean selfChange) { 
			super.onChange(selfChange); 
			float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC); 
			float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
			myVolume = (curr_volume / max_volume); 
		} 
	}

	/**
	 * Plays one of the three user ringtones for 500 ms off the UI thread: "0" the level tone, "1"
	 * the shuttle tone, "2" the rest tone. Any exception, including one from a ringtone that could
	 * not be resolved, is printed and dropped.
	 */
	private class SoundBeep extends AsyncTask<String, String, String> {
		// Plays the selected ringtone for 0.5 sec in background
		@Override
		protected String doInBackground(String... params) {
			try {
				switch (Integer.parseInt(params[0])){
				case 0: // Level Beep
					level_rt.play();
					Thread.sleep(500);      // sleep thread for 0.5sec.
					level_rt.stop();
					break;
				case 1: // Shuttle Beep
					shuttle_rt.play();
					Thread.sleep(500);      // sleep thread for 0.5sec.
					shuttle_rt.stop();
					break;
				case 2: // Rest Beep
					rest_rt.play();
					Thread.sleep(500);      // sleep thread for 0.5sec.
					rest_rt.stop();
					break;
				}   	
			} catch (InterruptedException e) {
				e.printStackTrace(); 
			}  catch(Exception e) {
				e.printStackTrace();
			}
			return "Done";									// return string
		}
		protected void onPreExecute () {}
		protected void onProgressUpdate(String... progress) {}
		protected void onPostExecute(final String filename) {}
	}

	/**
	 * Loads all 34 sounds into the SoundPool behind a non-cancelable progress dialog that
	 * onPostExecute dismisses.
	 */
	private class LoadSounds extends AsyncTask<String, String, String> {
		// Loads all the sound files
		// Shows Dialog initially with message 
		ProgressDialog pd;
		@Override
		protected String doInBackground(String... params) {  
			try {
				// Index order must match the play_soundpool callers: the speed-derived level index
				// and the lead-in count need level1 to level29 at indices 1 to 29.
				soundID[0] = soundPool.load(app_context,R.raw.built_in_beep, 1);
				soundID[1] = soundPool.load(app_context,R.raw.level1, 1);
				soundID[2] = soundPool.load(app_context,R.raw.level2, 1);
				soundID[3] = soundPool.load(app_context,R.raw.level3, 1);
				soundID[4] = soundPool.load(app_context,R.raw.level4, 1);
				soundID[5] = soundPool.load(app_context,R.raw.level5, 1);
				soundID[6] = soundPool.load(app_context,R.raw.level6, 1);
				soundID[7] = soundPool.load(app_context,R.raw.level7, 1);
				soundID[8] = soundPool.load(app_context,R.raw.level8, 1);
				soundID[9] = soundPool.load(app_context,R.raw.level9, 1);
				soundID[10] = soundPool.load(app_context,R.raw.level10, 1);
				soundID[11] = soundPool.load(app_context,R.raw.level11, 1);
				soundID[12] = soundPool.load(app_context,R.raw.level12, 1);
				soundID[13] = soundPool.load(app_context,R.raw.level13, 1);
				soundID[14] = soundPool.load(app_context,R.raw.level14, 1);
				soundID[15] = soundPool.load(app_context,R.raw.level15, 1);
				soundID[16] = soundPool.load(app_context,R.raw.level16, 1);
				soundID[17] = soundPool.load(app_context,R.raw.level17, 1);
				soundID[18] = soundPool.load(app_context,R.raw.level18, 1);
				soundID[19] = soundPool.load(app_context,R.raw.level19, 1);
				soundID[20] = soundPool.load(app_context,R.raw.level20, 1);
				soundID[21] = soundPool.load(app_context,R.raw.level21, 1);
				soundID[22] = soundPool.load(app_context,R.raw.level22, 1);
				soundID[23] = soundPool.load(app_context,R.raw.level23, 1);
				soundID[24] = soundPool.load(app_context,R.raw.level24, 1);
				soundID[25] = soundPool.load(app_context,R.raw.level25, 1);
				soundID[26] = soundPool.load(app_context,R.raw.level26, 1);
				soundID[27] = soundPool.load(app_context,R.raw.level27, 1);
				soundID[28] = soundPool.load(app_context,R.raw.level28, 1);
				soundID[29] = soundPool.load(app_context,R.raw.level29, 1);
				soundID[30] = soundPool.load(app_context,R.raw.built_in_rest_beep, 1);
				soundID[31] = soundPool.load(app_context,R.raw.bluetooth, 1);
				soundID[32] = soundPool.load(app_context,R.raw.auto_stop, 1);
				soundID[33] = soundPool.load(app_context,R.raw.beep_halfway, 1);
			} catch (Exception e){
				e.printStackTrace();
			}
			return "Done";
		}
		@Override
		protected void onPostExecute(final String filename) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				if (pd != null) {
					pd.cancel();
				}
			} catch (Exception e) {
			}
			// Shown with the activity context and closed in onPostExecute once loading returns.
			pd = ProgressDialog.show(app_context, "Loading Sounds", "Please wait...", true, true);
			pd.setCancelable(false);
			pd.show();
		}	
		@Override
		protected void onProgressUpdate(String... progress) {}
	}

	/**
	 * Begins timing after the optional lead-in. It disables swipes and registers the accelerometer
	 * for auto-stop with mInitialized false, so the first reading only seeds the baseline. It
	 * records start_millis for the wall-clock resync and calls startRun with new_level set, so
	 * level 1 opens with a tone.
	 */
	public void start_up(){
		swipe_listener(false); // disable swipe function
		new_level = true;
		if (auto_stop == true)	{ // Instantiate the Accelerometer sensor
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			mInitialized = false;
		}
		run_time += COUNTDOWN_INTERVAL;
		showBeepLabel.setText(getResources().getString(R.string.beep) + " ");
		hasStarted = true;
		start_millis = System.currentTimeMillis();
		startRun(); // next level will begin automatically
		chg_settings.setVisibility(View.GONE); // view is either invisible or gone, but invisible takes space
		levelProgress.setVisibility(View.VISIBLE);
		levelProgress.setMax(100);
	}

	/**
	 * Expected elapsed time before goal_level begins: for each earlier level, shuttle time at
	 * nominal speed plus one rest per 2 shuttles. e.g. Rlevel1, goal 3: (14400 + 10000) + (12000 +
	 * 10000) = 46400 ms.
	 */
	public long calc_cumulative_millis(int goal_level){
		long cum_millis = 0; // 1 is 0, 2 is prev_lev +1 ...
		for (int i = 1; i < goal_level; i++)
			cum_millis += runLevelshuttles[i-1] * SHUTTLEDISTANCE * 3600 * 1000 / runLevelspeed[i-1]
					+ runLevelshuttles[i-1] * recovery_secs * 1000 / 2;
		return cum_millis;
	}

	/**
	 * Blocks repeat taps for 100 ms; the Timer runs on its own thread, so re-enabling is posted
	 * back to the UI thread.
	 */
	public void disable_button_for_a_moment(){
		startRun.setEnabled(false);
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() { 
				runOnUiThread(new Runnable() {
					public void run() {
						startRun.setEnabled(true); // Button is enabled here
					}
				});
			}
		}, 1 * COUNTDOWN_INTERVAL); // 100 mS
	}

	/**
	 * Rounds through BigDecimal in the given mode; 4 is BigDecimal.ROUND_HALF_UP, e.g. 46.48 to
	 * one place gives 46.5.
	 */
	public static double round(double valueToRound, int numberOfDecimalPlaces, int rounding_mode){ // 4 is half up; 
		BigDecimal bd = new BigDecimal(valueToRound);
		bd = bd.setScale(numberOfDecimalPlaces, rounding_mode);
		return bd.doubleValue();
	}

	/**
	 * Piecewise by shuttle count: shuttles up to a threshold use 97.5 and later ones 113, with a
	 * 1.25 factor for tests with endurance off and 1.125 for endurance. e.g. level 1 with
	 * endurance off, 30 shuttles of 20 m: 22 * 20 * 1.25 * 97.5 = 53625 plus 8 * 20 * 1.25 * 113 =
	 * 22600, total 76225.
	 */
	public static long calc_calories(long last_shuttle, int shuttle_length, boolean endurance, boolean level_two) {
		long calories = 0;
		if (endurance) {
			if (level_two) {
				if (last_shuttle <= 60) 	calories = (long) (last_shuttle * shuttle_length * 1.125 * 97.5);
				else calories = (long) (60 * shuttle_length * 1.125 * 97.5 + (last_shuttle - 60) * shuttle_length * 1.125 * 113);
			}
			else 	calories = (long) (last_shuttle * shuttle_length * 1.125 * 97.5);
		}
		else {
			if (level_two) 	calories = (long) (last_shuttle * 1.25 * shuttle_length * 113);
			else {
				if (last_shuttle <= 22) 	calories = (long) (last_shuttle * shuttle_length * 1.25 * 97.5);
				else calories = (long) (22 * shuttle_length * 1.25 * 97.5 + (last_shuttle - 22) * shuttle_length * 1.25 * 113);
			}
		}
		return  calories;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While running, Back shows a toast and is not passed on; with blockVolumeChange on, the
		// volume keys are swallowed from start_up until stopRun clears hasStarted.
		if (isRunning == 2 && keyCode == KeyEvent.KEYCODE_BACK){ // running; just disable
			Toast.makeText(this, getResources().getString(R.string.backbuttondisabled), Toast.LENGTH_LONG).show();
			return(false); //disable
		}
		else if (blockVolumeChange && hasStarted) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true; // disable only volume
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Picks a norms image by test type; after a run the title shows the reached level and
	 * distance, otherwise a generic heading. The second button opens the VO2max norms.
	 */
	public void show_yoyo_norms(){
		ImageView ivNorms = new ImageView(this);
		if (endurance){ // no norms here
			ivNorms.setImageResource(R.drawable.yyenonorms);
		}
		else if (level_two){ // rlevel 2
			ivNorms.setImageResource(R.drawable.yoyonorms_r2);
		}
		else { // rlevel 1
			ivNorms.setImageResource(R.drawable.yoyonorms_r1);
		}
		TextView title = new TextView(this);
		if (isRunning == 1){ // stopped
			title.setText(getResources().getString(R.string.youscored) + ": ["+ calc_level_from_distance(endurance, level_two, shuttles_done * SHUTTLEDISTANCE) + "] " + shuttles_done * SHUTTLEDISTANCE + "m");
		}
		else {
			title.setText(getResources().getString(R.string.typicalscores));
		}
		title.setTextColor(Color.YELLOW);
		title.setPadding(0,20,0,20);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(get_font_factor()*25);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setCustomTitle(title);
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
		adb.setNegativeButton(getResources().getString(R.string.estvo2max), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				show_vo2max_norms();
			}
		});
		adb.setView(ivNorms);
		adb.create().show();
	}

	/**
	 * Shows the VO2max norms only when an estimate exists (endurance off and at least 1000 m),
	 * otherwise a dialog explaining why. After a run the title shows the estimate to one decimal,
	 * e.g. 46480 gives 46.5.
	 */
	public void show_vo2max_norms(){
		if (endurance){ // no norms here
			show_dialog(getResources().getString(R.string.minvo2maxdistance_title), getResources().getString(R.string.novo2max_summary), AlertDialog.THEME_HOLO_LIGHT, false);
		}
		else if (shuttles_done * SHUTTLEDISTANCE < MIN_VO2MAX_DISTANCE){
			show_dialog(getResources().getString(R.string.minvo2maxdistance_title) + " [" + shuttles_done * SHUTTLEDISTANCE + "m]", 
					getResources().getString(R.string.minvo2maxdistance_summary) +" " + MIN_VO2MAX_DISTANCE + "m.", AlertDialog.THEME_HOLO_LIGHT, false);
		}
		else { // vo2-max can be estimated
			ImageView ivNorms = new ImageView(this);
			ivNorms.setImageResource(R.drawable.vo2maxnorms);
			TextView title = new TextView(this);
			if (isRunning == 1){ // stopped
				title.setText(getResources().getString(R.string.youscored) + ": " + String.valueOf(round(calc_vo2_max(shuttles_done * SHUTTLEDISTANCE)/1000.0, 1, BigDecimal.ROUND_HALF_UP)));
			}
			else {
				title.setText(getResources().getString(R.string.typicalscores));
			}
			title.setTextColor(Color.YELLOW);
			title.setPadding(0,20,0,20);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(get_font_factor()*25);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCustomTitle(title);
			adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{}
			});
			adb.setView(ivNorms);
			adb.create().show();
		}
	}

	/**
	 * Multiplier of 1.5 for large and 2.0 for xlarge screens, 1.0 otherwise; norms titles use 25
	 * times it as text size.
	 */
	private float get_font_factor() {  // larger text on large screens
		switch(getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return (float) 1.5;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return (float) 2.0;
		}
		return (float) 1.0;		
	}

	/**
	 * Returns false without a usable adapter. When bluetooth is enabled it starts a looping
	 * MediaPlayer sound (ticktock with enhanced_bluetooth, otherwise the bluetooth sound) that
	 * plays until stopRun.
	 */
	private boolean is_bluetooth_connected(){
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
		if (bluetoothAdapter == null) {
			// device not Bluetooth capable
			return false;
		} else {
			if (!bluetoothAdapter.isEnabled())
				return false;
		}
		if (enhanced_bluetooth)
			mp = MediaPlayer.create(this, R.raw.ticktock);
		else
			mp = MediaPlayer.create(this, R.raw.bluetooth);
		mp.setLooping(true);
		mp.start();									
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {} // not used

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each axis is compared with the previous reading, not a fixed baseline, so only a jump
		// above MOVEMENT_SENSITIVITY between two samples counts; e.g. with 5.0, x going from 0.3
		// to 6.1 sets movement_detected.
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (!mInitialized) {
			mLastX = x; mLastY = y;  mLastZ = z;
			mInitialized = true;
		}
		else { // momentum in 3-d space
			float deltaX = Math.abs(mLastX - x);
			float deltaY = Math.abs(mLastY - y);
			float deltaZ = Math.abs(mLastZ - z);
			if (deltaX > MOVEMENT_SENSITIVITY || deltaY > MOVEMENT_SENSITIVITY || deltaZ > MOVEMENT_SENSITIVITY) {
				movement_detected = true;
				tv_auto_stop.setTextColor(Color.YELLOW);
			}
			mLastX = x;
			mLastY = y;
			mLastZ = z;
		}
	}

	/**
	 * Shows the "quote" column of the first row from getQuote; the cursor and the database are
	 * closed on both paths.
	 */
	private void show_quote() {
		db.open();
		Cursor c = db.getQuote();
		if (c.moveToFirst()) {
			String q = c.getString(c.getColumnIndex("quote"));
			c.close();
			db.close();
			AlertDialog.Builder a_builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			a_builder.setTitle(null)
					.setMessage(q)
					.setPositiveButton(getString(R.string.close), null)
					.show();
		}
		else {
			c.close();
			db.close();
		}
	}

	/**
	 * Turns vertical flings into onSwipeUp and onSwipeDown callbacks, which the anonymous subclass
	 * in swipe_listener overrides.
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener (Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Pixels of vertical travel and pixels per second of vertical speed a fling must
			 * exceed.
			 */
			private static final int SWIPE_DISTANCE_THRESHOLD = 200;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true from onDown lets GestureDetector go on to report the fling.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					// A negative diffY means the finger moved up the screen, since y grows
					// downward.
					float diffY = e2.getY() - e1.getY();
					if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY < 0) {
							onSwipeUp();
						} else {
							onSwipeDown();
						}
						result = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}

		/**
		 * No-ops unless overridden.
		 */
		public void onSwipeUp() {}

		public void onSwipeDown() {}
	}

	/**
	 * false removes the touch listener, so swipes cannot change the volume during a run.
	 */
	@SuppressWarnings("deprecation")
	public void swipe_listener (Boolean enable){
		if (enable == false) //to invoke during countdown etc.
			mlayout.setOnTouchListener(null);
		else
			mlayout.setOnTouchListener(new OnSwipeTouchListener(getBaseContext()) {
				// Raises the music volume by 15% of the maximum, e.g. 9 of 15 (0.6) becomes
				// (int)(15 * 0.75) = 11, then plays the built-in beep; at the maximum it only
				// shows a toast before the beep.
				public void onSwipeUp() {
					float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float vol_perc = (curr_volume / max_volume);
					if (vol_perc < 1) {
						try {
							am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max_volume * (vol_perc+0.15f)), AudioManager.FLAG_SHOW_UI);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.volumemax), Toast.LENGTH_SHORT).show();
					play_soundpool(0, 0);
				}

				// Lowers the volume by 10% of the maximum, e.g. 9 of 15 becomes (int)(15 * 0.5) =
				// 7; at 10% or below it only shows a toast before the beep.
				public void onSwipeDown() {
					float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float vol_perc = curr_volume/max_volume;
					if (vol_perc > 0.1) {
						try {
							am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max_volume * (vol_perc-0.1f)), AudioManager.FLAG_SHOW_UI);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.volumemin), Toast.LENGTH_SHORT).show();
					play_soundpool(0, 0);
				}	
			});
	}

	/**
	 * Uses its own preference file. Each call (from Reset) raises a counter and records the
	 * first-call time; once both the count and the day thresholds from string resources are met,
	 * the rating dialog appears. "dontshowagain" ends the prompts for good.
	 */
	public void rateMyApp(Context mContext) {
		SharedPreferences aRater = mContext.getSharedPreferences("apprater", 0);
		if (aRater.getBoolean("dontshowagain", false)) { return ;}
		SharedPreferences.Editor aRaterEditor = aRater.edit();
		long launch_count = aRater.getLong("apprator_launch_count", 0) + 1;
		aRaterEditor.putLong("apprator_launch_count", launch_count);
		Long date_firstLaunch = aRater.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0L) {
			date_firstLaunch = System.currentTimeMillis();
			aRaterEditor.putLong("date_firstlaunch", date_firstLaunch);
		}
		// Wait at least n days before opening
		if (launch_count >= Integer.parseInt(mContext.getString(R.string.apprater_launches_until_prompt))) {
			if (System.currentTimeMillis() >= date_firstLaunch + (Integer.parseInt(mContext.getString(R.string.apprater_days_until_prompt))* 24*60*60*1000)) {
				myNewRateDialog(mContext, aRaterEditor);
			}
		}
		aRaterEditor.commit();
	}

	/**
	 * The first item opens the store page and stops further prompts; the second restarts both
	 * counters. The editor is committed again on selection, since rateMyApp has already committed
	 * before the user answers.
	 */
	private void myNewRateDialog(final Context mContext, final SharedPreferences.Editor aRaterEditor) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		adb.setCancelable(false);

		adb.setIcon(R.mipmap.ic_launcher);
		adb.setTitle(getResources().getString(R.string.apprater_title) +" "+ getResources().getString(R.string.app_name) +"?");

		adb.setItems(	new String[] {
				getResources().getString(R.string.apprater_sure),
				getResources().getString(R.string.apprater_later)}, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)	{
				case 0:     mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" 
								+ mContext.getApplicationContext().getPackageName())));
				aRaterEditor.putBoolean("dontshowagain", true);
				break;
				case 1:     aRaterEditor.putLong("apprator_launch_count", 0L);
				aRaterEditor.putLong("date_firstlaunch", System.currentTimeMillis());
				break;
				case 2: 	aRaterEditor.putBoolean("dontshowagain", true);
				break;
				default: 	break;
				}
				aRaterEditor.commit();
				dialog.dismiss();
			}
		});
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * Returns true below API 23 or when the permission is already granted; otherwise it requests
	 * the permission with internal_code and returns false, leaving the outcome to
	 * onRequestPermissionsResult.
	 */
	private boolean checkPermissions(String permission_code, int internal_code) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// For API Ver. 23+
			if (ContextCompat.checkSelfPermission(this, permission_code) != PackageManager.PERMISSION_GRANTED) {   //<uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
				ActivityCompat.requestPermissions(this, new String[] { permission_code }, internal_code);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial shows an explanation; otherwise the screenshot dialog opens.
		if  (requestCode == INT_SCREENSHOT) { // Screenshot code
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) // <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
				show_dialog(getResources().getString(R.string.nowritesd), getResources().getString(R.string.nowritesdmsg), AlertDialog.THEME_HOLO_LIGHT, false);
			else takeScreenshot();
		}
	}
}
