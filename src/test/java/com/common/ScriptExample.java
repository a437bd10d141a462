/*
 * Walks one player session and prints each step. It looks up a path, answers the permission
 * request the dialog waits for, shows the localized dialog, and saves a cropped gallery pick. It
 * then reads the file back as Base64 and prints a purchase answer.
 */
package com.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity with a card mounted, the script's calls made as the engine would, and the
 * player's answers given. Run with mvn -q test -Dtest=ScriptExample.
 */
public class ScriptExample extends GameCase {
	@Test
	public void run() throws Exception {
		GameJniHelper.setCurLanguage("zh");
		String path = GameJniHelper.getAvatarPath(7);
		System.out.println("getAvatarPath(7) = " + path);

		GameJniHelper.showAvatarDialog(path);
		// With no prior grant, the first activity started is the permission request; answering it
		// with 0 for request code 1 opens the dialog.
		System.out.println("asked: " + started().intent.getAction() + "; the player allows it");
		activity.onRequestPermissionsResult(1, new String[0], new int[] { 0 });
		ShadowAlertDialog dialog = shadowOf(dialog());
		System.out.println("dialog: " + dialog.getTitle() + " " + String.join(" | ", dialog.getItems()));
		dialog.clickOnItem(0);
		reply(started(), new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		reply(started(), cropped());
		System.out.println("evalString: " + scripts());

		String data = GameJniHelper.getAvatarFileData(7);
		// substring(0, 40) throws if the encoded file is shorter than 40 characters.
		System.out.println("getAvatarFileData(7) = " + data.substring(0, 40) + "... (" + data.length() + " chars)");
		GameJniHelper.GooglePay(7, "gems_100", "order-42");
		idle();
		System.out.println("GooglePay: " + ShadowLog.getLogsForTag("MainActivity").get(0).msg);
	}
}
