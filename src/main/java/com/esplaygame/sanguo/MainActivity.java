/*
 * Hosts the game and routes bridge requests to the main thread. onCreate hands one main-looper
 * Handler and this activity to GameJniHelper and Avatar, then registers a single Avatar instance
 * with the bridge. The handler opens the avatar dialog or passes a purchase to PlayBilling and
 * logs its answer. Activity and permission results are forwarded to that same Avatar.
 */
package com.esplaygame.sanguo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.common.Avatar;
import com.common.GameJniHelper;
import com.google.play.billing.PlayBilling;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: joins the script bridge and the avatar flow, and serves the bridge's messages.
 */
public class MainActivity extends Cocos2dxActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Static handle set in onCreate; it holds whichever instance was created last.
	 */
	public static MainActivity app;
	private Avatar avatar;

	/**
	 * Bound to the main looper, so messages posted from any thread run on the UI thread, where
	 * dialogs may be shown.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GameJniHelper.SHOW_AVATAR_REQUEST:
				avatar.showAvatarDialog((String) msg.obj);
				break;
			case GameJniHelper.GOOGLE_PAY:
				Bundle data = msg.getData();
				String answer = PlayBilling.purchase(data.getInt("uid"), data.getString("sku"), data.getString("orderId"));
				Log.d(TAG, "-----GooglePay answer = " + answer);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		// Both helpers get the handler before the Avatar is built; a message handled before the
		// avatar field is assigned would find it null.
		GameJniHelper.init(handler, this);
		Avatar.init(handler, this);
		avatar = new Avatar();
		GameJniHelper.setAvatar(avatar);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		avatar.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		avatar.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
