/*
 * Binds file items into grid cells. Each getView call picks an icon or thumbnail by the item's
 * file type, fills in the name, and shows a check mark in edit mode. Cached bitmaps are shown at
 * once. A cache miss for a picture, video, theme package or installation package starts a task on
 * the shared executor. That task posts its result back through the handler, and the result is
 * applied only if the cell still carries the same holder. While the flag set by setIsScrolling is
 * on, cells show only cached bitmaps or default icons, and no task starts.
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

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Grid adapter showing files with icons or thumbnails loaded in the background.
 */
public class GridFileAdapter extends ArrayAdapter<ViewHolder> {

    /**
     * Paths of the selected items. getView only reads this list, to draw the check mark by path
     * membership, so changes appear on the next bind of each cell.
     */
    private List<String> selectedList;

    private Context context;

    /**
     * Created with the adapter, so it posts to the looper of the thread that built it. Worker
     * tasks hand their bitmaps to it so the ImageView is updated on that thread rather than on the
     * worker.
     */
    private Handler handler = new Handler();

    private LayoutInflater mInflater;

    /**
     * Read on each bind. When true, no background load is started, so a fast fling only reuses
     * cached bitmaps or default icons.
     */
    private boolean isScrolling;

    /**
     * Supplied by the owner and shared by all loads. Nothing in this class shuts it down.
     */
    private ExecutorService executorService;

