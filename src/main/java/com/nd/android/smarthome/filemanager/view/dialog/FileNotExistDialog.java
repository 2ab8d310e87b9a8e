/*
 * Builds a confirm/cancel dialog telling the user that a file they tried to open no longer exists.
 * On confirm it deletes that file's database record and refreshes the calling view. Confirm does
 * nothing to the database while ScanAndUpdateDBReceiver reports a refresh. Otherwise it raises the
 * receiver's isInAction flag for the duration of the delete and clears it in a finally block.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.view.FileManagerViewInterface;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

/**
 * 在文件管理器中，打开文件时，文件不存在时提示对话框
 */
public class FileNotExistDialog {
    //记录当前ViewHolder的对象
    private ViewHolder holder;

    /**
     * 创建对话框
     */
    public Dialog createDialog(final Context context, final ViewHolder holder, final FileManagerViewInterface fileManagerView) {

        // The confirm handler deletes by this copy's id, read through the field.
        this.holder = ViewHolder.copy(holder);

        final Dialog dialog = new Dialog(context, R.style.MenuDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.file_manager_dialog_common, null, false),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView tipsTx = (TextView) dialog.findViewById(R.id.tip_text);
        tipsTx.setText(R.string.file_manager_file_not_exist_dialog_tips);

        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // While a category refresh is running, nothing is deleted and the user only sees a
                // toast; the dialog is already dismissed at this point.
                if (ScanAndUpdateDBReceiver.isRefreshing) {
                    Toast.makeText(context, R.string.file_manager_category_file_refreshing_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                FileManagerDBUtil dbUtil = new FileManagerDBUtil(context);

                try {

                    // Raised before the delete so the receiver can see that a database change is
                    // in progress; the finally block resets it and closes the helper even when the
                    // delete throws.
                    ScanAndUpdateDBReceiver.isInAction = true;

                    //文件路径不存在时，执行删除相关联数据库的操作
                    FileManagerDao.deleteRecord(dbUtil, FileNotExistDialog.this.holder.id);

                    // Runs only if deleteRecord returned normally; on an exception the error is
                    // only logged and the view is not refreshed.
                    fileManagerView.updateLayout();
                } catch (Exception e) {
                    Log.e(FileManagerConstants.TAG, e.toString());
                } finally {
                    if (dbUtil != null) {
                        dbUtil.close();
                    }

                    ScanAndUpdateDBReceiver.isInAction = false;
                }

            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
