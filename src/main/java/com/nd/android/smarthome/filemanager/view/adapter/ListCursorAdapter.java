/*
 * Binds rows of a file table cursor into list items. newView creates a row view with an empty
 * holder. bindView copies the row's columns into that holder, then picks an icon or thumbnail by
 * file type and fills in the name, modification date and edit-mode check mark. Cached bitmaps show
 * at once. A cache miss for a picture, video, theme package or installation package starts a task
 * on the shared executor. That task posts its result through the handler, and the result is
 * applied only while the holder still names the same path. While the scrolling flag is on, only
 * cached bitmaps or default icons are shown.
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
import java.sql.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * List adapter showing file rows from a cursor, with icons or thumbnails loaded in the background.
 */
public class ListCursorAdapter extends CursorAdapter {

    /**
     * Row ids (column 0) of the selected files. bindView checks the boxed holder id against this
     * list, so selection follows the database row rather than the path.
     */
    private List<Integer> selectedList;

    /**
     * Bound to the looper of the thread that constructs the adapter. Worker tasks post their
     * bitmaps through it so image views are changed on that thread.
     */
    private Handler handler = new Handler();

    private LayoutInflater mInflater;

    /**
     * When true, bindView starts no background loads and shows only cached bitmaps or default
     * icons.
     */
    private boolean isScrolling;

    /**
     * Supplied by the owner and shared by every row's loads. This class never shuts it down.
     */
    private ExecutorService executorService;

    /**
     * the constructor
     * @param context the context
     * @param cursor cursor
     * @param selectedList the selected object list
     * @param executorService executor service
     */
    public ListCursorAdapter(Activity context, Cursor cursor,
                         List<Integer> selectedList, ExecutorService executorService) {
        // With autoRequery set to true, the adapter requeries the cursor whenever its content
        // changes.
        super(context, cursor, true);
        this.selectedList = selectedList;
        this.executorService = executorService;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Hands the cursor to the activity, which manages it along its lifecycle.
        // startManagingCursor is an Activity method, which is why the constructor takes an
        // Activity rather than a plain Context.
        context.startManagingCursor(getCursor());    
    }

