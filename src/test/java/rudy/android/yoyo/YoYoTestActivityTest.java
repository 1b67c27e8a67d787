/*
 * Drives the activity through Robolectric as a user would, with fake sounds, sensors, audio,
 * permissions and dialogs, and checks screen text, stored preferences and played sound resources.
 * Each test starts from the controller built in phone(). Most tests then call launch() to wait out
 * the background sound loading. After that they click views, answer the latest alert dialog and
 * advance the paused main looper by chosen milliseconds so the run clock moves. Several tests set
 * built_in_beep and then check which resources the activity's SoundPool played.
 */
package rudy.android.yoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YoYoTestActivityTest {
	ActivityController<YoYoTestActivity> controller;
	YoYoTestActivity activity;

	@Before
	public void phone() {
		// the phone knows its sounds; long enough that the host's looping player never wraps (its restarts multiply)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2 * 60 * 60 * 1000, 0));
		// Only builds the activity; launch() or a test's own setup() creates it, so tests can set
		// preferences and reach system services through activity first.
		controller = Robolectric.buildActivity(YoYoTestActivity.class);
		activity = controller.get();
	}

	private void launch() {
		controller.setup();
		Dialog loading = ShadowDialog.getShownDialogs().get(0); // up until the sounds are loaded in the background
		// Sounds load on another thread in real time, so the loop alternates idling the main
		// looper with 10 ms sleeps until the loading dialog closes. It gives up after 1000 rounds,
		// about 10 s, without failing. The final idle runs work posted after the last round.
		for (int wait = 0; loading.isShowing() && wait < 1000; wait++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The activity's settings live in the app's default shared preferences, so tests write them
	 * before launch and read them after a choice.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) { // a button of the latest dialog
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The pool is only reachable through the activity's private soundPool field; if that field is
	 * renamed, every sound check fails with an AssertionError.
	 */
	private ShadowSoundPool sounds() {
		try {
			Field field = YoYoTestActivity.class.getDeclaredField("soundPool");
			field.setAccessible(true);
			return shadowOf((SoundPool) field.get(activity));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Only showing AlertDialogs count, since dismissed ones stay in Robolectric's shown list;
	 * String.valueOf turns a missing title into "null".
	 */
	private List<String> shownTitles() {
		List<String> titles = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
		return titles;
	}

	@Test
	public void startShowsMainScreenAndFirstLaunchDialogs() {
		launch();
		Dialog loading = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Loading Sounds", shadowOf((AlertDialog) loading).getTitle());
		// The loading dialog is expected to be the first one ever shown and to be closed once
		// launch() returns.
		assertFalse(loading.isShowing());
		assertEquals("1.0", text(R.id.textVersion));
		assertEquals("Recovery-Level 1", text(R.id.btnTestType));
		assertEquals("Speed: 10.0 km/h", text(R.id.current_speed));
		assertEquals("Start", text(R.id.run_start));
		List<String> titles = shownTitles();
		// On a fresh start the caution, basics and low-volume dialogs are expected together, and
		// the font-size warning is not expected under the default test configuration.
		assertTrue(titles.toString(), titles.contains("YoYo Test - Caution"));
		assertTrue(titles.toString(), titles.contains("YoYo Test - Basics"));
		assertTrue(titles.toString(), titles.contains("Low volume"));
		assertTrue(titles.toString(), !titles.contains("Font size too large"));
	}

	@Test
	public void chooseTestTypeSavesItAndTheScreenFollows() {
		launch();
		String[] buttons = {"Recovery-Level 1", "Recovery-Level 2", "Endurance-Level 1", "Endurance-Level 2"};
		String[] speeds = {"Speed: 10.0 km/h", "Speed: 13.0 km/h", "Speed: 8.0 km/h", "Speed: 11.50 km/h"};
		// Counting from 3 down to 0 makes each pick differ from the one before and ends on the
		// default. The index works as two bits: 2 and 3 set Endurance, odd ones set Level 2. For
		// example, 3 sets both flags and shows 11.50 km/h.
		for (int choice = 3; choice >= 0; choice--) {
			click(R.id.btnTestType);
			shadowOf(dialog()).clickOnItem(choice);
			ShadowLooper.idleMainLooper();
			assertEquals(choice >= 2, prefs().getBoolean("endurance", false));
			assertEquals(choice % 2 == 1, prefs().getBoolean("level_two", false));
			assertEquals(buttons[choice], text(R.id.btnTestType));
			assertEquals(speeds[choice], text(R.id.current_speed));
		}
		click(R.id.run_start);
		AlertDialog before = dialog();
		// While a run is going, the type button opens nothing, so the latest alert dialog stays
		// the same object.
		click(R.id.btnTestType); // no choice while running
		assertSame(before, dialog());
	}

	@Test
	public void runPacesShuttlesRestsAndLevelsUntilTheLastLevel() {
		// Every optional cue is on, so one run covers the lead-in, beeps, the halfway sound,
		// vibration and blocked volume keys; Bluetooth is on for the keep-alive player checked
		// below.
		prefs().edit().putBoolean("lead_in", true).putBoolean("built_in_beep", true).putBoolean("halfway_sound", true)
				.putBoolean("do_vibrate", true).putBoolean("blockVolumeChange", true).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launch();
		ShadowSoundPool sounds = sounds();
		click(R.id.run_start);
		idle(5900); // lead-in: 5, 4, 3, 2, 1
		assertTrue(sounds.wasResourcePlayed(R.raw.level1));
		assertEquals(View.GONE, activity.findViewById(R.id.levelProgress).getVisibility());
		// At 10 km/h a 20 m shuttle takes 20 / (10 / 3.6) = 7.2 s, which sets the idle steps
		// below.
		idle(200); // first shuttle starts: level beep
		assertTrue(sounds.wasResourcePlayed(R.raw.built_in_beep));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.levelProgress).getVisibility());
		idle(3700); // past half of the 7.2 s shuttle
		assertTrue(sounds.wasResourcePlayed(R.raw.beep_halfway));
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
		// 3600 ms finishes the first shuttle (3.5 s remained), 7200 ms runs the second, and 2000
		// ms lands inside the 10 s rest. The bracket counts pairs of shuttles: 40 m is [1], and
		// 3640 m below is [91]. During the rest the speed already shows 12.0 km/h.
		idle(3600 + 7200 + 2000); // two shuttles of level 1, then the 10 s rest
		assertEquals("Rest", text(R.id.textView3));
		assertEquals("Distance : 40 m [1]", text(R.id.distance_label));
		assertEquals("Speed : 12.0 km/h", text(R.id.current_speed));
		// 2000 + 8000 ms completes the 10 s rest, and the extra 1000 ms falls inside the first
		// shuttle of level 9.
		idle(8000 + 1000); // rest over: level 9 begins
		assertTrue(sounds.wasResourcePlayed(R.raw.built_in_rest_beep));
		assertTrue(sounds.wasResourcePlayed(R.raw.level9));
		assertEquals("Level : 9.1", text(R.id.level_count_label));
		assertEquals("Beep ", text(R.id.textView3));
		assertEquals("Time : 0:25", text(R.id.run_time_label));

		assertTrue(activity.mp.isPlaying()); // Bluetooth keep-alive
		assertTrue(activity.mp.isLooping());
		// A full back press is expected to show the disabled-back toast instead of finishing, and
		// volume-up is expected to be consumed because blockVolumeChange is on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.backbuttondisabled), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// Kept before the long idle so its state can be checked after the run ends by itself.
		MediaPlayer keepAlive = activity.mp;
		// Forty minutes outlasts all of Recovery Level 1, whose last result is 3640 m, 182
		// shuttles.
		idle(40 * 60 * 1000); // every level of Recovery 1 is run, then the run ends by itself
		assertEquals("Reset", text(R.id.run_start));
		assertEquals("Level : 23.8", text(R.id.level_result));
		assertEquals("Distance : 3640 m [91]", text(R.id.distance_label));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(keepAlive).getState());
	}

	@Test
	public void leavingTheAppDuringARunReleasesWhatTheRunHeld() {
		// An accelerometer is added so auto_stop has a sensor to use. After destroy no listener
		// may remain, the latest wake lock must not be held, and the keep-alive player must be
		// released.
		prefs().edit().putBoolean("auto_stop", true).putBoolean("built_in_beep", true).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		ShadowSoundPool sounds = sounds();
		click(R.id.run_start);
		shake(sensors, accelerometer, 0, 6, 0);
		idle(1000);
		MediaPlayer keepAlive = activity.mp;
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(keepAlive).getState());
		// Clearing the record and idling 20 s, almost three 7.2 s shuttles, shows that no beep was
		// left scheduled on the looper.
		sounds.clearPlayed();
		idle(20000);
		assertFalse(sounds.wasResourcePlayed(R.raw.built_in_beep)); // no more shuttles
	}

	@Test
	public void stopAfterConfirmShowsLevelVo2maxAndCalories() {
		prefs().edit().putBoolean("stop_run_dialog", true).putBoolean("built_in_beep", true).commit();
		launch();
		click(R.id.run_start);
		idle(502000); // 50 shuttles (1000 m) in 498.7 s, then resting
		// With stop_run_dialog on, Stop first asks for confirmation.
		click(R.id.run_start);
		AlertDialog confirm = dialog();
		assertEquals("Stop the run", shadowOf(confirm).getTitle());
		idle(3100); // not answered: goes away by itself, the run goes on
		assertFalse(confirm.isShowing());
		assertEquals("Stop", text(R.id.run_start));
		click(R.id.run_start);
		// Confirming ends the run. 50 shuttles are 1000 m, which gives level 15.6 and the VO2max
		// below.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Reset", text(R.id.run_start));
		assertEquals("Level : 15.6", text(R.id.level_result));
		assertEquals("Est. VO2max : ", text(R.id.textView3));
		assertEquals("44.8", text(R.id.show_beep_secs)); // 36.4 + 0.0084 * 1000
		// Same rule as calc_calories: (22 × 97.5 + 28 × 113) × 25 = 132725, shown in thousandths
		// as 132.7.
		assertEquals("Est. calories : ", text(R.id.level_label));
		assertEquals("132.7", text(R.id.show_level_secs)); // 22 shuttles at 97.5, 28 at 113
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_vo2max_norms).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.screenshot).getVisibility());
	}

	@Test
	public void autoStopWhenNoMovementAtTheStartOfAShuttle() {
		// Sensitivity 5 is the threshold that the shake values below are chosen around.
		prefs().edit().putBoolean("auto_stop", true).putString("movement_sensitivity", "5").putBoolean("built_in_beep", true).commit();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auto_stop).getVisibility());
		click(R.id.run_start);
		shake(sensors, accelerometer, 0, 6, 0); // first shuttle: moved by more than 5
		// 7.2 s plus 100 ms puts the clock just past the start of the second shuttle.
		idle(7300); // second shuttle starts
		shake(sensors, accelerometer, 0, 3, 6); // moved by less than 5
		// The stop is expected between 1.8 s and 2.0 s into the shuttle, not at its start. It
		// shows as Reset* with the auto_stop sound, and only the first 20 m count.
		idle(1800);
		assertEquals("Stop", text(R.id.run_start));
		idle(200);
		assertEquals("Reset*", text(R.id.run_start));
		assertTrue(sounds().wasResourcePlayed(R.raw.auto_stop));
		assertEquals("Distance : 20 m [0]", text(R.id.distance_label));
	}

	/**
	 * Each value becomes one accelerometer reading with that x and gravity on z, sent straight to
	 * the registered listeners. The values 0, 6 jump by 6 in one reading, while 0, 3, 6 move in
	 * steps of 3.
	 */
	private void shake(SensorManager sensors, Sensor accelerometer, float... values) {
		for (float value : values)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {value, 0, 9.8f}).build());
	}

	@Test
	public void resetAfterAStopGoesBackToTheStartScreen() {
		launch();
		click(R.id.run_start);
		idle(8000);
		click(R.id.run_start);
		idle(200);
		// The first click after 8 s stops the run, the idle lets the stop settle, and this click
		// resets: 0 m and level 5.0 are the start of Recovery Level 1.
		click(R.id.run_start);
		assertEquals("Start", text(R.id.run_start));
		assertEquals("Distance : 0 m [0]", text(R.id.distance_label));
		assertEquals("Level : 5.0", text(R.id.level_count_label));
		assertEquals(View.GONE, activity.findViewById(R.id.level_result).getVisibility());
		// One start, stop and reset cycle leaves launch_count at 1.
		assertEquals(1, prefs().getLong("launch_count", 0));
	}

	@Test
	public void levelFromDistanceFollowsEachTable() {
		launch();
		// The first flag picks Endurance and the second picks Level 2, as the last case's comment
		// shows. Distances step in 20 m shuttles, and 3640 m is the last result of Recovery 1, as
		// in the run test.
		assertEquals("5.0", activity.calc_level_from_distance(false, false, 0));
		assertEquals("5.1", activity.calc_level_from_distance(false, false, 40));
		assertEquals("9.1", activity.calc_level_from_distance(false, false, 80));
		assertEquals("11.2", activity.calc_level_from_distance(false, false, 160));
		assertEquals("23.8", activity.calc_level_from_distance(false, false, 3640));
		assertEquals("11.1", activity.calc_level_from_distance(false, true, 40));
		assertEquals("1.2", activity.calc_level_from_distance(true, false, 80));
		assertEquals("6.7", activity.calc_level_from_distance(true, false, 500));
		assertEquals("6.5.1", activity.calc_level_from_distance(true, false, 600)); // 10.75 km/h
		assertEquals("21.6", activity.calc_level_from_distance(true, true, 4320)); // the last of Endurance 2
	}

	@Test
	public void caloriesForEachTestAndSpeedBand() {
		// Called without launching, since the method is static. The result is a per-shuttle rate ×
		// 25: two Recovery 1 shuttles give 2 × 97.5 × 25 = 4875. The rate stays 97.5 for the first
		// 22 shuttles and is 113 after them, so 32 shuttles give 53625 + 28250. Level 2 starts at
		// 113: 2 × 113 × 25 = 5650.
		assertEquals(4875, YoYoTestActivity.calc_calories(2, 20, false, false));
		assertEquals(53625 + 28250, YoYoTestActivity.calc_calories(32, 20, false, false));
		assertEquals(5650, YoYoTestActivity.calc_calories(2, 20, false, true));
		assertEquals(4387, YoYoTestActivity.calc_calories(2, 20, true, false));
		assertEquals(131625, YoYoTestActivity.calc_calories(60, 20, true, true));
		assertEquals(131625 + 25425, YoYoTestActivity.calc_calories(70, 20, true, true));
	}

	@Test
	public void vo2maxAndCumulativeTimeFollowTheTestLevel() {
		launch();
		// Values are in thousandths: 44800 is the 44.8 from 36.4 + 0.0084 × 1000.
		assertEquals(44800, activity.calc_vo2_max(1000));
		// Level 1 starts at zero. At 10 and 12 km/h, two 20 m shuttles take 14400 and 12000 ms,
		// plus two 10 s rests.
		assertEquals(0, activity.calc_cumulative_millis(1));
		assertEquals(14400 + 12000 + 20000, activity.calc_cumulative_millis(3)); // two levels and their rests
		click(R.id.btnTestType);
		shadowOf(dialog()).clickOnItem(3); // Endurance-Level 2
		ShadowLooper.idleMainLooper();
		// Endurance 2 has its own formula and timing: 4 × 20 / (11.5 / 3.6) s ≈ 25043 ms.
		assertEquals(58900, activity.calc_vo2_max(1000));
		assertEquals(25043 + 10000, activity.calc_cumulative_millis(2)); // 4 shuttles at 11.5 km/h, 5 s rests
	}

	private void run(long millis) { // start, run for a while, stop
		click(R.id.run_start);
		idle(millis);
		click(R.id.run_start);
		// Lets the stop settle, so the caller's next run_start click acts as a reset.
		idle(200);
	}

	@Test
	public void rateAppPromptOnResetAfterEnoughLaunchesAndDays() {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		long fourDaysAgo = ShadowSystem.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000; // the app's clock
		// Four earlier launches and a first launch four days back leave the rater one launch short
		// of its prompt.
		rater.edit().putLong("apprator_launch_count", 4).putLong("date_firstlaunch", fourDaysAgo).commit();
		prefs().edit().putBoolean("built_in_beep", true).commit();
		launch();
		run(1000);
		click(R.id.run_start); // reset: fifth launch
		AlertDialog prompt = dialog();
		assertEquals("Enjoying YoYo Test?", shadowOf(prompt).getTitle());
		// Choosing later is expected to zero the rater's launch count. The next reset then shows
		// no new dialog, so the latest one stays the same object.
		shadowOf(prompt).clickOnItem(1); // later
		assertEquals(0, rater.getLong("apprator_launch_count", -1));
		run(1000);
		click(R.id.run_start);
		assertSame(prompt, dialog()); // the count starts again

		// Back at the edge of the prompt to check the other answer, which is expected to open the
		// store page and set dontshowagain.
		rater.edit().putLong("apprator_launch_count", 4).putLong("date_firstlaunch", fourDaysAgo).commit();
		run(1000);
		click(R.id.run_start);
		shadowOf(dialog()).clickOnItem(0); // sure
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=rudy.android.yoyo", store.getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));
	}

	@Test
	public void quoteFromTheDatabaseOnEveryFifthLaunchWhenWanted() {
		List<String> quotes = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.quotes));
		// With launch_count 3 and show_quote off, no shown dialog may carry a quote; the cast in
		// the loop needs every shown dialog to be an AlertDialog.
		prefs().edit().putLong("launch_count", 3).putBoolean("show_quote", false).commit();
		launch();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(quotes.contains(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())));
		prefs().edit().putBoolean("show_quote", true).commit();
		// A second activity start, now with show_quote on, is expected to end with a quote as the
		// latest alert dialog.
		Robolectric.buildActivity(YoYoTestActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog quote = dialog();
		assertTrue(String.valueOf(shadowOf(quote).getMessage()), quotes.contains(String.valueOf(shadowOf(quote).getMessage())));
	}

	@Test
	public void settingsShowEveryPreferenceAndAChangeTakesEffectOnReturn() {
		launch();
		click(R.id.btn_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferenceSelect.class.getName(), intent.getComponent().getClassName());
		// Pausing here makes resume() below stand for coming back from the settings screen.
		controller.pause();
		PreferenceSelect settings = Robolectric.buildActivity(PreferenceSelect.class, intent).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (String key : SETTINGS)
			assertNotNull(key, screen.findPreference(key));
		// The endurance row's position is found in the flattened root adapter, and clicking that
		// row flips the stored flag.
		int position = 0;
		while (!"endurance".equals(((Preference) screen.getRootAdapter().getItem(position)).getKey())) position++;
		settings.getListView().performItemClick(null, position, position);
		controller.resume();
		assertEquals("Endurance-Level 1", text(R.id.btnTestType));
		assertEquals("Speed: 8.0 km/h", text(R.id.current_speed));
	}

	/**
	 * Every preference key expected on the settings screen; the question mail test also expects a
	 * line for each key.
	 */
	static final String[] SETTINGS = {"level_two", "endurance", "lead_in", "level_voice_cue", "halfway_sound", "rest_last3",
			"do_vibrate", "built_in_beep", "shuttle_tone", "level_tone", "rest_tone", "enhanced_bluetooth", "auto_stop",
			"movement_sensitivity", "stop_run_dialog", "blockVolumeChange", "show_quote", "check_80", "check_airplane",
			"screen_visibility_check"};

	@Test
	public void howToThenTheLapsTableOfTheCurrentTest() {
		prefs().edit().putBoolean("endurance", true).commit();
		launch();
		click(R.id.show_info);
		AlertDialog howTo = dialog();
		assertEquals("How to take the test", shadowOf(howTo).getTitle());
		// Leaving the how-to with the negative button is expected to open a plain dialog whose
		// content holds the laps table image for the chosen test, here Endurance Level 1.
		press(DialogInterface.BUTTON_NEGATIVE);
		Dialog laps = ShadowDialog.getLatestDialog();
		ImageView table = (ImageView) ((ViewGroup) laps.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.yoyoie1, shadowOf(table.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void normsShowTheScoreThenTheVo2maxOrWhyNot() {
		prefs().edit().putBoolean("built_in_beep", true).commit();
		launch();
		run(502000); // 1000 m
		click(R.id.show_vo2max_norms);
		// The score title shows level and distance, and the negative button moves on to the
		// VO2max.
		assertEquals("You scored: [15.6] 1000m", customTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("You scored: 44.8", customTitle());

		click(R.id.run_start); // reset
		// 15 s covers two 7.2 s shuttles, 40 m, which is below the 1000 m that VO2max needs.
		run(15000); // 40 m
		click(R.id.show_vo2max_norms);
		assertEquals("You scored: [5.1] 40m", customTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("VO2max not estimated [40m]", shadowOf(dialog()).getTitle());
		assertEquals("VO2max is estimated only for runs of at least 1000m.", shadowOf(dialog()).getMessage());

		click(R.id.run_start); // reset
		click(R.id.btnTestType);
		shadowOf(dialog()).clickOnItem(2); // Endurance-Level 1
		run(15000);
		click(R.id.show_vo2max_norms);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Endurance runs are expected to get a fixed explanation instead of the distance message.
		assertEquals(activity.getString(R.string.novo2max_summary), shadowOf(dialog()).getMessage());
	}

	private String customTitle() {
		// The norms dialog puts its title in a custom TextView, not in the standard title.
		return ((TextView) shadowOf(dialog()).getCustomTitleView()).getText().toString();
	}

	@Test
	public void screenshotAsksForStorageThenSavesAJpeg() {
		launch();
		run(8000);
		click(R.id.screenshot);
		// Without storage permission, the first click is expected to toast and request the
		// permission under INT_SCREENSHOT. The test then answers the request itself as denied.
		assertEquals(activity.getString(R.string.permissionnotgranted), ShadowToast.getTextOfLatestToast());
		assertEquals(YoYoTestActivity.INT_SCREENSHOT, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(YoYoTestActivity.INT_SCREENSHOT, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Cannot save", shadowOf(dialog()).getTitle());

		// Once permission is granted, confirming saves a JPEG through MediaStore, found below by
		// its display name prefix and MIME type.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.screenshot);
		AlertDialog confirm = dialog();
		assertEquals("Screenshot", shadowOf(confirm).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Screenshot saved", shadowOf(dialog()).getTitle());
		try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
			assertTrue(saved.moveToFirst());
			assertTrue(saved.getString(0), saved.getString(0).startsWith("YoYo Test-"));
			assertEquals("image/jpeg", saved.getString(1));
		}
	}

	@Test
	public void shareSendsTheStoreLink() {
		launch();
		click(R.id.share);
		assertEquals("Share the app", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// The started intent is a chooser, and the ACTION_SEND intent sits inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=rudy.android.yoyo"));
	}

	@Test
	public void questionMailHoldsDeviceInformationAndEverySetting() {
		launch();
		click(R.id.have_query);
		assertEquals("Have a question?", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("YoYo Test question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body holds the version text, then a line for each setting key followed by a colon.
		assertTrue(body, body.contains("App. Version: 1.0-1"));
		for (String key : SETTINGS)
			assertTrue(key, body.contains("\n" + key + ": "));
	}

	@Test
	public void goProOpensTheProAppsStorePage() {
		launch();
		click(R.id.go_pro);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The market link names another package, not this app.
		assertEquals("market://details?id=com.example.yoyopro", store.getDataString());
	}

	@Test
	public void swipeChangesTheVolumeAndBeepsFollowIt() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Set before launch, so the activity starts from volume 6.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		launch();
		float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// An upward fling raises the volume by 15% of max. With a maximum of 15: (int)(15 × (6/15
		// + 0.15)) = (int) 8.25 = 8.
		int raised = (int) (max * (6 / max + 0.15f));
		fling(R.id.distance_label, -250); // up
		assertEquals(raised, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The beeps keep the old 6/max until the activity learns of the change, which notifyChange
		// below delivers.
		assertEquals(6 / max, lastBeepVolume(), 0.001);
		activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null); // as the system does
		ShadowLooper.idleMainLooper();
		fling(R.id.current_speed, 250); // down
		assertEquals(raised / max, lastBeepVolume(), 0.001); // the beeps follow the system volume
		// A downward fling lowers the volume by 10% of max. With max 15 and volume 8: (int)(15 ×
		// (8/15 − 0.1)) = (int) 6.5 = 6.
		assertEquals((int) (max * (raised / max - 0.1f)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) max, 0);
		fling(R.id.distance_label, -250);
		// At either end the fling is expected to show a toast.
		assertEquals(activity.getString(R.string.volumemax), ShadowToast.getTextOfLatestToast());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		fling(R.id.current_speed, 250);
		assertEquals(activity.getString(R.string.volumemin), ShadowToast.getTextOfLatestToast());
	}

	private void fling(int fromView, float distance) { // a finger from the middle of a label, up (-) or down (+)
		View layout = activity.findViewById(R.id.main_layout);
		View label = activity.findViewById(fromView);
		float x = label.getX() + 5, y = label.getY() + label.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The three events span 40 ms on main_layout, so its touch handling sees a quick drag
		// starting in the middle of the label.
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y + distance / 2, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y + distance, 0));
		ShadowLooper.idleMainLooper();
	}

	private float lastBeepVolume() {
		// Needs at least one built_in_beep playback and returns the left volume of the latest one.
		List<ShadowSoundPool.Playback> beeps = sounds().getResourcePlaybacks(R.raw.built_in_beep);
		return beeps.get(beeps.size() - 1).leftVolume;
	}
}
