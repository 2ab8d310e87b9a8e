/*
 * Contract for file-manager panels that can be reset and have their layout refreshed.
 */
package com.nd.android.smarthome.filemanager.view;

/**
 * 文管View的基接口
 */
public interface FileManagerViewInterface {

	void resetView();

	void updateLayout();

}
