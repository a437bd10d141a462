package com.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.esplaygame.sanguo.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the engine's and the player's part around MainActivity, with a card mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
	// One card folder for the whole run: FileProvider keeps the first root it resolves.
	static final File CARD = new File("target/card").getAbsoluteFile();
	MainActivity activity;

	@Before
	public void start() {
		CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
		setCard(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void setCard(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	void grantStorage() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts handed to evalString so far. */
	static List<String> scripts() {
		idle();
		List<String> scripts = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
			scripts.add(item.msg.replace("evalString: ", ""));
		}
		return scripts;
	}

	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Waits for the next activity started for a result, also from Avatar's worker threads. */
	IntentForResult started() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/** What the crop app returns: a 128x128 bitmap in "data". */
	static Intent cropped() {
		return new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
	}

	void reply(IntentForResult started, Intent data) {
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
	}
}
