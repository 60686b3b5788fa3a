/*
 * Shows group activity totals and the signed-in user's distance and step totals, all held in
 * fields of the SkywalkerApp application object. The sync button runs a two-step network query.
 * onQueryAll sets netState to 1 and requests group info. When that succeeds, loadAllResult posts
 * mRunnable, which calls onQueryPrivate 500 ms later with netState 2 for the user's account data.
 * onDownloadComplete sends each response to its parser by netState. alert_type records which alert
 * is open, so onAlertDlgCancel knows whether to open the login screen.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrimex.skywalker.net.NetInterface;
import com.talrimex.skywalker.net.NetManager;
import com.talrimex.skywalker.net.NetXMLParse;

public class UserInfoActivity extends Activity implements View.OnClickListener,
		NetManager.OnDownloadMsg, WaitDialogUtil.OnDlgCancelListener, ViewUtils.OnAlertDlgCancelListener {

	private static final String TAG = "UserInfoActivity";

	private TextView tv_activity_number_total;
	private TextView tv_activity_distance_total;
	private TextView tv_account_info;

	private TextView tv_user_info_distance;
	private TextView tv_user_info_step;

	private Button btn_data_sync;
	
	private WaitDialogUtil waitDlg;
	private ViewUtils utils;
	private NetInterface http;
	/**
	 * 0 means no request is pending. It is set before each request and reset before parsing, so a
	 * response with netState 0 is ignored.
	 */
	private int netState = 0;
	private int alert_type = 0;  //2: please login; 3: sync user info ok;
	/**
	 * Starts at 0, so the first back press always shows the exit prompt.
	 */
	private long exitTime = 0;

	private Handler mHandler = new Handler();
	/**
	 * Runs the second sync step. It is posted only from loadAllResult after group data loads.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			onQueryPrivate();
		}

	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_info);
		
		tv_activity_number_total = (TextView) findViewById(R.id.tv_activity_number_total);
		tv_activity_distance_total = (TextView) findViewById(R.id.tv_activity_distance_total);
		tv_account_info = (TextView) findViewById(R.id.tv_account_info);

		tv_user_info_distance = (TextView) findViewById(R.id.tv_user_info_distance);
		tv_user_info_step = (TextView) findViewById(R.id.tv_user_info_step);
		
		btn_data_sync = (Button)findViewById(R.id.btn_data_sync);
		btn_data_sync.setOnClickListener(this);
		alert_type = 0;
		netState = 0;
		
		/* Create Utilities */
		http = new NetInterface(this);
		waitDlg = new WaitDialogUtil(this, this);
		utils = new ViewUtils(this, this);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		waitDlg = null;
		utils = null;
		
		// relase http
		if(http!=null) http.Cancel();
		http = null;
		
		// release handler
		if(mHandler!=null){
			// Drops any chained query still pending, so onQueryPrivate cannot run after the
			// activity is destroyed.
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
			mHandler = null;
		}
		
		System.exit(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, so values that changed while another tab was showing are
		// displayed.
		resetText();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	

	private void resetText(){
		SkywalkerApp app = (SkywalkerApp)getApplication();
		// Each resource string is a format pattern filled with the matching app field.
		String activity_number_total = String.format(getResources().getString(R.string.activity_number_total),app.number); 
		String activity_distance_total = String.format(getResources().getString(R.string.activity_distance_total),app.total_distance);
		String user_distance_total = String.format(getResources().getString(R.string.user_distance_total),app.user_total_distance);
		String user_step_total = String.format(getResources().getString(R.string.user_step_total),app.user_total_step);
				
		tv_activity_number_total.setText(activity_number_total);
		tv_activity_distance_total.setText(activity_distance_total);
		
		tv_user_info_distance.setText(user_distance_total);
		tv_user_info_step.setText(user_step_total);
		
		// With no user_info, the account text keeps its previous content.
		if(app.user_info!=null) tv_account_info.setText(app.user_info.email);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_data_sync){ onQueryAll(); }
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)		
		{
			// Exit needs two back presses within 2000 ms. A press at t shows the prompt; a press
			// at t+1500 finishes; a press at t+2500 shows the prompt again and restarts the
			// window.
			if((System.currentTimeMillis()-exitTime) > 2000)
			{
				Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// Other keys, and back events that are not key-down, keep the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	public void onDownloadConnect(NetManager manager) {
	}

	@Override
	public void onDownloadUpdate(NetManager manager, int percent) {
	}
	
	@Override
	public void onDownloadComplete(NetManager manager, Object result) {
		// Closes with dismiss rather than cancel, so onDlgCancel does not run and the connection
		// is not cancelled on success.
		if (waitDlg != null)
			waitDlg.closeWaitDialog();

		if(netState == 1){
			netState = 0;
			loadAllResult(result.toString());
		}
		else if(netState == 2){
			netState = 0;
			loadPrivateResult(result.toString());
		}
	}

	@Override
	public void onDownloadError(NetManager manager, Exception e) {
		if (waitDlg != null)
			waitDlg.cancelWaitDialog();
		utils.showToast(getResources().getString(R.string.error_net_connect),
				Toast.LENGTH_LONG);
	}

	@Override
	public void onDlgCancel() {
		if (http != null)
			http.Cancel();
	}

	private void onQueryAll(){
		// Shows the dialog that offers network settings when there is no connection, and sends no
		// request.
		if (http == null || !NetInterface.isNetworkAvailable(this)) {
			utils.showNetworkErr();
			return;
		}
		
		SkywalkerApp app = (SkywalkerApp) getApplication();
		// A user counts as logged in only with a non-null, non-empty email. Otherwise alert_type 2
		// makes the alert's button open the login screen.
		if( app.user_info==null || app.user_info.email==null || app.user_info.email.length()<=0 )
		{
			alert_type = 2;
			utils.showAlertDialog("",
					getResources().getString(R.string.prompt_not_login),
					getResources().getString(R.string.btn_confirm),
					R.drawable.dialog_alert_icon);
			return;
		}
		
		// Set before the request so the completion callback sends the response to loadAllResult.
		netState = 1;
		http.SFQueryTalrimexInfo();
		waitDlg.showWaitDialog(getResources().getString(
				R.string.net_is_sync_net_info));
	}
	
	private void onQueryPrivate(){
		// The same checks as onQueryAll are repeated because this runs later from the handler,
		// when the state may have changed.
		if (http == null || !NetInterface.isNetworkAvailable(this)) {
			utils.showNetworkErr();
			return;
		}
		
		SkywalkerApp app = (SkywalkerApp) getApplication();
		if( app.user_info==null || app.user_info.email==null || app.user_info.email.length()<=0 )
		{
			alert_type = 2;
			utils.showAlertDialog("",
					getResources().getString(R.string.prompt_not_login),
					getResources().getString(R.string.btn_confirm),
					R.drawable.dialog_alert_icon);
			return;
		}
		
		netState = 2;
		// Queries by the stored email. netState 2 sends the reply to loadPrivateResult.
		http.SFQueryAccountInfo(app.user_info.email);
		waitDlg.showWaitDialog(getResources().getString(R.string.net_is_sync_user_info));
	}
	
	private void loadAllResult(String xmlData){
		NetXMLParse xmlParser = new NetXMLParse();
		xmlParser.Parse(xmlData);
		String result = xmlParser.GetResult();
		SkywalkerApp app = (SkywalkerApp)getApplication();
		
		// A result code of 0 means success. Any other code, or a missing one, takes the error path
		// below.
		if(result!=null && Integer.parseInt(result, 10)==0)
		{
			NetXMLParse.DataItem[] data = xmlParser.GetData();
			for (int i = 0, len = data.length; i < len; i++) 
			{
				// Data is nested two levels deep. Outer items without children and inner items
				// without keys are skipped.
				if(data[i].arrItem==null || data[i].arrItem.length<=0) continue;
				for(int k=0,len1=data[i].arrItem.length;k<len1;k++)
				{
					NetXMLParse.DataItem item = data[i].arrItem[k];
					if(item == null || item.key == null) continue;
					
					// Keys are matched ignoring case. Unmatched keys are ignored, and a later
					// duplicate overwrites an earlier one.
					if(item.key.equalsIgnoreCase("activeTitle")) app.activityTitle = item.value;
					if(item.key.equalsIgnoreCase("number")) app.number = Integer.valueOf(item.value);
					if(item.key.equalsIgnoreCase("total")) app.total_distance = Float.valueOf(item.value);
					if(item.key.equalsIgnoreCase("aim")) app.aim = item.value;
					if(item.key.equalsIgnoreCase("distance")) app.aim_distance = Float.valueOf(item.value);
				}
			}
			resetText();
			
			// then query the user's own data
			if(mHandler != null) mHandler.postDelayed(mRunnable, 500);
			return;
		}
		
		// A missing result code is reported as code 0.
		int code = result == null ? 0 : Integer.parseInt(result, 10);
		String prompt = getResources().getString(R.string.err_sync_net_info_fail);
		prompt += NetXMLParse.ChangeCodeToString(code);
		utils.showAlertDialog("",
				prompt,
				getResources().getString(R.string.btn_confirm),
				R.drawable.dialog_alert_icon);
	}
	
	private void loadPrivateResult(String xmlData){
		NetXMLParse xmlParser = new NetXMLParse();
		xmlParser.Parse(xmlData);
		String result = xmlParser.GetResult();
		SkywalkerApp app = (SkywalkerApp)getApplication();
		
		if(result!=null && Integer.parseInt(result, 10)==0)
		{
			NetXMLParse.DataItem[] data = xmlParser.GetData();
			for (int i = 0, len = data.length; i < len; i++) 
			{
				if(data[i].arrItem==null || data[i].arrItem.length<=0) continue;
				for(int k=0,len1=data[i].arrItem.length;k<len1;k++)
				{
					NetXMLParse.DataItem item = data[i].arrItem[k];
					if(item == null || item.key == null) continue;
					
					// Here "total" fills the user's own distance, while in loadAllResult the same
					// key fills the group total.
					if(item.key.equalsIgnoreCase("total")) app.user_total_distance = Float.valueOf(item.value);
					if(item.key.equalsIgnoreCase("step")) app.user_total_step = Integer.valueOf(item.value);
				}
			}
			resetText();
			
			// Type 3 means confirming this success alert does not open the login screen.
			alert_type = 3; 
			utils.showAlertDialog("",
					getResources().getString(R.string.prompt_data_sync_success),
					getResources().getString(R.string.btn_confirm),
					R.drawable.dialog_alert_icon);
			return;
		}
		
		int code = result == null ? 0 : Integer.parseInt(result, 10);
		String prompt = getResources().getString(R.string.err_sync_user_info_fail);
		prompt += NetXMLParse.ChangeCodeToString(code);
		utils.showAlertDialog("",
				prompt,
				getResources().getString(R.string.btn_confirm),
				R.drawable.dialog_alert_icon);
	}

	@Override
	public void onAlertDlgCancel() {
		if (alert_type == 2){
			gotoLoginActivity();
		}
		
		alert_type = 0;
	}
	
	private void  gotoLoginActivity(){
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		// Passes the "from_state" flag as false to LoginActivity.
		bundle.putBoolean("from_state", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