    /**
     * the constructor
     * @param context the context
     * @param objects the object list
     * @param selectedList the selected object list
     * @param executorService executor service
     */
    public GridFileAdapter(Context context, List<ViewHolder> objects,
                           List<String> selectedList, ExecutorService executorService) {
        // Resource id 0 is passed because getView inflates its own layout and never falls back on
        // the superclass view creation.
        super(context, 0, objects);
        this.context = context;
        this.selectedList = selectedList;
        this.executorService = executorService;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * @param position item position
     * @param convertView view to reuse
     * @param parent the parent viewgroup
     * @return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 	
        // The holder is the list item itself, not a per-view cache, so fields written here, such
        // as themeType, stay on the item between binds.
        final ViewHolder holder =  getItem(position);
        // Reset on every bind. Only the theme branch sets it again, so every other file type ends
        // the bind as NOT_THEME.
        holder.themeType = ViewHolder.NOT_THEME;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_manager_grid_item,
                    parent,
                    false);
        }
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.file_manager_grid_item_image);
        final ImageView checkView = (ImageView) convertView.findViewById(R.id.file_manager_check_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.file_manager_grid_item_name);
        // The tag is replaced on every bind, so a reused view always carries the holder of its
        // current position. A late load is shown only while the view still carries its holder.
        convertView.setTag(holder);
        // A final copy of the cell, so the posted callbacks can compare its current tag with the
        // holder they loaded for.
        final View view = convertView;

        int filetype = holder.filetype;
        // Picture types get the framed background and every other type clears it, so a cell
        // recycled from a picture does not keep the frame. The video and theme branches may add it
        // back when they show a bitmap.
        if (filetype == FileManagerConstants.TYPE_GALLERY
                || filetype == FileManagerConstants.TYPE_ALBUM
                || filetype == FileManagerConstants.TYPE_WALLPAPER) {
            imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
        }
        else {
            imageView.setBackgroundDrawable(null);
        }
        // pictures
        if (filetype == FileManagerConstants.TYPE_GALLERY
                || filetype == FileManagerConstants.TYPE_ALBUM
                || filetype == FileManagerConstants.TYPE_WALLPAPER) {
            imageView.setScaleType(ScaleType.FIT_XY);
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            // While scrolling, the cached value is applied even when it is null, which leaves the
            // cell empty, and no load starts. A later bind with the flag off starts the load.
            if (isScrolling) {
                imageView.setImageBitmap(bm);
            }
            else if (bm != null) {
                imageView.setImageBitmap(bm);
            }
            else {
                // Cleared at once, so a recycled view shows no earlier picture while this loads.
                imageView.setImageBitmap(bm);
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the executor thread. Any exception here, whether from
                            // parsing or loading, is only logged, and the cell stays cleared.
                            final Bitmap bitmap = ImageCache.getBitmap(context, holder.filepath, Uri.parse(holder.filepath), 90, 60);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Compares by identity with the tag. If the cell was rebound
                                    // to another item meanwhile, this result is dropped. A null
                                    // bitmap passes the check and simply keeps the cell empty.
                                    if (view.getTag() == holder) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.e(FileManagerConstants.TAG, e.toString());
                        }
                    }
                });
            }
        }
        else if (filetype == FileManagerConstants.TYPE_MUSIC) {
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_music_grid_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_RING) {
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_ring_grid_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_VIDEO) {
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            // A video gets the framed background only when a thumbnail is shown. The default icon
            // goes on the bare view cleared above.
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    // default
                    imageView.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.file_manager_video_grid_icon));
                }
                else {
                    imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                    imageView.setImageBitmap(bm);
                }
            }
            else if (bm != null) {
                imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                imageView.setImageBitmap(bm);
            }
            else {
                imageView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.file_manager_video_grid_icon));
                // Fetched on the binding thread and captured, so the worker needs only the
                // resolver.
                final ContentResolver contentResolver = context.getContentResolver();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Looks up a thumbnail URI for the video, then loads it, passing the
                            // video's own path as the first argument and the thumbnail URI as the
                            // source.
                            String uri = FileManagerUtil.getVideoThumbnail(contentResolver, holder.filepath);
                            final Bitmap bm = ImageCache.getBitmap(context, holder.filepath, Uri.parse(uri), 90, 60);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the picture case, a null result is ignored here, so
                                    // the default video icon stays.
                                    if (bm != null && view.getTag() == holder) {
                                        imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                                        imageView.setImageBitmap(bm);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.e(FileManagerConstants.TAG, e.toString());
                        }
                    }
                });
            }
        }
        else if (filetype == FileManagerConstants.TYPE_THEME) {
            // For themes the scale type follows what is shown: FIT_XY for a preview bitmap and
            // CENTER_INSIDE for the default icon.
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    // default
                    imageView.setScaleType(ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.file_manager_theme_grid_icon);
                }
                else {
                    imageView.setScaleType(ScaleType.FIT_XY);
                    imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                    imageView.setImageBitmap(bm);
                }
            }
            else {
                try {
                    // The package is opened on the binding thread, even when a cached preview
                    // exists, because themeType is derived from its entries on every non-scrolling
                    // bind. For example, a package with only theme_preview.jpg misses the png
                    // lookup, finds the jpg and becomes SMART_HOME_THEME. A package with neither
                    // entry becomes PANDA_HOME_THEME.
                    final ZipFile file = new ZipFile(holder.filepath);
                    ZipEntry zipEntry = file.getEntry("res/drawable-hdpi/theme_preview.png");
                    if (zipEntry == null) {
                        zipEntry = file.getEntry("res/drawable-hdpi/theme_preview.jpg");
                    }
                    final ZipEntry entry = zipEntry;
                    if (entry != null) {
                        // theme included a preview image
                        holder.themeType = ViewHolder.SMART_HOME_THEME;
                    }
                    else {
                        // not included
                        holder.themeType = ViewHolder.PANDA_HOME_THEME;
                    }
                    if (bm != null) {
                        imageView.setScaleType(ScaleType.FIT_XY);
                        imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                        imageView.setImageBitmap(bm);
                    }
                    else {
                        imageView.setScaleType(ScaleType.CENTER_INSIDE);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.file_manager_theme_grid_icon));
                        // Only a package with a preview entry queues a task. The open ZipFile and
                        // the entry are handed to that task, which then owns closing the file.
                        if (holder.themeType == ViewHolder.SMART_HOME_THEME) {
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream in = file.getInputStream(entry);
                                        byte[] b = FileManagerUtil.getBytes(in);
                                        // Closed once the bytes are in memory, before decoding
                                        // starts.
                                        file.close();
                                        final Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                                        final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
                                        // Hands the decoded preview to ImageCache, wrapped in a
                                        // soft reference and named by the package path. The local
                                        // bitmap keeps it strongly reachable until the posted
                                        // callback runs.
                                        ImageCache.addingTrack(holder.filepath, sr);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // decodeByteArray returns null for bytes it cannot
                                                // decode. That case, or a cell rebound to another
                                                // item, leaves the default theme icon in place.
                                                if (sr != null && sr.get() != null && view.getTag() == holder) {
                                                    imageView.setScaleType(ScaleType.FIT_XY);
                                                    imageView.setBackgroundResource(R.drawable.file_manager_grid_picture_background);
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e) {
                                        Log.e(FileManagerConstants.TAG, e.toString());
                                    }
                                }
                            });
                        }
                    }
                    // A queued task closes the package once it has read the preview.
                    if (bm != null || holder.themeType != ViewHolder.SMART_HOME_THEME) {
                        file.close();
                    }
                }
                catch (Exception e) {
                    // If the package cannot be opened or read, themeType stays -1 and the default
                    // theme icon shows.
                    Log.e(FileManagerConstants.TAG, e.toString());
                    imageView.setScaleType(ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.file_manager_theme_grid_icon);
                }
            }
        }
        else if (filetype == FileManagerConstants.TYPE_INSTALLATION) {
            // Installation packages use FIT_CENTER for both the logo and the default icon, and get
            // no framed background.
            imageView.setScaleType(ScaleType.FIT_CENTER);
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    imageView.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.file_manager_installation_grid_icon));
                }
                else {
                    imageView.setImageBitmap(bm);
                }
            }
            else if (bm != null) {
                imageView.setImageBitmap(bm);
            }
            else {
                imageView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.file_manager_installation_grid_icon));
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Extracts the package logo through FileManagerUtil on the worker. It
                            // is then stored in ImageCache the same way as a theme preview.
                            final Bitmap bitmap = FileManagerUtil.getApkLogo(context, holder.filepath);
                            final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
                            ImageCache.addingTrack(holder.filepath, sr);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // sr itself is never null here. The remaining checks drop a
                                    // null logo and any result for a cell now bound to another
                                    // item.
                                    if (sr != null && sr.get() != null && view.getTag() == holder) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.e(FileManagerConstants.TAG, e.toString());
                        }
                    }
                });
            }
        }
        else if (filetype == FileManagerConstants.TYPE_DOCUMENT) {
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_document_grid_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_ARCHIVE) {
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_archive_grid_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_DIRECTORY) {
            // Folders get a fixed icon and start no load.
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_folder_icon);
        }
        else {
            // other file types
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.file_manager_other_grid_icon);
        }
        nameView.setText(holder.filename);
        // Edit mode is a static flag on the SD card view, read on each bind. Outside edit mode the
        // check view is made INVISIBLE rather than GONE, so it keeps its space in the cell.
        if (FileManagerSDCardView.isEditMode) {
            checkView.setVisibility(View.VISIBLE);
            if (selectedList.contains(holder.filepath)) {
                checkView.setImageResource(R.drawable.file_manager_checked_icon);
            }
            else {
                // Cleared explicitly because a recycled cell may still hold the checked image.
                checkView.setImageDrawable(null);
            }
        }
        else {
            checkView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    } 

    /**
     * @param isScrolling if isScrolling
     */
    public void setIsScrolling(Boolean isScrolling) {
        // The argument is unboxed on assignment, so a null argument throws NullPointerException.
        // Changing the flag redraws nothing by itself; it only affects the binds that follow.
        this.isScrolling = isScrolling;
    }

}
