/*
 * A RelativeLayout panel that browses folders under FileManagerConstants.ROOT_PATH, or a favorites
 * list read from the database, and shows the entries in a list view or a grid view. updateLayout
 * turns folderPath (together with isFavorites and favoritesPath) into the shared items list and
 * builds fresh list and grid adapters over it and over selectedList. Edit mode collects paths in
 * selectedList, and cut or copy keeps those paths as a clipboard until paste. Paste, delete and
 * favorites removal run in ProgressDialog worker threads that post progress and a final refresh
 * back through handler. When a pasted name already exists, the worker polls isOverwrite until
 * SameNameFileDialog sets it on the UI thread. onFinishInflate binds every view and must run
 * before the other methods.
 */
package com.nd.android.smarthome.filemanager.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.AddressAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.GridFileAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.ListFileAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;
import com.nd.android.smarthome.filemanager.view.dialog.ChooseOpenTypePopupWindow;
import com.nd.android.smarthome.filemanager.view.dialog.InfoFileDialog;
import com.nd.android.smarthome.filemanager.view.dialog.InstallThemeDialog;
import com.nd.android.smarthome.filemanager.view.dialog.NewFolderDialog;
import com.nd.android.smarthome.filemanager.view.dialog.RenameFileDialog;
import com.nd.android.smarthome.filemanager.view.dialog.SetRingtoneTypePopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The view is its own click listener for the header, edit-bar and clipboard-bar buttons, and
 * onClick tells them apart by reference. It has three bottom bars: normal, edit (while isEditMode
 * is set) and clipboard (while a cut or copy waits for a target folder).
 */
