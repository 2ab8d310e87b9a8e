/*
 * Caches screen dimensions in portrait form, plus a wallpaper size, in one lazily created shared
 * instance. The first getInstance call reads the default display through the given context and
 * makes width the shorter side. The wallpaper size is twice that width by the full height, and
 * later calls reuse it until recyle drops the instance.
 */
package com.nd.android.smarthome.filemanager.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenSetting {
	private static ScreenSetting setting;
	private DisplayMetrics metrics = new DisplayMetrics();;
	private int[] wallpaperWH = new int[]{640, 480};
	private int[] screenWH = new int[]{320,480};
	private ScreenSetting(Context context) {
		loadSetting(context);
	}
	
	/**
	 * Dropping the instance makes the next getInstance call read the display again.
	 */
	public static void recyle(){
		if(setting != null) setting = null;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance; the context is read
	 * only when that instance is created.
	 */
	public static synchronized ScreenSetting getInstance(Context context) {
		if (setting == null) {
			setting = new ScreenSetting(context);
		}
		return setting;
	}
	
	private void loadSetting(Context context) {		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Use portrait orientation: width is the shorter side
        boolean portrait = display.getWidth() < display.getHeight();
        final int w = portrait ? display.getWidth() : display.getHeight();
        final int h = portrait ? display.getHeight() : display.getWidth();
        metrics.widthPixels = w;
        metrics.heightPixels = h;
        
        // For a display reported as 800x480 in landscape, w=480 and h=800, which gives a 960x800
        // wallpaper and a 480x800 screen.
        wallpaperWH[0] = w*2;
        wallpaperWH[1] = h;
        screenWH[0] = w;
        screenWH[1] = h;
        
        if(wallpaperWH[0] <= 0 || wallpaperWH[1] <= 0){
        	wallpaperWH[0] = metrics.widthPixels * 2;
 			wallpaperWH[1] = metrics.heightPixels;
 		}
			
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	public int[] getWallpaperWH() {
		return wallpaperWH;
	}

	public int[] getScreenWH() {
		return screenWH;
	}

	public float getDensity() {
		return metrics.density;
	}  
    
    public int getDensityDpi() {
    	return metrics.densityDpi;
    }
    
    public DisplayMetrics getDisplayMetrics(){
    	return metrics;
    }
    
    /**
     * Large means a portrait width of at least 480 pixels; low means less than 320.
     */
    public boolean isLargeScreen(Context cxt){
    	return getScreenWH()[0] >= 480;
    }
    
    public boolean isLowScreen(Context cxt){
    	return getScreenWH()[0] < 320;
    }
}
