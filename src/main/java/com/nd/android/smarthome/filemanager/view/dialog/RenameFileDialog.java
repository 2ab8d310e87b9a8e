/*
 * Builds a rename dialog for one file or folder, pre-filled with its current name. It renames the
 * item on disk and then applies the change to the file and favorites database tables. The confirm
 * handler checks the name and, if asked, refuses while ScanAndUpdateDBReceiver is refreshing. It
 * then renames within the same folder, updates the database only when no refresh is running, and
 * schedules a view refresh half a second later. isInAction is raised around the whole operation,
 * and the database helper is closed in a finally block, including on the early returns.
 */
package com.nd.android.smarthome.filemanager.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.FileManagerViewInterface;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

import java.io.File;

/**
 * 在文件管理器中重命名的Dialog
 * 
 */
public class RenameFileDialog {
	
	/**
	 * Created along with the instance, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private Handler handler = new Handler();
    //记录当前ViewHolder的对象
    private ViewHolder holder;
    /**
     * 创建对话框
     * @param holder 要重命名的ViewHOlder
     * @param isMustUpdateDB 操作前是否一定要判断当前正在更新分类文件中，若为true则在重命名操作前要判断，若为false则在重命名操作前不需有判断，操作即可
     * @return 创建后的对话框对象
     */
    public Dialog createDialog(final Context context, final ViewHolder holder, final FileManagerViewInterface fileManagerView, final boolean isMustUpdateDB) {

        // The handler may overwrite this copy's id when it is -1, which leaves the caller's holder
        // unchanged.
        this.holder = ViewHolder.copy(holder);

        final Dialog dialog = new Dialog(context, R.style.MenuDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.file_manager_dialog_rename, null, false),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView fileType = (TextView) dialog.findViewById(R.id.app_name);
        final EditText editName = (EditText) dialog.findViewById(R.id.edit_name);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        //源文件名
        fileType.setText(holder.filename);
        // The editor starts with the current name so the user can edit it rather than type it
        // again.
        editName.setText(holder.filename);

        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String newName = editName.getText().toString();

                if (newName == null || "".equals(newName)) {
                    Toast.makeText(context, R.string.file_manager_file_can_not_be_blank_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Dismissed only once the name is non-empty, so an empty entry keeps the dialog
                // open.
                dialog.dismiss();

                // With isMustUpdateDB false the rename goes ahead even during a refresh, but the
                // database part further down is still skipped.
                if (isMustUpdateDB && ScanAndUpdateDBReceiver.isRefreshing) {
                    Toast.makeText(context, R.string.file_manager_category_file_refreshing_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                FileManagerDBUtil dbUtil = new FileManagerDBUtil(context);

                try {

                    // Every return inside this try still passes through the finally block, which
                    // closes dbUtil and clears the flag.
                    ScanAndUpdateDBReceiver.isInAction = true;

                    //rename操作
                    File f = new File(RenameFileDialog.this.holder.filepath);
                    // The target stays in the holder's folder; only the last name element changes.
                    File f2 = new File(RenameFileDialog.this.holder.folderpath, newName);

                    //文件名相同直接返回
                    if (f.getName().equalsIgnoreCase(f2.getName())) {
                        // Names that differ only in letter case count as unchanged, for example
                        // Song.mp3 to song.mp3, so nothing is renamed and no toast is shown.
                        return;
                    }

                    // An existing target is never overwritten.
                    if (f2.exists()) {
                        Toast.makeText(context, R.string.file_manager_rename_failed_use_another_name_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // renameTo signals failure by returning false rather than throwing; the false
                    // branch shows the failure toast.
                    boolean isSuccess = f.renameTo(f2);

                    if (isSuccess) {

                        // Skipped while a refresh is running; in that case the file is renamed on
                        // disk but the database is not updated here.
                        if (!ScanAndUpdateDBReceiver.isRefreshing) {
                            //更新数据库
                            if (FileManagerConstants.TYPE_DIRECTORY == RenameFileDialog.this.holder.filetype) {
                                // For a folder, the new path is folderpath plus "/" plus newName,
                                // passed with the old full path to updatePaths and
                                // updateFavoritesPaths; the folder's own favorites row is then
                                // looked up by its old name and folder.
                                FileManagerDao.updatePaths(dbUtil, (RenameFileDialog.this.holder.folderpath + "/" + newName), RenameFileDialog.this.holder.filepath);
                                //文件夹重命名时，更新收藏夹相关文件的路径
                                FileManagerDao.updateFavoritesPaths(dbUtil, (RenameFileDialog.this.holder.folderpath + "/" + newName), RenameFileDialog.this.holder.filepath);
                                long folderFavoritesId = FileManagerDao.getFavoritesFileId(dbUtil, RenameFileDialog.this.holder.filename, RenameFileDialog.this.holder.folderpath);
                                //若该文件夹已经被收藏，则更新name字段为新的name
                                if (folderFavoritesId != -1l) {
                                    //更新收藏夹表
                                    FileManagerDao.updateFavoritesRecord(dbUtil, newName, RenameFileDialog.this.holder.folderpath, folderFavoritesId);
                                }

                            } else {

                                // Six values for updateRecord: the new name, the folder, the file
                                // type recomputed from the new name (so a changed extension can
                                // change the category), the Bluetooth-received flag as "true" or
                                // "false", the last-modified milliseconds, and the size.
                                String[] params = new String[6];
                                params[0] = newName;
                                params[1] = RenameFileDialog.this.holder.folderpath;
                                params[2] = String.valueOf(FileManagerUtil.getFileType(params[1], params[0]));
                                params[3] = RenameFileDialog.this.holder.isBluetoothReceived ? "true" : "false";
                                params[4] = String.valueOf(RenameFileDialog.this.holder.lastModified);
                                params[5] = String.valueOf(RenameFileDialog.this.holder.size);

                                // An id of -1 means the holder has no database id, so it is looked
                                // up from the folder's path-table id and the old file name before
                                // the update.
                                if (RenameFileDialog.this.holder.id == -1) {
                                    //获取文件路径表中的ID
                                    Long filePathId = FileManagerDao.getFilePathId(dbUtil, RenameFileDialog.this.holder.folderpath);
                                    //获取文件记录的ID
                                    RenameFileDialog.this.holder.id = FileManagerDao.getRecordId(dbUtil, new String[] { RenameFileDialog.this.holder.filename, String.valueOf(filePathId) });

                                }
                                FileManagerDao.updateRecord(dbUtil, params, RenameFileDialog.this.holder.id);

                                //文件重命名时，更新收藏夹相关文件的路径
                                long fileFavoritesId = FileManagerDao.getFavoritesFileId(dbUtil, RenameFileDialog.this.holder.filename, RenameFileDialog.this.holder.folderpath);
                                //若该文件已经被收藏，则更新name字段为新的name
                                if (fileFavoritesId != -1l) {
                                    //更新收藏夹表
                                    FileManagerDao.updateFavoritesRecord(dbUtil, newName, RenameFileDialog.this.holder.folderpath, fileFavoritesId);
                                }

                            }
                            
                        }
                        
                        // The view refresh runs 500 ms later on the handler's thread, while the
                        // success toast is shown at once.
                        handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								//刷新界面
								fileManagerView.updateLayout();
							}
						}, 500);

                        Toast.makeText(context, R.string.file_manager_rename_success_tips, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.file_manager_rename_failed_tips, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Exceptions from the rename or the database calls are only logged, and no
                    // toast is shown for them.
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
