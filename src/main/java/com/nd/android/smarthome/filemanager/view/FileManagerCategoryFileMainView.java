/*
 * Shows a file manager's category home screen: SD card total and free space with a used-space
 * gauge, a collapsible list of per-category sizes, and a tile per category with its file count.
 * onFinishInflate binds the child views, wires the listeners and calls updateLayout. updateLayout
 * reads the card's memory on the calling thread, then queries sizes and counts from the database
 * on a worker thread and posts them back through handler. Taps on a tile or a list row are refused
 * with a toast while ScanAndUpdateDBReceiver.isRefreshing is set or no SD card is present.
 * Otherwise this view hides itself and shows the details or favorites view, which setDetailsView
 * and setFavoritesView must supply first; updateTips and the menu-key popup handle scanning and
 * refresh.
 */
package com.nd.android.smarthome.filemanager.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.MemoryAdapter;
import com.nd.android.smarthome.filemanager.view.adapter.MemoryHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener for every category tile and implements updateLayout and resetView
 * from FileManagerViewInterface.
 */
public class FileManagerCategoryFileMainView extends RelativeLayout implements
		FileManagerViewInterface, View.OnClickListener {
	/**
	 * One details view is shared by all categories and switched with setType. It is null until
	 * setDetailsView runs, and showDetailsView and updateTips dereference it.
	 */
	private FileManagerCategoryFileDetailsView detailsView;
	/**
	 * An SD card browser that showFavoritesView switches into favorites mode. It is null until
	 * setFavoritesView runs.
	 */
	private FileManagerSDCardView favoritesView;
	/**
	 * Created lazily inside the worker's lock on the first run, closed at the end of every run,
	 * and the same instance is kept for the next run.
	 */
	private FileManagerDBUtil dbUtil;
	/**
	 * Created on the first posted result and attached to memoryDetailsLayout; later posts only
	 * notify it.
	 */
	private MemoryAdapter memoryAdapter;
	private Context context;
	/**
	 * Built once, on the first showMenu call, and reused afterwards.
	 */
	private PopupWindow menuWindow;
	/**
	 * Backing list of the size rows, shared by reference with memoryAdapter.
	 */
	private List<MemoryHolder> memoryList = new ArrayList<MemoryHolder>();
	/**
	 * Created when the view is constructed, so posts run on the constructing thread's looper. The
	 * worker in updateLayout uses it to hand results to the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Stores the context that later toasts, string lookups and the database helper use. Child
	 * views are not touched here because they exist only after inflation.
	 */
	public FileManagerCategoryFileMainView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Constructor used when the view is inflated from XML; the child lookups happen later, in
	 * onFinishInflate.
	 */
	public FileManagerCategoryFileMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Handles taps on a size row with the same refresh and SD card guards as onClick. The row is
	 * matched by its title_id, not by position, because the rows are sorted by size and their
	 * order changes between loads. Only the ten categories that have size rows are mapped, and a
	 * title_id with no match does nothing.
	 */
	private AdapterView.OnItemClickListener onMemoryDetailsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (ScanAndUpdateDBReceiver.isRefreshing) {
				Toast.makeText(context,
						R.string.file_manager_category_file_refreshing_tips,
						Toast.LENGTH_SHORT).show();
			} else if (!FileManagerUtil.isSdCardExsited()) {
				Toast.makeText(context,
						R.string.file_manager_sdcard_not_exist_tips,
						Toast.LENGTH_SHORT).show();
			} else {
				// The adapter's item comes from memoryList, so it is the row in its sorted order.
				MemoryHolder memoryHolder = (MemoryHolder) parent.getAdapter()
						.getItem(position);
				if (memoryHolder.title_id == R.string.file_manager_category_file_gallery) {
					showDetailsView(FileManagerConstants.TYPE_GALLERY);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_album) {
					showDetailsView(FileManagerConstants.TYPE_ALBUM);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_wallpaper) {
					showDetailsView(FileManagerConstants.TYPE_WALLPAPER);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_music) {
					showDetailsView(FileManagerConstants.TYPE_MUSIC);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_ring) {
					showDetailsView(FileManagerConstants.TYPE_RING);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_video) {
					showDetailsView(FileManagerConstants.TYPE_VIDEO);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_theme) {
					showDetailsView(FileManagerConstants.TYPE_THEME);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_installation) {
					showDetailsView(FileManagerConstants.TYPE_INSTALLATION);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_document) {
					showDetailsView(FileManagerConstants.TYPE_DOCUMENT);
				} else if (memoryHolder.title_id == R.string.file_manager_category_file_archive) {
					showDetailsView(FileManagerConstants.TYPE_ARCHIVE);
				}
			}
		}
	};

	/**
	 * Toggles the size list under the memory block. Opening is refused while a scan runs or
	 * without an SD card, but closing is always allowed. The button icon switches between show and
	 * hide images to match.
	 */
	private View.OnClickListener showMemoryDetailsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isShown is false when this list or any ancestor is not visible, so a hidden parent
			// also counts as closed.
			if (!memoryDetailsLayout.isShown()) {
				if (ScanAndUpdateDBReceiver.isRefreshing) {
					Toast.makeText(context,
							R.string.file_manager_category_file_refreshing_tips,
							Toast.LENGTH_SHORT).show();
				} else if (!FileManagerUtil.isSdCardExsited()) {
					Toast.makeText(context,
							R.string.file_manager_sdcard_not_exist_tips,
							Toast.LENGTH_SHORT).show();
				} else {
					showMemoryDetailsBtn
							.setImageResource(R.drawable.file_manager_category_file_memory_details_hide);
					// The list is made visible before push_down_in starts, so the animation plays
					// on a view that is drawn.
					memoryDetailsLayout.setVisibility(VISIBLE);
					memoryDetailsLayout.startAnimation(AnimationUtils
							.loadAnimation(getContext(), R.anim.push_down_in));
				}
			} else {
				showMemoryDetailsBtn
						.setImageResource(R.drawable.file_manager_category_file_memory_details_show);
				// The list is set to GONE first and then push_up_out is started on it.
				memoryDetailsLayout.setVisibility(GONE);
				memoryDetailsLayout.startAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.push_up_out));
			}
		}
	};

	/**
	 * Banner shown while a scan runs; updateTips shows it and hides it.
	 */
	private ViewGroup tipsLayout;
	private TextView tipsTextView;
	private ViewGroup memoryLayout;
	private TextView memoryTotalText;
	private TextView memoryAvailableText;
	/**
	 * Gauge that receives the used share of the card, from 0 to 1.
	 */
	private MemoryImageView totalMemoryPercentImage;
	private ImageView showMemoryDetailsBtn;
	/**
	 * Holds one row per sized category, filled from memoryList.
	 */
	private ListView memoryDetailsLayout;
	/**
	 * Each category tile has a container, an icon and a count label. The container and the icon
	 * both route to onClick, so tapping either one opens the same category.
	 */
	private ViewGroup galleryLayout;
	private ViewGroup albumLayout;
	private ViewGroup wallpaperLayout;
	private ViewGroup musicLayout;
	private ViewGroup ringLayout;
	private ViewGroup videoLayout;
	private ViewGroup themeLayout;
	private ViewGroup installationLayout;
	private ViewGroup documentLayout;
	private ViewGroup bluetoothLayout;
	private ViewGroup archiveLayout;
	private ViewGroup favoritesLayout;
	/**
	 * Tile icons, wired to onClick next to their containers.
	 */
	private ImageView galleryImageBtn;
	private ImageView albumImageBtn;
	private ImageView wallpaperImageBtn;
	private ImageView musicImageBtn;
	private ImageView ringImageBtn;
	private ImageView videoImageBtn;
	private ImageView themeImageBtn;
	private ImageView installationImageBtn;
	private ImageView documentImageBtn;
	private ImageView bluetoothImageBtn;
	private ImageView archiveImageBtn;
	private ImageView favoritesImageBtn;
	/**
	 * Count labels that the worker's post fills as "(n)".
	 */
	private TextView galleryCountText;
	private TextView albumCountText;
	private TextView wallpaperCountText;
	private TextView musicCountText;
	private TextView ringCountText;
	private TextView videoCountText;
	private TextView themeCountText;
	private TextView installationCountText;
	private TextView documentCountText;
	private TextView bluetoothCountText;
	private TextView archiveCountText;
	private TextView favoritesCountText;

	/**
	 * Runs after the XML children exist, so every lookup below can find its view. A missing id
	 * would leave a field null, and the listener calls further down would then throw.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tipsLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_tips);
		tipsTextView = (TextView) findViewById(R.id.file_manager_category_file_tips_text);
		memoryLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_memory);
		memoryTotalText = (TextView) findViewById(R.id.file_manager_category_file_memory_total_info);
		memoryAvailableText = (TextView) findViewById(R.id.file_manager_category_file_memory_available_info);
		totalMemoryPercentImage = (MemoryImageView) findViewById(R.id.file_manager_category_file_memory_percent_image);
		showMemoryDetailsBtn = (ImageView) findViewById(R.id.file_manager_category_file_memory_details_btn);
		memoryDetailsLayout = (ListView) findViewById(R.id.file_manager_category_file_memory_details_list);
		galleryLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_gallery_layout);
		albumLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_album_layout);
		wallpaperLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_wallpaper_layout);
		musicLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_music_layout);
		ringLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_ring_layout);
		videoLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_video_layout);
		themeLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_theme_layout);
		installationLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_installation_layout);
		documentLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_document_layout);
		bluetoothLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_bluetooth_layout);
		archiveLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_archive_layout);
		favoritesLayout = (ViewGroup) findViewById(R.id.file_manager_category_file_favorites_layout);
		galleryImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_gallery);
		albumImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_album);
		wallpaperImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_wallpaper);
		musicImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_music);
		ringImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_ring);
		videoImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_video);
		themeImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_theme);
		installationImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_installation);
		documentImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_document);
		bluetoothImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_bluetooth);
		archiveImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_archive);
		favoritesImageBtn = (ImageView) findViewById(R.id.file_manager_category_file_favorites);
		galleryCountText = (TextView) findViewById(R.id.file_manager_category_file_gallery_count_text);
		albumCountText = (TextView) findViewById(R.id.file_manager_category_file_album_count_text);
		wallpaperCountText = (TextView) findViewById(R.id.file_manager_category_file_wallpaper_count_text);
		musicCountText = (TextView) findViewById(R.id.file_manager_category_file_music_count_text);
		ringCountText = (TextView) findViewById(R.id.file_manager_category_file_ring_count_text);
		videoCountText = (TextView) findViewById(R.id.file_manager_category_file_video_count_text);
		themeCountText = (TextView) findViewById(R.id.file_manager_category_file_theme_count_text);
		installationCountText = (TextView) findViewById(R.id.file_manager_category_file_installation_count_text);
		documentCountText = (TextView) findViewById(R.id.file_manager_category_file_document_count_text);
		bluetoothCountText = (TextView) findViewById(R.id.file_manager_category_file_bluetooth_count_text);
		archiveCountText = (TextView) findViewById(R.id.file_manager_category_file_archive_count_text);
		favoritesCountText = (TextView) findViewById(R.id.file_manager_category_file_favorites_count_text);

		// Listeners are attached only after all lookups, since each one needs a bound field.
		showMemoryDetailsBtn.setOnClickListener(showMemoryDetailsListener);
		memoryDetailsLayout
				.setOnItemClickListener(onMemoryDetailsItemClickListener);
		galleryLayout.setOnClickListener(this);
		albumLayout.setOnClickListener(this);
		wallpaperLayout.setOnClickListener(this);
		musicLayout.setOnClickListener(this);
		ringLayout.setOnClickListener(this);
		videoLayout.setOnClickListener(this);
		themeLayout.setOnClickListener(this);
		installationLayout.setOnClickListener(this);
		documentLayout.setOnClickListener(this);
		bluetoothLayout.setOnClickListener(this);
		archiveLayout.setOnClickListener(this);
		favoritesLayout.setOnClickListener(this);
		galleryImageBtn.setOnClickListener(this);
		albumImageBtn.setOnClickListener(this);
		wallpaperImageBtn.setOnClickListener(this);
		musicImageBtn.setOnClickListener(this);
		ringImageBtn.setOnClickListener(this);
		videoImageBtn.setOnClickListener(this);
		themeImageBtn.setOnClickListener(this);
		installationImageBtn.setOnClickListener(this);
		documentImageBtn.setOnClickListener(this);
		bluetoothImageBtn.setOnClickListener(this);
		archiveImageBtn.setOnClickListener(this);
		favoritesImageBtn.setOnClickListener(this);
		// Starts the first load. With no SD card this only shows a toast and leaves the labels as
		// they were inflated.
		updateLayout();
		// Raises the memory block above its siblings in this RelativeLayout's drawing order.
		memoryLayout.bringToFront();
	}

	/**
	 * Hides this whole screen and collapses the size list without animation, resetting the button
	 * icon, so the screen comes back collapsed. The shared details view is then given the new
	 * type, made visible, reset and reloaded, in that order.
	 */
	public void showDetailsView(int type) {
		setVisibility(View.GONE);
		showMemoryDetailsBtn
				.setImageResource(R.drawable.file_manager_category_file_memory_details_show);
		memoryDetailsLayout.setVisibility(GONE);
		detailsView.setType(type);
		detailsView.setVisibility(VISIBLE);
		detailsView.resetView();
		detailsView.updateLayout();
	}

	/**
	 * Same hand-off as showDetailsView, but to the SD card view with favorites mode switched on.
	 */
	public void showFavoritesView() {
		setVisibility(View.GONE);
		showMemoryDetailsBtn
				.setImageResource(R.drawable.file_manager_category_file_memory_details_show);
		memoryDetailsLayout.setVisibility(GONE);
		favoritesView.setIsFavorites(true);
		favoritesView.setVisibility(VISIBLE);
		favoritesView.resetView();
		favoritesView.updateLayout();
	}

	/**
	 * Dispatches a tile tap by view identity after the refresh and SD card guards. Bluetooth maps
	 * to TYPE_BLUETOOTH_RECEIVED and favorites to showFavoritesView; neither category has a size
	 * row. A view that matches no tile does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (ScanAndUpdateDBReceiver.isRefreshing) {
			Toast.makeText(context,
					R.string.file_manager_category_file_refreshing_tips,
					Toast.LENGTH_SHORT).show();
		} else if (!FileManagerUtil.isSdCardExsited()) {
			Toast.makeText(context, R.string.file_manager_sdcard_not_exist_tips,
					Toast.LENGTH_SHORT).show();
		} else {
			if (v == galleryImageBtn || v == galleryLayout) {
				showDetailsView(FileManagerConstants.TYPE_GALLERY);
			} else if (v == albumImageBtn || v == albumLayout) {
				showDetailsView(FileManagerConstants.TYPE_ALBUM);
			} else if (v == wallpaperImageBtn || v == wallpaperLayout) {
				showDetailsView(FileManagerConstants.TYPE_WALLPAPER);
			} else if (v == musicImageBtn || v == musicLayout) {
				showDetailsView(FileManagerConstants.TYPE_MUSIC);
			} else if (v == ringImageBtn || v == ringLayout) {
				showDetailsView(FileManagerConstants.TYPE_RING);
			} else if (v == videoImageBtn || v == videoLayout) {
				showDetailsView(FileManagerConstants.TYPE_VIDEO);
			} else if (v == themeImageBtn || v == themeLayout) {
				showDetailsView(FileManagerConstants.TYPE_THEME);
			} else if (v == installationImageBtn || v == installationLayout) {
				showDetailsView(FileManagerConstants.TYPE_INSTALLATION);
			} else if (v == documentImageBtn || v == documentLayout) {
				showDetailsView(FileManagerConstants.TYPE_DOCUMENT);
			} else if (v == bluetoothImageBtn || v == bluetoothLayout) {
				showDetailsView(FileManagerConstants.TYPE_BLUETOOTH_RECEIVED);
			} else if (v == archiveImageBtn || v == archiveLayout) {
				showDetailsView(FileManagerConstants.TYPE_ARCHIVE);
			} else if (v == favoritesImageBtn || v == favoritesLayout) {
				showFavoritesView();
			}
		}
	}

	/**
	 * Must be called before any tap or updateTips, because those use the field without a null
	 * check.
	 */
	public void setDetailsView(FileManagerCategoryFileDetailsView detailsView) {
		this.detailsView = detailsView;
	}

	/**
	 * Must be called before a favorites tap or updateTips, which use the field without a null
	 * check.
	 */
	public void setFavoritesView(FileManagerSDCardView favoritesView) {
		this.favoritesView = favoritesView;
	}

	/**
	 * With no SD card this only shows a toast, and the labels and counts keep their previous
	 * values. Otherwise the memory texts and the gauge are set right away, and the category data
	 * loads in the background.
	 */
	@Override
	public void updateLayout() {
		if (!FileManagerUtil.isSdCardExsited()) {
			Toast.makeText(context, R.string.file_manager_sdcard_not_exist_tips,
					Toast.LENGTH_SHORT).show();
		} else {
			// Index 0 is the card's total and index 1 its available space, in the unit
			// getMemorySizeString formats. The worker uses the total to compute each category's
			// share.
			long[] memoryInfo = FileManagerUtil.getSDCardMemoryInfo();
			String totalMemory = FileManagerUtil
					.getMemorySizeString(memoryInfo[0]);
			String availableMemory = FileManagerUtil
					.getMemorySizeString(memoryInfo[1]);
			memoryTotalText.setText(context.getString(
					R.string.file_manager_category_file_memory_total_info,
					totalMemory));
			memoryAvailableText
					.setText(context
							.getString(
									R.string.file_manager_category_file_memory_available_info,
									availableMemory));
			// Used share = (total − available) / total; for example, a total of 8000 with 2000
			// available gives 6000 / 8000 = 0.75. The multiplication by 1.0f makes this float
			// division, so a total of 0 yields NaN or Infinity instead of throwing.
			totalMemoryPercentImage.setPercent(((memoryInfo[0] - memoryInfo[1])
					* 1.0f) / memoryInfo[0]);
			// Each call starts a fresh thread. Runs queue on the lock below rather than
			// overlapping, and each one posts its own result.
			new Thread() {
				@Override
				public void run() {
					// Runs one at a time, so one run's close can't cut off another's queries and
					// the latest run posts last.
					synchronized (FileManagerCategoryFileMainView.this) {
					// First run creates the helper. Later runs reuse the same object after the
					// previous run's close.
					if (dbUtil == null) {
						dbUtil = new FileManagerDBUtil(context);
					}
					try {
						// Sizes are queried for the ten categories that get a size row. Bluetooth
						// and favorites have no size query.
						final long galleryFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_GALLERY);
						final long albumFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_ALBUM);
						final long wallpaperFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_WALLPAPER);
						final long musicFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_MUSIC);
						final long ringFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_RING);
						final long videoFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_VIDEO);
						final long themeFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_THEME);
						final long installationFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_INSTALLATION);
						final long documentFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_DOCUMENT);
						final long archiveFilesSize = FileManagerDao
								.getFilesSize(dbUtil, FileManagerConstants.TYPE_ARCHIVE);
						// The rows are built in a list of their own. The adapter holds memoryList,
						// which only the UI thread refills, in the post below.
						final List<MemoryHolder> sizeList = new ArrayList<MemoryHolder>();
						// Every row carries an icon, a title resource that the row click matches
						// on, a size and a share of the card's total.
						MemoryHolder memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_gallery;
						memoryHolder.title_id = R.string.file_manager_category_file_gallery;
						memoryHolder.size = galleryFilesSize;
						// Share = size / total as a float; for example, 500 of a total of 8000
						// gives 0.0625.
						memoryHolder.percent = (galleryFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_album;
						memoryHolder.title_id = R.string.file_manager_category_file_album;
						memoryHolder.size = albumFilesSize;
						memoryHolder.percent = (albumFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_wallpaper;
						memoryHolder.title_id = R.string.file_manager_category_file_wallpaper;
						memoryHolder.size = wallpaperFilesSize;
						memoryHolder.percent = (wallpaperFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_music;
						memoryHolder.title_id = R.string.file_manager_category_file_music;
						memoryHolder.size = musicFilesSize;
						memoryHolder.percent = (musicFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_ring;
						memoryHolder.title_id = R.string.file_manager_category_file_ring;
						memoryHolder.size = ringFilesSize;
						memoryHolder.percent = (ringFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_video;
						memoryHolder.title_id = R.string.file_manager_category_file_video;
						memoryHolder.size = videoFilesSize;
						memoryHolder.percent = (videoFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_theme;
						memoryHolder.title_id = R.string.file_manager_category_file_theme;
						memoryHolder.size = themeFilesSize;
						memoryHolder.percent = (themeFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_installation;
						memoryHolder.title_id = R.string.file_manager_category_file_installation;
						memoryHolder.size = installationFilesSize;
						memoryHolder.percent = (installationFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_document;
						memoryHolder.title_id = R.string.file_manager_category_file_document;
						memoryHolder.size = documentFilesSize;
						memoryHolder.percent = (documentFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						memoryHolder = new MemoryHolder();
						memoryHolder.image_id = R.drawable.file_manager_category_archive;
						memoryHolder.title_id = R.string.file_manager_category_file_archive;
						memoryHolder.size = archiveFilesSize;
						memoryHolder.percent = (archiveFilesSize * 1.0f)
								/ memoryInfo[0];
						sizeList.add(memoryHolder);
						// Rows are ordered with FileManagerUtil's comparator before being posted.
						// Row position therefore does not identify a category, which is why the
						// row click checks title_id.
						Collections.sort(sizeList,
								FileManagerUtil.MEMORY_SIZE_INVERSE_COMPARATOR);
						// Twelve counts are queried, one for each tile. Bluetooth and favorites
						// use their own DAO methods instead of getFilesCount.
						final long galleryFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_GALLERY);
						final long albumFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_ALBUM);
						final long wallpaperFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_WALLPAPER);
						final long musicFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_MUSIC);
						final long ringFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_RING);
						final long videoFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_VIDEO);
						final long themeFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_THEME);
						final long installationFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_INSTALLATION);
						final long documentFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_DOCUMENT);
						final long bluetoothFilesCount = FileManagerDao
								.getBluetoothFilesCount(dbUtil);

						final long archiveFilesCount = FileManagerDao
								.getFilesCount(dbUtil, FileManagerConstants.TYPE_ARCHIVE);
						final long favoritesFilesCount = FileManagerDao
								.getFavoritesFilesCount(dbUtil);
						// All view writes happen in this posted runnable on the handler's thread.
						// The worker passes data only through the final locals it captured.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The adapter holds this same list instance. It is cleared and
								// refilled in place, so it must not be reassigned.
								memoryList.clear();
								memoryList.addAll(sizeList);
								// The first post creates the adapter over memoryList and attaches
								// it. Later posts refill the same list and only notify.
								if (memoryAdapter == null) {
									memoryAdapter = new MemoryAdapter(context,
											memoryList);
									memoryDetailsLayout
											.setAdapter(memoryAdapter);
								} else {
									memoryAdapter.notifyDataSetChanged();
								}
								// Each count is shown in parentheses; for example, a count of 12
								// shows as "(12)".
								galleryCountText.setText("(" + galleryFilesCount
										+ ")");
								albumCountText.setText("(" + albumFilesCount
										+ ")");
								wallpaperCountText.setText("("
										+ wallpaperFilesCount + ")");
								musicCountText.setText("(" + musicFilesCount
										+ ")");
								ringCountText
										.setText("(" + ringFilesCount + ")");
								videoCountText
										.setText("(" + videoFilesCount + ")");
								themeCountText
										.setText("(" + themeFilesCount + ")");
								installationCountText.setText("("
										+ installationFilesCount + ")");
								documentCountText
										.setText("(" + documentFilesCount + ")");
								bluetoothCountText.setText("("
										+ bluetoothFilesCount + ")");
								archiveCountText
										.setText("(" + archiveFilesCount + ")");
								favoritesCountText
										.setText("(" + favoritesFilesCount
												+ ")");
							}
						});
					} catch (Exception ex) {
						// A failure in any query skips the post, so the screen keeps the previous
						// run's rows and counts.
						Log.e(FileManagerConstants.TAG, ex.toString());
					} finally {
						// Runs on success and on failure, so the helper is closed after every
						// load. The instance itself stays in dbUtil.
						if (dbUtil != null) {
							dbUtil.close();
						}
					}
					}
				}
			}.start();
		}
	}

	/**
	 * Called with a scan broadcast. When no scan is running, it hides the banner, shows a
	 * completion toast and reloads only if the intent carries isRefreshLayout set to true; a null
	 * intent skips the reload. While a scan runs, it returns to this screen and shows the banner
	 * with the intent's file count.
	 */
	public void updateTips(Intent intent) {
		if (!ScanAndUpdateDBReceiver.isRefreshing) {
			tipsLayout.setVisibility(GONE);
			Toast.makeText(context,
					R.string.file_manager_category_file_refresh_completed_tips,
					Toast.LENGTH_SHORT).show();
			if (intent != null) {
				boolean isRefreshLayout = intent.getBooleanExtra(
						"isRefreshLayout", false);
				if (isRefreshLayout) {
					updateLayout();
				}
			}
		} else {
			// If the user is on the details or favorites screen, that view's own back method is
			// called first.
			if (detailsView.isShown()) {
				detailsView.back();
			} else if (favoritesView.isShown()) {
				favoritesView.backToMain();
			}
			tipsLayout.setVisibility(VISIBLE);
			// The file count defaults to 0 when the extra is absent.
			long fileCount = intent
					.getLongExtra("fileCount", 0);
			tipsTextView
					.setText(context
							.getString(
									R.string.file_manager_category_file_scan_tips,
									fileCount));
		}
	}

	/**
	 * Collapses the size list and resets its button icon without animation, and only when the list
	 * is actually showing.
	 */
	@Override
	public void resetView() {
		if (memoryDetailsLayout.isShown()) {
			showMemoryDetailsBtn
					.setImageResource(R.drawable.file_manager_category_file_memory_details_show);
			memoryDetailsLayout.setVisibility(GONE);
		}
	}

	/**
	 * Builds the popup on the first call, then toggles it: a call while it is showing dismisses
	 * it. Its refresh button dismisses the popup, collapses the size list with animation if it is
	 * open, and asks FileManagerUtil to refresh the data.
	 */
	public void showMenu() {
		if (menuWindow == null) {
			final View layout = View.inflate(context,
					R.layout.file_manager_category_file_main_menu, null);
			menuWindow = new PopupWindow(layout,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView refresh_data_btn = (TextView) layout
					.findViewById(R.id.refresh_data_btn);
			refresh_data_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuWindow.dismiss();
					if (memoryDetailsLayout.isShown()) {
						showMemoryDetailsBtn
								.setImageResource(R.drawable.file_manager_category_file_memory_details_show);
						memoryDetailsLayout.setVisibility(GONE);
						memoryDetailsLayout
								.startAnimation(AnimationUtils.loadAnimation(
										getContext(), R.anim.push_up_out));
					}
					FileManagerUtil.refreshData(context);
				}
			});
			// The popup content is made focusable, so its key listener receives keys while the
			// focusable popup has focus.
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			// Every key falls through to default handling, because the listener always returns
			// false.
			layout.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						// Only the key-down of MENU dismisses the popup. The key-up still reaches
						// the focus request below.
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& menuWindow != null
								&& menuWindow.isShowing()) {
							menuWindow.dismiss();
						}
						// falls through: the menu key also moves focus to the refresh button
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						layout.findViewById(R.id.refresh_data_btn)
								.requestFocus();
						break;
					default:
						break;
					}
					return false;
				}
			});
		}
		// Background, focus, outside-touch and animation style are set again before each show.
		if (!menuWindow.isShowing()) {
			menuWindow.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.file_manager_menu_background));
			menuWindow.setFocusable(true);
			menuWindow.setOutsideTouchable(true);
			menuWindow.setAnimationStyle(R.style.PopupAnimation);
			// Anchored to this view's window at the bottom, horizontally centered, with no offset.
			menuWindow.showAtLocation(this, Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			menuWindow.dismiss();
		}
	}

	/**
	 * The MENU key toggles the popup only while this screen is shown, and the event is consumed.
	 * Other keys, or MENU while the screen is hidden, go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isShown() && keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
