/*
 * Hosts the file manager's three tabbed views: a category view shown at start, an SD card browser
 * and a remote management view. Each view is inflated from its ViewStub when first needed and then
 * reused through its field. Tabs switch on focus rather than on click, so restoreViews hides
 * everything before the focused tab's view is shown again. onCreate registers a receiver that
 * forwards category tip updates to the category view, decides from the stored scan time and file
 * count whether to ask for a data refresh, and starts the scheduled scan service. onDestroy
 * unregisters the receiver and closes the remote view's FTP server if that view exists.
 */
package com.nd.android.smarthome.filemanager.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.service.ScheduleScanService;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.view.FileManagerCategoryFileView;
import com.nd.android.smarthome.filemanager.view.FileManagerRemoteManageView;
import com.nd.android.smarthome.filemanager.view.FileManagerSDCardView;

public class FileManagerMainActivity extends Activity {
	/**
	 * 分类文件视图选择卡，SD卡选择卡，远程管理选择卡
	*/
	private CheckedTextView categoryFileTab,sdCardTab,remoteManageTab;
	/**分类文件视图，SD卡视图，远程管理视图*/
	private ViewStub stubCategoryFileView,stubSdCardView,stubRemoteManageView;
	
	/**
	 * These stay null until their stub is inflated, so code outside the focus listener checks them
	 * for null before use, as restoreViews and onKeyDown do.
	 */
	private FileManagerCategoryFileView categoryFileView;
	private FileManagerSDCardView sdCardView;
	private FileManagerRemoteManageView remoteManageView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_manager_main);
		initViews();
		// The category view is inflated here, before the receiver is registered, so onReceive can
		// call it without a null check.
		showDefaultView();
		IntentFilter filter = new IntentFilter();
    	filter.addAction(FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS);
    	this.registerReceiver(mReceiver, filter);
    	// When the flag is set, no stored value is read and no refresh is requested from here.
    	if(!ScanAndUpdateDBReceiver.isRefreshing){
    		FileManagerDBUtil dbUtil = new FileManagerDBUtil(this);
    		try{
    			String lastScanTimeMillisStr = FileManagerDao.getCommonValue(dbUtil, FileManagerConstants.LAST_SCAN_TOTAL_FILES_TIME);
    			// A missing or empty stored value leaves 0, so the elapsed time below equals the
    			// whole current epoch time and the interval check passes unless the interval
    			// constant is larger. A non-numeric value throws and is only logged by the catch.
    			long lastScanTimeMillis = 0;
    			if(null != lastScanTimeMillisStr && !"".equals(lastScanTimeMillisStr)){
    				lastScanTimeMillis = Long.parseLong(lastScanTimeMillisStr);
    			}
    			long currentTimeMillis = System.currentTimeMillis();
    			// 第一次进入扫描或者超过1个月，执行扫描程序
    			if(FileManagerDao.getFilesTotalCount(dbUtil) < 10){
    				FileManagerUtil.refreshData(this);
    			}else if((currentTimeMillis-lastScanTimeMillis) > FileManagerConstants.INTERNEL_ONE_MONTH){
    				FileManagerUtil.refreshData(this);
    			}
    		}catch(Exception e){
    			Log.e(FileManagerConstants.TAG,e.toString());
    		}finally{
    			// The helper and connection are released whether the lookup succeeded or threw.
    			if(null != dbUtil){
    				dbUtil.close();
    			}
    		}
    	}
		// Started on every onCreate, whether or not a refresh was requested above.
		Intent intent = new Intent(this, ScheduleScanService.class);
		startService(intent);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered would throw.
		this.unregisterReceiver(mReceiver);
		// The remote view exists only if its tab ever gained focus.
		if(null != remoteManageView){
			remoteManageView.closeFtpServer();
		}
	}
	
	/**
	 * 初始化界面布局
	 */
    private void initViews(){
    	categoryFileTab = (CheckedTextView) findViewById(R.id.file_manager_category_file_tab);
    	sdCardTab = (CheckedTextView) findViewById(R.id.file_manager_sdcard_tab);
    	remoteManageTab = (CheckedTextView) findViewById(R.id.file_manager_remote_manage_tab);
    	
    	stubCategoryFileView = (ViewStub) findViewById(R.id.stub_file_manager_category_file);
    	stubSdCardView = (ViewStub) findViewById(R.id.stub_file_manager_sdcard_file);
    	stubRemoteManageView = (ViewStub) findViewById(R.id.stub_file_manager_remote_manage);
    	
    	// Tabs react to focus changes, not clicks.
    	categoryFileTab.setOnFocusChangeListener(onFocusChangeListener);
    	sdCardTab.setOnFocusChangeListener(onFocusChangeListener);
    	remoteManageTab.setOnFocusChangeListener(onFocusChangeListener);
    	
    	// No view is inflated yet at this point, so this only unchecks the three tabs.
    	restoreViews();
    }
    
    /**
     * 恢复默认视图
     */
    private void restoreViews(){
    	categoryFileTab.setChecked(false);
    	sdCardTab.setChecked(false);
    	remoteManageTab.setChecked(false);
    	if(categoryFileView != null)
    		categoryFileView.setVisibility(View.GONE);
    	if(sdCardView != null)
    		sdCardView.setVisibility(View.GONE);
    	if(remoteManageView != null)
    		remoteManageView.setVisibility(View.GONE);
    }
    
    /**
     * 展示默认视图
     */
    private void showDefaultView(){
    	categoryFileTab.setChecked(true);
		// A ViewStub can be inflated only once, so the inflated view is kept in its field and
		// later calls reuse it; the focus listener follows the same rule.
		if(categoryFileView == null){
			categoryFileView = (FileManagerCategoryFileView)stubCategoryFileView.inflate().findViewById(R.id.file_manager_category_file);
			categoryFileView.setActivity(this);
		}
		categoryFileView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Runs on both gaining and losing focus. A tab losing focus, for example to the content view
     * below it, changes nothing. On gaining focus all views are hidden first, and only the tab
     * that gained focus is shown again. With no SD card it returns before changing anything, so
     * the current view stays visible.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus){
				return;
			}
			if(!FileManagerUtil.isSdCardExsited()){
				Toast.makeText(FileManagerMainActivity.this,R.string.file_manager_sdcard_not_exist_tips,Toast.LENGTH_SHORT).show();
				return;
			}
			restoreViews();
			if(v == categoryFileTab && hasFocus){
				categoryFileTab.setChecked(true);
				if(categoryFileView == null){
					View view = stubCategoryFileView.inflate();
					categoryFileView = (FileManagerCategoryFileView)view.findViewById(R.id.file_manager_category_file);
					categoryFileView.setActivity(FileManagerMainActivity.this);
				}
				categoryFileView.setVisibility(View.VISIBLE);
				// Reset and relayout run every time the tab gains focus, not only on first
				// inflation.
				categoryFileView.resetView();
				categoryFileView.updateLayout();
			}else if(v == sdCardTab && hasFocus){
				sdCardTab.setChecked(true);
				if(sdCardView == null){
					View view = stubSdCardView.inflate();
					sdCardView = (FileManagerSDCardView)view.findViewById(R.id.file_manager_sdcard_file);
				}
				sdCardView.setVisibility(View.VISIBLE);
				sdCardView.resetView();
				sdCardView.notifyDataSetChanged();
			}else if(v == remoteManageTab && hasFocus){
				remoteManageTab.setChecked(true);
				if(remoteManageView == null){
					View view = stubRemoteManageView.inflate();
					remoteManageView = (FileManagerRemoteManageView)view.findViewById(R.id.file_manager_remote_manage);
				}
				remoteManageView.setVisibility(View.VISIBLE);
				remoteManageView.updateLayout();
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back and menu go to whichever view is visible, category first. If that view handles
			// the key, the event is consumed; otherwise the activity's default handling runs,
			// which for back finishes the activity. The remote view is never consulted.
			if(categoryFileView != null && categoryFileView.isShown()){
				if(categoryFileView.onKeyDown(keyCode, event)){
					return true;
				}
			}else if(sdCardView != null && sdCardView.isShown()){
				if(sdCardView.onKeyDown(keyCode, event)){
					return true;
				}
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			if(categoryFileView != null && categoryFileView.isShown()){
				if(categoryFileView.onKeyDown(keyCode, event)){
					return true;
				}
			}else if(sdCardView != null && sdCardView.isShown()){
				if(sdCardView.onKeyDown(keyCode, event)){
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();  
            if (FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS.equals(action)){  
            	// categoryFileView is non-null here because onCreate inflates it before
            	// registering this receiver.
            	categoryFileView.updateTips(intent,action);
            	return;
            }
    	}
    };
}
