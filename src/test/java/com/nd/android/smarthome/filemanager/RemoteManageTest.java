package com.nd.android.smarthome.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteManageTest {
	/** The device's Wi-Fi: connected to "home" at 127.0.0.1, the address that keeps the server here. */
	static void wifi(boolean connected) throws Exception {
		// The network info is of type Wi-Fi and in the CONNECTED detail state either way. Only its
		// isConnected flag and the Wi-Fi enabled flag follow the argument, and the connection info
		// always carries SSID "home".
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(connected);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("home");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	static View remote(FileManagerMainActivity activity) {
		// The tab is switched by giving it focus rather than by a tap.
		activity.findViewById(R.id.file_manager_remote_manage_tab).requestFocus();
		return activity.findViewById(R.id.file_manager_remote_manage);
	}

	static FTPClient login() throws IOException {
		FTPClient ftp = new FTPClient();
		// A 5 s connect timeout keeps a server that never answers from hanging the test.
		ftp.setConnectTimeout(5000);
		ftp.connect("127.0.0.1", 2021);
		// Anonymous login must succeed. Passive mode makes the client open the data connections
		// itself, and binary type keeps the file bytes unchanged.
		assertTrue(ftp.login("anonymous", "guest@home"));
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
		return ftp;
	}

	static void assertRefused() {
		// An IOException from either connect or login counts as refused; a login that succeeds
		// reaches fail.
		try {
			login().disconnect();
			fail("the FTP server still answers");
		} catch (IOException expected) {
		}
	}

	static File users() {
		return new File(Environment.getDataDirectory(), "data/com.nd.android.smarthome.filemanager/users.properties");
	}

	@Test
	public void connectServesTheCardOverFtpAndDisconnectStopsIt() throws Exception {
		Host.card();
		Host.file("hello.txt", "hello");
		// Deleting the user file first means the later check reads the one written during this
		// run.
		users().delete();
		wifi(true);
		FileManagerMainActivity activity = Host.start();
		View remote = remote(activity);
		assertTrue(Host.text(remote, R.id.file_manager_remote_manage_wifi_state).contains("home"));
		remote.findViewById(R.id.file_manager_remote_manage_connect_btn).performClick();
		assertEquals("ftp://127.0.0.1:2021/", Host.text(remote, R.id.file_manager_remote_manage_ip));
		assertTrue(remote.findViewById(R.id.file_manager_remote_manage_ip).isShown());
		assertTrue(remote.findViewById(R.id.file_manager_remote_manage_disconnect_btn).isShown());
		assertEquals(R.drawable.file_manager_remote_manage_connect_image, shadowOf(((ImageView) remote.findViewById(
				R.id.file_manager_remote_manage_wifi_state_image)).getDrawable()).getCreatedFromResId());

		// Listing, download and upload all go through the server. The uploaded "up" lands in the
		// card root as a 2-byte file, which shows that the FTP root is the SD card.
		FTPClient ftp = login();
		assertTrue(Arrays.asList(ftp.listNames()).contains("hello.txt"));
		ByteArrayOutputStream fetched = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("hello.txt", fetched));
		assertEquals("hello", fetched.toString("UTF-8"));
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("up".getBytes("UTF-8"))));
		ftp.logout();
		ftp.disconnect();
		assertEquals(2, new File(Host.SDCARD, "up.txt").length());
		assertTrue(new String(java.nio.file.Files.readAllBytes(users().toPath()), "UTF-8")
				.contains("homedirectory=" + Host.SDCARD.getPath()));

		// Disconnect stops the server, so a new login is refused and the connect button returns.
		remote.findViewById(R.id.file_manager_remote_manage_disconnect_btn).performClick();
		assertRefused();
		assertTrue(remote.findViewById(R.id.file_manager_remote_manage_connect_btn).isShown());
	}

	@Test
	public void closingTheActivityStopsTheServer() throws Exception {
		Host.card();
		wifi(true);
		// setup runs create, start and resume; pause, stop and destroy must then close the running
		// server without any disconnect click.
		ActivityController<FileManagerMainActivity> controller = Robolectric.buildActivity(FileManagerMainActivity.class).setup();
		Host.runServices();
		remote(controller.get()).findViewById(R.id.file_manager_remote_manage_connect_btn).performClick();
		login().disconnect();
		controller.pause().stop().destroy();
		assertRefused();
	}

	@Test
	public void withoutWifiConnectStartsNothing() throws Exception {
		Host.card();
		wifi(false);
		// With Wi-Fi off the state label says so, connect only toasts, and no server answers.
		View remote = remote(Host.start());
		assertEquals("Wi-Fi not connected", Host.text(remote, R.id.file_manager_remote_manage_wifi_state));
		remote.findViewById(R.id.file_manager_remote_manage_connect_btn).performClick();
		assertEquals("Connect to Wi-Fi first", ShadowToast.getTextOfLatestToast());
		assertFalse(remote.findViewById(R.id.file_manager_remote_manage_disconnect_btn).isShown());
		assertRefused();
	}
}
