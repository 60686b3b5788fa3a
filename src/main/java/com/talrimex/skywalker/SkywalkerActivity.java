/*
 * Shows the logo layout, then at once starts the tab screen with the main tab chosen in its extras
 * and finishes itself, so pressing Back on the tabs does not return to this screen.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * The launcher: shows the logo screen and opens the tab screen on its main tab.
 */
public class SkywalkerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.skywalker);

		// TabMainActivity reads the start tab from the extras bundle.
		Intent intent = new Intent(this, TabMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(TabMainActivity.TAB_STATE, TabMainActivity.TAB_MAIN);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