public class FileManagerSDCardView extends RelativeLayout
		implements FileManagerViewInterface, View.OnClickListener {
	/**
	 * These action keys are passed to ProgressDialog.createDialog, which compares them
	 * case-insensitively to pick the worker thread to start.
	 */
	private static final String ACTION_REMOVE_FROM_FAVORITES = "remove_from_favorites";
	private static final String ACTION_DELETE = "delete";
	private static final String ACTION_COPY = "copy";
	private static final String ACTION_CUT = "cut";
	/**
	 * BLANK means two things here: no clipboard action is pending, and no overwrite answer has
	 * arrived yet.
	 */
	private static final String BLANK = "";
	private static final String FAVORITES = "favorites";
	/**
	 * Static, so every instance of this class shares one edit-mode flag. Volatile, so a write on
	 * one thread is visible to the others.
	 */
	public static volatile boolean isEditMode = false;
	private ImageView gridBtn;
	private ImageView listBtn;
	private ImageView backBtn;
	private ViewGroup addressLayout;
	private TextView addressTextView;
	private ImageView addressImageView;
	private ListView listView;
	private GridView gridView;
	private ViewGroup bottomNormalLayout;
	private ViewGroup bottomEditLayout;
	private ViewGroup bottomClipboardLayout;
	private TextView filesCountText;
	private TextView lastScanText;
	private TextView editBtn;
	private TextView removeFavoritesBtn;
	private TextView cutBtn;
	private TextView copyBtn;
	private TextView sendBtn;
	private TextView selectAllBtn;
	private TextView unselectAllBtn;
	private TextView deleteBtn;
	private Button pasteBtn;
	private Button cancelBtn;
	private ListFileAdapter lfa;
	private GridFileAdapter gfa;
	private AddressAdapter addressAdapter;
	private PopupWindow menuWindow;
	private PopupWindow sortMenuWindow;
	private PopupWindow addressPopupWindow;
	private PopupWindow longClickPopupWindow;
	private SetRingtoneTypePopupWindow setRingtoneTypePopupWindow;
	private ChooseOpenTypePopupWindow chooseOpenTypePopupWindow;
	private FileManagerCategoryFileMainView mainView;
	private ListView addressListView;
	private TextView newFolderBtn;
	private TextView sortBtn;
	private TextView refreshBtn;
	private TextView longClickSetWallpaperBtn;
	private TextView longClickSetRingtoneBtn;
	private TextView longClickAddToFavoritesBtn;
	private TextView longClickRemoveFromFavoritesBtn;
	private TextView longClickRenameBtn;
	private TextView longClickInfoBtn;
	private Context context;
	/**
	 * True while the panel shows favorites, either the list itself or a folder opened from it. Set
	 * only through setIsFavorites.
	 */
	private boolean isFavorites = false;
	/**
	 * The folder being shown. In favorites mode it may also be FAVORITES, meaning the database
	 * list.
	 */
	private String folderPath = FileManagerConstants.ROOT_PATH;
	/**
	 * The folder that was opened straight from the favorites list, or FAVORITES while the list
	 * itself is shown. back() and the address text treat it as the top of the favorites branch.
	 */
	private String favoritesPath = FAVORITES;
	/**
	 * Rebuilt on each updateLayout. Both adapters are created over this same list, so list and
	 * grid always show the same entries.
	 */
	private List<ViewHolder> items = new ArrayList<ViewHolder>();
	/**
	 * Holds canonical file paths, taken from ViewHolder.filepath. It is handed to both adapters so
	 * they can draw check marks. After cut or copy it also serves as the clipboard that the paste
	 * workers iterate.
	 */
	private List<String> selectedList = new ArrayList<String>();
	/**
	 * Targets for the address drop-down, nearest ancestor first, refilled each time the popup
	 * opens.
	 */
	private List<String> addressList = new ArrayList<String>();
	private SharedPreferences settings;
	private FileManagerDBUtil dbUtil;
	/**
	 * Created when the view is constructed, so posted runnables run on that thread's looper. The
	 * workers use it for every UI update.
	 */
	private Handler handler = new Handler();
	/**
	 * Cleared by ProgressDialog.createDialog and set by its cancel paths. The workers and the
	 * recursive helpers check it between entries and between copy chunks.
	 */
	private boolean isProgressCancelled = false;
	private String clipboardAction = BLANK;
	/**
	 * Running count of files pasted in one paste run. ProgressDialog.createDialog resets it, and
	 * the two paste helpers increment it.
	 */
	private int hasPastedFilesCount = 0;
	/**
	 * Handshake between a paste worker and SameNameFileDialog: BLANK while waiting, then "true" to
	 * overwrite or "false" to skip.
	 */
	private String isOverwrite = BLANK;

	/**
	 * Synchronized, so the polling worker thread sees the value written on the UI thread.
	 */
	public synchronized String getIsOverwrite() {
		return isOverwrite;
	}

	public synchronized void setIsOverwrite(String isOverwrite) {
		this.isOverwrite = isOverwrite;
	}

	/**
	 * A single pool of 10 threads, handed to every adapter built by updateLayout, so rebuilding
	 * the adapters does not create new threads.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	/**
	 * Opens or closes the address drop-down. When opening, it fills addressList with the ancestors
	 * of folderPath. In normal mode, R/a/b (R being ROOT_PATH) gives R/a and then R. The popup is
	 * built lazily on first use because its width is taken from addressLayout.
	 */
	private View.OnClickListener addressClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (addressPopupWindow == null) {
				setupAddressPopup();
			}
			// At the storage root there is nothing above, so a click does nothing. On the
			// favorites list folderPath is FAVORITES, which is not ROOT_PATH, so the popup still
			// opens there.
			if (!folderPath.equalsIgnoreCase(FileManagerConstants.ROOT_PATH)) {
				if (addressPopupWindow.isShowing()) {
					addressPopupWindow.dismiss();
					addressImageView
							.setImageResource(R.drawable.file_manager_address_dropdown_icon);
				} else {
					addressList.clear();
					String addressString = folderPath;
					if (!isFavorites) {
						// Each pass cuts off the last "/" segment and records the result, and the
						// loop stops once the string equals ROOT_PATH or no longer contains it.
						while (addressString
								.indexOf(FileManagerConstants.ROOT_PATH) > -1
								&& !FileManagerConstants.ROOT_PATH
										.equalsIgnoreCase(addressString)) {
							int index = addressString.lastIndexOf("/");
							addressString = addressString.substring(0, index);
							addressList.add(addressString);
						}
					} else {
						// Inside a folder opened from favorites, with F as favoritesPath,
						// folderPath F/y yields F. Then come the two labels: the favorites root
						// label and the tab label. On the list itself only the tab label is added.
						if (!FAVORITES.equalsIgnoreCase(addressString)) {
							while (addressString.indexOf(favoritesPath) > -1
									&& !favoritesPath
											.equalsIgnoreCase(addressString)) {
								int index = addressString.lastIndexOf("/");
								addressString = addressString.substring(0,
										index);
								addressList.add(addressString);
							}
							// These label entries are not real paths. The item listener in
							// setupAddressPopup compares against them to jump to the favorites
							// list or back to the main view.
							addressList.add(context
									.getString(R.string.file_manager_category_file_tab)
									+ "/"
									+ context
											.getString(R.string.file_manager_category_file_favorites));
						}
						addressList
								.add(context
										.getString(R.string.file_manager_category_file_tab));
					}
					addressAdapter = new AddressAdapter(context, addressList,
							isFavorites);
					if (isFavorites) {
						// The parent of favoritesPath is the same prefix that getAddressPathString
						// swaps for the favorites label; on the favorites list itself it is FAVORITES.
						int index = favoritesPath.lastIndexOf("/");
						addressAdapter.setReplaceText(index < 0 ? FAVORITES
								: favoritesPath.substring(0, index));
					}
					addressListView.setAdapter(addressAdapter);
					// The popup hangs under the address bar. The expanded background and the
					// pack-up icon are restored by the dismiss listener set in setupAddressPopup.
					addressPopupWindow.showAsDropDown(addressLayout);
					addressLayout
							.setBackgroundResource(R.drawable.file_manager_address_expand_background);
					addressImageView
							.setImageResource(R.drawable.file_manager_address_packup_icon);
				}
			}
		}
	};
	private boolean isListScrolling = false;
	private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Adapters are told the scroll state, and the list is redrawn once scrolling stops.
			isListScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			lfa.setIsScrolling(isListScrolling);
			if (!isListScrolling && lfa != null) {
				lfa.setIsScrolling(isListScrolling);
				lfa.notifyDataSetChanged();
			}
		}
	};
	private boolean isGridScrolling = false;
	private AbsListView.OnScrollListener onGridScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Same as the list listener: the grid adapter learns whether a fling or touch scroll
			// is under way, and is redrawn once scrolling stops.
			isGridScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			gfa.setIsScrolling(isGridScrolling);
			if (!isGridScrolling && gfa != null) {
				gfa.setIsScrolling(isGridScrolling);
				gfa.notifyDataSetChanged();
			}
		}
	};
	/**
	 * In edit mode a tap toggles the entry's path in selectedList and updates that row's check
	 * icon in place, with no adapter refresh. Outside edit mode it opens the entry, after checking
	 * that the file still exists on disk.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			if (isEditMode) {
				String filepath = ((ViewHolder) view.getTag()).filepath;
				ImageView checkView = (ImageView) view
						.findViewById(R.id.file_manager_check_icon);
				if (selectedList.contains(filepath)) {
					selectedList.remove(filepath);
					checkView.setImageDrawable(null);
					// Removing the last selection swaps the header back to "select all".
					if (selectedList.size() == 0) {
						unselectAllBtn.setVisibility(View.GONE);
						selectAllBtn.setVisibility(View.VISIBLE);
					}
				} else {
					selectedList.add(filepath);
					checkView
							.setImageResource(R.drawable.file_manager_checked_icon);
					// The select-all button becomes "unselect all" once the selection count equals
					// the adapter's row count. The cast relies on both adapter classes extending
					// ArrayAdapter.
					if (selectedList.size() == ((ArrayAdapter<?>) adapterView
							.getAdapter()).getCount()) {
						selectAllBtn.setVisibility(View.GONE);
						unselectAllBtn.setVisibility(View.VISIBLE);
					}
				}
			} else {
				ViewHolder holder = (ViewHolder) view.getTag();
				File f = new File(holder.filepath);
				if (f.exists()) {
					openFile(holder);
				} else {
					Toast.makeText(context,
							R.string.file_manager_file_not_exist_tips,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Long press offers per-file actions, but only outside edit mode. Returning false in edit mode
	 * leaves the press unconsumed.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			if (isEditMode) {
				return false;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			File f = new File(holder.filepath);
			if (f.exists()) {
				showLongClickPopupWindow(holder);
			} else {
				Toast.makeText(context,
						R.string.file_manager_file_not_exist_tips,
						Toast.LENGTH_SHORT).show();
			}
			// The press counts as handled even when the file turned out to be missing and only a
			// toast was shown.
			return true;
		}
	};

	public FileManagerSDCardView(Context paramContext, AttributeSet attrs) {
		super(paramContext, attrs);
		this.context = paramContext;
	}

	public FileManagerSDCardView(Context paramContext) {
		super(paramContext);
		this.context = paramContext;
	}

	/**
	 * Runs once the layout XML has been inflated into this view. It binds the child views,
	 * attaches the shared listeners, and restores the saved view type (list by default). It then
	 * calls updateLayout, so that lfa and gfa exist before any click handler calls
	 * notifyDataSetChanged.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		settings = context.getSharedPreferences(FileManagerConstants.SETTING_NAME,
				Context.MODE_PRIVATE);
		gridBtn = (ImageView) findViewById(R.id.file_manager_sdcard_file_grid_btn);
		listBtn = (ImageView) findViewById(R.id.file_manager_sdcard_file_list_btn);
		backBtn = (ImageView) findViewById(R.id.file_manager_sdcard_file_back_btn);
		addressLayout = (ViewGroup) findViewById(R.id.file_manager_sdcard_file_address);
		addressTextView = (TextView) findViewById(R.id.file_manager_sdcard_file_address_text);
		addressImageView = (ImageView) findViewById(R.id.file_manager_sdcard_file_address_icon);
		listView = (ListView) findViewById(R.id.file_manager_sdcard_file_list_view);
		gridView = (GridView) findViewById(R.id.file_manager_sdcard_file_grid_view);
		bottomNormalLayout = (ViewGroup) findViewById(R.id.file_manager_sdcard_file_bottom_normal_layout);
		bottomEditLayout = (ViewGroup) findViewById(R.id.file_manager_sdcard_file_bottom_edit_layout);
		bottomClipboardLayout = (ViewGroup) findViewById(R.id.file_manager_sdcard_file_bottom_clipboard_layout);
		filesCountText = (TextView) findViewById(R.id.file_manager_sdcard_file_count_text);
		lastScanText = (TextView) findViewById(R.id.file_manager_sdcard_file_last_scan_text);
		editBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_btn);
		removeFavoritesBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_remove_favorites_btn);
		cutBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_cut_btn);
		copyBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_copy_btn);
		sendBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_send_btn);
		selectAllBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_select_all_btn);
		unselectAllBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_unselect_all_btn);
		deleteBtn = (TextView) findViewById(R.id.file_manager_sdcard_file_edit_mode_delete_btn);
		pasteBtn = (Button) findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn);
		cancelBtn = (Button) findViewById(R.id.file_manager_sdcard_file_clipboard_cancel_btn);
		gridBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		removeFavoritesBtn.setOnClickListener(this);
		cutBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		unselectAllBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		pasteBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		addressLayout.setOnClickListener(addressClickListener);
		listView.setOnScrollListener(this.onListScrollListener);
		gridView.setOnScrollListener(this.onGridScrollListener);
		listView.setOnItemClickListener(this.onItemClickListener);
		gridView.setOnItemClickListener(this.onItemClickListener);
		listView.setOnItemLongClickListener(this.onItemLongClickListener);
		gridView.setOnItemLongClickListener(this.onItemLongClickListener);
		// The stored choice is written by the grid/list header buttons in onClick. A missing key
		// falls back to the list view.
		int viewType = settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_LIST);
		if (viewType == FileManagerConstants.FILE_MANAGER_VIEW_LIST) {
			gridBtn.setBackgroundDrawable(null);
			listBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			listBtn.setBackgroundDrawable(null);
			gridBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		updateLayout();
	}

	/**
	 * Stores the path only. The panel does not change until updateLayout runs.
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	@Override
	public void onClick(View v) {
		if (v == gridBtn) {
			listBtn.setBackgroundDrawable(null);
			gridBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			// The grid was hidden, so it is redrawn with the current selection before being shown.
			// The choice is then saved so that onFinishInflate restores it.
			gfa.notifyDataSetChanged();
			settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_GRID).commit();
		} else if (v == listBtn) {
			gridBtn.setBackgroundDrawable(null);
			listBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			lfa.notifyDataSetChanged();
			settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_LIST).commit();
		} else if (v == backBtn) {
			// Back acts in order: leave edit mode first, otherwise go up one folder. At the
			// storage root in normal mode it does nothing.
			if (isEditMode) {
				resetView();
				notifyDataSetChanged();
			} else if (!FileManagerConstants.ROOT_PATH
					.equalsIgnoreCase(folderPath)) {
				back();
			}
		} else if (v == editBtn) {
			// Starting edit mode clears any earlier selection, including a pending clipboard, and
			// shows the edit bar with "select all".
			isEditMode = true;
			selectedList.clear();
			bottomNormalLayout.setVisibility(View.GONE);
			bottomEditLayout.setVisibility(View.VISIBLE);
			unselectAllBtn.setVisibility(View.GONE);
			selectAllBtn.setVisibility(View.VISIBLE);
			notifyDataSetChanged();
		} else if (v == removeFavoritesBtn) {
			if (selectedList.size() == 0) {
				Toast.makeText(context,
						R.string.file_manager_select_files_tips,
						Toast.LENGTH_SHORT).show();
			} else {
				new ProgressDialog().createDialog(ACTION_REMOVE_FROM_FAVORITES)
						.show();
			}
		} else if (v == cutBtn) {
			if (selectedList.size() == 0) {
				Toast.makeText(context,
						R.string.file_manager_select_files_tips,
						Toast.LENGTH_SHORT).show();
			} else {
				isEditMode = false;
				bottomEditLayout.setVisibility(View.GONE);
				bottomNormalLayout.setVisibility(View.VISIBLE);
				notifyDataSetChanged();

				clipboardAction = ACTION_CUT;
				bottomClipboardLayout.setVisibility(View.VISIBLE);
			}
		} else if (v == copyBtn) {
			if (selectedList.size() == 0) {
				Toast.makeText(context,
						R.string.file_manager_select_files_tips,
						Toast.LENGTH_SHORT).show();
			} else {
				isEditMode = false;
				bottomEditLayout.setVisibility(View.GONE);
				bottomNormalLayout.setVisibility(View.VISIBLE);
				notifyDataSetChanged();

				clipboardAction = ACTION_COPY;
				bottomClipboardLayout.setVisibility(View.VISIBLE);
			}
		} else if (v == pasteBtn) {
			bottomClipboardLayout.setVisibility(View.GONE);
			new ProgressDialog().createDialog(clipboardAction).show();
		} else if (v == cancelBtn) {
			// Drops the clipboard and the selection without touching the files.
			resetView();
		} else if (v == sendBtn) {
			if (selectedList.size() == 0) {
				Toast.makeText(context,
						R.string.file_manager_select_files_tips,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (selectedList.size() > FileManagerConstants.SEND_FILES_MAX_NUM) {
				Toast.makeText(
						context,
						context.getString(
								R.string.file_manager_send_files_num_more_than_limit_tips,
								FileManagerConstants.SEND_FILES_MAX_NUM),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				for (String path : selectedList) {
					File file = new File(path);
					if (file.isDirectory()) {
						Toast.makeText(
								context,
								R.string.file_manager_can_not_send_folder_tips,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			FileManagerUtil.sendFiles(context, selectedList);
			resetView();
			notifyDataSetChanged();
		} else if (v == selectAllBtn) {
			// Fills the selection from lfa's rows. Both adapters wrap the same items list, so this
			// covers the grid as well.
			selectedList.clear();
			for (int i = 0; i < lfa.getCount(); i++) {
				selectedList.add(((ViewHolder) lfa.getItem(i)).filepath);
			}
			notifyDataSetChanged();
			selectAllBtn.setVisibility(View.GONE);
			unselectAllBtn.setVisibility(View.VISIBLE);
		} else if (v == unselectAllBtn) {
			selectedList.clear();
			notifyDataSetChanged();
			unselectAllBtn.setVisibility(View.GONE);
			selectAllBtn.setVisibility(View.VISIBLE);
		} else if (v == deleteBtn) {
			if (selectedList.size() == 0) {
				Toast.makeText(context,
						R.string.file_manager_select_files_tips,
						Toast.LENGTH_SHORT).show();
				return;
			}
			new DeleteFileDialog().createDialog().show();
		}
	}

	/**
	 * Handles keys only while this view is visible. Back leaves edit mode or goes up a level. At
	 * the storage root in normal mode it falls through to super so the host can handle it. Menu
	 * toggles the options popup.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			if (isEditMode) {
				resetView();
				notifyDataSetChanged();
				return true;
			} else if (!FileManagerConstants.ROOT_PATH
					.equalsIgnoreCase(folderPath)) {
				back();
				return true;
			}
		} else if (isShown() && keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes any open popup first, then moves up one level. In normal mode the last "/" segment is
	 * cut off, so R/a/b becomes R/a. A path with no "/" after the first character is left as it
	 * is.
	 */
	public void back() {
		if (addressPopupWindow != null && addressPopupWindow.isShowing()) {
			addressPopupWindow.dismiss();
			addressImageView
					.setImageResource(R.drawable.file_manager_address_dropdown_icon);
		}
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		}
		if (sortMenuWindow != null && sortMenuWindow.isShowing()) {
			sortMenuWindow.dismiss();
		}
		if (longClickPopupWindow != null && longClickPopupWindow.isShowing()) {
			longClickPopupWindow.dismiss();
		}
		if (setRingtoneTypePopupWindow != null
				&& setRingtoneTypePopupWindow.isShowing()) {
			setRingtoneTypePopupWindow.dismiss();
		}
		if (chooseOpenTypePopupWindow != null
				&& chooseOpenTypePopupWindow.isShowing()) {
			chooseOpenTypePopupWindow.dismiss();
		}
		if (!isFavorites) {
			int index = folderPath.lastIndexOf("/");
			if (index > 0) {
				folderPath = folderPath.substring(0, index);
				updateLayout();
			}
		} else {
			// Favorites mode has three cases. On the list itself, return to the main view. At
			// favoritesPath, the folder opened from the list, return to the list. Deeper down, cut
			// one segment, for example F/y to F.
			if (FAVORITES.equalsIgnoreCase(folderPath)) {
				backToMain();
			} else if (favoritesPath.equalsIgnoreCase(folderPath)) {
				folderPath = FAVORITES;
				favoritesPath = FAVORITES;
				updateLayout();
			}
			// After either of the first two cases folderPath is FAVORITES, whose lastIndexOf("/")
			// is -1, so this trim is skipped. It applies only to folders below favoritesPath.
			int index = folderPath.lastIndexOf("/");
			if (index > 0) {
				folderPath = folderPath.substring(0, index);
				updateLayout();
			}
		}
	}

	/**
	 * Hands the screen back to mainView, which must have been set through setMainView. The
	 * adapters are then detached from both views.
	 */
	public void backToMain() {
		setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		mainView.updateLayout();
		resetView();
		listView.setAdapter(null);
		gridView.setAdapter(null);
	}

	/**
	 * Builds the address popup once. Its width is read from addressLayout at that moment, so it is
	 * built on the first click, after layout. A background drawable is set because a PopupWindow
	 * needs one for outside touches and the back key to dismiss it.
	 */
	private void setupAddressPopup() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(
				R.layout.file_manager_sdcard_address_popup, null);
		addressPopupWindow = new PopupWindow(contentView,
				addressLayout.getWidth(), LayoutParams.WRAP_CONTENT);
		addressPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		addressPopupWindow.setOutsideTouchable(true);
		addressPopupWindow.setFocusable(true);
		addressPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						addressLayout
								.setBackgroundResource(R.drawable.file_manager_address_background);
						addressImageView
								.setImageResource(R.drawable.file_manager_address_dropdown_icon);
					}
				});
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		// Pressing the menu key while the popup has focus closes the popup and opens the options
		// menu instead. Returning false lets the event continue.
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (addressPopupWindow != null
								&& addressPopupWindow.isShowing()) {
							addressPopupWindow.dismiss();
							showMenu();
						}
					}
				}
				return false;
			}
		});
		addressListView = (ListView) contentView
				.findViewById(R.id.file_manager_address_list);
		// getItem returns the stored entry: a real ancestor path or one of the two labels added by
		// addressClickListener. The favorites root label goes to the favorites list, the tab label
		// goes back to the main view, and anything else is loaded as a folder.
		addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				addressPopupWindow.dismiss();
				folderPath = ((AddressAdapter) adapterView.getAdapter())
						.getItem(position);
				String mainAddress = context
						.getString(R.string.file_manager_category_file_tab);
				String favoritesRoot = mainAddress
						+ "/"
						+ context
								.getString(R.string.file_manager_category_file_favorites);
				if (favoritesRoot.equalsIgnoreCase(folderPath)) {
					folderPath = FAVORITES;
					favoritesPath = FAVORITES;
					updateLayout();
				} else if (mainAddress.equals(folderPath)) {
					backToMain();
				} else {
					updateLayout();
				}
			}
		});
	}

	/**
	 * Rebuilds the whole panel from folderPath. The steps run in order: storage check, clipboard
	 * bar, header for the current mode, address text, gathering the entries, building the holders,
	 * sorting, counts, and new adapters. Any exception is logged and leaves the panel partly
	 * updated.
	 */
	@Override
	public void updateLayout() {
		try {
			if (!FileManagerUtil.isSdCardExsited()) {
				Toast.makeText(context,
						R.string.file_manager_sdcard_not_exist_tips,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Re-shows the clipboard bar after navigation while a cut or copy is pending with a
			// non-empty selection.
			if ((ACTION_CUT.equalsIgnoreCase(clipboardAction) || ACTION_COPY
					.equalsIgnoreCase(clipboardAction))
					&& selectedList.size() > 0) {
				bottomClipboardLayout.setVisibility(View.VISIBLE);
			} else {
				bottomClipboardLayout.setVisibility(View.GONE);
			}
			// Three header modes follow: the storage root (no back button, no address arrow, count
			// centered), favorites, and any other folder.
			if (!isFavorites
					&& FileManagerConstants.ROOT_PATH
							.equalsIgnoreCase(folderPath)) {
				backBtn.setVisibility(View.INVISIBLE);
				addressImageView.setVisibility(View.INVISIBLE);
				lastScanText.setVisibility(View.INVISIBLE);
				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(CENTER_VERTICAL);
				filesCountText.setLayoutParams(params);
			} else if (isFavorites) {
				backBtn.setVisibility(View.VISIBLE);
				addressImageView.setVisibility(View.VISIBLE);
				// The favorites list itself offers "remove from favorites" in the edit bar in
				// place of cut and copy.
				if (FAVORITES.equalsIgnoreCase(folderPath)) {
					removeFavoritesBtn.setVisibility(View.VISIBLE);
					cutBtn.setVisibility(View.GONE);
					copyBtn.setVisibility(View.GONE);
					lastScanText.setVisibility(View.INVISIBLE);
					LayoutParams params = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.addRule(CENTER_VERTICAL);
					filesCountText.setLayoutParams(params);
					// Showing the favorites list drops edit mode, any pending cut or copy, and the
					// selection.
					resetView();
				} else {
					removeFavoritesBtn.setVisibility(View.GONE);
					cutBtn.setVisibility(View.VISIBLE);
					copyBtn.setVisibility(View.VISIBLE);
					lastScanText.setVisibility(View.VISIBLE);
					LayoutParams params = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					filesCountText.setLayoutParams(params);
					// Inside a folder opened from favorites, the clipboard bar is shown for any
					// non-blank action with a selection.
					if (!"".equals(clipboardAction) && selectedList.size() > 0) {
						bottomClipboardLayout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				backBtn.setVisibility(View.VISIBLE);
				addressImageView.setVisibility(View.VISIBLE);
				lastScanText.setVisibility(View.VISIBLE);
				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				filesCountText.setLayoutParams(params);
			}

			addressTextView.setText(getAddressPathString());
			items.clear();
			File f = null;
			File[] files = null;
			// The favorites list comes from the database rather than a directory listing. Column 0
			// is the record id, 1 the file name and 2 its folder. A record whose file no longer
			// exists is deleted from the table as it is read, so stale entries disappear on the
			// next load.
			if (isFavorites && FAVORITES.equalsIgnoreCase(folderPath)) {
				if (dbUtil == null) {
					dbUtil = new FileManagerDBUtil(context);
				}
				Cursor cursor = null;
				try {
					cursor = FileManagerDao.queryFavoritesRecords(dbUtil);
					List<File> list = new ArrayList<File>();
					while (cursor != null && cursor.moveToNext()) {
						long id = cursor.getLong(0);
						String fileName = cursor.getString(1);
						// This local shadows the folderPath field for the rest of the loop body.
						String folderPath = cursor.getString(2);
						File file = new File(folderPath + "/" + fileName);
						if (!file.exists()) {
							FileManagerDao.deleteFavoritesRecord(dbUtil, id);
						} else {
							list.add(file);
						}
					}
					files = list.toArray(new File[] {});
					list.clear();
				} catch (Exception e) {
					Log.e(FileManagerConstants.TAG, e.toString());
				} finally {
					// The cursor is closed even when reading fails. files then stays null and an
					// empty list is shown.
					FileManagerDBUtil.tryClose(cursor);
				}
			} else {
				// A folder that no longer exists ends the rebuild early. items has already been
				// cleared, but the old adapters stay attached.
				f = new File(folderPath);
				if (f == null || !f.exists()) {
					return;
				}
				files = f.listFiles();
			}

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Entries that vanish between the listing and this loop are skipped.
					if (file == null || !file.exists()) {
						continue;
					}
					ViewHolder holder = new ViewHolder();
					holder.filename = file.getName();
					// The canonical path is stored so that selectedList entries and the paste
					// checks compare resolved paths.
					holder.filepath = file.getCanonicalPath();
					holder.folderpath = file.getParent();
					holder.lastModified = file.lastModified();
					if (file.isDirectory()) {
						holder.filetype = FileManagerConstants.TYPE_DIRECTORY;
					} else {
						holder.filetype = FileManagerUtil.getFileType(
								holder.folderpath, holder.filename);
						holder.size = FileManagerUtil.getFileSize(file);
						// The Bluetooth flag is tested against the folder being shown, not against
						// each file's own parent.
						holder.isBluetoothReceived = FileManagerUtil.isInPath(
								FileManagerConstants.BLUETOOTH_DIRS,
								folderPath);
					}
					items.add(holder);
				}
			}
			// On the favorites list f is null, so the last-scan text becomes the formatted
			// epoch-zero date, but that text is hidden in this mode.
			long filesCount = items.size();
			String updateTimeStr = FileManagerConstants.fmt.format(new Date(
					f == null ? 0 : f.lastModified()));
			// The saved sort key defaults to name ascending, and any value not matched below also
			// sorts by name ascending.
			int sortType = settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC);
			if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC) {
				Collections.sort(items,
						FileManagerUtil.FILE_TITLE_INVERSE_COMPARATOR);
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC) {
				Collections.sort(items, FileManagerUtil.FILE_DATE_COMPARATOR);
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC) {
				Collections.sort(items,
						FileManagerUtil.FILE_DATE_INVERSE_COMPARATOR);
			} else {
				Collections.sort(items, FileManagerUtil.FILE_TITLE_COMPARATOR);
			}
			filesCountText.setText(context.getString(
					R.string.file_manager_category_file_count, filesCount));
			lastScanText.setText(updateTimeStr);
			// Both adapters are recreated over the same items and selectedList, so switching
			// between list and grid later needs only a redraw.
			lfa = new ListFileAdapter(context, items, selectedList,
					executorService);
			listView.setAdapter(lfa);
			gfa = new GridFileAdapter(context, items, selectedList,
					executorService);
			gridView.setAdapter(gfa);
		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
		}
	}

	/**
	 * Builds the address text by swapping the path prefix for a readable label. For example, with
	 * favoritesPath P + "/music", the prefix P becomes the favorites root label. P is quoted, so
	 * replaceFirst takes it literally.
	 */
	private String getAddressPathString() {
		String s;
		if (!isFavorites) {
			// In normal mode the first match of ROOT_PATH becomes the storage tab label, so R/a
			// shows as the label followed by /a.
			s = folderPath.replaceFirst(FileManagerConstants.ROOT_PATH,
					context.getString(R.string.file_manager_sdcard_tab));
		} else {
			String favoritesRoot = context
					.getString(R.string.file_manager_category_file_tab)
					+ "/"
					+ context
							.getString(R.string.file_manager_category_file_favorites);
			// On the favorites list the whole sentinel string is replaced by the favorites root
			// label.
			if (FAVORITES.equalsIgnoreCase(folderPath)) {
				s = folderPath.replaceFirst(FAVORITES, favoritesRoot);
			} else {
				int index = favoritesPath.lastIndexOf("/");
				s = folderPath.replaceFirst(Pattern.quote(favoritesPath.substring(0, index)),
						favoritesRoot);
			}
		}
		return s;
	}

	/**
	 * Resets the edit and clipboard state and shows the normal bar, but does not redraw the
	 * entries. Callers follow it with notifyDataSetChanged or updateLayout.
	 */
	@Override
	public void resetView() {
		isEditMode = false;
		clipboardAction = BLANK;
		selectedList.clear();
		bottomClipboardLayout.setVisibility(View.GONE);
		bottomEditLayout.setVisibility(View.GONE);
		bottomNormalLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the visible adapter is redrawn. The hidden one is redrawn by onClick when the user
	 * switches to it.
	 */
	public void notifyDataSetChanged() {
		if (listView.isShown()) {
			lfa.notifyDataSetChanged();
		} else if (gridView.isShown()) {
			gfa.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the options popup once and then toggles it on each call. "New folder" is hidden on
	 * the favorites list, which is not a real folder.
	 */
	public void showMenu() {
		if (menuWindow == null) {
			final View layout = View.inflate(context,
					R.layout.file_manager_sdcard_file_menu, null);
			menuWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			newFolderBtn = (TextView) layout.findViewById(R.id.new_folder_btn);
			sortBtn = (TextView) layout.findViewById(R.id.sort_btn);
			refreshBtn = (TextView) layout.findViewById(R.id.refresh_btn);
			newFolderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menuWindow.dismiss();
					new NewFolderDialog().createDialog(context, folderPath,
							FileManagerSDCardView.this).show();
				}
			});
			sortBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menuWindow.dismiss();
					showSortMenu();
				}
			});
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menuWindow.dismiss();
					updateLayout();
				}
			});
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			// The menu case has no break, so after closing the popup it falls into the D-pad cases
			// and moves focus to the sort button. Returning false leaves the key unconsumed.
			layout.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (menuWindow != null && menuWindow.isShowing()) {
								menuWindow.dismiss();
							}
						}
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						layout.findViewById(R.id.sort_btn).requestFocus();
						break;
					}
					return false;
				}
			});
		}
		if (!menuWindow.isShowing()) {
			if (isFavorites && FAVORITES.equalsIgnoreCase(folderPath)) {
				newFolderBtn.setVisibility(View.GONE);
			} else {
				newFolderBtn.setVisibility(View.VISIBLE);
			}
			menuWindow.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.file_manager_menu_background));
			menuWindow.setFocusable(true);
			menuWindow.setOutsideTouchable(true);
			menuWindow.setAnimationStyle(R.style.PopupAnimation);
			menuWindow.showAtLocation(FileManagerSDCardView.this,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			menuWindow.dismiss();
		}
	}

	/**
	 * Builds the sort popup once. The check marks are set from the saved sort key only at that
	 * moment. Afterwards each option sets the marks itself, saves its key and calls updateLayout,
	 * which re-sorts the items.
	 */
	public void showSortMenu() {
		if (sortMenuWindow == null) {
			View layout = View.inflate(context,
					R.layout.file_manager_sort_menu, null);
			sortMenuWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			final ViewGroup dateAscBtn = (ViewGroup) layout
					.findViewById(R.id.file_manager_sort_date_asc_layout);
			final ViewGroup dateDescBtn = (ViewGroup) layout
					.findViewById(R.id.file_manager_sort_date_desc_layout);
			final ViewGroup nameAscBtn = (ViewGroup) layout
					.findViewById(R.id.file_manager_sort_name_asc_layout);
			final ViewGroup nameDescBtn = (ViewGroup) layout
					.findViewById(R.id.file_manager_sort_name_desc_layout);
			final TextView dateAscMark = (TextView) layout
					.findViewById(R.id.file_manager_sort_date_asc_mark);
			final TextView dateDescMark = (TextView) layout
					.findViewById(R.id.file_manager_sort_date_desc_mark);
			final TextView nameAscMark = (TextView) layout
					.findViewById(R.id.file_manager_sort_name_asc_mark);
			final TextView nameDescMark = (TextView) layout
					.findViewById(R.id.file_manager_sort_name_desc_mark);
			dateAscMark.setVisibility(View.GONE);
			dateDescMark.setVisibility(View.GONE);
			nameAscMark.setVisibility(View.GONE);
			nameDescMark.setVisibility(View.GONE);
			int sortType = settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC);
			if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC) {
				dateAscMark.setVisibility(View.VISIBLE);
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC) {
				dateDescMark.setVisibility(View.VISIBLE);
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC) {
				nameAscMark.setVisibility(View.VISIBLE);
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC) {
				nameDescMark.setVisibility(View.VISIBLE);
			}
			dateAscBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dateAscMark.setVisibility(View.VISIBLE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.GONE);
					sortMenuWindow.dismiss();
					settings.edit()
							.putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC)
							.commit();
					updateLayout();
				}
			});
			dateDescBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.VISIBLE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.GONE);
					sortMenuWindow.dismiss();
					settings.edit()
							.putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC)
							.commit();
					updateLayout();
				}
			});
			nameAscBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.VISIBLE);
					nameDescMark.setVisibility(View.GONE);
					sortMenuWindow.dismiss();
					settings.edit()
							.putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC)
							.commit();
					updateLayout();
				}
			});
			nameDescBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.VISIBLE);
					sortMenuWindow.dismiss();
					settings.edit()
							.putInt(FileManagerConstants.KEY_FILE_MANAGER_SDCARD_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC)
							.commit();
					updateLayout();
				}
			});
		}
		sortMenuWindow.setBackgroundDrawable(new BitmapDrawable());
		sortMenuWindow.setFocusable(true);
		sortMenuWindow.setOutsideTouchable(true);
		sortMenuWindow.setAnimationStyle(R.style.PopupAnimation);
		sortMenuWindow.showAtLocation(FileManagerSDCardView.this,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Shows per-file actions for one entry. The popup views are built once, but the listeners are
	 * attached again on every call, so each action acts on the holder that was pressed most
	 * recently. A null holder shows nothing.
	 */
	public void showLongClickPopupWindow(final ViewHolder holder) {
		if (longClickPopupWindow == null) {
			View layout = View.inflate(context,
					R.layout.file_manager_sdcard_file_long_click_popup, null);
			longClickPopupWindow = new PopupWindow(layout,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			longClickSetWallpaperBtn = (TextView) layout
					.findViewById(R.id.file_manager_set_wallpaper_btn);
			longClickSetRingtoneBtn = (TextView) layout
					.findViewById(R.id.file_manager_set_ringtone_btn);
			longClickAddToFavoritesBtn = (TextView) layout
					.findViewById(R.id.file_manager_add_to_favorites_btn);
			longClickRemoveFromFavoritesBtn = (TextView) layout
					.findViewById(R.id.file_manager_remove_from_favorites_btn);
			longClickRenameBtn = (TextView) layout
					.findViewById(R.id.file_manager_rename_btn);
			longClickInfoBtn = (TextView) layout
					.findViewById(R.id.file_manager_info_btn);
		}
		if (holder != null) {
			// 图片类型 (1, 2, 3) 才可设为壁纸
			if (holder.filetype == FileManagerConstants.TYPE_GALLERY || holder.filetype == FileManagerConstants.TYPE_ALBUM
					|| holder.filetype == FileManagerConstants.TYPE_WALLPAPER) {
				longClickSetWallpaperBtn.setVisibility(View.VISIBLE);
			} else {
				longClickSetWallpaperBtn.setVisibility(View.GONE);
			}
			longClickPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			longClickPopupWindow.setFocusable(true);
			longClickPopupWindow.setOutsideTouchable(true);
			longClickPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			longClickPopupWindow.showAtLocation(FileManagerSDCardView.this,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// 音频类型 (4, 5) 才可设为铃声
			if (holder.filetype == FileManagerConstants.TYPE_MUSIC || holder.filetype == FileManagerConstants.TYPE_RING) {
				longClickSetRingtoneBtn.setVisibility(View.VISIBLE);
			} else {
				longClickSetRingtoneBtn.setVisibility(View.GONE);
			}
			// On the favorites list the entry is already a favorite, so only "remove" is offered.
			if (isFavorites && FAVORITES.equalsIgnoreCase(folderPath)) {
				longClickAddToFavoritesBtn.setVisibility(View.GONE);
				longClickRemoveFromFavoritesBtn.setVisibility(View.VISIBLE);
			} else {
				longClickAddToFavoritesBtn.setVisibility(View.VISIBLE);
				longClickRemoveFromFavoritesBtn.setVisibility(View.GONE);
			}

			longClickSetWallpaperBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					FileManagerUtil.applyWallpaper(context, holder.filepath, handler);
				}
			});
			longClickSetRingtoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					if (setRingtoneTypePopupWindow == null) {
						setRingtoneTypePopupWindow = new SetRingtoneTypePopupWindow();
					}
					setRingtoneTypePopupWindow.showPopupWindow(context,
							FileManagerSDCardView.this, holder);
				}
			});
			// Adds the entry to the favorites table, keyed by name and folder. It refuses while
			// ScanAndUpdateDBReceiver is refreshing and raises isInAction during the database
			// work. A matching record (id other than -1) is reported as a duplicate, and an insert
			// returning -1 as a failure.
			longClickAddToFavoritesBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							longClickPopupWindow.dismiss();
							try {
								if (ScanAndUpdateDBReceiver.isRefreshing) {
									Toast.makeText(
											context,
											R.string.file_manager_category_file_refreshing_tips,
											Toast.LENGTH_SHORT).show();
									return;
								}
								ScanAndUpdateDBReceiver.isInAction = true;
								if (dbUtil == null) {
									dbUtil = new FileManagerDBUtil(context);
								}
								String[] params = new String[] { holder.filename,
										holder.folderpath };
								long id = FileManagerDao.getFavoritesRecordId(
										dbUtil, params);
								if (id != -1) {
									Toast.makeText(
											context,
											R.string.file_manager_favorites_have_same_file_tips,
											Toast.LENGTH_SHORT).show();
								} else {
									long insertId = FileManagerDao
											.insertFavorites(dbUtil, params);
									if (insertId != -1) {
										Toast.makeText(
												context,
												R.string.file_manager_add_to_favorites_success,
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												context,
												R.string.file_manager_add_to_favorites_failed,
												Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG, e.toString());
							} finally {
								// The helper is closed after each use, but the field keeps the
								// object, so later actions reuse it.
								if (dbUtil != null) {
									dbUtil.close();
								}
								ScanAndUpdateDBReceiver.isInAction = false;
							}
						}
					});
			// Reuses the batch removal dialog by making this single path the whole selection.
			longClickRemoveFromFavoritesBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							longClickPopupWindow.dismiss();
							selectedList.clear();
							selectedList.add(holder.filepath);
							new ProgressDialog()
									.createDialog(ACTION_REMOVE_FROM_FAVORITES)
									.show();
						}
					});
			// The last argument is true only when renaming from the favorites list itself.
			longClickRenameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					if (isFavorites && FAVORITES.equalsIgnoreCase(folderPath)) {
						new RenameFileDialog().createDialog(context, holder,
								FileManagerSDCardView.this, true).show();
					} else {
						new RenameFileDialog().createDialog(context, holder,
								FileManagerSDCardView.this, false).show();
					}

				}
			});
			longClickInfoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					new InfoFileDialog().createDialog(context, holder).show();
				}
			});
		}
	}

	/**
	 * Chooses the open action from the entry's filetype. Pictures, video, music and documents go
	 * to FileManagerUtil, and an opener failure becomes a toast. Folders are entered in place.
	 * Themes pass two checks before InstallThemeDialog opens. Any other type gets a choose-app
	 * popup.
	 */
	public void openFile(ViewHolder holder) {
		int filetype = holder.filetype;
		if (filetype == FileManagerConstants.TYPE_GALLERY || filetype == FileManagerConstants.TYPE_ALBUM || filetype == FileManagerConstants.TYPE_WALLPAPER) {
			try {
				FileManagerUtil.openPicture(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context,
						R.string.file_manager_can_not_open_the_file,
						Toast.LENGTH_SHORT).show();
			}
		} else if (filetype == FileManagerConstants.TYPE_VIDEO) {
			try {
				FileManagerUtil.openVideo(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context,
						R.string.file_manager_can_not_open_the_file,
						Toast.LENGTH_SHORT).show();
			}
		} else if (filetype == FileManagerConstants.TYPE_MUSIC || filetype == FileManagerConstants.TYPE_RING) {
			try {
				FileManagerUtil.openMusic(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context,
						R.string.file_manager_can_not_open_the_file,
						Toast.LENGTH_SHORT).show();
			}
		} else if (filetype == FileManagerConstants.TYPE_DOCUMENT) {
			try {
				FileManagerUtil.openDocument(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context,
						R.string.file_manager_can_not_open_the_file,
						Toast.LENGTH_SHORT).show();
			}
		} else if (filetype == FileManagerConstants.TYPE_INSTALLATION) {
			FileManagerUtil.installApplication(context, new File(
					holder.filepath));
		} else if (filetype == FileManagerConstants.TYPE_THEME) {
			if (holder.themeType != ViewHolder.SMART_HOME_THEME) {
				Toast.makeText(
						context,
						R.string.file_manager_just_support_install_smarthome_theme_tips,
						Toast.LENGTH_SHORT).show();
			} else if (!FileManagerUtil.isInstallSmartHome(context)) {
				Toast.makeText(context,
						R.string.file_manager_install_smarthome_first_tips,
						Toast.LENGTH_SHORT).show();
			} else {
				new InstallThemeDialog().createDialog(context, holder).show();
			}
		} else if (filetype == FileManagerConstants.TYPE_DIRECTORY) {
			// A folder opened straight from the favorites list becomes favoritesPath. back() and
			// the address text then treat it as the top of that branch.
			if (isFavorites && FAVORITES.equalsIgnoreCase(folderPath)) {
				favoritesPath = holder.filepath;
			}
			folderPath = holder.filepath;
			updateLayout();
		} else {
			if (chooseOpenTypePopupWindow == null) {
				chooseOpenTypePopupWindow = new ChooseOpenTypePopupWindow();
			}
			chooseOpenTypePopupWindow.showPopupWindow(context, this, holder);
		}
	}

	/**
	 * Deletes depth-first: children first, then the entry itself. It returns the running total of
	 * deleted entries, folders included; a folder d holding x and y goes 1, 2, 3. For files, and
	 * only while no refresh is running, the matching database record is removed as well.
	 * Cancellation stops the walk between entries, and each step posts the new total to the
	 * dialog.
	 */
	private int removeFile(File path, FileManagerDBUtil dbUtil,
			int hasDeletedFilesCount, final TextView progressTips,
			ProgressBar progressBar, boolean isShowTips) {
		if (path.exists() && !isProgressCancelled) {
			if (path.isDirectory()) {
				File[] child = path.listFiles();
				if (child != null && child.length != 0) {
					for (int i = 0; i < child.length && !isProgressCancelled; i++) {
						hasDeletedFilesCount = removeFile(child[i], dbUtil,
								hasDeletedFilesCount, progressTips,
								progressBar, isShowTips);
					}
				}
			} else {
				// The record is found in two steps: the folder's path id, then the record keyed by
				// file name and that id.
				if (!ScanAndUpdateDBReceiver.isRefreshing && path.isFile()) {
					// delete file from database
					Long filePathId = FileManagerDao.getFilePathId(dbUtil,
							path.getParent());
					int recordId = FileManagerDao.getRecordId(dbUtil,
							new String[] { path.getName(),
									String.valueOf(filePathId) });
					FileManagerDao.deleteRecord(dbUtil, recordId);
				}
			}
			path.delete();
			hasDeletedFilesCount++;
			final int deletedCount = hasDeletedFilesCount;
			if (isShowTips) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_deleting_progress_tips,
												deletedCount));
					}
				});
			}
		}
		return hasDeletedFilesCount;
	}

	/**
	 * Copies a file or a folder tree to destFile and returns true only when every part was copied.
	 * Each copied file raises hasPastedFilesCount; folders do not. When no refresh is running,
	 * each copied file also gets a database record built from its destination name, folder, type,
	 * Bluetooth flag, time and size.
	 */
	private boolean pasteCopyFiles(File srcFile, File destFile,
			FileManagerDBUtil dbUtil, final TextView progressTips,
			ProgressBar progressBar) {
		try {
			if (srcFile != null && srcFile.exists() && srcFile.canRead()
					&& !isProgressCancelled) {
				// Refuses any destination that is the source or lies below it. For example,
				// copying /sdcard/a into /sdcard/a/b would otherwise recurse into its own output.
				// The canonical paths are compared as folder prefixes, so /sdcard/ab is not taken
				// to lie inside /sdcard/a.
				if ((destFile.getCanonicalPath() + "/").startsWith(
						srcFile.getCanonicalPath() + "/")) {
					return false;
				}
				if (!srcFile.isDirectory()) {
					FileInputStream in = new FileInputStream(srcFile);
					FileOutputStream out = new FileOutputStream(destFile);
					// The file is streamed through a 1024-byte buffer. Cancellation is checked
					// after each chunk, closing both streams and returning false.
					byte[] bytes = new byte[1024];
					int c;
					while ((c = in.read(bytes)) != -1) {
						out.write(bytes, 0, c);
						if (isProgressCancelled) {
							in.close();
							out.close();
							return false;
						}
					}
					in.close();
					out.close();
					if (!ScanAndUpdateDBReceiver.isRefreshing) {
						// update database while copy file
						String[] params = new String[7];
						params[0] = destFile.getName();
						params[1] = destFile.getParent();
						params[2] = String.valueOf(FileManagerUtil.getFileType(
								params[1], params[0]));
						params[3] = FileManagerUtil.isInPath(
								FileManagerConstants.BLUETOOTH_DIRS,
								params[1]) ? "true" : "false";
						params[4] = String.valueOf(destFile.lastModified());
						params[5] = String
								.valueOf(FileManagerUtil.getFileSize(destFile));
						params[6] = "true";
						FileManagerDao
								.insertOrUpdateRecord(dbUtil, params);
					}
					hasPastedFilesCount++;
				} else {
					// For a folder the target tree is created first and then each child is copied
					// under it. isSuccess turns false on the first child that fails and stays
					// false, while the remaining children are still copied unless the run is
					// cancelled.
					destFile.mkdirs();
					File[] child = srcFile.listFiles();
					if (child != null && child.length != 0) {
						boolean isSuccess = true;
						for (int i = 0; i < child.length; i++) {
							if (isProgressCancelled) {
								isSuccess = false;
								break;
							}
							boolean isChildSuccess = pasteCopyFiles(
									child[i],
									new File(destFile + "/" + child[i].getName()),
									dbUtil, progressTips, progressBar);
							if (isSuccess) {
								isSuccess = isChildSuccess;
							}
						}
						return isSuccess;
					}
				}

				// Reached for a copied file, and for an empty or unlistable folder, which then
				// counts as a success without changing the count.
				final int pastedCount = hasPastedFilesCount;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_copy_progress_tips,
												pastedCount));
					}
				});
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
			return false;
		}
	}

	/**
	 * Moves srcFile to destFile with a single rename and then moves its database records to match.
	 * Returns false if the source is unreadable, if the run was cancelled, if the destination is
	 * the source or lies inside it, or if renameTo fails. Each top-level move counts as one, even
	 * for a whole folder.
	 */
	private boolean pasteCutFiles(File srcFile, File destFile,
			FileManagerDBUtil dbUtil, final TextView progressTips,
			ProgressBar progressBar) {
		try {
			if (srcFile != null && srcFile.exists() && srcFile.canRead()
					&& !isProgressCancelled) {
				// Both canonical paths are taken before the rename, while the source still exists.
				// The folder-prefix test then works as in pasteCopyFiles.
				String srcPath = srcFile.getCanonicalPath();
				String destPath = destFile.getCanonicalPath();
				if ((destPath + "/").startsWith(srcPath + "/")) {
					return false;
				}
				if (!srcFile.renameTo(destFile)) {
					return false;
				}
				if (!ScanAndUpdateDBReceiver.isRefreshing) {
					// update database while move file
					if (destFile.isDirectory()) {
						// For a folder, the stored paths under srcPath are rewritten to destPath
						// in both the files table and the favorites table. Any favorites record
						// for the folder itself is then moved to the new name and parent.
						FileManagerDao.updatePaths(dbUtil, destPath, srcPath);
						FileManagerDao.updateFavoritesPaths(dbUtil, destPath,
								srcPath);
						long favoritesId = FileManagerDao
								.getFavoritesFileId(dbUtil, srcFile.getName(),
										srcFile.getParent());
						if (favoritesId != -1) {
							FileManagerDao.updateFavoritesRecord(dbUtil,
									destFile.getName(), destFile.getParent(),
									favoritesId);
						}
					} else {
						String[] params = new String[6];
						params[0] = destFile.getName();
						params[1] = destFile.getParent();
						params[2] = String.valueOf(FileManagerUtil.getFileType(
								params[1], params[0]));
						params[3] = FileManagerUtil.isInPath(
								FileManagerConstants.BLUETOOTH_DIRS,
								params[1]) ? "true" : "false";
						params[4] = String.valueOf(destFile.lastModified());
						params[5] = String
								.valueOf(FileManagerUtil.getFileSize(destFile));
						Long destFilePathId = FileManagerDao.getFilePathId(
								dbUtil, destFile.getParent());
						int destRecordId = FileManagerDao.getRecordId(dbUtil,
								new String[] { destFile.getName(),
										String.valueOf(destFilePathId) });
						// A record already stored at the destination is removed first, because the
						// moved file replaces it. The source's record is then rewritten with the
						// destination's values, and its favorites entry is moved too.
						if (destRecordId != -1) {
							FileManagerDao.deleteRecord(dbUtil, destRecordId);
						}
						Long filePathId = FileManagerDao.getFilePathId(dbUtil,
								srcFile.getParent());
						int recordId = FileManagerDao.getRecordId(dbUtil,
								new String[] { srcFile.getName(),
										String.valueOf(filePathId) });
						FileManagerDao.updateRecord(dbUtil, params, recordId);
						Long favoritesId = FileManagerDao.getFavoritesFileId(
								dbUtil, srcFile.getName(), srcFile.getParent());
						if (favoritesId != -1) {
							FileManagerDao.updateFavoritesRecord(dbUtil,
									destFile.getName(), destFile.getParent(),
									favoritesId);
						}
					}
				}

				final int pastedCount = ++hasPastedFilesCount;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_cut_progress_tips,
												pastedCount));
					}
				});
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
			return false;
		}
	}

	/**
	 * A confirmation step before deletion. Confirming opens the delete progress dialog, and
	 * cancelling just closes it.
	 */
	private class DeleteFileDialog {
		Dialog createDialog() {
			final Dialog dialog = new Dialog(context, R.style.MenuDialog);
			dialog.setContentView(LayoutInflater.from(context).inflate(
					R.layout.file_manager_dialog_common, null, false),
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			((TextView) dialog.findViewById(R.id.tip_text))
					.setText(R.string.file_manager_delete_tips);
			Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					new ProgressDialog().createDialog(ACTION_DELETE).show();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			return dialog;
		}
	}

	/**
	 * One progress dialog per run. createDialog clears the cancel flag and the paste counter. The
	 * work starts in onShow, on a new thread per action, and reads selectedList and folderPath
	 * from the panel. Each worker raises isInAction, posts its final resetView and updateLayout
	 * through handler, clears isInAction and closes dbUtil in finally, then dismisses the dialog.
	 */
	private class ProgressDialog {
		Dialog createDialog(final String action) {
			isProgressCancelled = false;
			hasPastedFilesCount = 0;
			final Dialog dialog = new Dialog(context, R.style.MenuDialog);
			dialog.setContentView(LayoutInflater.from(context).inflate(
					R.layout.file_manager_dialog_progress, null, false),
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			final TextView dialogTitle = (TextView) dialog
					.findViewById(R.id.dialog_title);
			final TextView progressTips = (TextView) dialog
					.findViewById(R.id.progress_tips);
			final ProgressBar progressBar = (ProgressBar) dialog
					.findViewById(R.id.progress_bar);
			Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					if (ACTION_REMOVE_FROM_FAVORITES
							.equalsIgnoreCase(action)) {
						dialogTitle
								.setText(R.string.file_manager_remove_from_favorites_tips);
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_remove_from_favorites_progress_tips,
												0));
						new Thread() {
							@Override
							public void run() {
								// Favorites removal refuses to start while the receiver is
								// refreshing: it closes the dialog and shows a toast from the UI
								// thread.
								if (ScanAndUpdateDBReceiver.isRefreshing) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
											Toast.makeText(
													context,
													R.string.file_manager_category_file_refreshing_tips,
													Toast.LENGTH_SHORT).show();
										}
									});
									return;
								}
								ScanAndUpdateDBReceiver.isInAction = true;
								if (dbUtil == null) {
									dbUtil = new FileManagerDBUtil(context);
								}
								try {
									int hasRemoveFilesCount = 0;
									try {
										for (int i = 0; i < selectedList.size()
												&& !isProgressCancelled; i++) {
											File file = new File(
													selectedList.get(i));
											final String[] params = new String[] {
													file.getName(),
													file.getParent() };
											long id = FileManagerDao
													.getFavoritesRecordId(
															dbUtil, params);
											// Only paths that have a favorites record are
											// processed. A failed delete shows a toast naming the
											// file, and the count covers successful removals only.
											if (id != -1) {
												boolean isSuccess = FileManagerDao
														.deleteFavoritesRecord(
																dbUtil, id);
												if (isSuccess) {
													hasRemoveFilesCount++;
													final int temp = hasRemoveFilesCount;
													handler.post(new Runnable() {
														@Override
														public void run() {
															progressTips
																	.setText(context
																			.getString(
																					R.string.file_manager_remove_from_favorites_progress_tips,
																					temp));
														}
													});
												} else {
													handler.post(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(
																	context,
																	context.getString(
																			R.string.file_manager_remove_from_favorites_file_failed_tips,
																			params[0]),
																	Toast.LENGTH_SHORT)
																	.show();
														}
													});
												}
											}
										}

										// The refresh is posted after the loop whether or not it
										// was cancelled. The completion toast appears only for a
										// run that was not cancelled.
										handler.post(new Runnable() {
											@Override
											public void run() {
												resetView();
												updateLayout();
												if (!isProgressCancelled) {
													Toast.makeText(
															context,
															R.string.file_manager_remove_from_favorites_completed_tips,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									} catch (Exception e) {
										Log.e(FileManagerConstants.TAG, e.toString());
									}
								} finally {
									ScanAndUpdateDBReceiver.isInAction = false;
									if (dbUtil != null) {
										dbUtil.close();
									}
								}
								dialog.dismiss();
							}
						}.start();
					} else if (ACTION_DELETE.equalsIgnoreCase(action)) {
						dialogTitle
								.setText(R.string.file_manager_deleting_tips);
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_deleting_progress_tips,
												0));
						new Thread() {
							@Override
							public void run() {
								ScanAndUpdateDBReceiver.isInAction = true;
								if (dbUtil == null) {
									dbUtil = new FileManagerDBUtil(context);
								}
								try {
									int hasDeletedFilesCount = 0;
									try {
										// Unlike favorites removal, delete does not wait for a
										// refresh to finish. removeFile skips the database update
										// while one is running and still deletes the files.
										for (int i = 0; i < selectedList.size()
												&& !isProgressCancelled; i++) {
											File file = new File(
													selectedList.get(i));
											hasDeletedFilesCount = removeFile(
													file, dbUtil,
													hasDeletedFilesCount,
													progressTips, progressBar,
													true);
										}
										handler.post(new Runnable() {
											@Override
											public void run() {
												resetView();
												updateLayout();
												if (!isProgressCancelled) {
													Toast.makeText(
															context,
															R.string.file_manager_delete_completed_tips,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									} catch (Exception e) {
										Log.e(FileManagerConstants.TAG, e.toString());
									}
								} finally {
									ScanAndUpdateDBReceiver.isInAction = false;
									if (dbUtil != null) {
										dbUtil.close();
									}
								}
								dialog.dismiss();
							}
						}.start();
					} else if (ACTION_COPY.equalsIgnoreCase(action)) {
						dialogTitle.setText(R.string.file_manager_copy_tips);
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_copy_progress_tips,
												0));
						new Thread() {
							@Override
							public void run() {
								ScanAndUpdateDBReceiver.isInAction = true;
								if (dbUtil == null) {
									dbUtil = new FileManagerDBUtil(context);
								}
								try {
									for (int i = 0; i < selectedList.size()
											&& !isProgressCancelled; i++) {
										String filepath = selectedList.get(i);
										final File srcFile = new File(filepath);
										// An entry already in the destination folder is skipped
										// without a message. For example, copying R/a/x while R/a
										// is shown does nothing for x. The parent is compared to
										// folderPath ignoring case.
										if (srcFile.getParent()
												.equalsIgnoreCase(folderPath)) {
											continue;
										}
										if (!srcFile.exists()
												|| !srcFile.canRead()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															context,
															context.getString(
																	R.string.file_manager_copy_file_failed_tips,
																	srcFile.getName()),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
											continue;
										}
										File destFile = new File(folderPath,
												srcFile.getName());
										// On a name clash the worker clears isOverwrite, posts
										// SameNameFileDialog, and polls once a second until the
										// dialog sets "true" or "false". "false" skips the entry.
										// A clash between a file and a folder is reported as
										// failed. Otherwise the copy goes ahead over the existing
										// entry.
										if (destFile.exists()) {
											setIsOverwrite(BLANK);
											handler.post(new Runnable() {
												@Override
												public void run() {
													new SameNameFileDialog().createDialog(
															context, srcFile).show();
												}
											});
											while (BLANK
													.equals(getIsOverwrite())) {
												Thread.sleep(1000);
											}
											if ("false"
													.equalsIgnoreCase(getIsOverwrite())) {
												continue;
											} else if ((srcFile.isFile() && destFile
													.isDirectory())
													|| (srcFile.isDirectory() && destFile
															.isFile())) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(
																context,
																context.getString(
																		R.string.file_manager_copy_file_failed_tips,
																		srcFile.getName()),
																Toast.LENGTH_SHORT)
																.show();
													}
												});
												continue;
											}
										}
										// The copy's return value decides only whether a failure
										// toast naming the source is posted. The loop moves on
										// either way.
										boolean isSuccess = pasteCopyFiles(
												srcFile, destFile, dbUtil,
												progressTips, progressBar);
										if (!isSuccess) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															context,
															context.getString(
																	R.string.file_manager_copy_file_failed_tips,
																	srcFile.getName()),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (!isProgressCancelled) {
												Toast.makeText(
														context,
														R.string.file_manager_copy_completed_tips,
														Toast.LENGTH_SHORT)
														.show();
											}
											resetView();
											updateLayout();
										}
									});
								} catch (Exception e) {
									Log.e(FileManagerConstants.TAG, e.toString());
								} finally {
									ScanAndUpdateDBReceiver.isInAction = false;
									if (dbUtil != null) {
										dbUtil.close();
									}
								}
								dialog.dismiss();
							}
						}.start();
					} else if (ACTION_CUT.equalsIgnoreCase(action)) {
						dialogTitle.setText(R.string.file_manager_cut_tips);
						progressTips
								.setText(context
										.getString(
												R.string.file_manager_cut_progress_tips,
												0));
						new Thread() {
							@Override
							public void run() {
								ScanAndUpdateDBReceiver.isInAction = true;
								if (dbUtil == null) {
									dbUtil = new FileManagerDBUtil(context);
								}
								try {
									for (int i = 0; i < selectedList.size()
											&& !isProgressCancelled; i++) {
										String filepath = selectedList.get(i);
										final File srcFile = new File(filepath);
										// Same skip rule as copy: an entry whose parent is already
										// the shown folder is not moved.
										if (srcFile.getParent()
												.equalsIgnoreCase(folderPath)) {
											continue;
										}
										if (!srcFile.exists()
												|| !srcFile.canRead()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															context,
															context.getString(
																	R.string.file_manager_cut_file_failed_tips,
																	srcFile.getName()),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
											continue;
										}
										File destFile = new File(folderPath,
												srcFile.getName());
										// Same overwrite handshake as copy, with the cut failure
										// message for file/folder clashes.
										if (destFile.exists()) {
											setIsOverwrite(BLANK);
											handler.post(new Runnable() {
												@Override
												public void run() {
													new SameNameFileDialog().createDialog(
															context, srcFile).show();
												}
											});
											while (BLANK
													.equals(getIsOverwrite())) {
												Thread.sleep(1000);
											}
											if ("false"
													.equalsIgnoreCase(getIsOverwrite())) {
												continue;
											} else if ((srcFile.isFile() && destFile
													.isDirectory())
													|| (srcFile.isDirectory() && destFile
															.isFile())) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(
																context,
																context.getString(
																		R.string.file_manager_cut_file_failed_tips,
																		srcFile.getName()),
																Toast.LENGTH_SHORT)
																.show();
													}
												});
												continue;
											}
										}
										boolean isSuccess = pasteCutFiles(
												srcFile, destFile, dbUtil,
												progressTips, progressBar);
										if (!isSuccess) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															context,
															context.getString(
																	R.string.file_manager_cut_file_failed_tips,
																	srcFile.getName()),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									}

									handler.post(new Runnable() {
										@Override
										public void run() {
											if (!isProgressCancelled) {
												Toast.makeText(
														context,
														R.string.file_manager_cut_completed_tips,
														Toast.LENGTH_SHORT)
														.show();
											}
											resetView();
											updateLayout();
										}
									});
								} catch (Exception e) {
									Log.e(FileManagerConstants.TAG, e.toString());
								} finally {
									ScanAndUpdateDBReceiver.isInAction = false;
									if (dbUtil != null) {
										dbUtil.close();
									}
								}
								dialog.dismiss();
							}
						}.start();
					}
				}
			});
			// Both the cancel button and the dialog's cancel path (such as the back key) set the
			// flag. The running worker sees it at its next check and stops. The work already done
			// is kept.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isProgressCancelled = true;
					dialog.cancel();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isProgressCancelled = true;
				}
			});
			return dialog;
		}
	}

	/**
	 * Asks whether to overwrite an existing entry of the same name and answers the waiting paste
	 * worker through setIsOverwrite. Confirm answers "true". The cancel button, or cancelling the
	 * dialog, answers "false".
	 */
	private class SameNameFileDialog {
		public Dialog createDialog(Context context, final File srcFile) {
			final Dialog dialog = new Dialog(context, R.style.MenuDialog);
			dialog.setContentView(LayoutInflater.from(context).inflate(
					R.layout.file_manager_dialog_paste_tips, null, false),
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			TextView titleView = (TextView) dialog
					.findViewById(R.id.title_text);
			Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
			titleView
					.setText(context.getString(R.string.file_manager_overwrite_tips,
							srcFile.getName()));
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					setIsOverwrite("true");
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					setIsOverwrite("false");
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setIsOverwrite("false");
				}
			});
			return dialog;
		}
	}

	/**
	 * Sets the mode and points both paths at the favorites sentinel. The panel itself changes only
	 * when updateLayout next runs.
	 */
	public void setIsFavorites(boolean isFavorites) {
		this.isFavorites = isFavorites;
		this.favoritesPath = FAVORITES;
		this.folderPath = FAVORITES;
	}

	/**
	 * Must be set before backToMain runs, because that method shows this main view and calls its
	 * updateLayout.
	 */
	public void setMainView(FileManagerCategoryFileMainView mainView) {
		this.mainView = mainView;
	}
}
