/*
 * Plain data for one storage usage row that MemoryAdapter shows.
 */
package com.nd.android.smarthome.filemanager.view.adapter;

public class MemoryHolder {
    public int image_id;
    public int title_id;
    public long size;
    public float percent;
}
