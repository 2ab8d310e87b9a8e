package com.nd.android.smarthome.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.service.ScanAndUpdateDBService;
import com.nd.android.smarthome.filemanager.service.ScheduleScanService;
import com.nd.android.smarthome.filemanager.view.FileManagerCategoryFileDetailsView;
import com.nd.android.smarthome.filemanager.view.FileManagerSDCardView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's share of a run: the SD card, the services Android would start, and the main
 * looper that background threads post to.
 */
public class Host {
	/** The one SD card folder of the tests: FileManagerConstants reads it once per class loader. */
	public static final File SDCARD = canonical(new File("target/sdcard"));

	static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** An empty, mounted test SD card. */
	public static File card() {
		delete(SDCARD);
		return mount(SDCARD);
	}

	/** Mounts a folder as the SD card, with the size and free space of its disk. */
	public static File mount(File dir) {
		dir.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int free = (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free, free);
		ScanAndUpdateDBReceiver.isRefreshing = false;
		ScanAndUpdateDBReceiver.isInAction = false;
		FileManagerCategoryFileDetailsView.isEditMode = false;
		FileManagerSDCardView.isEditMode = false;
		return dir;
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	/** Writes a file on the test SD card. */
	public static File file(String path, String text) throws IOException {
		File f = new File(SDCARD, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Writes a picture of that size and format on the test SD card. */
	public static File image(String path, String format, int width, int height) throws IOException {
		File f = file(path, "");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, f);
		return f;
	}

	/**
	 * The card of the category tests: one file of each type, a Bluetooth picture and a file of no
	 * type; music is the largest, then video.
	 */
	public static void sampleCard() throws IOException {
		card();
		image("DCIM/Camera/a.jpg", "jpg", 100, 80);
		image("wallpaper/w.png", "png", 100, 80);
		image("pics/p.gif", "gif", 20, 20);
		file("music/s.mp3", "m".repeat(30000));
		file("ring/r.ogg", "ring");
		file("v.mp4", "v".repeat(20000));
		file("app.apk", "apk");
		file("doc.txt", "doc");
		file("z.zip", "zip");
		image("bluetooth/b.jpg", "jpg", 20, 20);
		file("notes", "notes");
		ZipOutputStream theme = new ZipOutputStream(new FileOutputStream(file("t.apt", "")));
		theme.putNextEntry(new ZipEntry("res/drawable-hdpi/theme_preview.png"));
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", theme);
		theme.close();
	}

	/** Builds the activity, then runs the services it asks for. */
	public static FileManagerMainActivity start() {
		FileManagerMainActivity activity = Robolectric.buildActivity(FileManagerMainActivity.class).setup().get();
		runServices();
		return activity;
	}

	/** Starts each service the app asked for, as Android would, and lets a scan finish. */
	public static void runServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(ScanAndUpdateDBService.class.getName())) {
				Robolectric.buildService(ScanAndUpdateDBService.class, intent).create().startCommand(0, 1);
			} else {
				Robolectric.buildService(ScheduleScanService.class, intent).create();
			}
			waitFor(() -> !ScanAndUpdateDBReceiver.isRefreshing);
		}
		settle();
	}

	/** Runs the main looper until background threads have posted nothing for 300 ms. */
	public static void settle() {
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 300) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				idle();
				quiet = System.currentTimeMillis();
			}
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			sleep(10);
			idle();
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
