/*
 * Hosts a full-screen tab bar of four icon-only tabs, each running its own activity, and opens on
 * the tab named by the launching intent's TAB_STATE extra (default TAB_MAIN). In onCreate it also
 * registers an inner broadcast receiver for the action "com.talrimex.skywalker.TabMainActivity".
 * Other components switch tabs by sending that action with an int "index" extra. The receiver uses
 * the shared host and index fields and is unregistered in onDestroy, so its lifetime matches the
 * activity.
 */
package com.talrimex.skywalker;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

public class TabMainActivity extends TabActivity {
	
	/**
	 * Extra key read from the launching intent to pick the first tab shown.
	 */
	public static final String TAB_STATE = "tab_state";
	/**
	 * The receiver treats the MIN bound as inclusive and the MAX bound as exclusive, so 0 to 3 are
	 * accepted, one per tab added below.
	 */
	public static final int MIN_TAB_NUMBER = 0;
	public static final int MAX_TAB_NUMBER = 4;
	/**
	 * These values equal the order in which the tabs are added, because setCurrentTab selects by
	 * insertion position.
	 */
	public static final int TAB_MAIN = 0x00;
	public static final int TAB_USER = 0x01;
	public static final int TAB_SETTING = 0x02;
	public static final int TAB_HELP = 0x03;
	
	private int index;	
	private TabHost host;
	private TabMainReceiver receiver;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tab_main);
        
        Intent intent_recv = getIntent();
        Bundle bundle = intent_recv.getExtras();
        // With no extras, or no TAB_STATE key, the main tab is shown.
        index = bundle == null ? TAB_MAIN : bundle.getInt(TAB_STATE, TAB_MAIN);
        
        Resources res = getResources();
        host = getTabHost();
        
        TabHost.TabSpec spec;
        Intent intent; 
       
        intent = new Intent().setClass(this, MainActivity.class); 
        // The label is empty, so only the drawable shows on the tab.
        spec = host.newTabSpec("main").setIndicator("", res.getDrawable(R.drawable.ic_tab_main )) .setContent(intent);
        host.addTab(spec);
        
        intent = new Intent().setClass(this, UserInfoActivity.class);
        spec = host.newTabSpec("user").setIndicator("", res.getDrawable(R.drawable.ic_tab_user )) .setContent(intent);
        host.addTab(spec);
     
        intent = new Intent().setClass(this, SettingActivity.class);
        spec = host.newTabSpec("setting").setIndicator("", res.getDrawable(R.drawable.ic_tab_setting )) .setContent(intent);
        host.addTab(spec);
        
        
        intent = new Intent().setClass(this, HelpActivity.class);
        spec = host.newTabSpec("help").setIndicator("", res.getDrawable(R.drawable.ic_tab_help )) .setContent(intent);
        host.addTab(spec);
        
        
        TabWidget tabWidget = host.getTabWidget();
        // Runs after all four addTab calls, so every tab indicator exists and gets the same
        // background.
        for(int i = 0; i < tabWidget.getChildCount(); i++) { 
        	tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_bg_tag);  
        }       
        // Cuts the host's bottom padding by 5 pixels and keeps the other three sides.
        host.setPadding(host.getPaddingLeft(), host.getPaddingTop(), host.getPaddingRight(), host.getPaddingBottom()-5);       
        host.setCurrentTab(index);
        
        // register receiver
        receiver = new TabMainReceiver();
        IntentFilter filter = new IntentFilter();
		// Senders must use exactly this action string or the receiver is not called.
		filter.addAction("com.talrimex.skywalker.TabMainActivity");
        registerReceiver(receiver, filter);
    }
    
    @Override
    public void onDestroy(){
    	// Registration happens in onCreate, so unregistering here pairs each registration with one
    	// release.
    	super.onDestroy();
    	// release receiver
		unregisterReceiver(receiver);
    }

    // Switches to the tab whose index is sent in the broadcast
    class TabMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// The key here is "index", not TAB_STATE. If the key is absent, getInt returns 0, the
			// main tab.
			index = bundle.getInt("index");
			
			// Out-of-range values are ignored: for example, index 4 fails "< 4" and the current
			// tab stays.
			if(index >= MIN_TAB_NUMBER && index < MAX_TAB_NUMBER) {
				host.setCurrentTab(index);
			}
			// Runs whether or not the tab changed.
			host.refreshDrawableState();
		}
    }  
}
