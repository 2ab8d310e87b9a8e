package com.nd.android.smarthome.filemanager;

import android.app.Activity;
import android.view.ViewGroup;

import com.nd.android.smarthome.filemanager.view.FileManagerSDCardView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDCardTest {
	/** The SD card tab's view, the one after the category view (its favourites share the id). */
	static FileManagerSDCardView sdCardView(Activity activity) {
		return (FileManagerSDCardView) ((ViewGroup) activity.findViewById(R.id.file_manager_category_file).getParent())
				.getChildAt(1);
	}
}
