/*
 * Links the game script to Android: requests that need the UI thread are posted as Handler
 * messages, avatar files are located by uid in hashed folders and read back as Base64, and avatar
 * status values go to the script on the GL thread. init must supply the handler before GooglePay
 * or showAvatarDialogCallBack, and setAvatar must supply the Avatar before showAvatarDialog.
 * getAvatarPath stores the uid in myuid, which getAvatarName later uses to rebuild the file name
 * during the permission flow.
 */
package com.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.esplaygame.sanguo.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GameJniHelper extends MainActivity {
	private static final String TAG = "GameJniHelper";
	private static Handler mHandler;
	private static Context mContext;
	private static String iconPath;
	private static Avatar avatar;
	/**
	 * Last uid passed to getAvatarPath while storage was mounted; 0 until then.
	 */
	private static int myuid = 0;
	
	// ----------------------------消息提示----------------------------------
	public static final int SHOW_AVATAR_REQUEST = 20484;// 显示头像提示
	public static final int GOOGLE_PAY = 20504;// 谷歌支付
	// ----------------------------消息提示----------------------------------
	
	public static String curlanguage;

	public static void init(Handler handler, Context context) {
		mHandler = handler;
		mContext = context;
	}
	
	//谷歌支付
	public static void GooglePay(int uid, String productid, String payload){
		// Sends the purchase to the handler in a Bundle under the keys uid, sku and orderId, the
		// payload going under orderId.
		Log.d(TAG, "-----GameJniHelper uid = " + uid + " sku = " + productid + " order_no = " + payload);
		Message msg = mHandler.obtainMessage();
		msg.what = GOOGLE_PAY;
		Bundle bundle = new Bundle();
		bundle.putInt("uid", uid);
		bundle.putString("sku", productid);
		bundle.putString("orderId", payload);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Returns "" when storage isn't mounted or building the folder throws. Otherwise the MD5 of
	 * "image_<uid>.png" names two nested folders from its first four characters, created if
	 * missing: for uid 5 the path is <storage>/<package>/avatars/c1c2/c3c4/image_5.mypng. A null
	 * hash leaves the bare name "image_5.mypng".
	 */
	public static String getAvatarPath(int uid){
		Log.d(TAG, "-----getAvatarPath");
		String pathString = "";
		if (!Avatar.hasSdcard()) return pathString;
		myuid = uid;
		pathString = "image_" + uid + ".mypng";
		String imageName = "image_" + uid + ".png";
		String md5 = MD5.getMD5Str(imageName);
		if((md5 != "")&&(md5 != null)){
			pathString = "";
			try {
				String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GetPackageName() + "/" + "avatars/" + md5.charAt(0) + md5.charAt(1) + "/" + md5.charAt(2) + md5.charAt(3);
				File folder = new File(folderPath);
				// Folders are created even for callers that only read, such as getAvatarFileData
				// and hasAvatarOnSDCard.
				if(!folder.exists()){
					folder.mkdirs();
				}
				pathString = folderPath + "/image_" + uid + ".mypng";
			} catch (Exception e) {}
		}
		Log.d(TAG, "-----pathString = " + pathString);
		return pathString;
	}
	
	public static void setAvatar(Avatar avatar){
		GameJniHelper.avatar = avatar;
	}
	
	/**
	 * Keeps the path for showAvatarDialogCallBack, then starts the permission check in Avatar.
	 */
	public static void showAvatarDialog(String pathString){
		Log.d(TAG, "-----showAvatarDialog = " + pathString);
		iconPath = pathString;
		avatar.setPermission(pathString);
	}
	
	public static String GetPackageName(){
		return MainActivity.app.getPackageName();
	}
	
	public static String getCurLanguage(){
		return curlanguage;
	}
	public static void setCurLanguage(String langString){
		Log.d(TAG, "-----setCurLanguage = " + langString);
		GameJniHelper.curlanguage = langString;
	}
	public static void showAvatarDialogCallBack(){
		Log.d(TAG, "-----showAvatarDialogCallBack");
		Message msg = mHandler.obtainMessage();
		msg.what = SHOW_AVATAR_REQUEST;
		// The handler gets the path stored by showAvatarDialog as the message object.
		msg.obj = iconPath;
		msg.sendToTarget();
		Log.i("iconPathi", iconPath);
	}
	public static void nativeSetAvatar(int status){
		// Each runnable reports the status of its own call, even when two calls come before it runs.
		MainActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The status is quoted, so game.getImageStatus receives it as a string such as
				// '2'.
				Cocos2dxJavascriptJavaBridge.evalString("game.getImageStatus('" + status + "')");
			}
		});
	}
	
	public static String getAvatarName(){
		return "/image_" + myuid + ".mypng";
	}
	
	/**
	 * Returns the avatar file as Base64 text, with the line breaks Base64.DEFAULT adds, or "" when
	 * the file is missing or can't be read.
	 */
	public static String getAvatarFileData(int uid){
		Log.d(TAG, "-----getAvatarFileData = " + uid);
		if(hasAvatarOnSDCard(uid)){
			String pathString = getAvatarPath(uid);
			File maFile = new File(pathString);
		    if (!maFile.exists())
		        return "";
		    try {
				byte[] contents = getContent(pathString);
				Log.d(TAG, "-----getAvatarFileData contents = " + contents);
				if (contents == null)
					return "";
				else
					return Base64.encodeToString(contents, Base64.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			return "";
		}
		return "";
	}
	
	public static boolean hasAvatarOnSDCard(int uid){
		String pathString = getAvatarPath(uid);
		return (pathString != "") && (pathString != null) && new File(pathString).exists();
	}
	
	/**
	 * Reads the whole file into one array, or returns null above Integer.MAX_VALUE bytes; the loop
	 * stops at end of file, a short read throws, and finally closes the stream on every path.
	 */
	public static byte[] getContent(String filePath) throws IOException{
		File file = new File(filePath);
		long fileSize = file.length();
		if (fileSize > Integer.MAX_VALUE) {
			return null;
		}
		FileInputStream fi = new FileInputStream(file);
		try {
			byte[] buffer = new byte[(int) fileSize];
			int offset = 0;
			int numRead = 0;
			while (offset < buffer.length
					&& (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
				offset += numRead;
			}
			// 确保所有数据均被读取
			if (offset != buffer.length) {
				throw new IOException("Could not completely read file "
						+ file.getName());
			}
			return buffer;
		} finally {
			fi.close();
		}
	}
}
