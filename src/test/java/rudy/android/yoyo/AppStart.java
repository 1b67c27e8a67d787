/*
 * Runs the activity once with short fake sound durations and lets queued main-thread work run. It
 * then reports the screen two ways: the visible text of the view tree and the titles of dialogs
 * still showing go to standard output, and a full-size PNG is drawn from the decor view.
 */
package rudy.android.yoyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/** Starts the app as its host does: launches YoYoTestActivity under Robolectric, prints the main screen and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Every media source reports 500 ms and no preparation delay, so players the activity
		// creates can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the phone knows its sounds
		YoYoTestActivity activity = Robolectric.buildActivity(YoYoTestActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== YoYo Test main screen ==");
		print(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("dialog: " + (dialog instanceof AlertDialog ? org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle() : dialog));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
		// produce real pixels; the target directory must already exist or the stream below throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// Quality 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	private static void print(View view) {
		// A hidden view skips its whole subtree; Buttons and other TextView subclasses print under
		// their own class name.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
