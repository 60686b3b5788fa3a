/*
 * Lets the user edit sex and three slider values, and stores them in the default shared
 * preferences as ints under the info_* keys. onCreate binds the views and listeners, then
 * loadSetting fills the radio group and sliders from preferences. Every slider change rebuilds all
 * three info texts, and the save button writes the four values back and shows a toast. Each
 * slider's progress is the stored number itself, so its range is whatever the layout gives that
 * slider.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The setting tab: sex, height (cm), weight (kg) and step length (cm), saved as the ints that
 * MainActivity.loadSetting reads.
 */
public class SettingActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/* sex values */
	public static final int SEX_MALE = 0;
	public static final int SEX_FEMALE = 1;

	private RadioGroup rg_sex;
	private SeekBar sb_height;
	private SeekBar sb_weight;
	private SeekBar sb_step;
	private TextView tv_height_info;
	private TextView tv_weight_info;
	private TextView tv_step_info;
	private Button btn_save;

	/**
	 * Toast helper bound to this activity, created in onCreate before any click can reach onClick.
	 */
	private ViewUtils utils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting);

		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		sb_height = (SeekBar) findViewById(R.id.sb_height);
		sb_weight = (SeekBar) findViewById(R.id.sb_weight);
		sb_step = (SeekBar) findViewById(R.id.sb_step);
		tv_height_info = (TextView) findViewById(R.id.tv_height_info);
		tv_weight_info = (TextView) findViewById(R.id.tv_weight_info);
		tv_step_info = (TextView) findViewById(R.id.tv_step_info);
		btn_save = (Button) findViewById(R.id.btn_save);

		sb_height.setOnSeekBarChangeListener(this);
		sb_weight.setOnSeekBarChangeListener(this);
		sb_step.setOnSeekBarChangeListener(this);
		btn_save.setOnClickListener(this);

		utils = new ViewUtils(this);

		// Runs after the listeners are set, so each setProgress that changes a value calls
		// onProgressChanged; the resetInfoText at the end of loadSetting covers sliders whose
		// value did not change, such as a stored 0 on a slider already at 0.
		loadSetting();
	}

	/**
	 * Same keys and defaults as MainActivity.loadSetting.
	 */
	private void loadSetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int sex = sp.getInt("info_sex", SEX_MALE);

		// Any stored value other than SEX_FEMALE, including an unknown int, selects the male
		// button.
		rg_sex.check(sex == SEX_FEMALE ? R.id.rb_sex_female : R.id.rb_sex_male);
		sb_height.setProgress(sp.getInt("info_height", 0));
		sb_weight.setProgress(sp.getInt("info_weight", 0));
		sb_step.setProgress(sp.getInt("info_step", 0));
		resetInfoText();
	}

	private void saveSetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// If no radio button is checked, the id does not match and male is saved.
		int sex = (rg_sex.getCheckedRadioButtonId() == R.id.rb_sex_female) ? SEX_FEMALE : SEX_MALE;

		editor.putInt("info_sex", sex);
		editor.putInt("info_height", sb_height.getProgress());
		editor.putInt("info_weight", sb_weight.getProgress());
		editor.putInt("info_step", sb_step.getProgress());
		// commit writes synchronously, so the values are stored before the success toast is shown.
		editor.commit();
	}

	private void resetInfoText() {
		// Each format string gets the slider's progress as its only argument.
		tv_height_info.setText(String.format(getResources().getString(R.string.setting_height_info), sb_height.getProgress()));
		tv_weight_info.setText(String.format(getResources().getString(R.string.setting_weight_info), sb_weight.getProgress()));
		tv_step_info.setText(String.format(getResources().getString(R.string.setting_step_info), sb_step.getProgress()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			saveSetting();
			utils.showToast(getResources().getString(R.string.prompt_setting_save_success), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// All three texts are rebuilt whichever slider moved, and for programmatic changes too,
		// since fromUser is ignored.
		resetInfoText();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
