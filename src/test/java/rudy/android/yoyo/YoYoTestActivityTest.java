package rudy.android.yoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.ArrayList;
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
		controller = Robolectric.buildActivity(YoYoTestActivity.class);
		activity = controller.get();
	}

	private YoYoTestActivity launch() {
		controller.setup();
		ShadowLooper.idleMainLooper();
		return activity;
	}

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

	private ShadowSoundPool sounds() {
		try {
			Field field = YoYoTestActivity.class.getDeclaredField("soundPool");
			field.setAccessible(true);
			return shadowOf((SoundPool) field.get(activity));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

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
		assertEquals("1.0", text(R.id.textVersion));
		assertEquals("Recovery-Level 1", text(R.id.btnTestType));
		assertEquals("Speed: 10.0 km/h", text(R.id.current_speed));
		assertEquals("Start", text(R.id.run_start));
		List<String> titles = shownTitles();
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
		for (int choice = 3; choice >= 0; choice--) {
			click(R.id.btnTestType);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			ShadowLooper.idleMainLooper();
			assertEquals(choice >= 2, prefs().getBoolean("endurance", false));
			assertEquals(choice % 2 == 1, prefs().getBoolean("level_two", false));
			assertEquals(buttons[choice], text(R.id.btnTestType));
			assertEquals(speeds[choice], text(R.id.current_speed));
		}
		click(R.id.run_start);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.btnTestType); // no choice while running
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void runPacesShuttlesRestsAndLevelsUntilTheLastLevel() {
		prefs().edit().putBoolean("lead_in", true).putBoolean("built_in_beep", true).putBoolean("halfway_sound", true)
				.putBoolean("do_vibrate", true).putBoolean("blockVolumeChange", true).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launch();
		ShadowSoundPool sounds = sounds();
		click(R.id.run_start);
		idle(5900); // lead-in: 5, 4, 3, 2, 1
		assertTrue(sounds.wasResourcePlayed(R.raw.level1));
		assertEquals(View.GONE, activity.findViewById(R.id.levelProgress).getVisibility());
		idle(200); // first shuttle starts: level beep
		assertTrue(sounds.wasResourcePlayed(R.raw.built_in_beep));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.levelProgress).getVisibility());
		idle(3700); // past half of the 7.2 s shuttle
		assertTrue(sounds.wasResourcePlayed(R.raw.beep_halfway));
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
		idle(3600 + 7200 + 2000); // two shuttles of level 1, then the 10 s rest
		assertEquals("Rest", text(R.id.textView3));
		assertEquals("Distance : 40 m [1]", text(R.id.distance_label));
		assertEquals("Speed : 12.0 km/h", text(R.id.current_speed));
		idle(8000 + 1000); // rest over: level 9 begins
		assertTrue(sounds.wasResourcePlayed(R.raw.built_in_rest_beep));
		assertTrue(sounds.wasResourcePlayed(R.raw.level9));
		assertEquals("Level : 9.1", text(R.id.level_count_label));
		assertEquals("Beep ", text(R.id.textView3));
		assertEquals("Time : 0:25", text(R.id.run_time_label));

		assertTrue(activity.mp.isPlaying()); // Bluetooth keep-alive
		assertTrue(activity.mp.isLooping());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.backbuttondisabled), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		MediaPlayer keepAlive = activity.mp;
		idle(40 * 60 * 1000); // every level of Recovery 1 is run, then the run ends by itself
		assertEquals("Reset", text(R.id.run_start));
		assertEquals("Level : 23.8", text(R.id.level_result));
		assertEquals("Distance : 3640 m [91]", text(R.id.distance_label));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(keepAlive).getState());
	}

	@Test
	public void stopAfterConfirmShowsLevelVo2maxAndCalories() {
		prefs().edit().putBoolean("stop_run_dialog", true).putBoolean("built_in_beep", true).commit();
		launch();
		click(R.id.run_start);
		idle(502000); // 50 shuttles (1000 m) in 498.7 s, then resting
		click(R.id.run_start);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the run", shadowOf(confirm).getTitle());
		idle(3100); // not answered: goes away by itself, the run goes on
		assertFalse(confirm.isShowing());
		assertEquals("Stop", text(R.id.run_start));
		click(R.id.run_start);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Reset", text(R.id.run_start));
		assertEquals("Level : 15.6", text(R.id.level_result));
		assertEquals("Est. VO2max : ", text(R.id.textView3));
		assertEquals("44.8", text(R.id.show_beep_secs)); // 36.4 + 0.0084 * 1000
		assertEquals("Est. calories : ", text(R.id.level_label));
		assertEquals("132.7", text(R.id.show_level_secs)); // 22 shuttles at 97.5, 28 at 113
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_vo2max_norms).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.screenshot).getVisibility());
	}

	@Test
	public void autoStopWhenNoMovementAtTheStartOfAShuttle() {
		prefs().edit().putBoolean("auto_stop", true).putString("movement_sensitivity", "5").putBoolean("built_in_beep", true).commit();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auto_stop).getVisibility());
		click(R.id.run_start);
		shake(sensors, accelerometer, 0, 6, 0); // first shuttle: moved by more than 5
		idle(7300); // second shuttle starts
		shake(sensors, accelerometer, 0, 3, 6); // moved by less than 5
		idle(1800);
		assertEquals("Stop", text(R.id.run_start));
		idle(200);
		assertEquals("Reset*", text(R.id.run_start));
		assertTrue(sounds().wasResourcePlayed(R.raw.auto_stop));
		assertEquals("Distance : 20 m [0]", text(R.id.distance_label));
	}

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
		click(R.id.run_start);
		assertEquals("Start", text(R.id.run_start));
		assertEquals("Distance : 0 m [0]", text(R.id.distance_label));
		assertEquals("Level : 5.0", text(R.id.level_count_label));
		assertEquals(View.GONE, activity.findViewById(R.id.level_result).getVisibility());
		assertEquals(1, prefs().getLong("launch_count", 0));
	}

	@Test
	public void levelFromDistanceFollowsEachTable() {
		launch();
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
		assertEquals(44800, activity.calc_vo2_max(1000));
		assertEquals(0, activity.calc_cumulative_millis(1));
		assertEquals(14400 + 12000 + 20000, activity.calc_cumulative_millis(3)); // two levels and their rests
		click(R.id.btnTestType);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Endurance-Level 2
		ShadowLooper.idleMainLooper();
		assertEquals(58900, activity.calc_vo2_max(1000));
		assertEquals(25043 + 10000, activity.calc_cumulative_millis(2)); // 4 shuttles at 11.5 km/h, 5 s rests
	}
}
