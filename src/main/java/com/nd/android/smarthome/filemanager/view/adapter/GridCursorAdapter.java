/*
 * Fills grid cells from cursor rows of files, showing a thumbnail or a type icon, the file name
 * and, in edit mode, a check mark. newView attaches a ViewHolder to each cell, and bindView
 * refills it from cursor columns 0 to 6 on every bind. Thumbnails are looked up in ImageCache
 * first. On a miss, and only while not scrolling, a task on the shared executor builds one. The
 * task posts the result to the main thread through handler. setIsScrolling switches this
 * background loading off during fast scrolls.
 */
package com.nd.android.smarthome.filemanager.view.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.cache.ImageCache;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.FileManagerCategoryFileDetailsView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 栅格视图的适配器
 */
public class GridCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	/**
	 * Bound to the looper of the thread that builds the adapter. Worker tasks post view updates
	 * through it, because views may only be touched there.
	 */
	private Handler handler = new Handler();

	/**
	 * Ids of selected rows, shared with the caller and matched against cursor column 0.
	 */
	private List<Integer> selectedList;

	/**
	 * Supplied by the caller; the adapter only queues tasks on it.
	 */
	private ExecutorService executorService;

	/**
	 * While true, a cache miss starts no background task and the cell keeps its placeholder.
	 */
	private boolean isScrolling;

	public GridCursorAdapter(Activity activity, Cursor c,
			List<Integer> selectedList, ExecutorService executorService) {
		// Passing true turns on automatic requery when the content changes.
		super(activity, c, true);
		this.selectedList = selectedList;
		this.executorService = executorService;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The activity manages the cursor's lifecycle from here on.
		activity.startManagingCursor(getCursor());
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.file_manager_grid_item_image);
		final ImageView checkView = (ImageView) view
				.findViewById(R.id.file_manager_check_icon);
		TextView fileName = (TextView) view
				.findViewById(R.id.file_manager_grid_item_name);
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Expected column order: 0 id, 1 name, 2 folder, 3 type, 4 received flag, 5 last modified,
		// 6 size. For example, folder "/sdcard/DCIM" and name "a.jpg" give the path
		// "/sdcard/DCIM/a.jpg".
		holder.id = cursor.getInt(0);
		holder.filename = cursor.getString(1);
		holder.folderpath = cursor.getString(2);
		holder.filepath = holder.folderpath + "/" + holder.filename;
		// The loads below keep this path. A recycled view's holder takes the path of its next
		// bind, so a late result is shown only while the two still match.
		final String filepath = holder.filepath;
		holder.filetype = cursor.getInt(3);
		// Any casing of "true" counts as true; null or any other text gives false.
		holder.isBluetoothReceived = "true".equalsIgnoreCase(cursor
				.getString(4));
		holder.lastModified = cursor.getLong(5);
		holder.size = cursor.getLong(6);
		// Reset on every bind because holders are reused; only the theme branch below changes it.
		holder.themeType = ViewHolder.NOT_THEME;
		// set the picture background
		int filetype = holder.filetype;
		// Picture types get the framed background, and others clear it, since a recycled cell may
		// still carry it.
		if (filetype == FileManagerConstants.TYPE_GALLERY || filetype == FileManagerConstants.TYPE_ALBUM || filetype == FileManagerConstants.TYPE_WALLPAPER) {
			imageView
					.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
		} else {
			imageView.setBackgroundDrawable(null);
		}
		// set image
		if (filetype == FileManagerConstants.TYPE_GALLERY || filetype == FileManagerConstants.TYPE_ALBUM || filetype == FileManagerConstants.TYPE_WALLPAPER) {
			imageView.setScaleType(ScaleType.FIT_XY);
			final Bitmap bm = ImageCache.getBitmap(context,
					holder.filepath);
			// While scrolling, a cache miss leaves the cell without an image rather than showing
			// an icon.
			if (isScrolling) {
				imageView.setImageBitmap(bm);
			} else {
				if (bm != null) {
					imageView.setImageBitmap(bm);
				} else {
					// Cleared at once, so a recycled view shows no earlier picture while this loads.
					imageView.setImageBitmap(bm);
					// Size passed to the cache loader for the decoded thumbnail.
					final int customWidth = 90;
					final int customHeight = 60;
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							try {
								// The file path serves as both the cache key and the image Uri.
								final Bitmap bm = ImageCache.getBitmap(
										context, filepath, 
											Uri.parse(filepath),
										customWidth, customHeight);
								handler.post(new Runnable() {

									@Override
									public void run() {
										// Unlike the other branches, a null result is also applied
										// here, which leaves the cell empty.
										if (filepath.equals(holder.filepath)) {
											imageView.setImageBitmap(bm);
										}
									}

								});
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG,
										e.toString());
							}
						}

					});
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_MUSIC) {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView
					.setImageResource(R.drawable.file_manager_music_grid_icon);
		} else if (filetype == FileManagerConstants.TYPE_RING) {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.file_manager_ring_grid_icon);
		} else if (filetype == FileManagerConstants.TYPE_VIDEO) {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			final Bitmap bm = ImageCache.getBitmap(context,
					holder.filepath);
			// While scrolling, a miss shows the video icon and a hit shows the framed thumbnail.
			if (isScrolling) {
				if (bm == null) {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.file_manager_video_grid_icon));
				} else {
					imageView
							.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
					imageView.setImageBitmap(bm);
				}
			} else {
				if (bm != null) {
					imageView
							.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.file_manager_video_grid_icon));
					final ContentResolver contentResolver = context
							.getContentResolver();
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							try {
								// The thumbnail path is looked up through the content resolver,
								// and that image is loaded at 90x60 under the video's own path.
								String path = FileManagerUtil
										.getVideoThumbnail(contentResolver,
												filepath);
								final Bitmap bm = ImageCache.getBitmap(context, 
										filepath, Uri.parse(path),90,60);
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The icon is replaced only when a bitmap was actually
										// produced.
										if (bm != null && filepath.equals(holder.filepath)) {
											imageView
													.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
											imageView.setImageBitmap(bm);
										}
									}

								});
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG,
										e.toString());
							}
						}

					});
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_THEME) {
			final Bitmap bm = ImageCache.getBitmap(context,
					holder.filepath);
			// While scrolling, the theme package is never opened; a cached preview or the theme
			// icon is shown.
			if (isScrolling) {
				if (bm != null) {
					imageView.setScaleType(ScaleType.FIT_XY);
					imageView
							.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
					imageView.setImageBitmap(bm);
				} else {
					imageView.setScaleType(ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.file_manager_theme_grid_icon);
				}
			} else {
				try {
					// The package is opened on the calling thread on every non-scrolling bind,
					// even on a cache hit, to decide the theme type.
					final ZipFile file = new ZipFile(holder.filepath);
					// The PNG preview entry is tried first, then the JPG one.
					ZipEntry zipEntry = file
							.getEntry("res/drawable-hdpi/theme_preview.png");
					if (zipEntry == null) {
						zipEntry = file
								.getEntry("res/drawable-hdpi/theme_preview.jpg");
					}
					final ZipEntry entry = zipEntry;
					// 0: 带预览图的主题, 1: 无预览图的主题
					if (entry != null) {
						holder.themeType = ViewHolder.SMART_HOME_THEME;
					} else {
						holder.themeType = ViewHolder.PANDA_HOME_THEME;
					}
					if (bm != null) {
						imageView.setScaleType(ScaleType.FIT_XY);
						imageView
								.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
						imageView.setImageBitmap(bm);
					} else {
						imageView.setScaleType(ScaleType.CENTER_INSIDE);
						imageView.setImageDrawable(context.getResources()
								.getDrawable(
										R.drawable.file_manager_theme_grid_icon));
						// Only a theme with a preview entry gets a background task; others keep
						// the theme icon.
						if (holder.themeType == ViewHolder.SMART_HOME_THEME) {
							executorService.execute(new Runnable() {

								@Override
								public void run() {
									try {
										// The task reads the whole entry into memory and closes
										// the package before decoding.
										InputStream in = file
												.getInputStream(entry);
										byte[] b = FileManagerUtil
												.getBytes(in);
										file.close();
										final Bitmap bitmap = BitmapFactory
												.decodeByteArray(b, 0,
														b.length);
										// The result is registered with ImageCache under the file
										// path.
										final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(
												bitmap);
										ImageCache.addingTrack(filepath, sr);
										handler.post(new Runnable() {

											@Override
											public void run() {
												// If decoding produced no bitmap, the cell keeps the
												// theme icon.
												if (sr != null
														&& sr.get() != null
														&& filepath.equals(holder.filepath)) {
													imageView
															.setScaleType(ScaleType.FIT_XY);
													imageView
															.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
													imageView
															.setImageBitmap(bitmap);
												}
											}

										});
									} catch (Exception e) {
										Log.e(FileManagerConstants.TAG,
												e.toString());
									}
								}

							});
						}
					}
					// A queued task closes the package once it has read the preview.
					if (bm != null || holder.themeType != ViewHolder.SMART_HOME_THEME) {
						file.close();
					}
				} catch (Exception e) {
					Log.e(FileManagerConstants.TAG, e.toString());
					imageView.setScaleType(ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.file_manager_theme_grid_icon);
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_INSTALLATION) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			final Bitmap bm = ImageCache.getBitmap(context,
					holder.filepath);
			if (isScrolling) {
				if (bm != null) {
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(
									R.drawable.file_manager_installation_grid_icon));
				}
			} else {
				if (bm != null) {
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(
									R.drawable.file_manager_installation_grid_icon));
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							try {
								// The task builds the icon from the package file at this path and
								// registers it with the cache, as the theme branch does.
								final Bitmap bitmap = FileManagerUtil
										.getApkLogo(context,
												filepath);
								final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(
										bitmap);
								ImageCache.addingTrack(filepath, sr);
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (sr != null && sr.get() != null && filepath.equals(holder.filepath)) {
											imageView.setImageBitmap(bitmap);
										}
									}

								});
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG,
										e.toString());
							}
						}

					});
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_DOCUMENT) {
			// Document, archive and other files get fixed icons and need no loading.
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView
					.setImageResource(R.drawable.file_manager_document_grid_icon);
		} else if (filetype == FileManagerConstants.TYPE_ARCHIVE) {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView
					.setImageResource(R.drawable.file_manager_archive_grid_icon);
		} else {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.file_manager_other_grid_icon);
		}

		fileName.setText(holder.filename);

		// isEditMode is a static flag on the details view, shared by every adapter. In edit mode
		// every cell shows the check area, with the checked icon only for ids in selectedList.
		if (FileManagerCategoryFileDetailsView.isEditMode) {
			checkView.setVisibility(View.VISIBLE);
			if (selectedList.contains(holder.id)) {
				checkView.setImageResource(R.drawable.file_manager_checked_icon);
			} else {
				checkView.setImageDrawable(null);
			}
		} else {
			// INVISIBLE keeps the check area's space, so cells stay the same size in and out of
			// edit mode.
			checkView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
		View view = mInflater.inflate(R.layout.file_manager_grid_item,
				viewgroup, false);
		// bindView reads the holder from the tag, so every view it binds must have been created
		// here.
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		return view;
	}

	/**
	 * isScrolling must not be null, since it is unboxed into the field. The change affects later
	 * binds only; cells already on screen are not rebound here.
	 */
	public void setIsScrolling(Boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

}
