/*
 * Robolectric tests check that the file manager's main activity opens on the category tab with
 * that panel visible and both other tabs labelled, and that FileManagerStart.show prints category
 * counts and storage sizes for the card; each test calls Host.card() first.
 */
package com.nd.android.smarthome.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void activityOpensOnTheCategoryTab() {
		Host.card();
		FileManagerMainActivity activity = Host.start();
		assertTrue(((CheckedTextView) activity.findViewById(R.id.file_manager_category_file_tab)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.file_manager_category_file_main).getVisibility());
		assertEquals("SD card", ((CheckedTextView) activity.findViewById(R.id.file_manager_sdcard_tab)).getText().toString());
		assertEquals("Remote", ((CheckedTextView) activity.findViewById(R.id.file_manager_remote_manage_tab)).getText().toString());
	}

	@Test
	public void theStartPrintsTheCountsOfTheCard() throws Exception {
		Host.card();
		Host.file("DCIM/Camera/a.jpg", "jpg");
		Host.file("music/s.mp3", "mp3");
		Host.file("app.apk", "apk");
		// The card holds one file each of jpg, mp3 and apk, so each category below should report a
		// count of 1.
		String screen = FileManagerStart.show(Host.SDCARD);
		assertTrue(screen, screen.contains("Album (1)"));
		assertTrue(screen, screen.contains("Music (1)"));
		assertTrue(screen, screen.contains("Installation (1)"));
		// (?s) lets .* cross line breaks, and each size is digits with an optional K, M or G unit
		// before B, so "Total: 1.5GB  Available: 800MB" matches.
		assertTrue(screen, screen.matches("(?s).*Total: [0-9.]+[KMG]?B  Available: [0-9.]+[KMG]?B.*"));
	}
}
