/*
 * Lets the player replace their avatar: it checks storage permission, offers a gallery pick or a
 * camera shot, sends the chosen image through a square crop activity and saves the cropped bitmap
 * as a PNG file, reporting a status number to the script side through
 * GameJniHelper.nativeSetAvatar. Control runs from setPermission to
 * GameJniHelper.showAvatarDialogCallBack and then to the dialog built by showAvatarDialog. Each
 * outside activity answers through onActivityResult, which chains to startPhotoZoom,
 * getImageToView and saveMyBitmap. All of these share the static activity stored by init, so init
 * must run first, and the activity must pass its results to onActivityResult and
 * onRequestPermissionsResult.
 */
package com.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.esplaygame.sanguo.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Avatar {
	private static final String TAG = "Avatar";
	/**
	 * Path given to setPermission; onRequestPermissionsResult strips the avatar file name from it
	 * to find the folder it must create.
	 */
	public static String avatarPath; // SDCard路径
	private static Handler mHandler;
	/**
	 * Activity used for the dialog, toasts, permission requests and every startActivityForResult
	 * call; it is null until init runs.
	 */
	private static Activity mContext;
	private String[] items = new String[] { "选择本地图片", "立即拍照" };
	private String[] items_TW = new String[] { "選擇本地圖片", "立即拍照" };
	/**
	 * Items shown by the dialog, traditional at first; showAvatarDialog changes the list only for
	 * "zh" and "zht", so any other language keeps the last list chosen while the title stays at
	 * its simplified default.
	 */
	private String[] tp_items = items_TW;
	private static final String ZH = "zh";
	private static final String ZHT = "zht";
	/**
	 * The three request codes let onActivityResult tell a gallery pick, a camera shot and a
	 * finished crop apart.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * Also used as the storage permission request code.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/**
	 * File that saveMyBitmap writes; it is empty until showAvatarDialog sets it.
	 */
	public static String avaterFile = "";
	
	public static void init(Handler handler, Activity context) {
		mHandler = handler;
		mContext = context;
	}
	
	/**
	 * Records the output file and shows a two item list whose index picks the action; both actions
	 * return through onActivityResult, and only the cancel button reports a status here.
	 */
	public void showAvatarDialog(String pathString){
		avaterFile = pathString;
		String title = "设置您的头像";
		Log.d(TAG, "-----avatar getCurLang = " + GameJniHelper.getCurLanguage());
		String curLang = GameJniHelper.getCurLanguage();
		if(ZH.equals(curLang)){
			tp_items = items;
			title = "设置您的头像";
		}else if(ZHT.equals(curLang)){
			tp_items = items_TW;
			title = "設置您的頭像";
		}
		new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setItems(tp_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // 相册选择
							Log.d(TAG, "-----选择本地图片");
							Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
						    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						    mContext.startActivityForResult(pickIntent, IMAGE_REQUEST_CODE);
							break;
						case 1: // 拍照
							boolean hasSDCards = hasSdcard();
							Log.d(TAG, "-----立即拍照 hasSdcard = " + hasSDCards);
							Log.d(TAG, "-----立即拍照 SDK_INT = " + Build.VERSION.SDK_INT + " N = " + Build.VERSION_CODES.N);
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
								Intent intent = new Intent();
								//指定开启系统相机的Action       
								intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
								// Without mounted storage no output file is named; the camera
								// branch of onActivityResult then finds no storage, shows a toast
								// and reports 1.
								if(hasSDCards){
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									// This path must match the one rebuilt in the camera branch of
									// onActivityResult, which crops the file the camera wrote
									// here.
									Uri imageUri = FileProvider.getUriForFile(MainActivity.app, "com.sanguo.fileprovider", new File(Environment.getExternalStorageDirectory()  + "/" + "faceImage.jpg"));//通过FileProvider创建一个content类型的Uri
									Log.d(TAG, "-----立即拍照 imageUri = " + imageUri);
						            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								}
								mContext.startActivityForResult(intent, CAMERA_REQUEST_CODE);
							}else{
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								if(hasSDCards){
									//获取SD卡完整的路径
						            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
								}
							    mContext.startActivityForResult(intent, CAMERA_REQUEST_CODE);
							}
							break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling the dialog reports status 1, the same value the failure paths
						// send.
						GameJniHelper.nativeSetAvatar(1);
					}
				}).show();
	}
	
	/**
	 * Stores the path, then goes straight to GameJniHelper.showAvatarDialogCallBack when storage
	 * may be written; otherwise it asks for permission with code 1 and onRequestPermissionsResult
	 * continues the flow.
	 */
	public void setPermission(String pathString){
		Log.d(TAG, "-----setPermission");
		Log.d(TAG, "-----SDK_INT = " + Build.VERSION.SDK_INT);
		avatarPath = pathString;
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int check = ContextCompat.checkSelfPermission(mContext, permissions[0]);
			Log.d(TAG, "-----check = " + check);
			if(check == PackageManager.PERMISSION_GRANTED){
				GameJniHelper.showAvatarDialogCallBack();
			}else{
				mContext.requestPermissions(permissions, CAMERA_REQUEST_CODE);
			}
		}else{
			// Below Android 6 the permission is granted at install.
			GameJniHelper.showAvatarDialogCallBack();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "-----Avatar onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
		// A cancelled pick, photo or crop returns before any status is sent, so the script hears
		// nothing for it.
		if(resultCode == Activity.RESULT_CANCELED){
			return;
		}
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:{//选择图片
			if(data != null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The crop starts on a new thread after a 100 ms pause. If it can't
							// start, status 1 is reported.
							Thread.sleep(100);
							Log.d(TAG, "-----Uri = " + data.getData());
							startPhotoZoom(data.getData());
						} catch (Exception e) {
							GameJniHelper.nativeSetAvatar(1);
						}
					}
				}).start();
			}
			break;
		}
		case CAMERA_REQUEST_CODE:{//拍照
			// The photo was written to external storage, so storage is checked again before
			// reading it back.
			if(hasSdcard()){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							// Rebuilds the Uri of the file named when the camera started, in the
							// same form chosen by SDK level.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
								Uri imageUri = FileProvider.getUriForFile(MainActivity.app, "com.sanguo.fileprovider", new File(Environment.getExternalStorageDirectory()  + "/" + "faceImage.jpg"));//通过FileProvider创建一个content类型的Uri
								Log.d(TAG, "-----拍照回调 imageUri = " + imageUri);
								startPhotoZoom(imageUri);
							}else{
								File tempFile = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
								Log.d(TAG, "-----Uri = " + tempFile.toString());
								startPhotoZoom(Uri.fromFile(tempFile));
							}
						} catch (Exception e) {
							GameJniHelper.nativeSetAvatar(1);
						}
					}
				}).start();
			}else{
				Toast.makeText(mContext, "no found SD card", Toast.LENGTH_LONG).show();
				GameJniHelper.nativeSetAvatar(1);
			}
			break;
		}
		case RESULT_REQUEST_CODE:{
			Log.d(TAG, "---RESULT_REQUEST_CODE = " + data);
			if(data != null){
				getImageToView(data);
			}
			break;
		}
		}
	}
	
	/**
	 * Starts the crop activity on the image with a 1:1 ratio and a 128 by 128 output, asking for
	 * the bitmap back in the result extras; a null uri is only logged and the intent is still
	 * sent.
	 */
	public void startPhotoZoom(Uri uri){
		Log.d(TAG, "-----startPhotoZoom uri = " + uri);
		if(uri == null){
			Log.d(TAG, "-----The uri is not exist.");
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "image/*");
		//设置裁剪
		intent.putExtra("crop", "true");
		   
		//宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		   
		//裁剪图片的宽高
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		   
		//返回数据
		intent.putExtra("return-data", true);
		Log.d(TAG, "-----startPhotoZoom intent = " + intent);
		mContext.startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * Reads the cropped bitmap from the "data" extra; with no extras nothing is reported.
	 */
	private void getImageToView(Intent data) {
	    Bundle extras = data.getExtras();
	    Log.d(TAG, "-----getImageToView extras = " + extras);
	    if (extras != null) {
	        Bitmap photo = extras.getParcelable("data");
	        Log.d(TAG, "-----getImageToView photo = " + photo);
	        // bitName is only logged. The file written is avaterFile, set by showAvatarDialog.
	        // Status 1 when the file can't be written.
	        GameJniHelper.nativeSetAvatar(saveMyBitmap("texasImage", photo) ? 2 : 1);
	    }
	}
	
	/**
	 * Writes photo as PNG to avaterFile whatever its extension, and returns false only when the
	 * output stream can't be opened; failed create, flush or close calls are printed and the
	 * result stays true. photo must not be null, as compress is called on it.
	 */
	public boolean saveMyBitmap(String bitName, Bitmap photo){
		Log.d(TAG, "-----saveMyBitmap bitName = " + bitName + " photo = " + photo);
		Log.d(TAG, "-----saveMyBitmap avaterFile = " + avaterFile);
		File f = new File(avaterFile);
		try {
			// A failed createNewFile does not stop the save, since opening the FileOutputStream
			// creates the file too.
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * True only for MEDIA_MOUNTED, so read-only storage counts as absent.
	 */
	public static boolean hasSdcard(){
		String sdStatus = Environment.getExternalStorageState();
		if(sdStatus.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts only the code 1 request whose first permission was granted. A missing avatar file
	 * gets its folder from avatarPath minus getAvatarName: with myuid 5, ".../ab/cd/image_5.mypng"
	 * becomes ".../ab/cd". That holds only when myuid matches the uid in avatarPath, as
	 * getAvatarPath sets both.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if ((requestCode == CAMERA_REQUEST_CODE) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			
			File file = new File(avatarPath);
			if (!file.exists()) {
				String str = file.toString();
				Object[] result = deleteSubString(str, GameJniHelper.getAvatarName());
				System.out.println("删除字串后：" + result[0]);
				File folder = new File(result[0].toString());
				// mkdirs returns false for a folder that already exists, so isDirectory keeps that
				// case from counting as a failure.
				if (folder.mkdirs() || folder.isDirectory()) {
					GameJniHelper.showAvatarDialogCallBack();
				} else {
					Toast.makeText(this.mContext, "sorry, storage path is null", Toast.LENGTH_SHORT).show();
				}
			} else {
				GameJniHelper.showAvatarDialogCallBack();
			}
		} else {
			Toast.makeText(this.mContext, "sorry, this need storage permission", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * @return Object[] 0: 删除子串后的字符串 1：删除的子串数量
	 */
	public Object[] deleteSubString(String str, String delStr) {
		// Removes and counts every occurrence of delStr; with none found both slots hold the
		// Integer -1 rather than a string. delStr must not be empty, since indexOf of an empty
		// string is always 0 and the loop would not end.
		int count = 0;
		StringBuffer sb1 = new StringBuffer(str);
		Object[] result = new Object[2];
		while (true) {
			int j = sb1.indexOf(delStr);
			if (j == -1) {
				if (count == 0) {
					result[0] = -1;
					result[1] = -1;
				} else {
					result[0] = sb1.toString();
					result[1] = count;
				}
				return result;
			}
			// Each search restarts at the beginning, so a deletion can form a new match: "aabb"
			// without "ab" becomes "ab", then "", with count 2.
			sb1.delete(j, j + delStr.length());
			count++;
		}
	}
	
}
