/*
 * Shows the files of one category (pictures, audio, video, documents, themes, installers,
 * Bluetooth-received and others), read from the file database, as either a grid or a list. In
 * normal mode a tap opens a file and a long press offers wallpaper, ringtone, favorites, rename
 * and info actions; edit mode checks rows by database id so they can be sent or deleted.
 * onFinishInflate binds views and listeners first, and setActivity, setMainView and setType must
 * be called before updateLayout. updateLayout queries on a worker thread and posts fresh adapters
 * to the UI thread. selectedList is shared by this view, both adapters and the delete dialog, and
 * database work raises ScanAndUpdateDBReceiver.isInAction while it runs.
 */
package com.nd.android.smarthome.filemanager.view;

import android.app.Activity;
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
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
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
import com.nd.android.smarthome.filemanager.view.adapter.GridCursorAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.ListCursorAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;
import com.nd.android.smarthome.filemanager.view.dialog.ChooseOpenTypePopupWindow;
import com.nd.android.smarthome.filemanager.view.dialog.FileNotExistDialog;
import com.nd.android.smarthome.filemanager.view.dialog.InfoFileDialog;
import com.nd.android.smarthome.filemanager.view.dialog.InstallThemeDialog;
import com.nd.android.smarthome.filemanager.view.dialog.RenameFileDialog;
import com.nd.android.smarthome.filemanager.view.dialog.SetRingtoneTypePopupWindow;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件管理分类下的文件详情视图
 * 
 */
public class FileManagerCategoryFileDetailsView extends RelativeLayout implements FileManagerViewInterface, View.OnClickListener {
	/*顶部*/
	private ViewGroup navigationLayout;
	/**
	 * Pressing it switches to the grid; the button with the checked background marks the current
	 * view type.
	 */
	private ImageView gridBtn;
	/**
	 * Pressing it switches to the list and stores that choice, like the grid button.
	 */
	private ImageView listBtn;
	/**
	 * Leaves edit mode when it is on; otherwise returns to the main view through back().
	 */
	private ImageView backBtn;
	/**
	 * Tapping the address bar opens or closes the address popup, which is built on the first tap.
	 */
	private ViewGroup addressLayout;
	/**
	 * Shows the "tab/category" path built by getAddressPathString.
	 */
	private TextView addressTextView;
	private ImageView addressImageView;
	/*提示*/
	private ViewGroup tipsLayout;
	/**
	 * Holds the long-press hint that updateLayout may show 2 seconds after loading, for image and
	 * audio categories only.
	 */
	private TextView tipsText;
	/**
	 * Closing the hint also stores a preference, so the hint stays hidden on later loads.
	 */
	private ImageView tipsCloseBtn;
	/*文件列表*/
	private ListView listView;
	/**
	 * Only one of listView and gridView is visible at a time, and notifyDataSetChanged picks the
	 * adapter by checking which is shown.
	 */
	private GridView gridView;
	/*底部普通模式*/
	private ViewGroup bottomNormalLayout;
	/**
	 * Filled from the category count that updateLayout reads on its worker thread.
	 */
	private TextView filesCountText;
	/**
	 * Shows the last full-scan time, formatted with FileManagerConstants.fmt.
	 */
	private TextView lastScanText;
	/**
	 * Enters edit mode, unless the receiver is refreshing the database.
	 */
	private TextView editBtn;
	/*底部编辑模式*/
	private ViewGroup bottomEditLayout;
	private TextView sendBtn;
	private TextView selectAllBtn;
	private TextView unselectAllBtn;
	/**
	 * Needs at least one checked row, then asks for confirmation before deleting.
	 */
	private TextView deleteBtn;
	/*其它*/
	private Context context;
	private Activity activity;
	/**
	 * Private preferences that keep the view type, sort order and the two hint flags across
	 * sessions.
	 */
	private SharedPreferences settings;
	/**
	 * Category constant set through setType. It picks the query, the address text, the hint and
	 * the tips preference.
	 */
	private int type;
	/**
	 * Public and static, so one value is shared by every instance of this view. Only edit mode is
	 * cleared by resetView.
	 */
	public static volatile boolean isEditMode = false; // 是否编辑模式
	/**
	 * Database ids (cursor column 0) of the checked rows. The same list object is passed to both
	 * adapters, so their check marks follow it. It is cleared on entering edit mode, on
	 * select-all, on unselect-all and in resetView.
	 */
	private List<Integer> selectedList = new ArrayList<Integer>(); // 选中列表
	/**
	 * Rebuilt from the checked rows on each send, holding full paths.
	 */
	private List<String> shareFilesList = new ArrayList<String>(); // 要分享的文件列表
	/**
	 * Created on first need at each use site, which may run on the UI thread or on worker threads.
	 */
	private FileManagerDBUtil dbUtil;
	/**
	 * Replaced by a new adapter on every updateLayout.
	 */
	private ListCursorAdapter lca;
	/**
	 * Built on the same cursor as the list adapter, so switching views shows the same rows.
	 */
	private GridCursorAdapter gca;
	/**
	 * Built once in showMenu and reused; it holds the sort and refresh buttons.
	 */
	private PopupWindow menuWindow; // 菜单窗口
	/**
	 * Built once in showSortMenu; its check marks are set from the preference only when it is
	 * built.
	 */
	private PopupWindow sortMenuWindow;
	/**
	 * The view that back() shows again. It must be set before back() runs.
	 */
	private FileManagerCategoryFileMainView mainView;
	/*长按菜单*/
	private PopupWindow longClickPopupWindow;
	private TextView longClickSetWallpaperBtn;
	private TextView longClickSetRingtoneBtn;
	private TextView longClickAddToFavoritesBtn;
	private TextView longClickRenameBtn;
	private TextView longClickInfoBtn;
	/*设置铃声-类型窗口*/
	private SetRingtoneTypePopupWindow setRingtoneTypePopupWindow;
	/*选择打开方式窗口*/
	private ChooseOpenTypePopupWindow chooseOpenTypePopupWindow;
	
