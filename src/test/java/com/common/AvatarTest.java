/*
 * Drives the avatar flow on a mounted card. Each test asks GameJniHelper for a path or a dialog
 * and plays the gallery, camera and crop replies through GameCase. It then checks the file written
 * and the getImageStatus scripts: '2' follows a saved crop, while '1' follows a cancel, a missing
 * card or an unwritable file.
 */
package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AvatarTest extends GameCase {
	/**
	 * There is no English list: after en is set, the dialog keeps the items of the last Chinese
	 * language chosen.
	 */
	private static final String[] ZH_ITEMS = { "选择本地图片", "立即拍照" };
	private static final String[] ZHT_ITEMS = { "選擇本地圖片", "立即拍照" };

	/**
	 * Storage is granted first so the dialog opens at once. dialog() idles the main looper so the
	 * handler message is processed.
	 */
	private ShadowAlertDialog openDialog(String path) {
		grantStorage();
		GameJniHelper.showAvatarDialog(path);
		return shadowOf(dialog());
	}

	private void assertDialog(String title, String[] items, ShadowAlertDialog dialog) {
		assertEquals(title, dialog.getTitle().toString());
		assertArrayEquals(items, dialog.getItems());
	}

	@Test
	public void dialogFollowsTheLanguageAndKeepsTheLastSetForOthers() {
		String path = GameJniHelper.getAvatarPath(7);
		GameJniHelper.setCurLanguage("zh");
		assertDialog("设置您的头像", ZH_ITEMS, openDialog(path));
		GameJniHelper.setCurLanguage("zht");
		assertDialog("設置您的頭像", ZHT_ITEMS, openDialog(path));
		GameJniHelper.setCurLanguage("en");
		// After zht, setting en shows the zh title with the zht items, so title and items fall
		// back differently.
		assertDialog("设置您的头像", ZHT_ITEMS, openDialog(path));
	}

	@Test
	public void avatarPathIsSpreadByMd5AndEmptyWithoutCard() {
		String path = GameJniHelper.getAvatarPath(7);
		// The folder pair under avatars is fixed for uid 7, and getAvatarPath also creates the
		// parent folders.
		assertEquals(GameCase.CARD + "/com.esplaygame.sanguo/avatars/27/22/image_7.mypng", path);
		assertTrue(new File(path).getParentFile().isDirectory());
		setCard(false);
		assertEquals("", GameJniHelper.getAvatarPath(7));
	}

	@Test
	public void galleryPickIsCroppedAndSavedAsPng() throws Exception {
		String path = GameJniHelper.getAvatarPath(11);
		// Deleting the file first lets the later length check prove that the crop wrote it.
		new File(path).delete();
		openDialog(path).clickOnItem(0);
		IntentForResult pick = started();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/1");
		reply(pick, new Intent().setData(picked));
		IntentForResult crop = started();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// The crop must ask for a 1:1 128x128 image returned inline, which is what cropped()
		// supplies.
		assertEquals(128, crop.intent.getIntExtra("outputX", 0));
		assertEquals(128, crop.intent.getIntExtra("outputY", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertTrue(crop.intent.getBooleanExtra("return-data", false));
		reply(crop, cropped());
		assertTrue(new File(path).length() > 0);
		assertEquals(List.of("game.getImageStatus('2')"), scripts());
	}

	@Test
	public void cameraPhotoGoesThroughFileProviderToCrop() throws Exception {
		String path = GameJniHelper.getAvatarPath(12);
		openDialog(path).clickOnItem(1);
		IntentForResult capture = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.sanguo.fileprovider/external/faceImage.jpg", photo.toString());
		// The camera writes to the EXTRA_OUTPUT URI, so a null reply is enough; the crop is then
		// fed that same URI.
		reply(capture, null);
		IntentForResult crop = started();
		assertEquals(photo, crop.intent.getData());
		reply(crop, cropped());
		assertTrue(new File(path).exists());
		assertEquals(List.of("game.getImageStatus('2')"), scripts());
	}

	@Test
	public void cameraWithoutCardStillOpensAndReportsStatusOne() throws Exception {
		ShadowAlertDialog dialog = openDialog(GameJniHelper.getAvatarPath(12));
		// The card is removed only after the dialog opens: capture still starts, and the failure
		// shows on the reply as a toast and status 1.
		setCard(false);
		dialog.clickOnItem(1);
		IntentForResult capture = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		reply(capture, null);
		assertEquals("no found SD card", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("game.getImageStatus('1')"), scripts());
	}

	@Test
	public void cancelReportsStatusOneAndRefusedPermissionToasts() {
		openDialog(GameJniHelper.getAvatarPath(7));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(List.of("game.getImageStatus('1')"), scripts());

		// A denied grant (-1) for request code 1 produces the storage toast.
		activity.onRequestPermissionsResult(1, new String[0], new int[] { -1 });
		assertEquals("sorry, this need storage permission", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unwritableAvatarFileReportsStatusOne() throws Exception {
		// This parent folder is never created, so saving the crop fails and status 1 is reported.
		openDialog(new File(CARD, "missing/image_7.mypng").getPath()).clickOnItem(0);
		reply(started(), new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		reply(started(), cropped());
		assertEquals(List.of("game.getImageStatus('1')"), scripts());
	}

	@Test
	public void belowAndroid6TheDialogOpensWithoutAsking() {
		// At API 22 there are no runtime permissions, so the dialog shows with no grant.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		GameJniHelper.showAvatarDialog(GameJniHelper.getAvatarPath(7));
		assertTrue(dialog().isShowing());
	}

	@Test
	public void grantedPermissionOpensTheDialogWhenTheFolderExists() {
		String path = GameJniHelper.getAvatarPath(7);
		GameJniHelper.showAvatarDialog(path);
		// Without a grant, the first call shows no dialog; a granted result (0) for request code 1
		// then opens it.
		assertNull(ShadowAlertDialog.getLatestDialog());
		activity.onRequestPermissionsResult(1, new String[0], new int[] { 0 });
		assertTrue(dialog().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedAvatarIsReadBackAsBase64() throws Exception {
		// The bytes need not form an image: only the raw file content coming back Base64-encoded
		// with DEFAULT flags is checked.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		Files.write(new File(GameJniHelper.getAvatarPath(21)).toPath(), png);
		assertTrue(GameJniHelper.hasAvatarOnSDCard(21));
		assertEquals(Base64.encodeToString(png, Base64.DEFAULT), GameJniHelper.getAvatarFileData(21));
		// A missing file reads back as the empty string.
		new File(GameJniHelper.getAvatarPath(22)).delete();
		assertEquals("", GameJniHelper.getAvatarFileData(22));
	}

	@Test
	public void eachStatusIsReportedAsCalled() {
		// Each call yields its own script in call order, with repeats kept.
		GameJniHelper.nativeSetAvatar(1);
		GameJniHelper.nativeSetAvatar(2);
		assertEquals(Arrays.asList("game.getImageStatus('1')", "game.getImageStatus('2')"), scripts());
	}
}
