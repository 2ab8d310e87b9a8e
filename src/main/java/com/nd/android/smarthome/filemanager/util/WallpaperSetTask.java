/*
 * Sets the device wallpaper from an image file as a Runnable and reports the outcome by posting
 * toasts through an optional handler. On a large screen, an image within 960x800 is streamed in
 * unchanged. Any other image is decoded with a sample size, resized to the wallpaper size from
 * ScreenSetting, and then applied.
 */
package com.nd.android.smarthome.filemanager.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;

import java.io.FileInputStream;

class WallpaperSetTask implements Runnable{
	private final String wallpaperFileFullName;
	private final Context ctx;
	private final Handler handler;
	
	WallpaperSetTask(String wallpaperFileFullName, Context ctx, Handler handler){
		this.wallpaperFileFullName = wallpaperFileFullName;
		this.ctx = ctx;
		this.handler = handler;
	}
	
	public void run() {
		try{
			//赋壁纸
			int[] wh = FileManagerUtil.getImageWH(wallpaperFileFullName);
			if(ScreenSetting.getInstance(ctx).isLargeScreen(ctx) 
					&& wh[0] <= 960 && wh[1] <= 800){				
				FileInputStream in = new FileInputStream(wallpaperFileFullName);
				WallpaperManager.getInstance(ctx).setStream(in);
				in.close();
				// Toasts are posted through the handler so they show on its thread; with a null
				// handler, nothing is shown.
				if(handler != null){
					handler.post(new Runnable(){
						public void run() {
							Toast.makeText(ctx, R.string.file_manager_set_wallpaper_success, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else{									
				BitmapFactory.Options options = new BitmapFactory.Options();
				int[] wallpaperWH = ScreenSetting.getInstance(ctx).getWallpaperWH();
				// Integer division gives a whole shrink factor: a 2000x1600 image against a
				// 960x800 wallpaper gives max(2, 2) = 2, while an image smaller than the wallpaper
				// gives 0, which is raised to 1 below.
				int scale = Math.max(wh[0]/wallpaperWH[0], wh[1]/wallpaperWH[1]);
				options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                if(scale < 1){
                	scale = 1;
                }
                options.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFileFullName, options);
				// If decoding returns null, the task ends without any toast.
				if(bitmap != null){
					bitmap = FileManagerUtil.toSizeBitmap(bitmap, wallpaperWH[0], wallpaperWH[1]);
					WallpaperManager.getInstance(ctx).setBitmap(bitmap);
					if(handler != null){
						handler.post(new Runnable(){
							public void run() {
								Toast.makeText(ctx, R.string.file_manager_set_wallpaper_success, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}catch(Exception e){
			// Any exception, such as a missing file or a failed wallpaper write, is logged and
			// reported as a failure toast.
			Log.e(FileManagerConstants.TAG, e.toString());
			if(handler != null){
				handler.post(new Runnable(){
					public void run() {
						Toast.makeText(ctx, R.string.file_manager_set_wallpaper_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	


}
