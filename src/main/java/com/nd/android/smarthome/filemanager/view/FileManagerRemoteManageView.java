/*
 * Lets the user start and stop an embedded Apache FTP server over Wi-Fi, and keeps the panel's
 * texts and buttons in step with the Wi-Fi state and the server state. onFinishInflate looks up
 * the views, fills in the HTML tips, registers the click handler and calls updateLayout once. The
 * connect button builds a server from a user file in the app's data directory. That server listens
 * on the device's Wi-Fi address at FTP_PORT. The disconnect button stops it, and both buttons call
 * updateLayout afterwards.
 */
package com.nd.android.smarthome.filemanager.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class FileManagerRemoteManageView extends RelativeLayout implements
		View.OnClickListener {

	private Context context;

	/**
	 * Null until the first connect attempt reaches server creation. It is not cleared when the
	 * server stops, so isStopped, not null, tells whether the server is running.
	 */
	private FtpServer server;

	/**
	 * Used both for the listener and in the address text shown to the user.
	 */
	private static final int FTP_PORT = 2021;

	private static final String BLANK = "";

	/**
	 * Passed to the server factory. It is cleared before each start, so it holds only the single
	 * "default" listener.
	 */
	private Map<String, Listener> listeners = new HashMap<String, Listener>();

	private WifiManager wifiManager;

	private ConnectivityManager connManager;

	private TextView wifiStateText;

	private ImageView wifiStateImage;

	private TextView connectTipsText;

	private TextView inputIpTipsText;

	private TextView ipText;

	private TextView uploadTips;

	// 手动连接
	private TextView connectBtn;

	// 断开连接
	private TextView disconnectBtn;

	/**
	 * Only the XML-inflation constructor exists; the view gets its children in onFinishInflate.
	 */
	public FileManagerRemoteManageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiStateText = (TextView) findViewById(R.id.file_manager_remote_manage_wifi_state);
		wifiStateImage = (ImageView) findViewById(R.id.file_manager_remote_manage_wifi_state_image);
		connectTipsText = (TextView) findViewById(R.id.file_manager_remote_manage_connect_tips);
		inputIpTipsText = (TextView) findViewById(R.id.file_manager_remote_manage_input_ip_tips);
		ipText = (TextView) findViewById(R.id.file_manager_remote_manage_ip);
		uploadTips = (TextView) findViewById(R.id.file_manager_remote_manage_not_support_chinese_file_tips);
		connectBtn = (TextView) findViewById(R.id.file_manager_remote_manage_connect_btn);
		disconnectBtn = (TextView) findViewById(R.id.file_manager_remote_manage_disconnect_btn);
		inputIpTipsText.setText(Html
				.fromHtml(context
						.getString(R.string.file_manager_input_ip_tips)));
		uploadTips
				.setText(Html
						.fromHtml(context
								.getString(R.string.file_manager_not_support_chinese_file_tips)));
		connectBtn.setOnClickListener(this);
		disconnectBtn.setOnClickListener(this);
		updateLayout();
	}

	/**
	 * 更新界面显示
	 */
	public void updateLayout() {
		WifiInfo info = this.wifiManager.getConnectionInfo();
		// Without Wi-Fi the address text is blanked. With Wi-Fi it shows the network name and the
		// address formatted from the Wi-Fi IP and FTP_PORT.
		if (!FileManagerUtil.isWifiConnected(context, connManager, wifiManager, info)) {
			wifiStateText.setText(R.string.file_manager_wifi_state_not_connected);
			ipText.setText(BLANK);
		} else {
			wifiStateText.setText(info.getSSID());
			ipText.setText(context.getString(R.string.file_manager_ftp_string,
					FileManagerUtil.intToIp(info.getIpAddress()), FTP_PORT));
		}
		// Which controls show depends only on the server state. A running server therefore keeps
		// the disconnect layout even if Wi-Fi drops, with a blank address.
		if (server != null && !server.isStopped()) {
			wifiStateImage
					.setImageResource(R.drawable.file_manager_remote_manage_connect_image);
			connectTipsText.setVisibility(View.INVISIBLE);
			inputIpTipsText.setVisibility(View.VISIBLE);
			ipText.setVisibility(View.VISIBLE);
			// Connect is hidden while the server runs, so a click cannot replace a running server
			// with a new one.
			connectBtn.setVisibility(View.GONE);
			disconnectBtn.setVisibility(View.VISIBLE);
			// The upload tip is shown only when FileManagerUtil.isZh reports true.
			if (FileManagerUtil.isZh(context)) {
				uploadTips.setVisibility(View.VISIBLE);
			} else {
				uploadTips.setVisibility(View.GONE);
			}
		} else {
			wifiStateImage
					.setImageResource(R.drawable.file_manager_remote_manage_disconnect_image);
			connectTipsText.setVisibility(View.VISIBLE);
			inputIpTipsText.setVisibility(View.INVISIBLE);
			ipText.setVisibility(View.INVISIBLE);
			connectBtn.setVisibility(View.VISIBLE);
			disconnectBtn.setVisibility(View.GONE);
			uploadTips.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == connectBtn) {
			WifiInfo info = this.wifiManager.getConnectionInfo();
			if (!FileManagerUtil.isWifiConnected(context, connManager, wifiManager, info)) {
				Toast.makeText(context,
						R.string.file_manager_connect_wifi_first,
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					FtpServerFactory serverFactory = new FtpServerFactory();
					// The user file lives in the app's own directory under the system data
					// directory, for example <data dir>/data/<package>/users.properties.
					String dest = Environment.getDataDirectory()
							+ "/data/"
							+ context.getPackageName()
							+ "/users.properties";
					File file = new File(dest);
					// The asset is copied only when the file is missing. An existing copy is
					// reused as is on every later start.
					if (!file.exists()) {
						file.createNewFile();
						InputStream in = context.getAssets().open(
								"users.properties");
						OutputStream out = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int len;
						// The copy runs in 1024-byte chunks until read returns -1.
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						out.close();
						in.close();
						// Every "/" in the copied text is rewritten to
						// FileManagerConstants.ROOT_PATH before the file is saved.
						String str = FileManagerUtil.read(dest);
						str = str.replaceAll("/",
								FileManagerConstants.ROOT_PATH);
						FileManagerUtil.write(str, file);
					}
					// Accounts are loaded from that properties file.
					PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
					factory.setFile(file);
					serverFactory.setUserManager(factory.createUserManager());
					ListenerFactory listenerFactory = new ListenerFactory();
					listenerFactory.setPort(FTP_PORT);

					// The address is read again from a fresh connection info, not from the info
					// checked above.
					String ip = FileManagerUtil.intToIp(wifiManager
							.getConnectionInfo().getIpAddress());
					listenerFactory.setServerAddress(ip);
					DataConnectionConfigurationFactory dccf = new DataConnectionConfigurationFactory();
					// Passive data connections use the same Wi-Fi address, so passive-mode clients
					// are told to connect there.
					dccf.setPassiveAddress(ip);
					listenerFactory.setDataConnectionConfiguration(dccf
							.createDataConnectionConfiguration());
					listeners.clear();
					listeners.put("default", listenerFactory.createListener());
					serverFactory.setListeners(listeners);
					server = serverFactory.createServer();
					// Any failure while preparing or starting is only logged. The layout is then
					// refreshed, so it shows whatever state the server reached.
					server.start();
				} catch (Exception e) {
					Log.e(FileManagerConstants.TAG, e.toString());
				}
				updateLayout();
			}
		} else if (v == disconnectBtn) {
			// The server field keeps the stopped instance; updateLayout then shows the connect
			// controls again.
			closeFtpServer();
			updateLayout();
		}
	}

	/**
	 * 关闭FTP服务器
	 */
	public void closeFtpServer() {
		// Does nothing if a server was never created.
		if (server != null)
			server.stop();
	}

}