    /**
     * @param context context
     * @param cursor cursor
     * @param parent the parent viewgroup
     * @return view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.file_manager_list_item,
                        parent,
                        false);
        // One holder per row view. It is created once and reused on every bind of that view, and
        // bindView overwrites its fields each time.
        final ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        return view;
    }

    /**
     * @param view view
     * @param context context
     * @param cursor cursor
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.file_manager_list_item_image);
        final ImageView checkView = (ImageView) view.findViewById(R.id.file_manager_check_icon);
        TextView nameView = (TextView) view.findViewById(R.id.file_manager_list_item_name);
        TextView dateView = (TextView) view.findViewById(R.id.file_manager_list_item_date);
        // DB Fields:
        // ID = 0;
        // FILENAME = 1;
        // FOLDER_PATH = 2;
        // FILE_TYPE = 3;
        // IS_BLUETOOTH_RECEIVED = 4;
        // LAST_MODIFIED = 5;
        // FILE_LENGTH = 6;
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Columns are read by index, so the query must return them in the order listed above. A
        // reordered projection would silently fill the wrong fields.
        holder.id = cursor.getInt(0);
        holder.filename = cursor.getString(1);
        holder.folderpath = cursor.getString(2);
        // Example: folder /sdcard/Music and name a.mp3 give the path /sdcard/Music/a.mp3.
        holder.filepath = holder.folderpath + "/" + holder.filename;
        // The loads below keep this path. A recycled view's holder takes the path of its next
        // bind, so a late result is shown only while the two still match.
        final String filepath = holder.filepath;
        holder.filetype = cursor.getInt(3);
        // The flag is stored as text. Any letter case of "true" counts, and a null or any other
        // value gives false.
        holder.isBluetoothReceived = "true".equalsIgnoreCase(cursor.getString(4));
        holder.lastModified = cursor.getLong(5);
        holder.size = cursor.getLong(6);
        // Reset on every bind. Only the theme branch sets it again, so every other file type ends
        // the bind as NOT_THEME.
        holder.themeType = ViewHolder.NOT_THEME;

        int filetype = holder.filetype;
        // Picture types get the framed list background and every other type clears it. Otherwise a
        // row recycled from a picture would keep the frame. The video and theme branches may add
        // it back when they show a bitmap.
        if (filetype == FileManagerConstants.TYPE_GALLERY
                || filetype == FileManagerConstants.TYPE_ALBUM
                || filetype == FileManagerConstants.TYPE_WALLPAPER) {
            imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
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
            // row empty, and no load starts.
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
                            // Worker thread. It uses the captured path rather than
                            // holder.filepath, since the holder may be rebound before this task
                            // runs.
                            final Bitmap bm = ImageCache.getBitmap(context, filepath, Uri.parse(filepath), 90, 60);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null bitmap also passes this check, which keeps the row
                                    // cleared. A row rebound to another file fails it and keeps
                                    // whatever that bind showed.
                                    if (filepath.equals(holder.filepath)) {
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
        else if (filetype == FileManagerConstants.TYPE_MUSIC) {
            // List icons use FIT_CENTER where the grid adapter uses CENTER_INSIDE. The icon
            // resources are the list variants.
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.file_manager_music_list_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_RING) {
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.file_manager_ring_list_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_VIDEO) {
            imageView.setScaleType(ScaleType.FIT_CENTER);
            // A video gets the framed background only when a thumbnail is shown. The default icon
            // stays on the bare view.
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    // default
                    imageView.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.file_manager_video_list_icon));
                }
                else {
                    imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
                    imageView.setImageBitmap(bm);
                }
            }
            else if (bm != null) {
                imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
                imageView.setImageBitmap(bm);
            }
            else {
                imageView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.file_manager_video_list_icon));
                // Fetched on the binding thread and captured, so the worker needs only the
                // resolver.
                final ContentResolver contentResolver = context.getContentResolver();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Looks up a thumbnail URI for the video, then loads it, passing the
                            // video's path as the first argument and the thumbnail URI as the
                            // source. Any exception is only logged, and the default icon stays.
                            String uri = FileManagerUtil.getVideoThumbnail(contentResolver, filepath);
                            final Bitmap bm = ImageCache.getBitmap(context, filepath, Uri.parse(uri), 90, 60);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the picture case, a null thumbnail is ignored, so the
                                    // default video icon stays.
                                    if (bm != null && filepath.equals(holder.filepath)) {
                                        imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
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
            // FIT_CENTER for the default icon.
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    // default
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                    imageView.setImageResource(R.drawable.file_manager_theme_list_icon);
                }
                else {
                    imageView.setScaleType(ScaleType.FIT_XY);
                    imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
                    imageView.setImageBitmap(bm);
                }
            }
            else {
                try {
                    // Opened on the binding thread even when a preview is cached, because
                    // themeType is derived from the package entries on every non-scrolling bind.
                    // For example, a package with only theme_preview.jpg misses the png lookup,
                    // finds the jpg and becomes SMART_HOME_THEME. A package with neither entry
                    // becomes PANDA_HOME_THEME, and the file is closed below.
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
                        imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
                        imageView.setImageBitmap(bm);
                    }
                    else {
                        imageView.setScaleType(ScaleType.FIT_CENTER);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.file_manager_theme_list_icon));
                        // Only a package with a preview entry queues a task. The open ZipFile and
                        // the entry go to that task, which then owns closing the file.
                        if (holder.themeType == ViewHolder.SMART_HOME_THEME) {
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream in = file.getInputStream(entry);
                                        byte[] b = FileManagerUtil.getBytes(in);
                                        // Closed as soon as the bytes are in memory, before
                                        // decoding starts.
                                        file.close();
                                        final Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                                        final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
                                        // Hands the preview to ImageCache, wrapped in a soft
                                        // reference and named by the captured path.
                                        ImageCache.addingTrack(filepath, sr);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // bitmap is still held by this closure, so the
                                                // reference is empty only when decoding returned
                                                // null. The default icon then stays, as it does
                                                // in a view since bound to another file.
                                                if (sr != null && sr.get() != null && filepath.equals(holder.filepath)) {
                                                    imageView.setScaleType(ScaleType.FIT_XY);
                                                    imageView.setBackgroundResource(R.drawable.file_manager_list_picture_background);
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
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                    imageView.setImageResource(R.drawable.file_manager_theme_list_icon);
                }
            }
        }
        else if (filetype == FileManagerConstants.TYPE_INSTALLATION) {
            // Installation packages use FIT_CENTER for both the logo and the default icon, with no
            // framed background.
            imageView.setScaleType(ScaleType.FIT_CENTER);
            Bitmap bm = ImageCache.getBitmap(context, holder.filepath);
            if (isScrolling) {
                if (bm == null) {
                    imageView.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.file_manager_installation_list_icon));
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
                        R.drawable.file_manager_installation_list_icon));
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Extracts the package logo through FileManagerUtil on the worker,
                            // then stores it in ImageCache the same way as a theme preview.
                            final Bitmap bitmap = FileManagerUtil.getApkLogo(context, filepath);
                            final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
                            ImageCache.addingTrack(filepath, sr);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // sr itself is never null here. The checks drop a null logo
                                    // and any result for a row whose holder now names another
                                    // path.
                                    if (sr != null && sr.get() != null && filepath.equals(holder.filepath)) {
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
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.file_manager_document_list_icon);
        }
        else if (filetype == FileManagerConstants.TYPE_ARCHIVE) {
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.file_manager_archive_list_icon);
        }
        else {
            // other file types
            imageView.setScaleType(ScaleType.FIT_CENTER);
            // The default for file types not handled above. This list has no separate folder case.
            imageView.setImageResource(R.drawable.file_manager_other_list_icon);
        }
        nameView.setText(holder.filename);
        // lastModified is taken as milliseconds since the epoch for java.sql.Date, then formatted
        // by the shared FileManagerConstants.fmt formatter.
        dateView.setText(FileManagerConstants.fmt.format(new Date(holder.lastModified)));
        // Edit mode is a static flag on the category details view, read on each bind. Membership
        // is checked with the boxed row id, so equal id values match.
        if (FileManagerCategoryFileDetailsView.isEditMode) {
            checkView.setVisibility(View.VISIBLE);
            if (selectedList.contains(holder.id)) {
                checkView.setImageResource(R.drawable.file_manager_checked_icon);
            }
            else {
                // Cleared explicitly because a recycled row may still hold the checked image.
                checkView.setImageDrawable(null);
            }
        }
        else {
            // INVISIBLE rather than GONE, so the row layout keeps the check mark's space.
            checkView.setVisibility(View.INVISIBLE);
        }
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