	/**
	 * Bound to the thread that constructs the view. Worker threads post UI updates through it, and
	 * it runs the delayed hint.
	 */
	private Handler handler = new Handler();
	/**
	 * Ten-thread pool handed to both adapters.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Built on the first tap rather than in onFinishInflate, because its width comes from
	 * addressLayout.getWidth(), which is known only after layout.
	 */
	private PopupWindow addressPopupWindow; // 地址窗口
	/**
	 * The popup's address entry; tapping it calls back().
	 */
	private TextView addressPopupText;
	/**
	 * Toggles the address popup and keeps the bar's background and arrow icon in step with whether
	 * it is open.
	 */
	private OnClickListener addressClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if (addressPopupWindow == null) {
				setupAddressPopup();
			}

			// Dismissing also fires the popup's dismiss listener, which restores the collapsed
			// background as well.
			if (addressPopupWindow.isShowing()) {
				addressPopupWindow.dismiss();
				addressImageView.setImageResource(R.drawable.file_manager_address_dropdown_icon);
				
			} else {
				
				// Anchored just below the address bar, with the bar switched to its expanded look
				// and the pack-up arrow.
				addressPopupWindow.showAsDropDown(addressLayout);
				addressLayout.setBackgroundResource(R.drawable.file_manager_address_expand_background);
				addressImageView.setImageResource(R.drawable.file_manager_address_packup_icon);
			}
		}
	};
	
	/*listView是否正在滚动*/
	private boolean isListScrolling = false;
	/**
	 * Tells the list adapter whether the list is moving, so it can adjust its row binding during a
	 * touch scroll or fling.
	 */
	private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// True while touching or flinging; SCROLL_STATE_IDLE gives false.
			isListScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			lca.setIsScrolling(isListScrolling);
			// When the list comes to rest, notifyDataSetChanged rebinds the visible rows with the
			// scrolling flag cleared.
			if (!isListScrolling) {
				if (null != lca) {
					lca.setIsScrolling(isListScrolling);
					lca.notifyDataSetChanged();
				}
			}
		}
	};
	
	/*gridView是否正在滚动*/
	private boolean isGridScrolling = false;
	/**
	 * Same scheme as the list listener, applied to the grid adapter.
	 */
	private AbsListView.OnScrollListener onGridScrollListener = new AbsListView.OnScrollListener() {
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// True while touching or flinging; idle gives false.
			isGridScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			gca.setIsScrolling(isGridScrolling);
			// On rest the grid rows are rebound with the flag cleared.
			if (!isGridScrolling) {
				if (null != gca) {
					gca.setIsScrolling(isGridScrolling);
					gca.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public FileManagerCategoryFileDetailsView(Context context, AttributeSet attrs) {
		// Constructor used by layout inflation. Child views are looked up later, in
		// onFinishInflate.
		super(context, attrs);
		// Kept for preferences, strings, toasts and database access.
		this.context = context;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public FileManagerCategoryFileDetailsView(Context context) {
		// Constructor for code that creates the view directly. It binds no children until
		// onFinishInflate runs.
		super(context);
		this.context = context;
	}
	
	/**
	 * 设置Activity
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		// Used as the context of both adapters and as the owner of the delete dialogs. It must be
		// set before updateLayout or a delete.
		this.activity = activity;
	}

	@Override
	protected void onFinishInflate() {
		// Runs once the child views are inflated, so each findViewById below can find its view
		// from the layout.
		super.onFinishInflate();
		
		// init
		settings = context.getSharedPreferences(FileManagerConstants.SETTING_NAME, Context.MODE_PRIVATE);
		// Kept so bringToFront can raise it after the view type is applied.
		navigationLayout = (ViewGroup)findViewById(R.id.file_manager_category_file_navigation);
		gridBtn = (ImageView)findViewById(R.id.file_manager_category_file_details_grid_btn);
		listBtn = (ImageView)findViewById(R.id.file_manager_category_file_details_list_btn);
		backBtn = (ImageView)findViewById(R.id.file_manager_category_file_details_back_btn);
		addressLayout = (ViewGroup)findViewById(R.id.file_manager_category_file_details_address);
		addressTextView = (TextView)findViewById(R.id.file_manager_category_file_details_address_text);
		addressImageView = (ImageView)findViewById(R.id.file_manager_category_file_details_address_icon);
		tipsLayout = (ViewGroup)findViewById(R.id.file_manager_category_file_details_tips);
		tipsText = (TextView)findViewById(R.id.file_manager_category_file_details_tips_text);
		tipsCloseBtn = (ImageView)findViewById(R.id.file_manager_category_file_details_tips_btn);
		listView = (ListView)findViewById(R.id.file_manager_category_file_details_list_view);
		gridView = (GridView)findViewById(R.id.file_manager_category_file_details_grid_view);
		bottomNormalLayout = (ViewGroup)findViewById(R.id.file_manager_category_file_details_bottom_normal_layout);
		bottomEditLayout = (ViewGroup)findViewById(R.id.file_manager_category_file_details_bottom_edit_layout);
		filesCountText = (TextView)findViewById(R.id.file_manager_category_file_details_count_text);
		lastScanText = (TextView)findViewById(R.id.file_manager_category_file_details_last_scan_text);
		editBtn = (TextView)findViewById(R.id.file_manager_category_file_details_edit_btn);
		sendBtn = (TextView)findViewById(R.id.file_manager_category_file_edit_mode_send_btn);
		selectAllBtn = (TextView)findViewById(R.id.file_manager_category_file_edit_mode_select_all_btn);
		unselectAllBtn = (TextView)findViewById(R.id.file_manager_category_file_edit_mode_unselect_all_btn);
		deleteBtn = (TextView)findViewById(R.id.file_manager_category_file_edit_mode_delete_btn);
		
		// setOnClickListener
		gridBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		unselectAllBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		tipsCloseBtn.setOnClickListener(this);
		// The address bar has its own listener, separate from the onClick dispatcher used by the
		// buttons above.
		addressLayout.setOnClickListener(addressClickListener);
		
		// setOnScrollListener
		listView.setOnScrollListener(onListScrollListener);
		// Each view gets its own scroll listener, so each adapter gets its own scrolling flag.
		gridView.setOnScrollListener(onGridScrollListener);
		
		// setOnItemClickListener
		listView.setOnItemClickListener(onItemClickListener);
		// Both views share one click listener and one long-click listener, so edit and open behave
		// the same in grid and list.
		gridView.setOnItemClickListener(onItemClickListener);
		
		// setOnItemLongClickListener
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// The long-click listener is shared in the same way.
		gridView.setOnItemLongClickListener(onItemLongClickListener);
		
		/*设置视图方式*/
		if (settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_GRID) == FileManagerConstants.FILE_MANAGER_VIEW_LIST) { // 列表
			gridBtn.setBackgroundDrawable(null);
			listBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
		} else { // 图标
			listBtn.setBackgroundDrawable(null);
			gridBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		
		// Keeps the navigation bar drawn above the list, grid and hint inside this RelativeLayout.
		navigationLayout.bringToFront();
	}

	/**
	 * Must be called before back(), which uses the main view without a null check.
	 */
	public void setMainView(FileManagerCategoryFileMainView mainView) {
		this.mainView = mainView;
	}

	/**
	 * Takes effect on the next updateLayout, which reads type for its queries and address.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Dispatches by comparing the clicked view with each stored button reference.
	 */
	public void onClick(View v) {
		if (v == gridBtn) { // 切换视图-图标视图
			listBtn.setBackgroundDrawable(null);
			gridBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			// The grid is refreshed as it becomes visible, so its check marks match selectedList.
			// The choice is stored for the next inflate.
			gca.notifyDataSetChanged();
			settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_GRID).commit();
			
		} else if (v == listBtn) { // 切换视图-列表视图
			gridBtn.setBackgroundDrawable(null);
			listBtn.setBackgroundResource(R.drawable.file_manager_grid_list_icon_checked_bg);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The list is refreshed as it appears, and LIST is stored as the view type.
			lca.notifyDataSetChanged();
			settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_VIEW_TYPE, FileManagerConstants.FILE_MANAGER_VIEW_LIST).commit();
			
		} else if (v == backBtn) {
			// In edit mode, back only leaves edit mode and redraws the check marks; it does not
			// leave the view.
			if (isEditMode) {
				resetView();
				notifyDataSetChanged();
				
			} else {
				back();
			}
			
		} else if (v == editBtn) {
			// While the receiver is refreshing the database, edit mode is refused with a toast.
			if (ScanAndUpdateDBReceiver.isRefreshing) {
				Toast.makeText(context, R.string.file_manager_category_file_refreshing_tips, Toast.LENGTH_SHORT).show();
				
			} else {
				// Entering edit mode starts from an empty selection, so select-all is offered
				// first.
				isEditMode = true;
				selectedList.clear();
				bottomNormalLayout.setVisibility(View.GONE);
				bottomEditLayout.setVisibility(View.VISIBLE);
				unselectAllBtn.setVisibility(View.GONE);
				selectAllBtn.setVisibility(View.VISIBLE);
				notifyDataSetChanged();
			}
			
		} else if (v == sendBtn) {
			// Sending needs between 1 and SEND_FILES_MAX_NUM checked rows; other counts only show
			// a toast.
			if (selectedList.size() == 0) {
				Toast.makeText(context, R.string.file_manager_select_files_tips, Toast.LENGTH_SHORT).show();
				
			} else if (selectedList.size() > FileManagerConstants.SEND_FILES_MAX_NUM) {
				Toast.makeText(context, context.getString(R.string.file_manager_send_files_num_more_than_limit_tips, FileManagerConstants.SEND_FILES_MAX_NUM), Toast.LENGTH_SHORT).show();
				
			} else {
				// Cleared so paths from an earlier send are not sent again.
				shareFilesList.clear();
				if (null == dbUtil) {
					dbUtil = new FileManagerDBUtil(context);
				}
				Cursor cursor = null;
				try {
					// isInAction is raised around the query and lowered in finally, even when the
					// query throws.
					ScanAndUpdateDBReceiver.isInAction = true;// 标记操作进行中
					// The checked ids are joined with commas, e.g. [3, 8, 15] gives "3,8,15",
					// which is passed to queryRecords.
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < selectedList.size(); i++) {
						if (i != 0) {
							buffer.append(",");
						}
						buffer.append(selectedList.get(i));
					}
					cursor = FileManagerDao.queryRecords(dbUtil, buffer.toString());
					while (null != cursor && cursor.moveToNext()) {
						// Column 1 holds the file name and column 2 the folder. For example,
						// "/sdcard/Music" and "a.mp3" give "/sdcard/Music/a.mp3".
						String filename = cursor.getString(1);
						String filepath = cursor.getString(2) + "/" + filename;
						shareFilesList.add(filepath);
					}
					
				} catch (Exception e) {
					Log.e(FileManagerConstants.TAG, e.toString());
					
				} finally {
					FileManagerDBUtil.tryClose(cursor);
					ScanAndUpdateDBReceiver.isInAction = false;// 标记操作结束
				}
				
				// The collected paths are handed over for sending, then edit mode ends and the
				// check marks are redrawn.
				FileManagerUtil.sendFiles(context, shareFilesList);
				resetView();
				notifyDataSetChanged();
			}
			
		} else if (v == selectAllBtn) {
			// Select-all reruns the same category query and sort as updateLayout and checks every
			// id in the category, not only the rows on screen.
			selectedList.clear();
			if (null == dbUtil) {
				dbUtil = new FileManagerDBUtil(context);
			}
			Cursor cursor = null;
			try {
				if (type == FileManagerConstants.TYPE_BLUETOOTH_RECEIVED) { // 蓝牙分类（特殊处理）
					// Bluetooth-received files have their own query; the other categories are
					// filtered by type.
					cursor = FileManagerDao.queryBluetoothRecords(dbUtil, settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC));
					
				} else { // 其它分类
					cursor = FileManagerDao.queryCategoryRecords(dbUtil, type, settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC));
				}
				// Column 0 is the record id that is stored in selectedList.
				while (null != cursor && cursor.moveToNext()) {
					int id = cursor.getInt(0);
					selectedList.add(id);
				}
				
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				
			} finally {
				FileManagerDBUtil.tryClose(cursor);
			}
			notifyDataSetChanged();
			// Once every row is checked, select-all is swapped for unselect-all.
			selectAllBtn.setVisibility(View.GONE);
			unselectAllBtn.setVisibility(View.VISIBLE);
			
		} else if (v == unselectAllBtn) {
			// Clears every check and offers select-all again.
			selectedList.clear();
			notifyDataSetChanged();
			unselectAllBtn.setVisibility(View.GONE);
			selectAllBtn.setVisibility(View.VISIBLE);
			
		} else if (v == deleteBtn) {
			// With nothing checked only a toast appears; otherwise a confirmation dialog opens,
			// and the actual delete waits for its confirm button.
			if (selectedList.size() == 0) {
				Toast.makeText(context, R.string.file_manager_select_files_tips, Toast.LENGTH_SHORT).show();
				
			} else {
				new DeleteFileDialog().createDialog().show();
			}
			
		} else if (v == tipsCloseBtn) {
			// The preference written depends on the category: images clear the wallpaper hint and
			// audio clears the ringtone hint. Other types do nothing.
			if (FileManagerConstants.TYPE_GALLERY == type || FileManagerConstants.TYPE_ALBUM == type || FileManagerConstants.TYPE_WALLPAPER == type) {
				tipsLayout.setVisibility(View.GONE);
				// The view is hidden first, then the slide-out animation runs on it.
				tipsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_long_out));
				settings.edit().putBoolean(FileManagerConstants.KEY_FILE_MANAGER_SHOW_WALLPAPER_TIPS, false).commit();
				
			} else if (FileManagerConstants.TYPE_MUSIC == type || FileManagerConstants.TYPE_RING == type) {
				tipsLayout.setVisibility(View.GONE);
				tipsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_long_out));
				settings.edit().putBoolean(FileManagerConstants.KEY_FILE_MANAGER_SHOW_RINGTONE_TIPS, false).commit();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are handled only while this view is shown; other keys, or any key while it
		// is hidden, go to the default handling.
		boolean result = false;
		if (isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			// Back acts like the back button: it leaves edit mode if that is on, else it returns
			// to the main view.
			if (isEditMode) {
				resetView();
				notifyDataSetChanged();
				
			} else {
				back();
			}
			result = true;
			
		} else if (isShown() && keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the menu window, and the key is consumed.
			showMenu();
			result = true;
			
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	/**
	 * 返回到上一层
	 */
	public void back() {
		// Every popup is closed first, since they are anchored to this view, which is about to be
		// hidden.
		if (null != addressPopupWindow && addressPopupWindow.isShowing()) {
			addressPopupWindow.dismiss();
			addressImageView.setImageResource(R.drawable.file_manager_address_dropdown_icon);
		}
		if (null != menuWindow && menuWindow.isShowing()) {
			menuWindow.dismiss();
		}
		if (null != sortMenuWindow && sortMenuWindow.isShowing()) {
			sortMenuWindow.dismiss();
		}
		if (null != longClickPopupWindow && longClickPopupWindow.isShowing()) {
			longClickPopupWindow.dismiss();
		}
		if (null != setRingtoneTypePopupWindow && setRingtoneTypePopupWindow.isShowing()) {
			setRingtoneTypePopupWindow.dismiss();
		}
		if (null != chooseOpenTypePopupWindow && chooseOpenTypePopupWindow.isShowing()) {
			chooseOpenTypePopupWindow.dismiss();
		}
		// 隐藏自己，显示上一层
		setVisibility(View.GONE);
		// The main view is shown and refreshed before this view drops its edit state.
		mainView.setVisibility(View.VISIBLE);
		mainView.updateLayout();
		// resetView ends edit mode and clears the selection, so the next visit starts in normal
		// mode.
		resetView();
		
		// 释放资源
		listView.setAdapter(null);
		// Detaching the adapters stops the hidden views from binding rows. The list adapter still
		// holds the cursor, and the next updateLayout closes it.
		gridView.setAdapter(null);
	}
	
	/**
	 * 创建Address弹出式窗口
	 */
	private void setupAddressPopup() {
		// Builds the popup once, as wide as the address bar, with a dismiss listener, key handling
		// and the tap-to-return entry.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.file_manager_category_file_address_popup, null);
		addressPopupWindow = new PopupWindow(view, addressLayout.getWidth(), LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		addressPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		addressPopupWindow.setOutsideTouchable(true);
		addressPopupWindow.setFocusable(true);
		// Runs on every dismissal, however it happens, and restores the bar's collapsed background
		// and arrow.
		addressPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				addressLayout.setBackgroundResource(R.drawable.file_manager_address_background);
				addressImageView.setImageResource(R.drawable.file_manager_address_dropdown_icon);
			}
		});
		
		// 事件1：如果按下菜单键，关闭地址窗口，弹出菜单窗口
		view.setFocusable(true);
		// The content view must take focus to receive key events while the focusable popup is
		// open.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:// 如果按下菜单键，关闭地址窗口，弹出菜单窗口
					// Acting only on ACTION_DOWN keeps one press from acting twice.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (null != addressPopupWindow && addressPopupWindow.isShowing()) {
							addressPopupWindow.dismiss();
							showMenu();// 弹出菜单窗口
						}
					}
					break;
				}
				// Returning false lets the key event carry on to other handlers.
				return false;
			}
		});
		
		// 事件2：点击地址，返回上一层
		addressPopupText = (TextView)view.findViewById(R.id.file_manager_address_text);
		addressPopupText.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				back();
			}
		});
	}
	
	/**
	 * 刷新视图
	 */
	public void updateLayout() {
		// Sets the address, hides any old hint and schedules the new one, then loads the count,
		// scan time and cursor on a worker thread.
		addressTextView.setText(getAddressPathString());
		tipsLayout.setVisibility(View.GONE);
		// Runs 2000 ms later. Each tips preference defaults to true, so a hint keeps appearing
		// until its close button is used.
		handler.postDelayed(new Runnable() {// 延迟2秒后显示提示
			
			public void run() {
				if (FileManagerConstants.TYPE_GALLERY == type || FileManagerConstants.TYPE_ALBUM == type || FileManagerConstants.TYPE_WALLPAPER == type) {
					if (settings.getBoolean(FileManagerConstants.KEY_FILE_MANAGER_SHOW_WALLPAPER_TIPS, true)) {
						tipsText.setText(R.string.file_manager_long_click_to_set_wallpaper_tips);
						tipsLayout.setVisibility(View.VISIBLE);
						tipsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_down_long_in));
					}
					
				} else if (FileManagerConstants.TYPE_MUSIC == type || FileManagerConstants.TYPE_RING == type) {
					if (settings.getBoolean(FileManagerConstants.KEY_FILE_MANAGER_SHOW_RINGTONE_TIPS, true)) {
						tipsText.setText(R.string.file_manager_long_click_to_set_ringtone_tips);
						tipsLayout.setVisibility(View.VISIBLE);
						tipsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_down_long_in));
					}
				}
			}
		}, 2000);
		
		// Database reads run off the UI thread. The results are applied in one post, so the count,
		// time and adapters change together.
		new Thread() {
			public void run() {
				if (null == dbUtil) {
					dbUtil = new FileManagerDBUtil(context);
				}
				try {
					// Bluetooth-received files are counted by a separate query; other categories
					// are counted by type.
					final long count;
					if (type == FileManagerConstants.TYPE_BLUETOOTH_RECEIVED) { // 蓝牙分类（特殊处理）
						count = FileManagerDao.getBluetoothFilesCount(dbUtil);
						
					} else { // 其它分类
						count = FileManagerDao.getFilesCount(dbUtil, type);
					}
					// The last full-scan time is stored as a string of milliseconds since the
					// epoch.
					String lastScanTimeStr = FileManagerDao.getCommonValue(dbUtil, FileManagerConstants.LAST_SCAN_TOTAL_FILES_TIME);
					// A missing or empty stored time, before any full scan, leaves 0, and the files
					// are still listed.
					final long lastScanTime = (null == lastScanTimeStr || "".equals(lastScanTimeStr)) ? 0 : Long.parseLong(lastScanTimeStr);
					// The sort order comes from the shared preference, with name ascending as the
					// default.
					final Cursor resultCursor;
					if (type == FileManagerConstants.TYPE_BLUETOOTH_RECEIVED) { // 蓝牙分类（特殊处理）
						resultCursor = FileManagerDao.queryBluetoothRecords(dbUtil, settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC));
						
					} else { // 其它分类
						resultCursor = FileManagerDao.queryCategoryRecords(dbUtil, type, settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC));
					}
					
					handler.post(new Runnable() {
						public void run() {
							// The count is placed into a format string.
							filesCountText.setText(context.getString(R.string.file_manager_category_file_count, count));
							// The stored milliseconds become a date that is formatted with fmt.
							lastScanText.setText(FileManagerConstants.fmt.format(new Date(lastScanTime)));
							// Both adapters are built on the same cursor and the same
							// selectedList. Switching between grid and list keeps the rows and the
							// check marks in step. The cursor they replace is closed.
							if (null != lca) {
								FileManagerDBUtil.tryClose(lca.getCursor());
							}
							lca = new ListCursorAdapter(activity, resultCursor, selectedList, executorService);
							listView.setAdapter(lca);
							gca = new GridCursorAdapter(activity, resultCursor, selectedList, executorService);
							gridView.setAdapter(gca);
						}
					});
					
				} catch (Exception e) {
					Log.e(FileManagerConstants.TAG, e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Builds "tab name/category name" for the address bar, e.g. the tab label, "/", and the music
	 * label for TYPE_MUSIC.
	 */
	private String getAddressPathString() {
		if (type == FileManagerConstants.TYPE_GALLERY) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_gallery);
			
		}  else if (type == FileManagerConstants.TYPE_ALBUM) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_album);
			
		}  else if (type == FileManagerConstants.TYPE_WALLPAPER) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_wallpaper);
			
		}  else if (type == FileManagerConstants.TYPE_MUSIC) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_music);
			
		}  else if (type == FileManagerConstants.TYPE_RING) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_ring);
			
		}  else if (type == FileManagerConstants.TYPE_VIDEO) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_video);
			
		}  else if (type == FileManagerConstants.TYPE_THEME) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_theme);
			
		}  else if (type == FileManagerConstants.TYPE_INSTALLATION) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_installation);
			
		}  else if (type == FileManagerConstants.TYPE_DOCUMENT) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_document);
			
		}  else if (type == FileManagerConstants.TYPE_BLUETOOTH_RECEIVED) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_bluetooth);
			
		}  else if (type == FileManagerConstants.TYPE_ARCHIVE) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_archive);
			
		}  else if (type == FileManagerConstants.TYPE_OTHER) {
			return context.getString(R.string.file_manager_category_file_tab) + "/" + context.getString(R.string.file_manager_category_file_other);
			
		}
		// Types not listed above give null.
		return null;
	}
	
	/**
	 * 重置视图
	 */
	public void resetView() {
		// Ends edit mode and empties the selection without redrawing. Callers follow it with
		// notifyDataSetChanged or updateLayout.
		isEditMode = false;
		selectedList.clear();
		bottomEditLayout.setVisibility(View.GONE);
		bottomNormalLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 刷新
	 */
	public void notifyDataSetChanged() {
		// Only the visible adapter is refreshed; when neither view is shown, nothing happens.
		if (listView.isShown()) {
			lca.notifyDataSetChanged();
			
		} else if (gridView.isShown()) {
			gca.notifyDataSetChanged();
		}
	}
	
	/**
	 * 弹出菜单
	 */
	public void showMenu() {
		// The window is built once and reused. Calling showMenu while it is open closes it
		// instead.
		if (null == menuWindow) {
			View layout = View.inflate(context, R.layout.file_manager_category_file_details_menu, null);
			menuWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView sortBtn = (TextView)layout.findViewById(R.id.sort_btn);
			TextView refreshBtn = (TextView)layout.findViewById(R.id.refresh_btn);
			
			sortBtn.setOnClickListener(new OnClickListener() {				
				// The menu closes before the sort menu opens, so only one bottom popup shows at a
				// time.
				public void onClick(View view) {
					menuWindow.dismiss();
					showSortMenu();
				}
			});
			refreshBtn.setOnClickListener(new OnClickListener() {
				// Refresh simply reruns updateLayout, querying the database again.
				public void onClick(View v) {
					menuWindow.dismiss();
					updateLayout();
				}
			});
			
			// 事件1：如果处于menuWindow状态，再次按菜单键关闭menuWindow窗口；方向键把焦点移到排序按钮
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			layout.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (null != menuWindow && menuWindow.isShowing()) {
								menuWindow.dismiss();
							}
						}
						// 继续执行下面的焦点处理
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Directional keys, and the menu key after it closes the window, move
						// focus to the sort button.
						layout.findViewById(R.id.sort_btn).requestFocus();
						break;
					}
					// Returning false leaves the key event unconsumed.
					return false;
				}
			});
		}
		
		// Background, focus, outside touch and animation are applied before each showing, then the
		// window opens at the bottom centre.
		if (!menuWindow.isShowing()) {
			menuWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.file_manager_menu_background));
			menuWindow.setFocusable(true);
			menuWindow.setOutsideTouchable(true);
			menuWindow.setAnimationStyle(R.style.PopupAnimation);
			menuWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			
		} else {
			menuWindow.dismiss();
		}
	}
	
	/**
	 * 弹出菜单-排序模块
	 */
	public void showSortMenu() {
		// Built once. The check marks are set from the stored sort only here; after that each
		// option updates the marks itself.
		if (null == sortMenuWindow) {
			View layout = View.inflate(context, R.layout.file_manager_sort_menu, null);
			sortMenuWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			final ViewGroup dateAscBtn = (ViewGroup)layout.findViewById(R.id.file_manager_sort_date_asc_layout);
			final ViewGroup dateDescBtn = (ViewGroup)layout.findViewById(R.id.file_manager_sort_date_desc_layout);
			final ViewGroup nameAscBtn = (ViewGroup)layout.findViewById(R.id.file_manager_sort_name_asc_layout);
			final ViewGroup nameDescBtn = (ViewGroup)layout.findViewById(R.id.file_manager_sort_name_desc_layout);
			final TextView dateAscMark = (TextView)layout.findViewById(R.id.file_manager_sort_date_asc_mark);
			final TextView dateDescMark = (TextView)layout.findViewById(R.id.file_manager_sort_date_desc_mark);
			final TextView nameAscMark = (TextView)layout.findViewById(R.id.file_manager_sort_name_asc_mark);
			final TextView nameDescMark = (TextView)layout.findViewById(R.id.file_manager_sort_name_desc_mark);
			
			dateAscMark.setVisibility(View.GONE);
			dateDescMark.setVisibility(View.GONE);
			nameAscMark.setVisibility(View.GONE);
			nameDescMark.setVisibility(View.GONE);
			// Name ascending is the default when no sort is stored.
			int sortType = settings.getInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC);
			if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC) { // 日期次序
				dateAscMark.setVisibility(View.VISIBLE);
				
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC) { // 日期逆序
				dateDescMark.setVisibility(View.VISIBLE);
				
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC) { // 名称次序
				nameAscMark.setVisibility(View.VISIBLE);
				
			} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC) { // 名称逆序
				nameDescMark.setVisibility(View.VISIBLE);
			}
			// Each option shows only its own mark, closes the menu, stores its sort type and
			// reloads through updateLayout so the new order applies.
			dateAscBtn.setOnClickListener(new OnClickListener() { // 日期次序

				public void onClick(View view) {
					dateAscMark.setVisibility(View.VISIBLE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.GONE);
					
					sortMenuWindow.dismiss();
					settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC).commit();
					updateLayout();
				}
			});
			dateDescBtn.setOnClickListener(new OnClickListener() { // 日期逆序

				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.VISIBLE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.GONE);
					
					sortMenuWindow.dismiss();
					settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC).commit();
					updateLayout();
				}
			});
			nameAscBtn.setOnClickListener(new OnClickListener() { // 名称次序

				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.VISIBLE);
					nameDescMark.setVisibility(View.GONE);
					
					sortMenuWindow.dismiss();
					settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC).commit();
					updateLayout();
				}
			});
			nameDescBtn.setOnClickListener(new OnClickListener() { // 名称逆序

				public void onClick(View view) {
					dateAscMark.setVisibility(View.GONE);
					dateDescMark.setVisibility(View.GONE);
					nameAscMark.setVisibility(View.GONE);
					nameDescMark.setVisibility(View.VISIBLE);
					
					sortMenuWindow.dismiss();
					settings.edit().putInt(FileManagerConstants.KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE, FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC).commit();
					updateLayout();
				}
			});
		}
		// The background drawable lets outside touches and the back key dismiss the sort menu.
		sortMenuWindow.setBackgroundDrawable(new BitmapDrawable());
		sortMenuWindow.setFocusable(true);
		sortMenuWindow.setOutsideTouchable(true);
		sortMenuWindow.setAnimationStyle(R.style.PopupAnimation);
		sortMenuWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 * 显示长按Popup窗口
	 */
	public void showLongClickPopupWindow(final ViewHolder holder) {
		// The window and its buttons are built once. Each call sets button visibility and new
		// listeners for the given row, so the actions use that row's holder.
		if (null == longClickPopupWindow) {
			View view = View.inflate(context, R.layout.file_manager_category_file_details_long_click_popup, null);
			longClickPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			/*find button*/
			longClickSetWallpaperBtn = (TextView)view.findViewById(R.id.file_manager_set_wallpaper_btn);
			longClickSetRingtoneBtn = (TextView)view.findViewById(R.id.file_manager_set_ringtone_btn);
			longClickAddToFavoritesBtn = (TextView)view.findViewById(R.id.file_manager_add_to_favorites_btn);
			longClickRenameBtn = (TextView)view.findViewById(R.id.file_manager_rename_btn);
			longClickInfoBtn = (TextView)view.findViewById(R.id.file_manager_info_btn);
		}
		// A null holder leaves the popup closed.
		if (null != holder) {
			// Set-wallpaper appears only for picture types and set-ringtone only for audio types;
			// the other actions are always offered.
			if (holder.filetype == FileManagerConstants.TYPE_WALLPAPER || holder.filetype == FileManagerConstants.TYPE_GALLERY || holder.filetype == FileManagerConstants.TYPE_ALBUM) {
				longClickSetWallpaperBtn.setVisibility(View.VISIBLE);
				
			} else {
				longClickSetWallpaperBtn.setVisibility(View.GONE);
			}
			if (holder.filetype == FileManagerConstants.TYPE_MUSIC || holder.filetype == FileManagerConstants.TYPE_RING) {
				longClickSetRingtoneBtn.setVisibility(View.VISIBLE);
				
			} else {
				longClickSetRingtoneBtn.setVisibility(View.GONE);
			}
			
			longClickPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			longClickPopupWindow.setFocusable(true);
			longClickPopupWindow.setOutsideTouchable(true);
			longClickPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			longClickPopupWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			
			// 设置壁纸
			longClickSetWallpaperBtn.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					// The handler is passed along so the wallpaper work can post back to the UI
					// thread.
					FileManagerUtil.applyWallpaper(context, holder.filepath, handler);
				}
			});
			
			// 设置铃声
			longClickSetRingtoneBtn.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					if (null == setRingtoneTypePopupWindow) {
						setRingtoneTypePopupWindow = new SetRingtoneTypePopupWindow();
					}
					// The ringtone-type window is built once and then shown for the pressed row.
					setRingtoneTypePopupWindow.showPopupWindow(context, FileManagerCategoryFileDetailsView.this, holder);
				}
			});
			
			//添加到收藏夹
			longClickAddToFavoritesBtn.setOnClickListener(new OnClickListener() {
			
				public void onClick(View v) {
					longClickPopupWindow.dismiss();
					try {
						// Refused while refreshing. The return still runs finally, which closes
						// dbUtil and lowers isInAction.
						if (ScanAndUpdateDBReceiver.isRefreshing) {
							Toast.makeText(context, R.string.file_manager_category_file_refreshing_tips, Toast.LENGTH_SHORT).show();
							return;
						}
						ScanAndUpdateDBReceiver.isInAction = true;// 标记操作进行中
						if (null == dbUtil) {
							dbUtil = new FileManagerDBUtil(context);
						}
						// A favorite is keyed by file name and folder path.
						String[] params = {holder.filename, holder.folderpath};
						// An id other than -1 means the same name and folder are already in
						// favorites, so nothing is inserted.
						long id = FileManagerDao.getFavoritesRecordId(dbUtil, params);
						if (id != -1) {
							Toast.makeText(context, R.string.file_manager_favorites_have_same_file_tips, Toast.LENGTH_SHORT).show();
							
						} else {
							long result = FileManagerDao.insertFavorites(dbUtil, params);
							// An insert result of -1 means the row was not added.
							if (result != -1) {
								Toast.makeText(context, R.string.file_manager_add_to_favorites_success, Toast.LENGTH_SHORT).show();
								
							} else {
								Toast.makeText(context, R.string.file_manager_add_to_favorites_failed, Toast.LENGTH_SHORT).show();
							}
						}
						 
					} catch (Exception e) {
						Log.e(FileManagerConstants.TAG, e.toString());
						
					} finally {
						// The database helper is closed after the favorites work, though the field
						// keeps the same object.
						if (null != dbUtil) {
							dbUtil.close();
						}
						ScanAndUpdateDBReceiver.isInAction = false;// 标记操作结束
					}
				}
			});
			
			// 重命名
			longClickRenameBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					// The rename dialog gets this view and the row's holder.
					new RenameFileDialog().createDialog(context, holder, FileManagerCategoryFileDetailsView.this, true).show();
				}
			});
			
			// 属性
			longClickInfoBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					longClickPopupWindow.dismiss();
					// Shows the file's properties for the pressed row.
					new InfoFileDialog().createDialog(context, holder).show();
				}
			});
			
		}
	}
	
	/**
	 * 打开文件
	 */
	public void openFile(ViewHolder holder) {
		// Picks an opener by the row's file type. Pictures, audio, video and documents are each
		// guarded by a toast on failure; installers, themes and other types are not.
		int filetype = holder.filetype;
		/*判断文件类型*/
		if (filetype == FileManagerConstants.TYPE_GALLERY || filetype == FileManagerConstants.TYPE_ALBUM || filetype == FileManagerConstants.TYPE_WALLPAPER) {// 图片
			try {
				FileManagerUtil.openPicture(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
			}
			
		} else if (filetype == FileManagerConstants.TYPE_MUSIC || filetype == FileManagerConstants.TYPE_RING) { // 音频
			try {
				FileManagerUtil.openMusic(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
			}
			
		} else if (filetype == FileManagerConstants.TYPE_VIDEO) { // 视频
			try {
				FileManagerUtil.openVideo(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
			}
			
		} else if (filetype == FileManagerConstants.TYPE_DOCUMENT) { // 文档
			try {
				FileManagerUtil.openDocument(context, holder.filepath);
			} catch (Exception e) {
				Log.e(FileManagerConstants.TAG, e.toString());
				Toast.makeText(context, R.string.file_manager_can_not_open_the_file, Toast.LENGTH_SHORT).show();
			}
			
		} else if (filetype == FileManagerConstants.TYPE_INSTALLATION) { // 安装包
			// Installer packages go straight to installation with a File built from the row's
			// path.
			FileManagerUtil.installApplication(context, new File(holder.filepath));
			
		} else if (filetype == FileManagerConstants.TYPE_THEME) { // 主题
			// Only the SMART_HOME_THEME kind is installed, and only when the host app is
			// installed; otherwise a toast explains why.
			if (holder.themeType != ViewHolder.SMART_HOME_THEME) {
				Toast.makeText(context, R.string.file_manager_just_support_install_smarthome_theme_tips, Toast.LENGTH_SHORT).show();
				
			}  else if (!FileManagerUtil.isInstallSmartHome(context)) {
				Toast.makeText(context, R.string.file_manager_install_smarthome_first_tips, Toast.LENGTH_SHORT).show();
				
			} else {
				new InstallThemeDialog().createDialog(context, holder).show();
			}
			
		} else {
			// Any other type gets the choose-open-type window, which is built once and reused.
			if (null == chooseOpenTypePopupWindow) {
				chooseOpenTypePopupWindow = new ChooseOpenTypePopupWindow();
			}
			chooseOpenTypePopupWindow.showPopupWindow(context, this, holder);
		}
	}
	
	/**
	 * 删除文件。提示对话框
	 */
	private class DeleteFileDialog {
		
		/**
		 * A confirm dialog. The refresh state is checked again at confirm time, because the scan
		 * may have started after the dialog opened.
		 */
		Dialog createDialog() {
			final Dialog dialog = new Dialog(activity, R.style.MenuDialog);
			dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.file_manager_dialog_common, null, false),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView tipsText = (TextView)dialog.findViewById(R.id.tip_text);
			tipsText.setText(R.string.file_manager_delete_tips);
			
			Button confirmBtn = (Button)dialog.findViewById(R.id.confirm_btn);
			Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
			confirmBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// The confirm dialog closes before the progress dialog opens.
					dialog.dismiss();
					if (ScanAndUpdateDBReceiver.isRefreshing) {
						Toast.makeText(context, R.string.file_manager_category_file_refreshing_tips, Toast.LENGTH_SHORT).show();
						
					} else {
						new DeleteProgressDialog().createDialog().show();
					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			return dialog;
		}
	}
	
	/**
	 * 删除文件。进度对话框
	 */
	private class DeleteProgressDialog {
		/**
		 * Set by the cancel button or by the dialog being cancelled. The delete loop checks it
		 * before each row, so a file already being removed still finishes.
		 */
		private boolean isCancel = false; // 是否已取消
		
		Dialog createDialog() {
			final Dialog dialog = new Dialog(activity, R.style.MenuDialog);
			dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.file_manager_dialog_progress, null, false),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			final TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title);
			final TextView progressTips = (TextView)dialog.findViewById(R.id.progress_tips);
			final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
			Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
			
			dialogTitle.setText(R.string.file_manager_deleting_tips);
			progressTips.setText(context.getString(R.string.file_manager_deleting_progress_tips, 0));
			// The bar runs from 0 to the number of checked rows; e.g. 5 checked rows give a
			// maximum of 5.
			progressBar.setMax(selectedList.size());
			
			// The work starts only once the dialog is showing, so progress has somewhere to
			// appear.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				public void onShow(DialogInterface dialog) {
					new Thread() {
						public void run() {
							if (null == dbUtil) {
								dbUtil = new FileManagerDBUtil(context);
							}
							Cursor cursor = null;
							try {
								// isInAction stays raised for the whole delete loop and is lowered
								// in finally.
								ScanAndUpdateDBReceiver.isInAction = true;// 标记操作进行中
								int count = 0;
								// The checked ids are joined with commas, as in send, e.g.
								// "3,8,15".
								StringBuffer buffer = new StringBuffer();
								for (int i = 0; i < selectedList.size(); i++) {
									if (i != 0) {
										buffer.append(",");
									}
									buffer.append(selectedList.get(i));
								}
								cursor = FileManagerDao.queryRecords(dbUtil, buffer.toString());
								// moveToNext runs before isCancel is read, so after a cancel the
								// cursor moves on one row but nothing more is deleted.
								while (null != cursor && cursor.moveToNext() && !isCancel) {
									String filename = cursor.getString(1);
									// The full path is the folder (column 2) plus "/" plus the
									// name (column 1), and the file is removed before its database
									// record.
									String filepath = cursor.getString(2) + "/" + filename;
									
									// 删除SD卡中的文件
									FileManagerUtil.removeFile(filepath);
									
									// 删除数据库中的记录
									FileManagerDao.deleteRecord(dbUtil, cursor.getInt(0));
									
									// Captured as a final value for the posted runnable; e.g. the
									// third deleted row posts 3 to the text and the bar.
									final int progress = ++count;
									handler.post(new Runnable() {
										public void run() {
											progressTips.setText(context.getString(R.string.file_manager_deleting_progress_tips, progress));
											progressBar.setProgress(progress);
										}
									});
								}
								
								// Whether the loop finished or was cancelled, edit mode ends and
								// the list reloads. The completion toast appears only when it was
								// not cancelled.
								handler.post(new Runnable() {
									public void run() {
										resetView();
										updateLayout();
										if (isCancel == false) {
											Toast.makeText(context, R.string.file_manager_delete_completed_tips, Toast.LENGTH_SHORT).show();
										}
									}
								});
								
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG, e.toString());
								
							} finally {
								FileManagerDBUtil.tryClose(cursor);
								ScanAndUpdateDBReceiver.isInAction = false;// 标记操作结束
							}
							// Reached after the loop, a cancel or an exception, so the dialog
							// always closes once the work stops.
							dialog.dismiss();
						}
					}.start();
				}
			});
			
			// Cancelling by the back key sets the same flag as the cancel button.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					isCancel = true;
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// The flag is set before cancel(), so the loop stops at its next check.
					isCancel = true;
					dialog.cancel();
				}
			});
			
			return dialog;
		}
	}
	
	/**
	 * In edit mode a tap toggles the row's id in selectedList; otherwise it opens the file, or
	 * reports that it is missing.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isEditMode) {
				// The id comes from the row's ViewHolder tag. Being an Integer, remove(fileId)
				// below removes that value rather than the element at that index.
				Integer fileId = ((ViewHolder)view.getTag()).id;
				ImageView checkIcon = (ImageView)view.findViewById(R.id.file_manager_check_icon);
				if (selectedList.contains(fileId)) {
					selectedList.remove(fileId);
					checkIcon.setImageDrawable(null);
					// Unchecking the last row brings back select-all.
					if (selectedList.size() == 0) {
						unselectAllBtn.setVisibility(View.GONE);
						selectAllBtn.setVisibility(View.VISIBLE);
					}
					
				} else {
					selectedList.add(fileId);
					checkIcon.setImageResource(R.drawable.file_manager_checked_icon);
					// When the checked count equals the adapter's row count, unselect-all is
					// offered; e.g. checking the 12th of 12 rows.
					if (selectedList.size() == ((CursorAdapter)parent.getAdapter()).getCount()) {
						selectAllBtn.setVisibility(View.GONE);
						unselectAllBtn.setVisibility(View.VISIBLE);
					}
				}
				
			} else {
				ViewHolder holder = (ViewHolder)view.getTag();
				// The file's path is checked on disk before opening; a missing file opens
				// FileNotExistDialog instead.
				File f = new File(holder.filepath);
				if (f.exists()) {
					openFile(holder);
					
				} else {
					new FileNotExistDialog().createDialog(context, holder, FileManagerCategoryFileDetailsView.this).show();
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// In edit mode it returns false, so the long press is not consumed.
			boolean result = false;
			if (isEditMode) {
				result = false;
				
			} else {
				ViewHolder holder = (ViewHolder)view.getTag();
				File f = new File(holder.filepath);
				// Outside edit mode the action popup opens only for a file that still exists; a
				// missing file gets the not-exist dialog, and the press is consumed either way.
				if (f.exists()) {
					showLongClickPopupWindow(holder);
					
				} else {
					new FileNotExistDialog().createDialog(context, holder, FileManagerCategoryFileDetailsView.this).show();
				}
				result = true;
			}
			return result;
		}
	};
}
