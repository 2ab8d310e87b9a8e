/*
 * Unit tests of FileManagerUtil's helpers. They cover the numeric type chosen from a folder and a
 * file name, the check of a path against a folder list, the texts of sizes, percents and IP
 * addresses, and the name, date and size comparators. The setup only mounts an empty card, so the
 * folders passed in sit under the card root.
 */
package com.nd.android.smarthome.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.adapter.MemoryHolder;
import com.nd.android.smarthome.filemanager.view.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerUtilTest {
	private String root;

	@Before
	public void mount() {
		root = Host.card().getPath();
	}

	@Test
	public void typeFollowsTheExtensionAndForPicturesTheFolder() {
		// Pictures get 2 under DCIM/Camera, 3 under a wallpaper folder even one level down, and 1
		// elsewhere; "a.JPG" and "d.PDF" show that the extension is matched without case.
		assertEquals(2, FileManagerUtil.getFileType(root + "/DCIM/Camera", "a.JPG"));
		assertEquals(3, FileManagerUtil.getFileType(root + "/wallpaper/sub", "w.png"));
		assertEquals(1, FileManagerUtil.getFileType(root + "/pics", "p.gif"));
		String[] names = {"s.mp3", "r.ogg", "v.mp4", "t.apt", "a.apk", "d.PDF", "z.rar", "x.exe", "notes"};
		// Expected types are index-matched to names; an unknown extension (.exe) and no extension
		// at all (notes) both give 12.
		int[] types = {4, 5, 6, 7, 8, 9, 11, 12, 12};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], types[i], FileManagerUtil.getFileType(root, names[i]));
		}
		// The filter types are extensions with their leading dot.
		assertTrue(Arrays.asList(FileManagerUtil.getAllFilterTypes()).containsAll(Arrays.asList(".zip", ".apt", ".amr")));
	}

	@Test
	public void isInPathHoldsAtAndBelowAFolderIgnoringCase() {
		// A path matches when it equals a listed folder or lies below it, compared without case.
		// "bluetooth2" shares the prefix but is not below the folder, and a null list matches
		// nothing.
		assertTrue(FileManagerUtil.isInPath(FileManagerConstants.BLUETOOTH_DIRS, root + "/bluetooth"));
		assertTrue(FileManagerUtil.isInPath(FileManagerConstants.BLUETOOTH_DIRS, root + "/Bluetooth/in/b.jpg"));
		assertFalse(FileManagerUtil.isInPath(FileManagerConstants.BLUETOOTH_DIRS, root + "/bluetooth2"));
		assertFalse(FileManagerUtil.isInPath(null, root + "/bluetooth"));
	}

	@Test
	public void textsOfSizesPercentsAndAddresses() {
		assertEquals("512B", FileManagerUtil.getMemorySizeString(512));
		assertEquals("1.50KB", FileManagerUtil.getMemorySizeString(1536));
		// 2L << 20 is 2 097 152 bytes and 3L << 30 is 3 221 225 472. Below 1024 the text has no
		// decimals, and from KB up it has two.
		assertEquals("2.00MB", FileManagerUtil.getMemorySizeString(2L << 20));
		assertEquals("3.00GB", FileManagerUtil.getMemorySizeString(3L << 30));
		assertEquals("6.25%", FileManagerUtil.getMemoryPercentString(0.0625f));
		// The int is read lowest byte first: 0x0100007F gives 127, 0, 0, 1.
		assertEquals("127.0.0.1", FileManagerUtil.intToIp(0x0100007F));
		assertEquals("192.168.1.20", FileManagerUtil.intToIp(0x1401A8C0));
	}

	@Test
	public void comparatorsOrderByNameDateAndSize() {
		// "B.txt" has a capital, so the title order a, B, c shows that case is ignored.
		ViewHolder a = holder("a.txt", 3), b = holder("B.txt", 1), c = holder("c.txt", 2);
		List<ViewHolder> files = new ArrayList<ViewHolder>(Arrays.asList(c, a, b));
		Collections.sort(files, FileManagerUtil.FILE_TITLE_COMPARATOR);
		assertEquals(Arrays.asList(a, b, c), files);
		Collections.sort(files, FileManagerUtil.FILE_TITLE_INVERSE_COMPARATOR);
		assertEquals(Arrays.asList(c, b, a), files);
		Collections.sort(files, FileManagerUtil.FILE_DATE_COMPARATOR);
		assertEquals(Arrays.asList(b, c, a), files);
		Collections.sort(files, FileManagerUtil.FILE_DATE_INVERSE_COMPARATOR);
		assertEquals(Arrays.asList(a, c, b), files);
		MemoryHolder small = new MemoryHolder(), large = new MemoryHolder();
		small.size = 1;
		// A size beyond the int range still sorts first in the largest-first order.
		large.size = 5000000000L;
		List<MemoryHolder> sizes = new ArrayList<MemoryHolder>(Arrays.asList(small, large));
		Collections.sort(sizes, FileManagerUtil.MEMORY_SIZE_INVERSE_COMPARATOR);
		assertEquals(Arrays.asList(large, small), sizes);
	}

	private static ViewHolder holder(String name, long lastModified) {
		ViewHolder holder = new ViewHolder();
		holder.filename = name;
		holder.lastModified = lastModified;
		return holder;
	}
}
