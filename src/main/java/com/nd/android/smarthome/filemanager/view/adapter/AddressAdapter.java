/*
 * Array adapter that shows folder paths in the address popup. It replaces a leading path prefix
 * with a readable label before showing the path. In normal mode the prefix ROOT_PATH becomes the
 * SD card tab label. In favorites mode the text given to setReplaceText becomes "<category tab
 * label>/<favorites label>".
 */
package com.nd.android.smarthome.filemanager.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;

import java.util.List;
import java.util.regex.Pattern;

public class AddressAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;

	private Context context;
	
	/**
	 * Chooses which prefix replacement getView applies; it is fixed at construction.
	 */
	private boolean isFavorites;
	
	/**
	 * Must be set through setReplaceText before any row is drawn in favorites mode.
	 */
	private String replaceText;

	public AddressAdapter(Context context, List<String> addressList, boolean isFavorites) {
		// The layout resource id is 0 because getView inflates its own row layout.
		super(context, 0, addressList);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.isFavorites = isFavorites;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String address = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.file_manager_sdcard_address_popup_item, parent,
					false);
		}
		TextView addressView = (TextView) convertView
				.findViewById(R.id.file_manager_address_text);
		if (!isFavorites) {
			// ROOT_PATH is used as a regular expression here. A path such as ROOT_PATH + "/Music"
			// is shown as "<sdcard tab label>/Music".
			addressView.setText(address.replaceFirst(
				FileManagerConstants.ROOT_PATH, context
						.getString(R.string.file_manager_sdcard_tab)));
		} else {
			// The prefix is quoted, so it matches literally even if it contains regex characters.
			// Only its first occurrence is replaced.
			addressView.setText(address.replaceFirst(
				Pattern.quote(replaceText), new StringBuilder(context
						.getString(R.string.file_manager_category_file_tab)).
							append("/").append(context.
								getString(R.string.file_manager_category_file_favorites)).toString()));
		}
		return convertView;
	}

	public void setReplaceText(String replaceText) {
		this.replaceText = replaceText;
	}
	
}
