package rudy.android.yoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YoYoTestActivityTest {
	ActivityController<YoYoTestActivity> controller;
	YoYoTestActivity activity;

	@Before
	public void phone() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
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
}
