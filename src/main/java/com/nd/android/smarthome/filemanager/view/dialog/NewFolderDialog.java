/*
 * Builds a dialog that creates one folder, named by the user, inside currentPath and refreshes the
 * calling view on success. The confirm handler keeps the dialog open when the name is empty.
 * Otherwise it closes the dialog and reports with a toast whether the name was taken, the folder
 * was created, or creation failed.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.view.FileManagerViewInterface;

import java.io.File;

/**
 * 在文件管理器中，创建新文件夹的Dialog
 */
public class NewFolderDialog {

    /**
     * 创建对话框
     * @return 创建后的对话框对象
     */
    public Dialog createDialog(final Context context, final String currentPath, final FileManagerViewInterface fileManagerView) {

        final Dialog dialog = new Dialog(context, R.style.MenuDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.file_manager_dialog_new_folder, null, false),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        final EditText editName = (EditText) dialog.findViewById(R.id.edit_name);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // getText().toString() does not yield null here, so only the empty check matters;
                // a name made only of spaces passes it.
                String newName = editName.getText().toString();

                if (newName == null || "".equals(newName)) {
                    Toast.makeText(context, R.string.file_manager_file_can_not_be_blank_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog is dismissed only after the name check, so an empty entry leaves it
                // open for another try.
                dialog.dismiss();

                //mkdir操作
                File file = new File(currentPath + "/" + newName);
                // Any existing file or folder with that name blocks creation.
                if (file.exists()) {
                    Toast.makeText(context, R.string.file_manager_new_folder_failed_use_another_name_tips, Toast.LENGTH_SHORT).show();
                } else {

                    // mkdir creates only the last path element and returns false if its parent is
                    // missing, for example with a name like a/b when a does not exist under
                    // currentPath.
                    boolean isSuccess = file.mkdir();

                    if (isSuccess) {
                        //刷新界面
                        fileManagerView.updateLayout();

                        Toast.makeText(context, R.string.file_manager_new_folder_success_tips, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.file_manager_new_folder_failed_tips, Toast.LENGTH_SHORT).show();
                    }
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
