/*
 * Robolectric tests of the SD card tab: browsing, sort and view mode, new folders, copy, cut and
 * paste, send, delete, rename and favourites, each checked on the files, on screen and in the
 * app's database. The helpers find the SD card view next to the category view and pick whichever
 * of grid or list is showing. They also open entries by name, select entries in edit mode, answer
 * the same-name dialog and wait for toasts. Many actions finish on a background thread and report
 * by toast, so waitForToast polls the main looper, then settles and resets the toasts before the
 * next wait. The click, key, popup and dialog helpers come from CategoryFilesTest.
 */
package com.nd.android.smarthome.filemanager;

import static com.nd.android.smarthome.filemanager.CategoryFilesTest.click;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.dialog;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.key;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.longClick;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.names;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.popup;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.position;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.rebindWhileLoading;
import static com.nd.android.smarthome.filemanager.CategoryFilesTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.view.FileManagerSDCardView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDCardTest {
	/** The SD card tab's view, the one after the category view (its favourites share the id). */
	static FileManagerSDCardView sdCardView(Activity activity) {
		// Relies on the SD card view sitting right after the category view in the same parent; a
		// change to that child order breaks every test here.
		return (FileManagerSDCardView) ((ViewGroup) activity.findViewById(R.id.file_manager_category_file).getParent())
				.getChildAt(1);
	}

	static FileManagerSDCardView sdCard(Activity activity) {
		// Focusing the tab switches to it, and settle lets any work posted by the switch finish
		// before the view is returned.
		activity.findViewById(R.id.file_manager_sdcard_tab).requestFocus();
		Host.settle();
		return sdCardView(activity);
	}

	/** The list or grid of an SD card view, whichever shows. */
	static AbsListView files(View view) {
		View grid = view.findViewById(R.id.file_manager_sdcard_file_grid_view);
		// The grid is returned only when it is on screen; otherwise the list is returned.
		return (AbsListView) (grid.isShown() ? grid : view.findViewById(R.id.file_manager_sdcard_file_list_view));
	}

	static void open(View view, String name) {
		// The item click at the named row opens a folder, and in edit mode the same click selects
		// the entry, which select relies on.
		click(files(view), position(files(view), name));
	}

	/** Enters edit mode, selects the named entries and presses a bottom button. */
	static void select(View view, int button, String... names) {
		// The edit button comes first so that the item clicks select rather than open, and the
		// settle afterwards lets the started operation or its dialog appear.
		view.findViewById(R.id.file_manager_sdcard_file_edit_btn).performClick();
		for (String name : names) {
			open(view, name);
		}
		view.findViewById(button).performClick();
		Host.settle();
	}

	/** Waits for a toast, then forgets the toasts shown so far. */
	static void waitForToast(String text) {
		// The assertion turns a timeout into a failure that names the expected text. settle runs
		// first so that toasts posted just after this one are cleared by reset too.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		Host.settle();
		ShadowToast.reset();
	}

	/** Waits for the same-name question of a paste and answers it. */
	static void answer(int button) {
		// The question is recognised as a showing dialog that holds a title_text view, so an
		// earlier dialog without that view is not taken for it.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		dialog(button);
	}

	/** Taps the address bar and returns the list of the drop-down it opens. */
	static ListView address(View view) {
		// In a/sub the list has two rows, and row 1 leads back to a, which lists three entries; at
		// the top of favourites it has one row.
		view.findViewById(R.id.file_manager_sdcard_file_address).performClick();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.file_manager_address_list);
	}

	static long records(Activity activity, int type) {
		// The tests pass type 9, which covers the .txt files they write.
		return FileManagerDao.getFilesCount(new FileManagerDBUtil(activity), type);
	}

	@Test
	public void browsingListsFoldersOpensThemAndGoesUpWithRememberedSortAndView() throws Exception {
		Host.card();
		Host.file("a/sub/x.txt", "x");
		// Later modified times give the date sort a clear order: b.txt first at the root, and
		// q.png then p.png then sub inside a.
		Host.file("b.txt", "b").setLastModified(System.currentTimeMillis() + 60000);
		Host.file("C.txt", "c");
		Host.image("a/p.png", "png", 30, 20).setLastModified(System.currentTimeMillis() + 60000);
		Host.image("a/q.png", "png", 20, 20).setLastModified(System.currentTimeMillis() + 120000);
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		assertEquals(R.id.file_manager_sdcard_file_list_view, files(sdCard).getId());
		assertEquals("a b.txt C.txt", names(files(sdCard)));
		key(activity, KeyEvent.KEYCODE_MENU);
		popup(R.id.sort_btn);
		popup(R.id.file_manager_sort_date_desc_layout);
		assertEquals("b.txt", names(files(sdCard)).split(" ")[0]);
		// Switching to grid here is saved along with the date sort; the new activity at the end
		// opens with both.
		sdCard.findViewById(R.id.file_manager_sdcard_file_grid_btn).performClick();

		open(sdCard, "a");
		rebindWhileLoading((AbsListView) sdCard.findViewById(R.id.file_manager_sdcard_file_grid_view), "p.png", "q.png");
		rebindWhileLoading((AbsListView) sdCard.findViewById(R.id.file_manager_sdcard_file_list_view), "p.png", "q.png");
		open(sdCard, "sub");
		assertEquals("x.txt", names(files(sdCard)));
		// BACK goes up one folder, and a is still listed newest first.
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("q.png p.png sub", names(files(sdCard)));
		open(sdCard, "sub");
		ListView address = address(sdCard);
		assertEquals(2, address.getAdapter().getCount());
		click(address, 1);
		assertEquals(3, files(sdCard).getAdapter().getCount());

		// A second activity reads the saved settings, so the grid view and the date order outlive
		// the first activity.
		FileManagerSDCardView again = sdCard(Robolectric.buildActivity(FileManagerMainActivity.class).setup().get());
		assertEquals(R.id.file_manager_sdcard_file_grid_view, files(again).getId());
		assertEquals("b.txt", names(files(again)).split(" ")[0]);
	}

	@Test
	public void newFolderRefusesBlankAndTakenNames() throws Exception {
		Host.card();
		new File(Host.SDCARD, "taken").mkdir();
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		// Three tries: a blank name keeps the dialog open, while a taken name and a new name close
		// it, each with its own toast.
		String[] names = {"", "taken", "fresh"};
		String[] toasts = {"The name can not be blank", "That name is taken, use another", "Folder created"};
		for (int i = 0; i < 3; i++) {
			key(activity, KeyEvent.KEYCODE_MENU);
			popup(R.id.new_folder_btn);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).setText(names[i]);
			assertEquals(i == 0, dialog(R.id.confirm_btn).isShowing());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(new File(Host.SDCARD, "fresh").isDirectory());
		// The listing now shows the new folder beside the old one.
		assertEquals("fresh taken", names(files(sdCard)));
	}

	@Test
	public void copyCutAndPasteMoveFilesRecordsAndFavourites() throws Exception {
		Host.card();
		Host.file("docs/d1.txt", "one");
		Host.file("docs/d2.txt", "two");
		Host.file("c.txt", "new");
		Host.file("dest/c.txt", "old");
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		// The four .txt files give four records of type 9 before any paste.
		assertEquals(4, records(activity, 9));

		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_copy_btn, "c.txt", "docs");
		open(sdCard, "dest");
		sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
		// dest already holds c.txt. Cancel on the same-name question keeps the old c.txt, but docs
		// still copies, adding its two files' records (4 → 6).
		answer(R.id.cancel_btn);
		waitForToast("Copy completed");
		assertEquals("old", read("dest/c.txt"));
		assertEquals("one", read("dest/docs/d1.txt"));
		assertTrue(new File(Host.SDCARD, "docs/d1.txt").exists());
		assertEquals(6, records(activity, 9));

		key(activity, KeyEvent.KEYCODE_BACK);
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_copy_btn, "c.txt");
		open(sdCard, "dest");
		sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
		// Copying c.txt alone and confirming overwrites dest/c.txt with "new".
		answer(R.id.confirm_btn);
		waitForToast("Copy completed");
		assertEquals("new", read("dest/c.txt"));

		key(activity, KeyEvent.KEYCODE_BACK);
		longClick(files(sdCard), position(files(sdCard), "docs"));
		popup(R.id.file_manager_add_to_favorites_btn);
		// docs is made a favourite and then cut and pasted into itself; the move reports done, but
		// docs stays where it was.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_cut_btn, "docs");
		open(sdCard, "docs");
		sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
		waitForToast("Move completed");
		assertTrue(new File(Host.SDCARD, "docs/d1.txt").exists());

		key(activity, KeyEvent.KEYCODE_BACK);
		// Pasting docs into dest/docs, a like-named folder elsewhere, nests it as dest/docs/docs
		// and removes the original.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_cut_btn, "docs");
		open(sdCard, "dest");
		open(sdCard, "docs");
		sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
		waitForToast("Move completed");
		assertFalse(new File(Host.SDCARD, "docs").exists());
		assertTrue(new File(Host.SDCARD, "dest/docs/docs/d2.txt").exists());
		// Records and the favourite follow the move to the new folders, and the count stays at 6
		// because nothing is added or lost.
		FileManagerDBUtil db = new FileManagerDBUtil(activity);
		String moved = Host.SDCARD + "/dest/docs/docs";
		assertNotEquals(-1, FileManagerDao.getRecordId(db, new String[]{"d2.txt",
				String.valueOf(FileManagerDao.getFilePathId(db, moved))}));
		assertNotEquals(-1L, (long) FileManagerDao.getFavoritesFileId(db, "docs", Host.SDCARD + "/dest/docs"));
		assertEquals(6, records(activity, 9));
	}

	@Test
	public void aFolderIsNeverPastedIntoItselfButIntoALikeNamedOne() throws Exception {
		Host.card();
		Host.file("docs/d1.txt", "one");
		new File(Host.SDCARD, "docs2").mkdir();
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		// For both copy and cut, pasting docs into itself ends with the completion toast plus a
		// "Could not ..." toast, and no docs/docs appears. BACK then returns to the root for the
		// next round.
		for (String action : new String[]{"copy", "cut"}) {
			select(sdCard, action.equals("copy") ? R.id.file_manager_sdcard_file_edit_mode_copy_btn
					: R.id.file_manager_sdcard_file_edit_mode_cut_btn, "docs");
			open(sdCard, "docs");
			sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
			Host.waitFor(() -> ShadowToast.showedToast(action.equals("copy") ? "Copy completed" : "Move completed"));
			assertTrue(ShadowToast.showedToast("Could not " + (action.equals("copy") ? "copy" : "move") + " docs"));
			assertFalse(new File(Host.SDCARD, "docs/docs").exists());
			Host.settle();
			ShadowToast.reset();
			key(activity, KeyEvent.KEYCODE_BACK);
		}
		// docs2 begins with "docs", yet pasting into it works and is not taken for docs itself.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_copy_btn, "docs");
		open(sdCard, "docs2");
		sdCard.findViewById(R.id.file_manager_sdcard_file_clipboard_paste_btn).performClick();
		waitForToast("Copy completed");
		assertTrue(new File(Host.SDCARD, "docs2/docs/d1.txt").exists());
	}

	@Test
	public void deleteRemovesFoldersWithTheirRecordsAndSendRefusesFolders() throws Exception {
		Host.card();
		Host.file("docs/d1.txt", "one");
		Host.file("docs/in/d2.txt", "two");
		Host.file("e.txt", "e");
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		// Sending a folder with a file is refused by a toast. Edit mode stays on, showing delete
		// but not the favourites removal button, which is shown only in the favourites list.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_send_btn, "docs", "e.txt");
		assertEquals("Folders can not be sent", ShadowToast.getTextOfLatestToast());
		assertTrue(sdCard.findViewById(R.id.file_manager_sdcard_file_edit_mode_delete_btn).isShown());
		assertFalse(sdCard.findViewById(R.id.file_manager_sdcard_file_edit_mode_remove_favorites_btn).isShown());
		key(activity, KeyEvent.KEYCODE_BACK);
		// A single file goes out through a chooser intent.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_send_btn, "e.txt");
		Intent chooser = started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// Deleting docs asks for confirmation and shows a "Deleting" dialog. The folder goes with
		// its nested records, so only e.txt's type-9 record remains.
		select(sdCard, R.id.file_manager_sdcard_file_edit_mode_delete_btn, "docs");
		dialog(R.id.confirm_btn);
		assertEquals("Deleting", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
		waitForToast("Delete completed");
		assertFalse(new File(Host.SDCARD, "docs").exists());
		assertEquals("e.txt", names(files(sdCard)));
		assertEquals(1, records(activity, 9));
	}

	@Test
	public void renamingAFolderMovesItsRecordsAndFavouriteButNotALikeNamedOnes() throws Exception {
		Host.card();
		// "docs (1)2" begins with the name "docs (1)" and both hold parentheses; the test checks
		// that renaming "docs (1)" leaves the other folder's records alone.
		Host.file("docs (1)/d1.txt", "one");
		Host.file("docs (1)2/d2.txt", "two");
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		// Row 0 is docs (1), which sorts before docs (1)2.
		longClick(files(sdCard), 0);
		popup(R.id.file_manager_add_to_favorites_btn);
		longClick(files(sdCard), 0);
		popup(R.id.file_manager_rename_btn);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).setText("papers (old)");
		dialog(R.id.confirm_btn);
		// idleFor advances the looper clock by 500 ms so that delayed posts from the rename run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		FileManagerDBUtil db = new FileManagerDBUtil(activity);
		// d1.txt's record now sits under the papers (old) path, the favourite carries the new
		// name, and d2.txt keeps its old path.
		assertNotEquals(-1, FileManagerDao.getRecordId(db, new String[]{"d1.txt",
				String.valueOf(FileManagerDao.getFilePathId(db, Host.SDCARD + "/papers (old)"))}));
		assertNotEquals(-1L, (long) FileManagerDao.getFavoritesFileId(db, "papers (old)", Host.SDCARD.getPath()));
		assertNotEquals(-1, FileManagerDao.getRecordId(db, new String[]{"d2.txt",
				String.valueOf(FileManagerDao.getFilePathId(db, Host.SDCARD + "/docs (1)2"))}));
		longClick(files(sdCard), position(files(sdCard), "papers (old)"));
		popup(R.id.file_manager_info_btn);
		// The info dialog gives the location relative to the card.
		assertEquals("Location: SD card/papers (old)", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.location_text));
	}

	@Test
	public void favouritesListOpenAndRemove() throws Exception {
		Host.card();
		// The folder name a(b holds an unpaired parenthesis, so the favourite path of docs
		// contains one.
		Host.file("a(b/docs/d1.txt", "one");
		Host.file("e.txt", "e");
		Host.file("gone.txt", "g");
		Host.file("f.txt", "f");
		FileManagerMainActivity activity = Host.start();
		FileManagerSDCardView sdCard = sdCard(activity);
		open(sdCard, "a(b");
		longClick(files(sdCard), position(files(sdCard), "docs"));
		popup(R.id.file_manager_add_to_favorites_btn);
		key(activity, KeyEvent.KEYCODE_BACK);
		for (String name : new String[]{"e.txt", "gone.txt", "f.txt"}) {
			longClick(files(sdCard), position(files(sdCard), name));
			popup(R.id.file_manager_add_to_favorites_btn);
		}
		// gone.txt is deleted after being favourited. The count still reads 4, but the list shows
		// only the three entries that exist.
		new File(Host.SDCARD, "gone.txt").delete();
		activity.findViewById(R.id.file_manager_category_file_tab).requestFocus();
		Host.settle();
		assertTrue(CategoryTabTest.counts(activity).endsWith("favorites(4)"));
		activity.findViewById(R.id.file_manager_category_file_favorites_layout).performClick();
		Host.settle();
		View favourites = activity.findViewById(R.id.file_manager_sdcard_file);
		assertEquals("docs e.txt f.txt", names(files(favourites)));
		key(activity, KeyEvent.KEYCODE_MENU);
		key(activity, KeyEvent.KEYCODE_MENU);

		open(favourites, "docs");
		assertEquals("d1.txt", names(files(favourites)));
		key(activity, KeyEvent.KEYCODE_MENU);
		// Inside a favourite folder the menu offers New folder, as browsing the card does.
		assertEquals(View.VISIBLE, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.new_folder_btn).getVisibility());
		key(activity, KeyEvent.KEYCODE_MENU);
		// The address text places the folder under Category/Favourites.
		assertEquals("Category/Favourites/docs", ((TextView) favourites
				.findViewById(R.id.file_manager_sdcard_file_address_text)).getText().toString());
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("docs e.txt f.txt", names(files(favourites)));
		// Removal is tried both ways, from the long-press popup and from the edit-mode button,
		// each with its toast.
		longClick(files(favourites), position(files(favourites), "e.txt"));
		popup(R.id.file_manager_remove_from_favorites_btn);
		waitForToast("Removed from favourites");
		select(favourites, R.id.file_manager_sdcard_file_edit_mode_remove_favorites_btn, "f.txt");
		waitForToast("Removed from favourites");
		assertEquals("docs", names(files(favourites)));
		// At the top of favourites the address list has one row, which returns to the category
		// main view, where the favourites count now reads 1.
		ListView address = address(favourites);
		assertEquals(1, address.getAdapter().getCount());
		click(address, 0);
		assertTrue(activity.findViewById(R.id.file_manager_category_file_main).isShown());
		assertTrue(CategoryTabTest.counts(activity), CategoryTabTest.counts(activity).endsWith("favorites(1)"));
	}

	/**
	 * Reads a card file as UTF-8, matching how Host.file writes it.
	 */
	static String read(String path) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(Host.SDCARD, path).toPath()), "UTF-8");
	}
}
