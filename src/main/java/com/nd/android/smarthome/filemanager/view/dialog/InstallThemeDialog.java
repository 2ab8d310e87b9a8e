package com.nd.android.smarthome.filemanager.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

import java.io.File;

/**
 * 在文件管理器中，安装主题的确认对话框：确认后把主题文件交给桌面程序
 */
public class InstallThemeDialog {

    /**
     * 创建对话框
     */
    public Dialog createDialog(final Context context, final ViewHolder holder) {
        final String filepath = holder.filepath;

        final Dialog dialog = new Dialog(context, R.style.MenuDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.file_manager_dialog_common, null, false),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView tipsTx = (TextView) dialog.findViewById(R.id.tip_text);
        tipsTx.setText(R.string.file_manager_install_theme_tips);

        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filepath)));
                    intent.setPackage(FileManagerUtil.SMART_HOME_PACKAGE);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e(FileManagerConstants.TAG, e.toString());
                    Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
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
