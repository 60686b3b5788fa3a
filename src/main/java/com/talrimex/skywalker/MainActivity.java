/*
 * Shows a pedometer screen and submits walked distance to a server. Step counting happens in
 * StepService: the activity starts it, sends it start, stop, clean and report commands as
 * broadcasts, and StepUpdateReceiver rebuilds the screen from the step count, elapsed seconds and
 * running state the service broadcasts back. Totals not yet sent are a baseline kept in
 * SkywalkerApp plus the current session's steps. They are written to default SharedPreferences on
 * pause and read back into the app in onCreate. Committing requires a login, sends the totals
 * through NetInterface, and on result code 0 zeroes both the baseline and the session.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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

/**
 * Acts as its own click listener, network-reply listener and wait-dialog cancel listener.
 */
public class MainActivity extends Activity implements View.OnClickListener,
												   			 		  NetManager.OnDownloadMsg,
												   			 		  WaitDialogUtil.OnDlgCancelListener
{
	private static final String TAG = "MainActivity";

	/**
	 * Preference keys for the uncommitted totals, shared by saveAsyncScore and loadAsyncScore here
	 * and in LoginActivity.
	 */
	public static final String ASYNC_KILOMETER_VALUE   = "async_kilometer";
	public static final String ASYNC_STEP_VALUE        = "async_step";

	/**
	 * Receives the service's progress broadcasts (action "com.talrimex.skywalker.MainActivity") and
	 * rebuilds the whole screen from them.
	 */
	class StepUpdateReceiver extends BroadcastReceiver  
	{
		/**
		 * Extras missing from the broadcast read as 0 or false. time is stored before calWalkInfo
		 * because the speed depends on it, and every derived value is updated before the views are
		 * redrawn.
		 */
		public void onReceive(Context context, Intent intent)  
		{
			Bundle bundle = intent.getExtras();

			cur_steps = bundle.getInt("step");
			time      = bundle.getInt("time");
			is_start  = bundle.getBoolean("state");

			calWalkInfo(cur_steps);
			resetAsyncScore();
			resetTextViewText();
			refreshTime();
			initBtnStopStartText();
		}  
	}

	private StepUpdateReceiver receiver;

	private int sex            = 0;
	private int height         = 0;
	private int weight         = 0;
	/**
	 * Step length read from preference "info_step"; together with weight it drives calWalkInfo and
	 * the uncommitted kilometre totals.
	 */
	private int step_distance  = 0;
	/**
	 * Mirrors the service's running state; it is set only by the broadcast and by reset, never by
	 * the start/stop button itself.
	 */
	private boolean is_start   = false;
	/**
	 * Elapsed seconds reported by the service, split into hours, minutes and seconds by
	 * refreshTime.
	 */
	private int time;
	private int cur_steps;
	private float cur_kilometer;
	private float cur_calories;
	private float cur_speed;
	/**
	 * Uncommitted totals shown on screen: the SkywalkerApp baseline plus this session's steps,
	 * recomputed each time rather than accumulated.
	 */
	private float async_kilometer;
	private int async_step;

	private TextView tv_kilometer;
	private TextView tv_calories;
	private TextView tv_speed;
	private TextView tv_time;
	private TextView tv_step_total;
	private TextView tv_async_kilometer;
	private TextView tv_async_step;
	private Button   btn_stop_start;
	private Button   btn_clean;
	private Button   btn_commit_score;

	private WaitDialogUtil  waitDlg;
	private ViewUtils       utils;

	private NetInterface    http;
	/**
	 * Time of the last back press that showed the exit prompt; 0 means no press yet.
	 */
	private long exitTime = 0;

	public void onCreate(Bundle savedInstanceState)
	{
		   super.onCreate(savedInstanceState);
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
	       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		   setContentView(R.layout.main);
		   Log.i(TAG, "MainActivity:onCreate()");

		   tv_kilometer        = (TextView)findViewById(R.id.tv_kilometer);
		   tv_calories         = (TextView)findViewById(R.id.tv_calories);
		   tv_speed            = (TextView)findViewById(R.id.tv_speed);
		   tv_time             = (TextView)findViewById(R.id.tv_time);
		   tv_step_total       = (TextView)findViewById(R.id.tv_step_total);
		   tv_async_kilometer  = (TextView)findViewById(R.id.tv_async_kilometer);
		   tv_async_step       = (TextView)findViewById(R.id.tv_async_step);
		   btn_stop_start      = (Button)  findViewById(R.id.btn_stop_start);
		   btn_clean           = (Button)  findViewById(R.id.btn_clean);
		   btn_commit_score    = (Button)  findViewById(R.id.btn_commit_score);
		   // is_start is still false here, so the button starts with the start label.
		   initBtnStopStartText();

		   btn_stop_start.setOnClickListener(this);
		   btn_clean.setOnClickListener(this);
		   btn_commit_score.setOnClickListener(this);

		   receiver = new StepUpdateReceiver();

		   IntentFilter filter = new IntentFilter();
		   filter.addAction("com.talrimex.skywalker.MainActivity");
		   // From Tiramisu on, the receiver is registered as not exported, so broadcasts from
		   // other apps don't reach it; the flag-less overload covers older releases.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			   registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		   else
			   registerReceiver(receiver, filter);  

		   Intent serviceIntent = new Intent(MainActivity.this, StepService.class);
		   startService(serviceIntent);

		   http  = new NetInterface(this);
		   waitDlg = new WaitDialogUtil(this,this);
		   utils   = new ViewUtils(this);

		   // Pulls the persisted uncommitted totals into SkywalkerApp; the reset in onResume,
		   // which runs next, then copies them into this activity's fields.
		   loadAsyncScore();
	}
	
	protected void onPause() 
	{
		super.onPause();
		Log.i(TAG, "MainActivity:onPause()");
		// Paired with the acquire at the end of onResume, so the CPU wake lock is held while this
		// screen is in the foreground.
		StepServiceWakeLock.releaseCpuLock();
		// Persists baseline plus session steps; the SkywalkerApp fields themselves are left
		// unchanged.
		saveAsyncScore();
	}

	protected void onResume() 
	{
		super.onResume();
		Log.i(TAG, "MainActivity:onResume()");
		// init zeroes the session and redraws, loadSetting supplies the weight and step length
		// that calWalkInfo needs, and updateStep asks the service for a status broadcast, which
		// refills the screen through the receiver.
		init();
		loadSetting();
		updateStep();
		StepServiceWakeLock.acquireCpuWakeLock(this);
	}

	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "MainActivity:onDestroy()");

		waitDlg = null;
		utils   = null;
		if ( http != null )
			http.Cancel();
		http = null;
		
		unregisterReceiver(receiver);  
		Intent intent = new Intent(MainActivity.this, StepService.class);  
		stopService(intent);  
		System.exit(0);
	}
	
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btn_clean) 
		{
			cleanData();
		} 
		else if (v.getId() == R.id.btn_stop_start) 
		{
			// The label does not change here; it follows the running state in the service's next
			// broadcast.
			if(!is_start)
				startSensor();
			else
				stopSensor();
		} 
		else if (v.getId() == R.id.btn_commit_score)
		{
			commitAsyncScore();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean is_exit = true;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) 
		{
			// exitTime starts at 0, so the first press always shows the prompt. Example: prompt at
			// 10000 ms; a press at 11500 ms is 1500 ms later and finishes; a press at 12500 ms
			// instead would show the prompt again.
			if ((System.currentTimeMillis() - exitTime) > 2000) 
			{
				Toast.makeText(MainActivity.this, R.string.exit_prompt, Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			} 
			else 
			{
				finish();
			}
		}
		else
		{
			is_exit = super.onKeyDown(keyCode, event);
		}
		
		// true for the back key, so the system's default back handling never runs and only the
		// second quick press finishes.
		return is_exit;
	}

	/**
	 * Commands reach the service as broadcasts with action "com.talrimex.skywalker.StepService"
	 * and the command in extra "cmd"; the four senders below differ only in that value.
	 */
	private void startSensor()
	{
		Intent intent = new Intent();
		intent.setAction("com.talrimex.skywalker.StepService");
		intent.putExtra("cmd", StepService.CMD_START);  
		sendBroadcast(intent);
	}

	private void updateStep()
	{
		Intent intent = new Intent();
		intent.setAction("com.talrimex.skywalker.StepService");
		intent.putExtra("cmd", StepService.CMD_REPORT);  
		sendBroadcast(intent);
	}


	private void stopSensor()
	{
		Intent intent = new Intent();
		intent.setAction("com.talrimex.skywalker.StepService");
		intent.putExtra("cmd", StepService.CMD_STOP);  
		sendBroadcast(intent);
	}

	private void cleanData()
	{
		Intent intent = new Intent();
		intent.setAction("com.talrimex.skywalker.StepService");
		intent.putExtra("cmd", StepService.CMD_CLEAN);  
		sendBroadcast(intent);
	}

	private void commitAsyncScore()
	{
		SkywalkerApp app = (SkywalkerApp) getApplication();
		boolean login_state = app.is_login;

		// A running count is stopped first, but the commit uses the totals already on screen, not
		// a later report.
		if(is_start)
			stopSensor();

		// Without a login, the totals are saved and LoginActivity opens instead of committing.
		if(login_state)
			onCommitAsyncScore();
		else
			gotoLoginActivity();
	}

	private void saveAsyncScore()
	{
		  SharedPreferences sp     = PreferenceManager.getDefaultSharedPreferences(this);
		  SharedPreferences.Editor editor = sp.edit(); 
		  SkywalkerApp app = (SkywalkerApp) getApplication();

		  // Same derivation as resetAsyncScore: a baseline of 500 steps plus 120 session steps
		  // stores 620, while app.async_step stays 500.
		  async_step      = app.async_step + cur_steps;
		  async_kilometer = app.async_kilometer + Utils.calWalkKilometer(cur_steps, step_distance);
		  editor.putFloat(ASYNC_KILOMETER_VALUE, async_kilometer);
		  editor.putInt(ASYNC_STEP_VALUE,        async_step);
		  Log.i(TAG, "saveAsyncScore async_kilometer=" + async_kilometer);
		  Log.i(TAG, "saveAsyncScore async_step=" + async_step);

	      editor.commit();
	}

	private void loadAsyncScore()
	{
		  SharedPreferences sp     = PreferenceManager.getDefaultSharedPreferences(this);
		  SkywalkerApp app = (SkywalkerApp) getApplication();

		  // Defaults of 0 apply when nothing has been saved yet.
		  app.async_kilometer = sp.getFloat(ASYNC_KILOMETER_VALUE, 0);
		  app.async_step      = sp.getInt(ASYNC_STEP_VALUE, 0);
		  Log.i(TAG, "loadAsyncScore app.async_kilometer=" + app.async_kilometer);
		  Log.i(TAG, "loadAsyncScore app.async_step=" + app.async_step);
	}

	private void gotoLoginActivity()
	{
		// Saved before leaving, so the preferences hold the current totals while LoginActivity is
		// shown.
		saveAsyncScore();

		Intent intent = new Intent(MainActivity.this,LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("from_state", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void init()
	{
		reset();
		refreshFrame();
	}

	/**
	 * Copies the SkywalkerApp baseline into the displayed totals and zeroes the session; time is
	 * left as is, so refreshFrame still shows the last elapsed time.
	 */
	private void reset()
	{
		SkywalkerApp app = (SkywalkerApp) getApplication();

		async_kilometer = app.async_kilometer;
		async_step      = app.async_step;
		is_start        = false;
		cur_kilometer   = 0;
		cur_calories    = 0;
		cur_speed       = 0;
		cur_steps       = 0;
	}

	/**
	 * Zeroes only the in-memory baseline; the preferences keep their old values until the next
	 * saveAsyncScore.
	 */
	private void reset_async_data()
	{
		SkywalkerApp app = (SkywalkerApp) getApplication();
		app.async_step = 0;
		app.async_kilometer = 0;
	}

	private void refreshFrame()
	{
		resetTextViewText();
		refreshTime();
	}

	private void resetAsyncScore()
	{
		SkywalkerApp app = (SkywalkerApp) getApplication();
		// Each broadcast carries the session's whole count, so adding it to the untouched baseline
		// gives the same result however many broadcasts arrive: a baseline of 500 with reports of
		// 120 then 130 steps shows 620, then 630.
		async_step      = app.async_step + cur_steps;
		async_kilometer = app.async_kilometer + Utils.calWalkKilometer(cur_steps, step_distance);

		Log.i(TAG, "resetAsyncScore app.async_step=" + app.async_step);
		Log.i(TAG, "resetAsyncScore cur_steps=" + cur_steps);
		Log.i(TAG, "resetAsyncScore async_step=" + async_step);

		Log.i(TAG, "resetAsyncScore app.async_kilometer=" + app.async_kilometer);
		Log.i(TAG, "resetAsyncScore async_kilometer=" + async_kilometer);
	}

	/**
	 * The uncommitted distance uses the same info_kilometer format as the current one; the step
	 * total is shown as a bare number.
	 */
	private void resetTextViewText()
	{
	    String s_cur_kilometer = getResources().getString(R.string.info_kilometer);
        String f_cur_kilometer = String.format(s_cur_kilometer, cur_kilometer);

        String s_cur_calories = getResources().getString(R.string.info_calories);
        String f_cur_calories = String.format(s_cur_calories, cur_calories);

        String s_cur_speed = getResources().getString(R.string.info_speed);
        String f_cur_speed = String.format(s_cur_speed, cur_speed);

        String s_async_kilometer = getResources().getString(R.string.info_kilometer);
        String f_async_kilometer = String.format(s_async_kilometer, async_kilometer);

        String s_async_step = getResources().getString(R.string.info_step);
        String f_async_step = String.format(s_async_step, async_step);

        tv_kilometer.setText(f_cur_kilometer);
        tv_calories.setText(f_cur_calories);
        tv_speed.setText(f_cur_speed);
        tv_async_kilometer.setText(f_async_kilometer);
        tv_async_step.setText(f_async_step);
        tv_step_total.setText(String.valueOf(cur_steps));
	}

	private void initBtnStopStartText()
	{
		if(is_start == false)
		{
			Log.w(TAG,"btn_start");
			btn_stop_start.setText(R.string.btn_start);
		}
		else
		{
			Log.w(TAG,"btn_stop");
			btn_stop_start.setText(R.string.btn_stop);
		}
	}

	private void calWalkInfo(int steps)
	{
		cur_kilometer = Utils.calWalkKilometer(steps, step_distance);
		cur_calories  = Utils.calWalkCalories(cur_kilometer, weight);
		// Speed stays 0 until time has elapsed, so calWalkSpeed is never called with a zero time.
		if (time == 0) 
			cur_speed = 0;
		else 
			cur_speed = Utils.calWalkSpeed(cur_kilometer, time);
	}

	private void loadSetting()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);  
		// Missing settings read as 0.
		this.sex     = sp.getInt("info_sex", 0);
		this.height  = sp.getInt("info_height", 0);
		this.weight  = sp.getInt("info_weight", 0);
		this.step_distance = sp.getInt("info_step", 0);

		Log.i(TAG, "onSaveInfo sex=" + this.sex);
		Log.i(TAG, "onSaveInfo height=" + this.height);
		Log.i(TAG, "onSaveInfo weight=" + this.weight);
		Log.i(TAG, "onSaveInfo step_distance=" + this.step_distance);
	}

	public void onDownloadComplete(NetManager manager, Object result)
	{
		if ( waitDlg != null )
			waitDlg.closeWaitDialog();

		// The reply object is passed on as text for XML parsing.
		loadCommitAsyncScoreResult(result.toString());
	}

	public void onDownloadConnect(NetManager manager)
	{

	}

	public void onDownloadError(NetManager manager, Exception e)
	{
		if ( waitDlg != null )
			waitDlg.cancelWaitDialog();

		// Every download failure shows the same connection error, whatever the exception.
		utils.showToast(getResources().getString(R.string.error_net_connect), Toast.LENGTH_LONG);
	}

	public void onDownloadUpdate(NetManager manager, int percent)
	{

	}

	public void onDlgCancel()
	{
		// Dismissing the wait dialog cancels the request in flight.
		if ( http != null )
			http.Cancel();
	}

	private void onCommitAsyncScore()
	{
	    // Checks run in order: network, a non-empty account email, then a positive uncommitted
	    // distance. Each failure shows a message and sends nothing.
	    if ( http == null || !NetInterface.isNetworkAvailable(this) )
	    {
	        utils.showNetworkErr();
	        return;
	    }

	    SkywalkerApp app = (SkywalkerApp)getApplication();
        if ( app.user_info == null || app.user_info.email == null || app.user_info.email.length() <= 0 )
        {
        	utils.showAlertDialog("", 
        					 	  getResources().getString(R.string.prompt_not_login), 
        					  	  getResources().getString(R.string.btn_confirm), 
        					  	  R.drawable.dialog_alert_icon);
        	return;
        }

        String account = app.user_info.email;
        // Only the distance is tested, so steps whose computed distance is 0 are not committed.
        if (async_kilometer <= 0)
        {
        	utils.showAlertDialog("", 
        						  getResources().getString(R.string.prompt_not_async_score), 
        						  getResources().getString(R.string.btn_confirm), 
        						  R.drawable.dialog_alert_icon);
            return;
        }

	    http.SFModifyAccountInfo(account, async_kilometer, async_step);

	    // The wait dialog opens after the request is issued; cancelling it goes through
	    // onDlgCancel.
	    waitDlg.showWaitDialog(getResources().getString(R.string.net_is_commit_async_data));
	}
	
	private void loadCommitAsyncScoreResult(String xmlData)
	{
		NetXMLParse xmlParser = new NetXMLParse();
		xmlParser.Parse(xmlData);
		SkywalkerApp app = (SkywalkerApp)getApplication();

		String result = xmlParser.GetResult();
		// Result code 0 is the success case. Child entries keyed "total" and "step", in any letter
		// case, replace the app's account totals; null entries and entries without a key are
		// skipped.
		if ( result != null && Integer.parseInt(result,10) == 0 )
		{
			NetXMLParse.DataItem[] data = xmlParser.GetData();
			int cnt1 = data.length;
			for ( int x = 0; x < cnt1; x++ )
			{
				if ( data[x].arrItem == null || data[x].arrItem.length <= 0 )
					continue;
				int cnt2 = data[x].arrItem.length;
	            for ( int y = 0; y < cnt2; y++ )
	            {
	            	NetXMLParse.DataItem item = data[x].arrItem[y];
	            	if ( item == null || item.key == null )
	            		continue;

	            	if ( item.key.equalsIgnoreCase("total") )
	            		app.user_total_distance = Float.valueOf(item.value);
	            	if ( item.key.equalsIgnoreCase("step") )
                        app.user_total_step = Integer.valueOf(item.value);
                }
            }
            
            //After commit success,reset the async_kilometer,async_step;
			reset_async_data();
			// reset must follow reset_async_data so the displayed totals copy the zeroed baseline.
			// It must also come before saveAsyncScore, which adds cur_steps; otherwise the
			// committed steps would be written back as uncommitted.
			reset();
			refreshFrame();

			saveAsyncScore();
			// Sends CMD_CLEAN to the service, the same command as the clean button.
			cleanData();

			utils.showAlertDialog("", 
                    			  getResources().getString(R.string.prompt_commit_score_success), 
                    			  getResources().getString(R.string.btn_confirm), 
                    			  R.drawable.dialog_alert_icon);
		}
		else
		{
			// Any nonzero code is turned into text and appended to the failure prompt; a missing
			// code reads as unknown.
			int resultCode = result == null ? 0 : Integer.parseInt(result,10);

			String prompt = getResources().getString(R.string.error_commit_async_score_fail);
			// The code's text is appended directly to the prompt, with no separator.
			prompt += NetXMLParse.ChangeCodeToString(resultCode);
			utils.showAlertDialog("", 
                    			  prompt, 
                    			  getResources().getString(R.string.btn_confirm), 
                    			  R.drawable.dialog_alert_icon);
		}
	}

	private void refreshTime()
	{
		// time is in seconds: 3725 gives hour 1, minute 62 % 60 = 2, second 5, shown as 01, 02,
		// 05. Hours don't wrap at 24 and grow past two digits from 100 hours on.
		int hour     = time / 3600;  
		int minute   = (time / 60) % 60;  
		int second   = time % 60;  

		String h = Integer.toString(hour);
		String m = Integer.toString(minute);
		String s = Integer.toString(second);
		if(hour < 10)
			h = "0" + h;
		if(minute < 10)
			m = "0" + m;
		if(second < 10)
			s = "0" + s;

		String str = getResources().getString(R.string.info_time);
        String str_time = String.format(str, h, m, s);
        tv_time.setText(str_time);  
	}
}
