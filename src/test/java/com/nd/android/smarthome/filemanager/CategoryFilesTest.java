package com.nd.android.smarthome.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;
import com.nd.android.smarthome.filemanager.cache.ImageCache;
import com.nd.android.smarthome.filemanager.util.ScreenSetting;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

import java.io.File;
import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryFilesTest {
	static void open(Activity activity, String category) {
		activity.findViewById(activity.getResources().getIdentifier("file_manager_category_file_" + category + "_layout",
				"id", activity.getPackageName())).performClick();
		Host.settle();
	}

	/** The grid or list of a category, whichever shows. */
	static AbsListView files(Activity activity) {
		View grid = activity.findViewById(R.id.file_manager_category_file_details_grid_view);
		return (AbsListView) (grid.isShown() ? grid : activity.findViewById(R.id.file_manager_category_file_details_list_view));
	}

	static java.util.List<String> nameList(AbsListView files) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			Object item = files.getAdapter().getItem(i);
			names.add(item instanceof Cursor ? ((Cursor) item).getString(1) : ((ViewHolder) item).filename);
		}
		return names;
	}

	static String names(AbsListView files) {
		return String.join(" ", nameList(files));
	}

	static int position(AbsListView files, String name) {
		return nameList(files).indexOf(name);
	}

	static String path(AbsListView files, int position) {
		Object item = files.getAdapter().getItem(position);
		return item instanceof Cursor ? ((Cursor) item).getString(2) + "/" + ((Cursor) item).getString(1)
				: ((ViewHolder) item).filepath;
	}

	/**
	 * Binds a view to a picture whose thumbnail the VM has reclaimed, then, once it has loaded but
	 * before its result lands, to a picture still cached: the view is blank while the first loads
	 * and ends on the second.
	 */
	static void rebindWhileLoading(AbsListView files, String loading, String cached) {
		int from = position(files, loading);
		int to = position(files, cached);
		String late = path(files, from);
		View view = files.getAdapter().getView(to, null, files);
		Host.settle();
		Bitmap shown = ImageCache.getBitmap(null, path(files, to));
		ImageView image = (ImageView) (view.findViewById(R.id.file_manager_grid_item_image) != null
				? view.findViewById(R.id.file_manager_grid_item_image) : view.findViewById(R.id.file_manager_list_item_image));
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
		ImageCache.addingTrack(late, new SoftReference<Bitmap>(null));
		files.getAdapter().getView(from, view, files);
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		for (int i = 0; i < 500 && ImageCache.getBitmap(null, late) == null; i++) {
			Host.sleep(10);
		}
		Host.sleep(100);
		files.getAdapter().getView(to, view, files);
		Host.settle();
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	static void click(AbsListView files, int position) {
		files.performItemClick(files.getAdapter().getView(position, null, files), position, 0);
		Host.settle();
	}

	static void longClick(AbsListView files, int position) {
		files.getOnItemLongClickListener().onItemLongClick(files, files.getAdapter().getView(position, null, files), position, 0);
	}

	static void popup(int button) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
				.performClick();
		Host.settle();
	}

	static Dialog dialog(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		Host.settle();
		return dialog;
	}

	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void key(Activity activity, int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Host.settle();
	}

	@Test
	public void categoryListsItsFilesWithRememberedViewAndSort() throws Exception {
		Host.sampleCard();
		Host.file("music/t.mp3", "t").setLastModified(System.currentTimeMillis() + 60000);
		// Started with no card, nothing is scanned; a category opened once it is in lists what is known.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileManagerMainActivity unscanned = Host.start();
		Host.mount(Host.SDCARD);
		open(unscanned, "music");
		assertEquals("0 files", Host.text(unscanned.getWindow().getDecorView(), R.id.file_manager_category_file_details_count_text));
		unscanned.findViewById(R.id.file_manager_category_file_details_grid_btn).performClick();
		key(unscanned, KeyEvent.KEYCODE_BACK);

		FileManagerMainActivity activity = Host.start();
		open(activity, "music");
		AbsListView files = files(activity);
		assertEquals(R.id.file_manager_category_file_details_grid_view, files.getId());
		assertEquals("s.mp3 t.mp3", names(files));
		assertEquals("2 files", Host.text(files.getRootView(), R.id.file_manager_category_file_details_count_text));
		assertTrue(Host.text(files.getRootView(), R.id.file_manager_category_file_details_last_scan_text).matches("\\d{4}-.*"));
		View tips = activity.findViewById(R.id.file_manager_category_file_details_tips);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(tips.isShown());
		assertEquals("Long press a file to set it as ringtone",
				Host.text(tips, R.id.file_manager_category_file_details_tips_text));
		activity.findViewById(R.id.file_manager_category_file_details_tips_btn).performClick();
		activity.findViewById(R.id.file_manager_category_file_details_list_btn).performClick();
		key(activity, KeyEvent.KEYCODE_MENU);
		popup(R.id.sort_btn);
		popup(R.id.file_manager_sort_date_desc_layout);
		assertEquals("t.mp3 s.mp3", names(files(activity)));
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.findViewById(R.id.file_manager_category_file_main).isShown());

		FileManagerMainActivity again = Robolectric.buildActivity(FileManagerMainActivity.class).setup().get();
		Host.runServices();
		open(again, "music");
		assertEquals(R.id.file_manager_category_file_details_list_view, files(again).getId());
		assertEquals("t.mp3 s.mp3", names(files(again)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(again.findViewById(R.id.file_manager_category_file_details_tips).isShown());
		again.findViewById(R.id.file_manager_category_file_details_address).performClick();
		popup(R.id.file_manager_address_text);
		open(again, "bluetooth");
		assertEquals("b.jpg", names(files(again)));
		key(again, KeyEvent.KEYCODE_BACK);
		open(again, "gallery");
		rebindWhileLoading((AbsListView) again.findViewById(R.id.file_manager_category_file_details_grid_view), "p.gif", "b.jpg");
		rebindWhileLoading((AbsListView) again.findViewById(R.id.file_manager_category_file_details_list_view), "p.gif", "b.jpg");
	}

	@Test
	public void tappingAFileHandsItToItsViewerOrInstaller() throws Exception {
		Host.sampleCard();
		FileManagerMainActivity activity = Host.start();
		String[][] cases = {{"gallery", "1", "pics/p.gif", "image/*"}, {"music", "0", "music/s.mp3", "audio/*"},
				{"video", "0", "v.mp4", "video/*"}, {"document", "0", "doc.txt", "text/plain"},
				{"installation", "0", "app.apk", "application/vnd.android.package-archive"}};
		for (String[] c : cases) {
			open(activity, c[0]);
			click(files(activity), Integer.parseInt(c[1]));
			Intent intent = started(activity);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.fromFile(new File(Host.SDCARD, c[2])), intent.getData());
			assertEquals(c[3], intent.getType());
			key(activity, KeyEvent.KEYCODE_BACK);
		}

		open(activity, "theme");
		click(files(activity), 0);
		assertEquals("Install the home app first", ShadowToast.getTextOfLatestToast());
		PackageInfo home = new PackageInfo();
		home.packageName = "com.nd.android.smarthome";
		shadowOf(activity.getPackageManager()).installPackage(home);
		click(files(activity), 0);
		assertEquals("Install this theme?", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tip_text));
		dialog(R.id.confirm_btn);
		Intent theme = started(activity);
		assertEquals("com.nd.android.smarthome", theme.getPackage());
		assertEquals(Uri.fromFile(new File(Host.SDCARD, "t.apt")), theme.getData());
		key(activity, KeyEvent.KEYCODE_BACK);

		open(activity, "archive");
		click(files(activity), 0);
		popup(R.id.file_manager_document_btn);
		assertEquals("text/plain", started(activity).getType());
		key(activity, KeyEvent.KEYCODE_BACK);

		new File(Host.SDCARD, "doc.txt").delete();
		open(activity, "document");
		click(files(activity), 0);
		dialog(R.id.confirm_btn);
		assertEquals("0 files", Host.text(activity.getWindow().getDecorView(), R.id.file_manager_category_file_details_count_text));
	}

	@Test
	public void longPressSetsWallpaperAndRingtonesAddsFavouritesRenamesAndShowsInfo() throws Exception {
		Host.sampleCard();
		Host.file("music/t.mp3", "t");
		FileManagerMainActivity activity = Host.start();
		WallpaperManager wallpaper = WallpaperManager.getInstance(activity);
		open(activity, "album");
		longClick(files(activity), 0);
		popup(R.id.file_manager_set_wallpaper_btn);
		Host.waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ScreenSetting.getInstance(activity).getWallpaperWH()[0],
				shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		ScreenSetting.recyle();
		ShadowToast.reset();
		longClick(files(activity), 0);
		popup(R.id.file_manager_set_wallpaper_btn);
		Host.waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		key(activity, KeyEvent.KEYCODE_BACK);

		open(activity, "music");
		Uri song = Uri.fromFile(new File(Host.SDCARD, "music/s.mp3"));
		int[] buttons = {R.id.file_manager_set_phone_ringtone_btn, R.id.file_manager_set_alarm_ringtone_btn,
				R.id.file_manager_set_notification_ringtone_btn};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
		for (int i = 0; i < 3; i++) {
			longClick(files(activity), 0);
			popup(R.id.file_manager_set_ringtone_btn);
			popup(buttons[i]);
			assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
			assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
		longClick(files(activity), 0);
		popup(R.id.file_manager_add_to_favorites_btn);
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		longClick(files(activity), 0);
		popup(R.id.file_manager_add_to_favorites_btn);
		assertEquals("Already in favourites", ShadowToast.getTextOfLatestToast());

		longClick(files(activity), 0);
		popup(R.id.file_manager_info_btn);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("s.mp3", Host.text(info, R.id.file_name));
		assertEquals("Location: SD card/music/s.mp3", Host.text(info, R.id.location_text));
		assertEquals("Size: 29.30KB(30000 bytes)", Host.text(info, R.id.size_text));
		dialog(R.id.confirm_btn);

		String[] names = {"", "t.mp3", "u.mp3"};
		String[] toasts = {"The name can not be blank", "That name is taken, use another", "Renamed"};
		for (int i = 0; i < 3; i++) {
			longClick(files(activity), 0);
			popup(R.id.file_manager_rename_btn);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).setText(names[i]);
			assertEquals(i == 0, dialog(R.id.confirm_btn).isShowing());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.settle();
		assertTrue(new File(Host.SDCARD, "music/u.mp3").exists());
		assertEquals("t.mp3 u.mp3", names(files(activity)));
	}

	@Test
	public void editModeSendsAndDeletesTheSelectedFiles() throws Exception {
		Host.card();
		for (int i = 0; i < 21; i++) {
			Host.file("docs/d" + (char) ('a' + i) + ".txt", "d");
		}
		FileManagerMainActivity activity = Host.start();
		open(activity, "document");
		activity.findViewById(R.id.file_manager_category_file_details_edit_btn).performClick();
		View send = activity.findViewById(R.id.file_manager_category_file_edit_mode_send_btn);
		View delete = activity.findViewById(R.id.file_manager_category_file_edit_mode_delete_btn);
		send.performClick();
		assertEquals("Select files first", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		delete.performClick();
		assertEquals("Select files first", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.file_manager_category_file_edit_mode_select_all_btn).performClick();
		send.performClick();
		assertEquals("At most 20 files can be sent at once", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.file_manager_category_file_edit_mode_unselect_all_btn).performClick();

		click(files(activity), 0);
		click(files(activity), 1);
		send.performClick();
		Intent chooser = started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		ArrayList<Uri> streams = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		assertTrue(streams.contains(Uri.fromFile(new File(Host.SDCARD, "docs/db.txt"))));

		activity.findViewById(R.id.file_manager_category_file_details_edit_btn).performClick();
		click(files(activity), 0);
		click(files(activity), 1);
		delete.performClick();
		dialog(R.id.confirm_btn);
		Host.waitFor(() -> "Delete completed".equals(ShadowToast.getTextOfLatestToast()));
		Host.settle();
		assertFalse(new File(Host.SDCARD, "docs/da.txt").exists());
		assertFalse(new File(Host.SDCARD, "docs/db.txt").exists());
		assertEquals("19 files", Host.text(activity.getWindow().getDecorView(), R.id.file_manager_category_file_details_count_text));
		assertEquals("dc.txt", names(files(activity)).substring(0, 6));
	}
}
