/*
 * Robolectric tests of the category tab and of the scans that fill it. Each test mounts a fresh
 * card folder through Host, starts FileManagerMainActivity, and checks several things: the
 * category counts, the tips label, the toasts, the size list, the services the app asks Android to
 * start, the repeating scan alarm and the shortcut activity. counts reads the count labels, menu
 * clicks a button in the options popup, and nextService and services drain the queue of started
 * services. Tests set ScanAndUpdateDBReceiver's static flags by hand to put the app in the state
 * of a running scan; Host.card and Host.sampleCard clear them again.
 */
package com.nd.android.smarthome.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.service.ScanAndUpdateDBService;
import com.nd.android.smarthome.filemanager.service.ScheduleScanService;
import com.nd.android.smarthome.filemanager.shortcut.FileManagerShortCut;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.FileManagerCategoryFileMainView;
import com.nd.android.smarthome.filemanager.view.adapter.MemoryHolder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {
	/**
	 * Each name forms the resource id file_manager_category_file_<name>_count_text, and counts
	 * prints the names in this order, so the expected strings in the tests follow it too.
	 */
	private static final String[] COUNTS = {"gallery", "album", "wallpaper", "music", "ring", "video", "theme",
			"installation", "document", "bluetooth", "archive", "favorites"};

	/**
	 * Looks up each id by name with getIdentifier and appends the label text straight after the
	 * name with no space. A label reading "(2)" therefore gives "gallery(2)", and the trailing
	 * space after the last entry is trimmed.
	 */
	static String counts(Activity activity) {
		StringBuilder s = new StringBuilder();
		for (String name : COUNTS) {
			int id = activity.getResources().getIdentifier("file_manager_category_file_" + name + "_count_text", "id",
					activity.getPackageName());
			s.append(name).append(Host.text(activity.getWindow().getDecorView(), id)).append(' ');
		}
		return s.toString().trim();
	}

	/**
	 * The MENU key goes straight to onKeyDown, and the click goes to the popup window shown last,
	 * so the key must have opened the options popup before the button can be found in it.
	 */
	static void menu(Activity activity, int button) {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/**
	 * Idles the main looper first so that posted work which starts a service has run, then pops
	 * one started-service intent, or null once the queue is empty.
	 */
	static Intent nextService() {
		Host.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** The simple names of the services asked for since the last call. */
	static String services() {
		// Loops until nextService gives null, so the queue is left empty. Each entry is the
		// component's short class name plus a space, e.g. ".service.ScheduleScanService ".
		StringBuilder s = new StringBuilder();
		for (Intent intent; (intent = nextService()) != null; ) {
			s.append(intent.getComponent().getShortClassName()).append(' ');
		}
		return s.toString();
	}

	@Test
	public void startScansTheCardIntoTheCategoriesAndARescanDropsDeletedFiles() throws Exception {
		Host.sampleCard();
		FileManagerMainActivity activity = Host.start();
		// Favorites read 0 because nothing has been added to favourites yet.
		assertEquals("gallery(2) album(1) wallpaper(1) music(1) ring(1) video(1) theme(1) installation(1) document(1)"
				+ " bluetooth(1) archive(1) favorites(0)", counts(activity));

		// Deleting doc.txt and choosing refresh queues a scan; runServices runs it and waits for
		// it, after which the document count drops to 0 while music keeps its 1.
		new File(Host.SDCARD, "doc.txt").delete();
		menu(activity, R.id.refresh_data_btn);
		Host.runServices();
		assertTrue(counts(activity), counts(activity).contains("document(0)"));
		assertTrue(counts(activity), counts(activity).contains("music(1)"));

		// Restarted by the system after being killed, the service gets no intent and scans the card.
		new File(Host.SDCARD, "z.zip").delete();
		Robolectric.buildService(ScanAndUpdateDBService.class).create().get().onStartCommand(null, 0, 1);
		// The scan runs off the main thread and posts its results, so waitFor keeps idling the
		// looper until the archive label changes or 10 s pass. The assertion then fails with the
		// labels as its message if the wait timed out.
		Host.waitFor(() -> counts(activity).contains("archive(0)"));
		assertTrue(counts(activity), counts(activity).contains("archive(0)"));
	}

	@Test
	public void startAsksForAScanOnlyWithFewFilesOrAnOldScan() throws Exception {
		Host.sampleCard();
		Host.start();
		// Host.start already drained the first launch's requests, so services() sees only what
		// this second launch asked for: the schedule service, and no scan right after one
		// finished.
		FileManagerMainActivity again = Robolectric.buildActivity(FileManagerMainActivity.class).setup().get();
		assertEquals(".service.ScheduleScanService ", services());

		// Backdates the last scan by 31 days, 31 × 24 × 3600 × 1000 = 2 678 400 000 ms, which is
		// past the int range, hence the long literal. With that record the next launch also asks
		// for ScanAndUpdateDBService.
		FileManagerDao.insertOrUpdateCommonValue(new FileManagerDBUtil(again), new Object[]{"last_scan_total_files_time",
				String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)});
		Robolectric.buildActivity(FileManagerMainActivity.class).setup();
		assertEquals(".service.ScheduleScanService .service.ScanAndUpdateDBService ", services());
	}

	@Test
	public void whileAScanRunsTipsCountAndCategoriesAndRefreshesAreRefused() throws Exception {
		Host.card();
		FileManagerMainActivity activity = Host.start();
		// No scan thread runs here; the flag alone makes the app behave as during a scan.
		ScanAndUpdateDBReceiver.isRefreshing = true;
		// The running file count travels as the long extra "fileCount", and after idling the tips
		// label shows it as "51 files found".
		activity.sendBroadcast(new Intent(FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS).putExtra("fileCount", 51L));
		Host.idle();
		assertEquals("Scanning the SD card: 51 files found",
				Host.text(activity.getWindow().getDecorView(), R.id.file_manager_category_file_tips_text));
		// A category tap during a scan only toasts, and the main category view stays shown instead
		// of a details view.
		activity.findViewById(R.id.file_manager_category_file_music_layout).performClick();
		assertEquals("Refreshing data, please wait", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.file_manager_category_file_main).isShown());
		// refreshData starts no service in three cases, each checked with the other conditions
		// cleared: while isRefreshing is set, while isInAction is set, and when the card is
		// removed.
		FileManagerUtil.refreshData(activity);
		assertNull(nextService());
		ScanAndUpdateDBReceiver.isRefreshing = false;
		ScanAndUpdateDBReceiver.isInAction = true;
		FileManagerUtil.refreshData(activity);
		assertNull(nextService());
		ScanAndUpdateDBReceiver.isInAction = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileManagerUtil.refreshData(activity);
		assertNull(nextService());
	}

	@Test
	public void theAlarmAsksForAScanOnlyWhenTheLastIsADayOld() throws Exception {
		Host.card();
		Context app = RuntimeEnvironment.getApplication();
		// Two creates of the schedule service still leave a single scheduled alarm, so the second
		// start must not add another.
		Robolectric.buildService(ScheduleScanService.class).create();
		Robolectric.buildService(ScheduleScanService.class).create();
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm repeats every 8 × 3600 × 1000 = 28 800 000 ms on the elapsed-realtime clock
		// and wakes the device.
		assertEquals(8L * 3600 * 1000, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

		// On the first firing the scan service is asked for; the intent is only queued here, not
		// run.
		alarm.operation.send();
		assertEquals(ScanAndUpdateDBService.class.getName(), nextService().getComponent().getClassName());
		// Cleared before the second firing so that only the recorded scan time, one hour old (3600
		// × 1000 ms), decides; that is less than a day, so no service is asked for.
		ScanAndUpdateDBReceiver.isRefreshing = false;
		FileManagerDao.insertOrUpdateCommonValue(new FileManagerDBUtil(app), new Object[]{"last_scan_total_files_time",
				String.valueOf(System.currentTimeMillis() - 3600 * 1000)});
		alarm.operation.send();
		assertNull(nextService());
	}

	@Test
	public void sizeListShowsLargestFirstAndOpensACategory() throws Exception {
		Host.sampleCard();
		FileManagerMainActivity activity = Host.start();
		View details = activity.findViewById(R.id.file_manager_category_file_memory_details_btn);
		ListView list = (ListView) activity.findViewById(R.id.file_manager_category_file_memory_details_list);
		// While isRefreshing is set, the details button only toasts and the size list stays
		// hidden.
		ScanAndUpdateDBReceiver.isRefreshing = true;
		details.performClick();
		assertEquals("Refreshing data, please wait", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShown());

		ScanAndUpdateDBReceiver.isRefreshing = false;
		details.performClick();
		assertTrue(list.isShown());
		// Rows are MemoryHolders ordered by size, largest first: music holds the 30 000-byte
		// s.mp3, then video holds the 20 000-byte v.mp4.
		MemoryHolder first = (MemoryHolder) list.getAdapter().getItem(0);
		assertEquals(R.string.file_manager_category_file_music, first.title_id);
		assertEquals(30000, first.size);
		assertEquals(R.string.file_manager_category_file_video, ((MemoryHolder) list.getAdapter().getItem(1)).title_id);
		// A refresh while the list shows leaves its rows alone until the UI thread takes the new ones.
		Host.settle();
		((FileManagerCategoryFileMainView) activity.findViewById(R.id.file_manager_category_file_main)).updateLayout();
		// Sleeps in 10 ms steps, for at most 1000 × 10 ms = 10 s, until the background work
		// started by updateLayout posts to the main looper. The post is not run yet, so the
		// adapter can be checked before the UI thread handles it.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Host.sleep(10);
		}
		assertSame(first, list.getAdapter().getItem(0));
		// Only after settle runs the post does the adapter hold new holder objects, still with
		// music first.
		Host.settle();
		assertNotSame(first, list.getAdapter().getItem(0));
		assertEquals(R.string.file_manager_category_file_music, ((MemoryHolder) list.getAdapter().getItem(0)).title_id);
		// Clicking row 0 opens the music category's details, addressed "Category/Music" and
		// counting its one file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.settle();
		assertEquals("Category/Music", Host.text(activity.getWindow().getDecorView(),
				R.id.file_manager_category_file_details_address_text));
		assertEquals("1 files", Host.text(activity.getWindow().getDecorView(), R.id.file_manager_category_file_details_count_text));
	}

	@Test
	public void shortcutAnswersOnlyACreateShortcutRequest() {
		// An ACTION_CREATE_SHORTCUT request gets RESULT_OK and a result with three parts: the name
		// "File Manager", the logo drawable as icon resource, and an intent that launches
		// FileManagerMainActivity.
		Activity shortcut = Robolectric.buildActivity(FileManagerShortCut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals("File Manager", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.nd.android.smarthome.filemanager:drawable/logo", icon.resourceName);
		assertEquals(FileManagerMainActivity.class.getName(),
				((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());

		// Any other action, here ACTION_VIEW, gets RESULT_CANCELED.
		Activity other = Robolectric.buildActivity(FileManagerShortCut.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
	}

	/** A touch down and up on a view, as a finger's tap. */
	static void tap(View view) {
		// Both events use down and event time 0, point (1, 1) in the view's own coordinates and no
		// meta state, so the tab sees a full press and release as from a finger.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
	}

	@Test
	public void tabsSwitchOnATapButNotWithoutACard() throws Exception {
		Host.card();
		Host.file("a.txt", "a");
		new File(Host.SDCARD, "folder").mkdir();
		FileManagerMainActivity activity = Host.start();
		// The SD card tab shows the card root's two entries, a.txt and folder, and hides the
		// category view.
		tap(activity.findViewById(R.id.file_manager_sdcard_tab));
		View sdCard = SDCardTest.sdCardView(activity);
		ListView sdList = (ListView) sdCard.findViewById(R.id.file_manager_sdcard_file_list_view);
		assertTrue(sdCard.isShown());
		assertEquals(2, sdList.getAdapter().getCount());
		assertFalse(activity.findViewById(R.id.file_manager_category_file).isShown());
		// Focus moves into the file list and away from the tab, yet the SD card view stays shown.
		sdList.requestFocus();
		assertFalse(activity.findViewById(R.id.file_manager_sdcard_tab).hasFocus());
		assertTrue(sdCard.isShown());

		tap(activity.findViewById(R.id.file_manager_remote_manage_tab));
		assertTrue(activity.findViewById(R.id.file_manager_remote_manage).isShown());
		tap(activity.findViewById(R.id.file_manager_category_file_tab));
		assertTrue(activity.findViewById(R.id.file_manager_category_file_main).isShown());

		// With the card removed, a tap on the SD card tab only toasts "No SD card", and the
		// category view keeps showing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(activity.findViewById(R.id.file_manager_sdcard_tab));
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.file_manager_category_file_main).isShown());
	}
}
