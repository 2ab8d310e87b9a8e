/*
 * Shows a popup at the bottom of the screen that sets an audio file as the phone ringtone, alarm
 * sound or notification sound through FileManagerUtil.setRingtone, with a toast for success or
 * failure. showPopupWindow builds the window and its three buttons once, stores a copy of the
 * holder in a field, and sets all three listeners again on each call. The listeners read the
 * field, so a click uses the holder from the latest call. isShowing and dismiss do nothing before
 * the first show.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

/**
 * 选择设置铃声类型的PopupWindow（包含来电铃声、通知铃声和闹铃铃声）
 */
public class SetRingtoneTypePopupWindow {

    /**
     * Null until the first showPopupWindow call, then reused for the life of this object.
     */
    private PopupWindow setRingtoneTypePopupWindow;

    //设置来电铃声
    private TextView setPhoneRingtoneBtn;

    //设置闹铃铃声
    private TextView setAlarmRingtoneBtn;

    //设置通知铃声
    private TextView setNotificationRingtoneBtn;

    //记录当前ViewHolder的对象
    private ViewHolder holder;

    /**
     * 显示PopupWindow
     * @param context
     * @param parent
     * @param holder 当前操作的ViewHolder的对象
     */
    public void showPopupWindow(final Context context, final View parent, final ViewHolder holder) {

        // When holder is null the field is cleared and the popup is not shown, so the listeners
        // are never bound for a null holder.
        this.holder = holder == null ? null : ViewHolder.copy(holder);

        // Layout inflation and button lookups happen only once; later calls reuse them.
        if (setRingtoneTypePopupWindow == null) {
            View layout = View.inflate(context, R.layout.file_manager_set_rington_type_popup, null);
            setRingtoneTypePopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            setPhoneRingtoneBtn = (TextView) layout.findViewById(R.id.file_manager_set_phone_ringtone_btn);
            setAlarmRingtoneBtn = (TextView) layout.findViewById(R.id.file_manager_set_alarm_ringtone_btn);
            setNotificationRingtoneBtn = (TextView) layout.findViewById(R.id.file_manager_set_notification_ringtone_btn);
        }

        //这里进行holder有效性判断，避免后续在使用时报空指针异常
        if (holder != null) {
            // A background drawable, together with focusable and outside-touchable, lets an
            // outside touch or the back key close the popup.
            setRingtoneTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            setRingtoneTypePopupWindow.setFocusable(true);
            setRingtoneTypePopupWindow.setOutsideTouchable(true);
            setRingtoneTypePopupWindow.setAnimationStyle(R.style.PopupAnimation);
            setRingtoneTypePopupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            // The three buttons differ only in the RingtoneManager type passed: TYPE_RINGTONE
            // here, then TYPE_ALARM and TYPE_NOTIFICATION. The popup closes before setRingtone
            // runs, and its boolean result picks the toast.
            setPhoneRingtoneBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setRingtoneTypePopupWindow.dismiss();

                    boolean isSuccess = FileManagerUtil.setRingtone(context, SetRingtoneTypePopupWindow.this.holder.filepath, RingtoneManager.TYPE_RINGTONE);
                    if (isSuccess) {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            setAlarmRingtoneBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setRingtoneTypePopupWindow.dismiss();

                    boolean isSuccess = FileManagerUtil.setRingtone(context, SetRingtoneTypePopupWindow.this.holder.filepath, RingtoneManager.TYPE_ALARM);
                    if (isSuccess) {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            setNotificationRingtoneBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setRingtoneTypePopupWindow.dismiss();

                    boolean isSuccess = FileManagerUtil.setRingtone(context, SetRingtoneTypePopupWindow.this.holder.filepath, RingtoneManager.TYPE_NOTIFICATION);
                    if (isSuccess) {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.file_manager_set_ringtone_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * 判断PopupWindow显示
     */
    public boolean isShowing() {
        // Returns false when the window has never been created.
        return setRingtoneTypePopupWindow != null ? setRingtoneTypePopupWindow.isShowing() : false;
    }

    /**
     * 关闭PopupWindow
     */
    public void dismiss() {
        if (setRingtoneTypePopupWindow != null) {
            setRingtoneTypePopupWindow.dismiss();
        }
    }
}
