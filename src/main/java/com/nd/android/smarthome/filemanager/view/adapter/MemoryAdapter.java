/*
 * Fills the rows of a storage usage breakdown, one row per MemoryHolder, each with an icon, a
 * title, the space taken and its share. getView reuses a recycled row when it is given one and
 * sets every shown value again, so nothing carries over from the row's earlier item.
 */
package com.nd.android.smarthome.filemanager.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.MemoryImageView;

import java.util.List;

public class MemoryAdapter extends ArrayAdapter<MemoryHolder>{
    private LayoutInflater mInflater;
    private Context context;
    
    public MemoryAdapter(Context context, List<MemoryHolder> objects) {
        super(context, 0, objects);
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemoryHolder holder = getItem(position);
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.file_manager_category_file_memory_details_item, parent, false);
        }
        
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.item_image);
        final MemoryImageView percentImageView = (MemoryImageView)convertView.findViewById(R.id.item_percent_image);
        final TextView textView = (TextView)convertView.findViewById(R.id.item_text);
        final TextView infoView = (TextView)convertView.findViewById(R.id.item_info);
        final TextView percentInfoView = (TextView)convertView.findViewById(R.id.item_percent_info);
        
        // image_id and title_id are resource ids, passed straight to setImageResource and setText.
        imageView.setImageResource(holder.image_id);
        textView.setText(holder.title_id);
        // The formatted size is inserted into the file_manager_occupation string resource.
        infoView.setText(context.getString(R.string.file_manager_occupation,FileManagerUtil.getMemorySizeString(holder.size)));
        percentInfoView.setText(FileManagerUtil.getMemoryPercentString(holder.percent));
        // The same percent drives both the text and MemoryImageView.
        percentImageView.setPercent(holder.percent);
        
        return convertView;
    }

}
