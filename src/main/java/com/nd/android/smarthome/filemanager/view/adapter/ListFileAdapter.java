/*
 * Binds file entries to the rows of a file list, giving each row an icon or thumbnail by file
 * type, a name, a date and a selection mark. getView fills each row on the UI thread. A thumbnail
 * not yet in ImageCache is loaded by a task on the caller's executor, and that task posts its
 * result back through handler. Each row view carries its current ViewHolder as its tag, and a
 * posted result is applied only if the tag is unchanged. While setIsScrolling(true) is in force,
 * rows use only what the cache already holds and no tasks are queued.
 */
package com.nd.android.smarthome.filemanager.view.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.cache.ImageCache;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.FileManagerSDCardView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ListFileAdapter extends ArrayAdapter<ViewHolder> {
	/**
	 * Paths of the entries the user has marked. The adapter keeps the caller's list object, so
	 * changes made there show on the next bind.
	 */
	private List<String> selectedList;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Created with the adapter, so it posts to the looper of the thread that built it. Background
	 * tasks use it to reach the row views.
	 */
	private Handler handler = new Handler();

	/**
	 * Supplied by the caller. Each uncached thumbnail adds one task to it.
	 */
	private ExecutorService executorService;

	/**
	 * Changed only through setIsScrolling. While true, getView queues no background loads.
	 */
	private boolean isScrolling;

	public ListFileAdapter(Context context, List<ViewHolder> objects,
			List<String> list, ExecutorService executorService) {
		// Resource id 0 is passed because getView inflates its own row layout and never uses the
		// default one.
		super(context, 0, objects);
		this.context = context;
		this.selectedList = list;
		this.executorService = executorService;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = getItem(position);
		// Reset on every bind. Only the theme branch sets a real type, after it has opened the
		// zip, so themeType reflects the latest bind of this holder.
		holder.themeType = ViewHolder.NOT_THEME;
		if (convertView == null) {
			// Only a null convertView is inflated. A recycled view keeps its last content until
			// the steps below overwrite it.
			convertView = mInflater.inflate(
					R.layout.file_manager_list_item, parent, false);
		}
		final ImageView imageView = (ImageView) convertView
				.findViewById(R.id.file_manager_list_item_image);
		final ImageView checkView = (ImageView) convertView
				.findViewById(R.id.file_manager_check_icon);
		final TextView nameView = (TextView) convertView
				.findViewById(R.id.file_manager_list_item_name);
		final TextView dateView = (TextView) convertView
				.findViewById(R.id.file_manager_list_item_date);
		
		// Replaced on every bind, so a recycled row view always carries the holder it currently
		// shows. A late load is shown only while the row still carries its holder.
		convertView.setTag(holder);
		final View view = convertView;
		int filetype = holder.filetype;

		// Types 1-3 are shown as framed image thumbnails
		if (filetype == FileManagerConstants.TYPE_GALLERY
				|| filetype == FileManagerConstants.TYPE_ALBUM
				|| filetype == FileManagerConstants.TYPE_WALLPAPER) {
			imageView
					.setBackgroundResource(R.drawable.file_manager_list_picture_background);
		} else {
			// Cleared for all other types, because a recycled row may still carry the picture
			// frame from an image row.
			imageView.setBackgroundDrawable(null);
		}

		if (filetype == FileManagerConstants.TYPE_GALLERY
				|| filetype == FileManagerConstants.TYPE_ALBUM
				|| filetype == FileManagerConstants.TYPE_WALLPAPER) {
			imageView.setScaleType(ScaleType.FIT_XY);
			// The cache is checked first, and a hit queues no task.
			final Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
			// While scrolling, the cached result is used as it is, even when it is null.
			if (isScrolling) {
				imageView.setImageBitmap(bm);
			} else if (bm != null) {
				imageView.setImageBitmap(bm);
			} else {
				// Cleared at once, so a recycled row shows no earlier picture while this loads.
				imageView.setImageBitmap(bm);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the executor. A failure only logs, and the row stays
							// blank.
							final Bitmap bm = ImageCache.getBitmap(
									context, holder.filepath, Uri.parse(holder.filepath),
									90, 60);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (view.getTag() == holder) {
										imageView.setImageBitmap(bm);
									}
								}
							});
						} catch (Exception e) {
							Log.e(FileManagerConstants.TAG, e.toString());
						}
					}
				});
			}
		} else if (filetype == FileManagerConstants.TYPE_MUSIC) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView
					.setImageResource(R.drawable.file_manager_music_list_icon);
		} else if (filetype == FileManagerConstants.TYPE_RING) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.file_manager_ring_list_icon);
		} else if (filetype == FileManagerConstants.TYPE_VIDEO) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			// A cached video frame gets the picture frame. The plain video icon is drawn without
			// one.
			final Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
			if (isScrolling) {
				if (bm == null) {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.file_manager_video_list_icon));
				} else {
					imageView
							.setBackgroundResource(R.drawable.file_manager_list_picture_background);
					imageView.setImageBitmap(bm);
				}
			} else {
				if (bm != null) {
					imageView
							.setBackgroundResource(R.drawable.file_manager_list_picture_background);
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.file_manager_video_list_icon));
					// The resolver is fetched on the UI thread and captured for the task, which
					// looks up a thumbnail URI from the file path.
					final ContentResolver contentResolver = context
							.getContentResolver();
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							try {
								String uri = FileManagerUtil
										.getVideoThumbnail(
												contentResolver,
												holder.filepath);
								final Bitmap bm = ImageCache.getBitmap(
										context, holder.filepath,
										Uri.parse(uri), 90, 60);
								handler.post(new Runnable() {

									@Override
									public void run() {
										// A null bitmap leaves the video icon in place.
										if (bm != null && view.getTag() == holder) {
											imageView
													.setBackgroundResource(R.drawable.file_manager_list_picture_background);
											imageView.setImageBitmap(bm);
										}
									}
								});
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG, e
										.toString());
							}
						}
					});
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_THEME) {
			final Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
			if (isScrolling) {
				if (bm == null) {
					imageView.setScaleType(ScaleType.FIT_CENTER);
					imageView
							.setImageResource(R.drawable.file_manager_theme_list_icon);
				} else {
					imageView.setScaleType(ScaleType.FIT_XY);
					imageView
							.setBackgroundResource(R.drawable.file_manager_list_picture_background);
					imageView.setImageBitmap(bm);
				}
			} else {
				// The zip is opened on the UI thread even when the preview is cached, because the
				// entry lookup decides themeType.
				try {
					final ZipFile file = new ZipFile(holder.filepath);
					// The png preview is tried first, then the jpg one. Either marks
					// SMART_HOME_THEME, and neither marks PANDA_HOME_THEME.
					ZipEntry zipEntry = file
							.getEntry("res/drawable-hdpi/theme_preview.png");
					if (zipEntry == null) {
						zipEntry = file
								.getEntry("res/drawable-hdpi/theme_preview.jpg");
					}
					final ZipEntry entry = zipEntry;
					if (entry != null) {
						holder.themeType = ViewHolder.SMART_HOME_THEME;
					} else {
						holder.themeType = ViewHolder.PANDA_HOME_THEME;
					}
					if (bm != null) {
						imageView.setScaleType(ScaleType.FIT_XY);
						imageView
								.setBackgroundResource(R.drawable.file_manager_list_picture_background);
						imageView.setImageBitmap(bm);
					} else {
						imageView.setScaleType(ScaleType.FIT_CENTER);
						imageView
								.setImageDrawable(context
										.getResources()
										.getDrawable(
												R.drawable.file_manager_theme_list_icon));
						// Only themes with a preview entry get a background decode. Others keep
						// the generic theme icon.
						if (holder.themeType == ViewHolder.SMART_HOME_THEME) {
							executorService.execute(new Runnable() {
								@Override
								public void run() {
									try {
										// Reads from the ZipFile opened in getView, after getView
										// has returned, then closes it.
										InputStream in = file
												.getInputStream(entry);
										// The whole entry is read into memory and then decoded
										// from the byte array.
										byte[] b = FileManagerUtil
												.getBytes(in);
										file.close();
										final Bitmap bitmap = BitmapFactory
												.decodeByteArray(b, 0,
														b.length);
										// Registered with ImageCache under the file path as a soft
										// reference.
										final  SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
										ImageCache.addingTrack(holder.filepath, sr);
										handler.post(new Runnable() {
											@Override
											public void run() {
												// sr.get() is null when decodeByteArray returned
												// null, and the theme icon then stays.
												if (sr != null && sr.get() != null && view.getTag() == holder) {
													imageView.setScaleType(ScaleType.FIT_XY);
													imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
													imageView.setImageBitmap(bitmap);
												}
											}
										});
									} catch (Exception e) {
										Log.e(FileManagerConstants.TAG, e
												.toString());
									}
								}
							});
						}
					}
					// A queued task closes the zip once it has read the preview.
					if (bm != null || holder.themeType != ViewHolder.SMART_HOME_THEME) {
						file.close();
					}
				} catch (Exception e) {
					// An unreadable or missing zip leaves themeType at NOT_THEME and the default
					// theme icon.
					Log.e(FileManagerConstants.TAG, e.toString());
					imageView.setScaleType(ScaleType.FIT_CENTER);
					imageView.setImageResource(R.drawable.file_manager_theme_list_icon);
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_INSTALLATION) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			final Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
			if (isScrolling) {
				if (bm == null) {
					imageView
							.setImageDrawable(context
									.getResources()
									.getDrawable(
											R.drawable.file_manager_installation_list_icon));
				} else {
					imageView.setImageBitmap(bm);
				}
			} else {
				if (bm != null) {
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(
									R.drawable.file_manager_installation_list_icon));
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// getApkLogo reads the icon from the package file, and the result
								// is registered with ImageCache in the same way as theme previews.
								final Bitmap bitmap = FileManagerUtil
										.getApkLogo(context, holder.filepath);
								final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
								ImageCache.addingTrack(holder.filepath, sr);
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (sr != null && sr.get() != null && view.getTag() == holder) {
											imageView.setImageBitmap(bitmap);
										}
									}
								});
							} catch (Exception e) {
								Log.e(FileManagerConstants.TAG, e
										.toString());
							}
						}
					});
				}
			}
		} else if (filetype == FileManagerConstants.TYPE_DOCUMENT) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView
					.setImageResource(R.drawable.file_manager_document_list_icon);
		} else if (filetype == FileManagerConstants.TYPE_ARCHIVE) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView
					.setImageResource(R.drawable.file_manager_archive_list_icon);
		} else if (filetype == FileManagerConstants.TYPE_DIRECTORY) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.file_manager_folder_icon);
		} else {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView
					.setImageResource(R.drawable.file_manager_other_list_icon);
		}
		String name = holder.filename;
		// Folders show their child count after the name
		if (filetype == FileManagerConstants.TYPE_DIRECTORY) {
			// listFiles returns null when the path is not a readable directory, which gives a
			// count of 0. For example, a folder Music with 12 entries shows "Music (12)". The
			// count runs on the UI thread on each bind and includes hidden entries.
			File[] files = new File(holder.filepath).listFiles();
			int size = 0;
			if (files == null) {
				size = 0;
			} else {
				size = files.length;
			}
			name += " " + "(" + size + ")";
		}
		nameView.setText(name);
		// lastModified is read as milliseconds since the epoch and formatted with the shared fmt
		// pattern.
		dateView.setText(FileManagerConstants.fmt.format(new Date(holder.lastModified)));
		// Edit mode is a static flag on the SD-card view, so it applies to every adapter at once.
		if (FileManagerSDCardView.isEditMode) {
			checkView.setVisibility(View.VISIBLE);
			// Selection is matched by full path rather than by position, so it survives reordering
			// of the list.
			if (selectedList.contains(holder.filepath)) {
				checkView
						.setImageResource(R.drawable.file_manager_checked_icon);
			} else {
				// The check view stays visible with no image, so unchecked rows keep its space.
				checkView.setImageDrawable(null);
			}
		} else {
			// INVISIBLE rather than GONE keeps the row layout the same in both modes.
			checkView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * A null argument fails on unboxing. The new value takes effect on later getView calls, and
	 * rows already shown are not refreshed here.
	 */
	public void setIsScrolling(Boolean b) {
		isScrolling = b;
	}

}
