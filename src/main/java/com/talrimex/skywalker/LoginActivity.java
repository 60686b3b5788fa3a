/*
 * Shows the login form, sends the entered email and password through NetInterface, and handles the
 * asynchronous reply in onDownloadComplete. netState records which request is in flight, 1 for
 * login and 2 for the score upload, so that one callback can route the XML to the right parser.
 * When started with the from_state extra set, a successful login is followed by uploading the
 * distance and steps held in shared preferences; otherwise the activity just finishes. The account
 * name, the optional password and the save-password flag live in default shared preferences.
 * alert_dlg_state decides what dismissing an alert does.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talrimex.skywalker.net.NetInterface;
import com.talrimex.skywalker.net.NetManager;
import com.talrimex.skywalker.net.NetXMLParse;
import com.talrimex.skywalker.net.TUserInfo;

public class LoginActivity extends Activity implements View.OnClickListener, NetManager.OnDownloadMsg,
		WaitDialogUtil.OnDlgCancelListener, ViewUtils.OnAlertDlgCancelListener {

	private static final String TAG = "LoginActivity";

	/* global config values */
	public static final String ACCOUNT_NAME = "account_name";

	public static final String ACCOUNT_PWD = "account_pwd";

	/**
	 * Preference key for the checkbox. When true, a successful login also stores the password, and
	 * onCreate fills it back in.
	 */
	public static final String ALWAYS_SAVE_PWD = "always_save_pwd";

	/**
	 * Pending distance and steps, loaded from the keys MainActivity shares. onCommitAsyncScore
	 * sends them, and they are zeroed after a successful commit.
	 */
	private float async_kilometer = 0.0f;
	private int async_step = 0;
	    
    private Button btn_login;
    
    private Button btn_register;
    
    private CheckBox cb_pwd;
    
    private EditText et_login_email;
    
    private EditText et_login_pwd;
    
    private NetInterface http;

	private boolean is_always_save_pwd;
    private ViewUtils utils;
    
    /* net stats */
    private int netState = 0;
    
    /* waiting dialog */
    private WaitDialogUtil waitDlg;
   
    /**
     * Taken from the from_state extra. True sends a successful login on to the score upload
     * instead of finishing.
     */
    private boolean fromMainActivity = false;
    
    /**
     * 0 means dismissing the alert does nothing, and 1 or 2 means dismissing it finishes the
     * activity. onAlertDlgCancel resets it to 0 after each dismissal.
     */
    private int alert_dlg_state = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
           
        setContentView(R.layout.login);
        
        Intent intent = getIntent();
        
        Bundle bundle = intent.getExtras();
        // The starting Intent must carry extras. A missing from_state key reads as false.
        fromMainActivity = bundle.getBoolean("from_state");
        
        /* initialize views */
        et_login_email = (EditText)this.findViewById(R.id.et_login_email);
        et_login_pwd = (EditText)this.findViewById(R.id.et_login_pwd);
        
        btn_login = (Button)this.findViewById(R.id.btn_login_login);
        btn_register = (Button)this.findViewById(R.id.btn_login_register);
        cb_pwd = (CheckBox)this.findViewById(R.id.cb_pwd_save_always);
        
        /* set listeners */
        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        cb_pwd.setOnClickListener(this);
        
        http = new NetInterface(this);
        
        waitDlg = new WaitDialogUtil(this, this);
        
        utils = new ViewUtils(this,this);
        
        // The flag must be loaded before the password decision below and before resetCheckBox
        // mirrors it.
        loadAlwaysSavePwd();
        
        loadAsyncScore();
        
        loadAccountName();
        
        if (is_always_save_pwd){
        	loadAccountPwd();
        }
        
        resetCheckBox();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	waitDlg = null;
    	
    	utils = null;
    	
    	// Cancels any request in flight before the reference is cleared. onLogin and
    	// onCommitAsyncScore treat a null http like an unavailable network.
    	if (http != null){
    		http.Cancel();
    	}
    	
    	http = null;
    }
    
    private void resetCheckBox(){
    	if (is_always_save_pwd){
    		cb_pwd.setChecked(true);
    	}
    	else{
    		cb_pwd.setChecked(false);
    	}
    }
    
    private void saveAccountName(){
		String account = et_login_email.getText().toString();
		
		// An empty field leaves the previously stored name untouched.
		if (account != null && account.length() > 0){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor et = sp.edit();
			et.putString(ACCOUNT_NAME, account);
			et.commit();
		}
	    
	}
    
	private void loadAccountName(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    String account = sp.getString(ACCOUNT_NAME, "");
	    
	    et_login_email.setText(account);
	    // Places the cursor after the restored text.
	    et_login_email.setSelection(et_login_email.getText().length());
	}
	
	private void saveAccountPwd(){
		String pwd = et_login_pwd.getText().toString();
		
		// As with the name, an empty field keeps whatever password was stored before.
		if (pwd != null && pwd.length() > 0){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor et = sp.edit();
			et.putString(ACCOUNT_PWD, pwd);
			et.commit();
		}
	}
	
	private void loadAccountPwd(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    String pwd = sp.getString(ACCOUNT_PWD, "");
	    
	    et_login_pwd.setText(pwd);
	}
	
	private void saveAlwaysSavePwd(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean(ALWAYS_SAVE_PWD, is_always_save_pwd);
		et.commit();
	}
	
	private void loadAlwaysSavePwd(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    is_always_save_pwd = sp.getBoolean(ALWAYS_SAVE_PWD, false); 
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login_login){
			onLogin();
		}
		else if (v.getId() == R.id.btn_login_register){
			register();
		}
		else if (v.getId() == R.id.cb_pwd_save_always){
			// The new checkbox state is stored at once, so it holds even if no login follows.
			is_always_save_pwd = (cb_pwd.isChecked());
			saveAlwaysSavePwd();
		}
	}

	private void register(){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		// This screen is finished, so it does not remain beneath the registration screen.
		finish();
	}
	
	@Override
	public void onDownloadComplete(NetManager mgr, final Object obj) {
		
		if (waitDlg != null)
			waitDlg.closeWaitDialog();
		
		// netState is reset before loadLoginResult runs, because that call may start the upload
		// and set netState to 2. Resetting afterwards would erase that. A second completion with
		// netState 0 does nothing.
		if (netState == 1){
			netState = 0;
			loadLoginResult(obj.toString());
			
			SkywalkerApp app = (SkywalkerApp) getApplication();
			if (app.user_info != null){
				Log.i(TAG, "email=" + app.user_info.email);
				Log.i(TAG, "username=" + app.user_info.username);
				Log.i(TAG, "phone=" + app.user_info.phone);
			}
			else{
				Log.i(TAG, "user info is null");
			}
		}
		else if (netState == 2){
			netState = 0;
			
			loadCommitAsyncScoreResult(obj.toString());
		}
	}
	
	@Override
	public void onDownloadConnect(NetManager mgr) {
		
	}

	@Override
	public void onDownloadError(NetManager mgr, Exception e) {
		if (waitDlg != null)
			waitDlg.cancelWaitDialog();
		
		utils.showToast(getResources().getString(R.string.error_net_connect), Toast.LENGTH_LONG);
	}

	@Override
	public void onDownloadUpdate(NetManager mgr, int downloadRate) {
	}

	private void onLogin(){
		// Checked first so that no request is sent and netState is not changed when there is
		// nothing to send through.
		if (http == null || !NetInterface.isNetworkAvailable(this)){
			utils.showNetworkErr();
			return;
		}
		
		if (et_login_email.getText().length() <= 0){
			utils.showToast(getResources().getString(R.string.prompt_email_not_empty), Toast.LENGTH_LONG);
			return;
		} else if (et_login_pwd.getText().length() <= 0){
			utils.showToast(getResources().getString(R.string.prompt_pwd_not_empty), Toast.LENGTH_LONG);
			return;
		}
		
		// Set before sending so the reply is parsed as a login result.
		netState = 1;
		
		TUserInfo userInfo = new TUserInfo();
		userInfo.email = et_login_email.getText().toString();
		userInfo.password = et_login_pwd.getText().toString();
		
		SkywalkerApp app = (SkywalkerApp) getApplication();
		// The entered credentials go onto the application object before the reply arrives.
		// loadLoginResult adds username and phone to this same object, and onCommitAsyncScore
		// reads its email.
		app.user_info = userInfo;

		http.SFUserLogin(userInfo);
		
		waitDlg.showWaitDialog(getResources().getString(R.string.net_is_logining));
	}
	
	@Override
	public void onDlgCancel() {
		if (http != null){
    		http.Cancel();
    	}
	}
	
	
	private void loadLoginResult(String xml_data){
    	NetXMLParse xmlParser = new NetXMLParse();	
    	xmlParser.Parse(xml_data);
    	
    	String result = xmlParser.GetResult();
    	
    	String prompt = "";
    	
    	SkywalkerApp app = (SkywalkerApp) getApplication();
    	// The result code is parsed in base 10, and 0 means success. A non-numeric code makes
    	// Integer.parseInt throw NumberFormatException.
    	if (result != null && Integer.parseInt(result, 10) == 0){	
    		NetXMLParse.DataItem [] data = xmlParser.GetData();
    		
    		int itemLen = data.length;
    		
    		for (int i = 0; i< itemLen; i++){
    			// Only entries with nested items are scanned. The keys username and phone are
    			// matched ignoring case; other keys are skipped, and a repeated key keeps its last
    			// value.
    			if (data[i].arrItem != null && data[i].arrItem.length > 0){
    				int subItemLen = data[i].arrItem.length;
    				
    				if (app.user_info == null)
    					app.user_info = new TUserInfo();
    				
    				for (int j = 0; j < subItemLen; j++){
    					NetXMLParse.DataItem item = data[i].arrItem[j];
    					
    					if (item == null || item.key == null || app.user_info == null)
    						continue;
    					
        				if (item.key.equalsIgnoreCase("username")){
        					app.user_info.username = item.value;
        				}
        				if (item.key.equalsIgnoreCase("phone")){
        					app.user_info.phone = item.value;
        				}
    				}
    			}
    		}
    		
    		// The name, and the password if the flag is set, are stored only after a successful
    		// result.
    		saveAccountName();
    		
    		if (is_always_save_pwd){
    			saveAccountPwd();
    		}
    		
    		app.is_login = true;
    		
			if (fromMainActivity){
    			onCommitAsyncScore();	
    		}
    		else{
    			gotoUserInfoActivity();	
    		}
    		
    	} 
    	else{
    		// A missing result is reported with code 0 in the failure text.
    		int code = result == null ? 0 : Integer.parseInt(result, 10);
    		
    		prompt = getResources().getString(R.string.error_net_login_fail);
    		
    		prompt += NetXMLParse.ChangeCodeToString(code);
    		
    		utils.showAlertDialog("", prompt, getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
    		
    		app.is_login = false;
    	}
	}
	
	private void loadAsyncScore(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Reads keys shared with MainActivity. Each defaults to 0 when nothing has been stored.
		this.async_kilometer = sp.getFloat(MainActivity.ASYNC_KILOMETER_VALUE, 0.0f);
		this.async_step = sp.getInt(MainActivity.ASYNC_STEP_VALUE, 0);
	}
	
	private void saveAsyncScore(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putFloat(MainActivity.ASYNC_KILOMETER_VALUE, this.async_kilometer);
		editor.putInt(MainActivity.ASYNC_STEP_VALUE, this.async_step);
		editor.commit();
	}
	
	private void onCommitAsyncScore(){
		if (http == null || !NetInterface.isNetworkAvailable(this)){
			utils.showNetworkErr();
			return;
		}
		
		SkywalkerApp app = (SkywalkerApp) getApplication();
		// Needs the email that onLogin placed on the application object.
		if (app.user_info == null 
				|| app.user_info.email == null 
				|| app.user_info.email.length() <= 0){
			
			utils.showAlertDialog("", getResources().getString(R.string.prompt_not_login), getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
			return;
		}
		
		String account_name = app.user_info.email;
				
		// Routes the next completed download to loadCommitAsyncScoreResult.
		netState = 2;
		
		// Only distance is tested, so 0 km with 500 steps also takes this branch. alert_dlg_state
		// 1 makes dismissing the alert finish the activity.
		if (this.async_kilometer <= 0){
			alert_dlg_state = 1;
			utils.showAlertDialog("", getResources().getString(R.string.prompt_not_async_score), getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
		}
		else{
			http.SFModifyAccountInfo(account_name, this.async_kilometer, this.async_step);	
			waitDlg.showWaitDialog(getResources().getString(R.string.net_is_commit_async_data));
		}
	}
	
	private void loadCommitAsyncScoreResult(String xml_data){
		
    	NetXMLParse xmlParser = new NetXMLParse();	
    	xmlParser.Parse(xml_data);
    	
    	SkywalkerApp app = (SkywalkerApp) getApplication();
    	
    	String result = xmlParser.GetResult();
    	
    	String prompt = "";
    	
    	if (result != null && Integer.parseInt(result, 10) == 0){	
    		NetXMLParse.DataItem [] data = xmlParser.GetData();
    		
    		int itemLen = data.length;
    		for (int i = 0; i< itemLen; i++){
    			if (data[i].arrItem != null && data[i].arrItem.length > 0){
    				int subItemLen = data[i].arrItem.length;
    				
    				for (int j = 0; j < subItemLen; j++){
    					NetXMLParse.DataItem item = data[i].arrItem[j];
    					
    					if (item == null || item.key == null)
    						continue;
    					
    					// The keys total and step replace the application's totals with the
    					// server's values. Float.valueOf and Integer.valueOf throw on text that is
    					// not a number.
    					if (item.key.equalsIgnoreCase("total")){
        					app.user_total_distance = Float.valueOf(item.value);
        				}
    					if (item.key.equalsIgnoreCase("step")){
        					app.user_total_step = Integer.valueOf(item.value);
        				}
    				}
    			}
    		}
    		
    		// The pending amounts are cleared here, on the application object, through the
    		// broadcast and in preferences. loadAsyncScore then reads 0, so the same amounts are
    		// not sent again.
    		this.async_kilometer = 0.0f;
    		this.async_step = 0;
    		
    		app.async_step = 0;
    		app.async_kilometer = 0.0f;
    		
    		cleanData();
    		
    		saveAsyncScore();
    		
    		// Dismissing the success alert reaches gotoUserInfoActivity, which finishes the
    		// activity.
    		alert_dlg_state = 2;
    		prompt = getResources().getString(R.string.prompt_commit_score_success);
    		utils.showAlertDialog("", prompt, getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
    	} 
    	else{
    		int code = result == null ? 0 : Integer.parseInt(result, 10);
    		
    		prompt = getResources().getString(R.string.error_commit_async_score_fail);
    		
    		prompt += NetXMLParse.ChangeCodeToString(code);
    		
    		alert_dlg_state = 1;
    		utils.showAlertDialog("", prompt, getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
    	}
	}
	
	private void cleanData(){
		Intent intent = new Intent();
		// An implicit broadcast that carries StepService.CMD_CLEAN under the cmd extra. Any
		// receiver registered for this action gets it.
		intent.setAction("com.talrimex.skywalker.StepService");
		intent.putExtra("cmd", StepService.CMD_CLEAN);
		sendBroadcast(intent);
	}
	
	private void gotoUserInfoActivity(){
		this.finish();
	}
	
	private void gotoMainActivity(){
		this.finish();
	}
	
	@Override
	public void onAlertDlgCancel() {
		// Any other state, including 0 after a login-failure alert, leaves the form open for
		// another attempt.
		if (alert_dlg_state == 1){
			this.finish();
		}
		else if (alert_dlg_state == 2){
			gotoUserInfoActivity();
		}
		
		alert_dlg_state = 0;
	}
	
}
