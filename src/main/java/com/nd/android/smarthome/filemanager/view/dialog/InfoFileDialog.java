/*
 * Builds a dialog with one button that shows a file's icon, name, location, size and modification
 * date, taken from a ViewHolder. The icon is chosen by comparing holder.filetype with the
 * FileManagerConstants type codes, and for directories the size row is hidden. Each text is filled
 * from a string resource that takes the holder's values as format arguments.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

import java.sql.Date;

/**
 * 在文件管理器中显示选中的文件的详细信息的Dialog
 */
public class InfoFileDialog {
    /**
     * 创建对话框
     * @param context
     * @param holder 文件的ViewHolder对象
     * @return 创建后的对话框对象
     */
    public Dialog createDialog(final Context context, final ViewHolder holder) {
        final Dialog dialog = new Dialog(context, R.style.MenuDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.file_manager_dialog_info, null, false),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // These views are filled below. The location replaces every occurrence of the external
        // storage path with the sdcard label; for example, with an external directory of
        // /mnt/sdcard, the path /mnt/sdcard/Music/a.mp3 becomes the label followed by
        // /Music/a.mp3. The size shows FileManagerUtil's readable size, then the raw byte count
        // and bytes label in parentheses. The date formats the holder.lastModified milliseconds
        // with FileManagerConstants.fmt.
        ImageView fileIcon = (ImageView) dialog.findViewById(R.id.file_icon);
        TextView fileName = (TextView) dialog.findViewById(R.id.file_name);
        TextView locationText = (TextView) dialog.findViewById(R.id.location_text);
        TextView sizeText = (TextView) dialog.findViewById(R.id.size_text);
        TextView dateText = (TextView) dialog.findViewById(R.id.date_text);

        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);

        // Set to visible before the type check, so only the directory branch hides the size.
        sizeText.setVisibility(View.VISIBLE);

        //文件类型
        int type = holder.filetype;
        // A type that matches none of these codes keeps the icon the layout defines and still
        // shows the size.
        if (FileManagerConstants.TYPE_GALLERY == type) {
            fileIcon.setImageResource(R.drawable.file_manager_gallery_list_icon);
        } else if (FileManagerConstants.TYPE_ALBUM == type) {
            fileIcon.setImageResource(R.drawable.file_manager_album_list_icon);
        } else if (FileManagerConstants.TYPE_WALLPAPER == type) {
            fileIcon.setImageResource(R.drawable.file_manager_wallpaper_list_icon);
        } else if (FileManagerConstants.TYPE_MUSIC == type) {
            fileIcon.setImageResource(R.drawable.file_manager_music_list_icon);
        } else if (FileManagerConstants.TYPE_RING == type) {
            fileIcon.setImageResource(R.drawable.file_manager_ring_list_icon);
        } else if (FileManagerConstants.TYPE_VIDEO == type) {
            fileIcon.setImageResource(R.drawable.file_manager_video_list_icon);
        } else if (FileManagerConstants.TYPE_THEME == type) {
            fileIcon.setImageResource(R.drawable.file_manager_theme_list_icon);
        } else if (FileManagerConstants.TYPE_INSTALLATION == type) {
            fileIcon.setImageResource(R.drawable.file_manager_installation_list_icon);
        } else if (FileManagerConstants.TYPE_DOCUMENT == type) {
            fileIcon.setImageResource(R.drawable.file_manager_document_list_icon);
        } else if (FileManagerConstants.TYPE_ARCHIVE == type) {
            fileIcon.setImageResource(R.drawable.file_manager_archive_list_icon);
        } else if (FileManagerConstants.TYPE_OTHER == type) {
            fileIcon.setImageResource(R.drawable.file_manager_other_list_icon);
        } else if (FileManagerConstants.TYPE_DIRECTORY == type) {
            //文件夹不显示大小
            fileIcon.setImageResource(R.drawable.file_manager_folder_icon);
            sizeText.setVisibility(View.GONE);
        }

        //文件名称
        fileName.setText(holder.filename);
        //文件路径
        locationText.setText(context.getString(R.string.file_manager_info_location, holder.filepath.replace(Environment.getExternalStorageDirectory().toString(), context.getString(R.string.file_manager_sdcard))));
        //文件大小
        sizeText.setText(context.getString(R.string.file_manager_info_size, (FileManagerUtil.getMemorySizeString(holder.size) + "(" + holder.size + context.getString(R.string.file_manager_bytes) + ")")));
        //文件日期
        dateText.setText(context.getString(R.string.file_manager_info_date, FileManagerConstants.fmt.format(new Date(holder.lastModified))));

        // The dialog only displays information; confirm just closes it.
        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        return dialog;
    }
}
