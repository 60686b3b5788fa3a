/*
 * Checks the tab screen: the tab and activity the launcher opens, tab switching by broadcast, the
 * setting tab saving to and reloading from default preferences, and the help tab's texts.
 * switchTab sends the broadcast carrying an index and idles so the switch has happened before the
 * checks.
 */
package com.talrimex.skywalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 2: the launcher, the tab screen, the setting and help tabs. */
public class TabsTest extends SkywalkerHarness {

	@Test
	public void launcherOpensTheMainTabOfFour() {
		TabMainActivity activity = launch();

		// launch() must start TabMainActivity with TAB_STATE set to TAB_MAIN; the -1 default makes
		// the check fail if the extra is missing.
		Intent started = activity.getIntent();
		assertEquals(TabMainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(TabMainActivity.TAB_MAIN, started.getExtras().getInt(TabMainActivity.TAB_STATE, -1));
		assertEquals(0, activity.getTabHost().getCurrentTab());
		assertEquals(4, activity.getTabWidget().getTabCount());
		assertTrue(activity.getCurrentActivity() instanceof MainActivity);

		// started with no extras at all, it falls back to the main tab
		TabMainActivity bare = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		assertEquals(TabMainActivity.TAB_MAIN, bare.getTabHost().getCurrentTab());
	}

	@Test
	public void broadcastSwitchesTabWithinRangeOnly() {
		TabMainActivity activity = launch();

		// Index 2 selects the setting tab; 7 is past the last of the four tabs and is ignored, so
		// the tab stays at 2.
		switchTab(2);
		assertEquals(2, activity.getTabHost().getCurrentTab());
		assertTrue(activity.getCurrentActivity() instanceof SettingActivity);

		switchTab(7);
		assertEquals(2, activity.getTabHost().getCurrentTab());
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		launch();
		switchTab(TabMainActivity.TAB_SETTING);
		SettingActivity setting = tab("setting");

		((RadioButton) setting.findViewById(R.id.rb_sex_female)).setChecked(true);
		((SeekBar) setting.findViewById(R.id.sb_height)).setProgress(170);
		((SeekBar) setting.findViewById(R.id.sb_weight)).setProgress(60);
		((SeekBar) setting.findViewById(R.id.sb_step)).setProgress(70);
		// The female button is saved as info_sex 1 and each seek bar's progress as its value
		// unchanged; info_step is the key SyncTest sets to 70 for distances.
		setting.findViewById(R.id.btn_save).performClick();

		assertEquals(app.getString(R.string.prompt_setting_save_success), toast());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(1, sp.getInt("info_sex", -1));
		assertEquals(170, sp.getInt("info_height", -1));
		assertEquals(60, sp.getInt("info_weight", -1));
		assertEquals(70, sp.getInt("info_step", -1));

		// A fresh SettingActivity must read the saved values back into its controls and labels.
		SettingActivity again = org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.rb_sex_female)).isChecked());
		assertEquals(string(R.string.setting_height_info, 170), text(again, R.id.tv_height_info));
		assertEquals(string(R.string.setting_weight_info, 60), text(again, R.id.tv_weight_info));
		assertEquals(string(R.string.setting_step_info, 70), text(again, R.id.tv_step_info));
	}

	@Test
	public void helpTabShowsItsTexts() {
		launch();
		switchTab(TabMainActivity.TAB_HELP);
		HelpActivity help = tab("help");

		assertEquals(app.getString(R.string.help_content1_title), text(help, R.id.tv_help_content1_title));
		assertEquals(app.getString(R.string.help_content1), text(help, R.id.tv_help_content1));
		// isShown() also requires the view and its parents to be visible, not only present.
		assertTrue(help.findViewById(R.id.tv_help_content3).isShown());
	}

	private void switchTab(int index) {
		app.sendBroadcast(new Intent("com.talrimex.skywalker.TabMainActivity").putExtra("index", index));
		idle();
	}
}
