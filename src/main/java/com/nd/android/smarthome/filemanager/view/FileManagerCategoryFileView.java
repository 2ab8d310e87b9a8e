/*
 * Holds three child panels (a category list, a details list and a favorites list) and links them
 * to each other once the layout is inflated, with only the category list visible at first. Key
 * presses, resets and layout refreshes are handed to whichever panel is currently shown. Every
 * method reads the three fields, so none may run before onFinishInflate has filled them.
 */
package com.nd.android.smarthome.filemanager.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;

public class FileManagerCategoryFileView extends RelativeLayout implements
		FileManagerViewInterface {

	private FileManagerCategoryFileDetailsView detailsView;

	private FileManagerCategoryFileMainView mainView;

	private FileManagerSDCardView favoritesView;

	public FileManagerCategoryFileView(Context context) {
		super(context);
	}

	public FileManagerCategoryFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children are found by id in the inflated layout, so this view must come from a
		// layout that contains all three ids.
		mainView = (FileManagerCategoryFileMainView) findViewById(R.id.file_manager_category_file_main);
		detailsView = (FileManagerCategoryFileDetailsView) findViewById(R.id.file_manager_category_file_details);
		favoritesView = (FileManagerSDCardView) findViewById(R.id.file_manager_sdcard_file);

		// Each panel gets a reference to the panels it can switch to, so it can change which one
		// is visible.
		mainView.setDetailsView(detailsView);
		mainView.setFavoritesView(favoritesView);

		detailsView.setMainView(mainView);

		favoritesView.setMainView(mainView);

		mainView.setVisibility(View.VISIBLE);
		detailsView.setVisibility(View.GONE);
		favoritesView.setVisibility(View.GONE);
	}

	public void updateTips(Intent intent, String action) {
		if (FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS.equals(action)) {
			mainView.updateTips(intent);
		}
	}

	/**
	 * 将按键交给当前显示的子视图处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Favorites is checked first, then details, then the list. When none is shown, for example
		// because this view itself is hidden, the default handling applies.
		if (favoritesView.isShown()) {
			return favoritesView.onKeyDown(keyCode, event);
		} else if (detailsView.isShown()) {
			return detailsView.onKeyDown(keyCode, event);
		} else if (mainView.isShown()) {
			return mainView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the details panel receives the activity.
	 */
	public void setActivity(Activity mainActivity) {
		detailsView.setActivity(mainActivity);
	}

	@Override
	public void resetView() {
		// Only the first panel found visible is reset, checked in the order list, details,
		// favorites.
		if (mainView.isShown()) {
			mainView.resetView();
		} else if (detailsView.isShown()) {
			detailsView.resetView();
		} else if (favoritesView.isShown()) {
			favoritesView.resetView();
		}
	}

	@Override
	public void updateLayout() {
		if (mainView.isShown()) {
			mainView.updateLayout();
		} else if (detailsView.isShown()) {
			// The details and favorites panels only have their data redrawn; only the category
			// list gets a full layout update.
			detailsView.notifyDataSetChanged();
		} else if (favoritesView.isShown()) {
			favoritesView.notifyDataSetChanged();
		}
	}

}
