/*
 * show builds the printed screen in three parts. The three tab labels go in brackets on one line,
 * the total and available memory labels on the next, and then each category gets a line of the
 * text of every TextView directly inside its layout, in child order. It goes through Host.mount
 * and Host.start, so the canonical folder becomes the card and the first scan has finished before
 * any label is read.
 */
package com.nd.android.smarthome.filemanager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric with the folder -Dsdcard names (target/sdcard when none)
 * as its SD card, lets the first scan finish and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerStart {
	/**
	 * Tab ids in print order; each must be a TextView, since Host.text casts to it.
	 */
	private static final int[] TABS = {R.id.file_manager_category_file_tab, R.id.file_manager_sdcard_tab,
			R.id.file_manager_remote_manage_tab};
	/**
	 * Each layout is cast to ViewGroup in show, and only its direct TextView children are printed,
	 * so labels nested deeper are left out.
	 */
	private static final int[] CATEGORIES = {R.id.file_manager_category_file_gallery_layout,
			R.id.file_manager_category_file_album_layout, R.id.file_manager_category_file_wallpaper_layout,
			R.id.file_manager_category_file_music_layout, R.id.file_manager_category_file_ring_layout,
			R.id.file_manager_category_file_video_layout, R.id.file_manager_category_file_theme_layout,
			R.id.file_manager_category_file_installation_layout, R.id.file_manager_category_file_document_layout,
			R.id.file_manager_category_file_bluetooth_layout, R.id.file_manager_category_file_archive_layout,
			R.id.file_manager_category_file_favorites_layout};

	@Test
	public void start() {
		// Uses print rather than println because the returned text already ends every line with a
		// newline.
		System.out.print(show(new File(System.getProperty("sdcard", Host.SDCARD.getPath()))));
	}

	/** Starts the app on that folder and returns the main screen's text. */
	public static String show(File sdcard) {
		Host.mount(Host.canonical(sdcard));
		FileManagerMainActivity activity = Host.start();
		View main = activity.findViewById(R.id.file_manager_category_file_main);
		StringBuilder screen = new StringBuilder();
		for (int id : TABS) {
			screen.append('[').append(Host.text(activity.getWindow().getDecorView(), id)).append("] ");
		}
		screen.append('\n').append(Host.text(main, R.id.file_manager_category_file_memory_total_info)).append("  ")
				.append(Host.text(main, R.id.file_manager_category_file_memory_available_info)).append('\n');
		for (int id : CATEGORIES) {
			ViewGroup category = (ViewGroup) main.findViewById(id);
			for (int i = 0; i < category.getChildCount(); i++) {
				if (category.getChildAt(i) instanceof TextView) {
					screen.append(((TextView) category.getChildAt(i)).getText()).append(' ');
				}
			}
			screen.append('\n');
		}
		return screen.toString();
	}
}
