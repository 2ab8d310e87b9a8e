/*
 * Caches decoded bitmaps by path in a static map of soft references, so the garbage collector may
 * drop them under memory pressure.
 */
package com.nd.android.smarthome.filemanager.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nd.android.smarthome.filemanager.util.FileManagerUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	
	private static HashMap<String,SoftReference<Bitmap>> bitmap_map = new HashMap<String,SoftReference<Bitmap>>();

	public static Bitmap getBitmap(Context context,String path){
		SoftReference<Bitmap> sr = bitmap_map.get(path);
		if(null==sr){
			return null;
		}
		return sr.get();
	}
	
	public static Bitmap getBitmap(Context context,String path,Uri uri,int pixelW,int pixelH) throws Exception{
		SoftReference<Bitmap> sr = bitmap_map.get(path);
		// A cleared reference counts as a miss: the image is decoded again and its map entry
		// replaced.
		if(null == sr || null == sr.get()){
			Bitmap bitmap = FileManagerUtil.getImageFile(uri,context,pixelW,pixelH);
			sr = new SoftReference<Bitmap>(bitmap);
			addingTrack(path,sr);
		}
		
		return sr.get();
	}
	
	public static void addingTrack(String path,SoftReference<Bitmap> sr){
		bitmap_map.put(path,sr);
	}
}
