/*
 * Shows a popup at the bottom of the screen that lets the user choose to open a file as a picture,
 * music, video or document, then passes the file path to the matching FileManagerUtil opener.
 * showPopupWindow builds the window and its four buttons once, stores a copy of the given holder
 * in a field, and sets every button listener again on each call. The listeners read that field, so
 * a click always acts on the holder from the latest call. isShowing and dismiss let callers query
 * or close the window, and do nothing before the first show.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

/**
 * 选择文件打开类型的PopupWindow
 */
public class ChooseOpenTypePopupWindow {

    /**
     * Created on the first showPopupWindow call and reused after that; it stays null until then,
     * which isShowing and dismiss both check for.
     */
    private PopupWindow chooseOpenTypePopupWindow;

    //图片类型
    private TextView openPictureBtn;

    //音乐类型
    private TextView openMusicBtn;

    //视频类型
    private TextView openVideoBtn;

    //文档类型
    private TextView openDocumentBtn;

    //记录当前ViewHolder的对象
    private ViewHolder holder;

    /**
     * 显示PopupWindow
     * @param context
     * @param parent
     * @param holder 当前操作的ViewHolder的对象
     */
    public void showPopupWindow(final Context context, final View parent, final ViewHolder holder) {

        // A copy is kept rather than the caller's object, and null is stored when no holder is
        // given; the click listeners read this field, not the parameter.
        this.holder = holder == null ? null : ViewHolder.copy(holder);

        // Inflation and view lookup run only once per instance; later calls reuse the same layout
        // and button references.
        if (chooseOpenTypePopupWindow == null) {
            View layout = View.inflate(context, R.layout.file_manager_choose_open_type_popup, null);
            chooseOpenTypePopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            openPictureBtn = (TextView) layout.findViewById(R.id.file_manager_picture_btn);
            openMusicBtn = (TextView) layout.findViewById(R.id.file_manager_music_btn);
            openVideoBtn = (TextView) layout.findViewById(R.id.file_manager_video_btn);
            openDocumentBtn = (TextView) layout.findViewById(R.id.file_manager_document_btn);
        }

        //这里进行holder有效性判断，避免后续在使用时报空指针异常
        if (holder != null) {
            // A background drawable, together with focusable and outside-touchable, lets a touch
            // outside the popup or the back key close it.
            chooseOpenTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            chooseOpenTypePopupWindow.setFocusable(true);
            chooseOpenTypePopupWindow.setOutsideTouchable(true);
            chooseOpenTypePopupWindow.setAnimationStyle(R.style.PopupAnimation);
            // Anchored at the bottom center of the window that parent belongs to, with no offset.
            chooseOpenTypePopupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            // Listeners are set again on every show so they capture the current context; each
            // click first dismisses the popup, then opens the file.
            openPictureBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    chooseOpenTypePopupWindow.dismiss();

                    try {

                        FileManagerUtil.openPicture(context, ChooseOpenTypePopupWindow.this.holder.filepath);

                    } catch (Exception e) {
                        // Any exception from the opener is logged and reported with a cannot-open
                        // toast instead of propagating; the popup has already closed by then.
                        Log.e(FileManagerConstants.TAG, e.toString());
                        Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            openMusicBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    chooseOpenTypePopupWindow.dismiss();

                    try {

                        FileManagerUtil.openMusic(context, ChooseOpenTypePopupWindow.this.holder.filepath);

                    } catch (Exception e) {
                        Log.e(FileManagerConstants.TAG, e.toString());
                        Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            openVideoBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    chooseOpenTypePopupWindow.dismiss();

                    try {

                        FileManagerUtil.openVideo(context, ChooseOpenTypePopupWindow.this.holder.filepath);

                    } catch (Exception e) {
                        Log.e(FileManagerConstants.TAG, e.toString());
                        Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            openDocumentBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    chooseOpenTypePopupWindow.dismiss();

                    try {

                        FileManagerUtil.openDocument(context, ChooseOpenTypePopupWindow.this.holder.filepath);

                    } catch (Exception e) {
                        Log.e(FileManagerConstants.TAG, e.toString());
                        Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * 判断PopupWindow是否显示
     */
    public boolean isShowing() {
        // Returns false when the window has never been created.
        return chooseOpenTypePopupWindow != null ? chooseOpenTypePopupWindow.isShowing() : false;
    }

    /**
     * 关闭PopupWindow
     */
    public void dismiss() {
        if (chooseOpenTypePopupWindow != null) {
            chooseOpenTypePopupWindow.dismiss();
        }
    }
}
