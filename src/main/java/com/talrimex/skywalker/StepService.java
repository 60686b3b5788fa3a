/*
 * Counts steps and elapsed seconds and broadcasts both. Commands come through a receiver
 * registered in onCreate: start registers the accelerometer listener and a one-second ticker, stop
 * removes both, clean zeroes the counters, and every command, including an unknown one, ends with
 * a report. Each detected step and each tick also reports, so the listener sees every change. The
 * counters live in the service instance and are lost when it is destroyed.
 */
package com.talrimex.skywalker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Counts steps from the accelerometer and the seconds counted while started. MainActivity drives
 * it with the broadcast "com.talrimex.skywalker.StepService" (int extra "cmd") and is told the
 * state with the broadcast "com.talrimex.skywalker.MainActivity".
 */
public class StepService extends Service implements SensorEventListener {

	private static final String TAG = "StepService";

	/* commands */
	public static final int CMD_STOP = 0;
	public static final int CMD_REPORT = 1;
	public static final int CMD_CLEAN = 2;
	public static final int CMD_START = 3;

	/**
	 * Magnitude of the acceleration (m/s^2) that a step's peak rises above; gravity alone is 9.81.
	 */
	public static final float STEP_THRESHOLD = 11.5f;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private StepServiceReceiver receiver;

	private int step = 0;
	private int time = 0;
	private boolean is_start = false;
	/* true while the magnitude stays above the threshold, so one peak counts once */
	private boolean is_peak = false;

	private Handler mHandler = new Handler();
	/**
	 * Re-posts itself every second while counting; stopCounting removes the pending post, so time
	 * stays frozen until the next start.
	 */
	private Runnable mTicker = new Runnable() {

		@Override
		public void run() {
			time++;
			report();
			mHandler.postDelayed(this, 1000);
		}

	};

	class StepServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// A broadcast without a cmd extra is treated as a report request.
			int cmd = bundle.getInt("cmd", CMD_REPORT);

			if (cmd == CMD_STOP) {
				stopCounting();
			} else if (cmd == CMD_CLEAN) {
				step = 0;
				time = 0;
			} else if (cmd == CMD_START) {
				startCounting();
			}
			report();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "StepService:onCreate()");

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		receiver = new StepServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talrimex.skywalker.StepService");
		// As in MainActivity: RECEIVER_NOT_EXPORTED exists only from API 33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "StepService:onDestroy()");
		stopCounting();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startCounting() {
		// Prevents a second listener registration and a second ticker, which would double both
		// counts.
		if (is_start)
			return;

		is_start = true;
		// Reset so the first reading after a start can count as a step, even if the last reading
		// before the stop was above the threshold.
		is_peak = false;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		// The first tick comes a full second after start, so a start followed by a stop within one
		// second adds no time.
		mHandler.postDelayed(mTicker, 1000);
	}

	private void stopCounting() {
		is_start = false;
		sensorManager.unregisterListener(this);
		mHandler.removeCallbacks(mTicker);
	}

	private void report() {
		Intent intent = new Intent();
		intent.setAction("com.talrimex.skywalker.MainActivity");
		intent.putExtra("step", step);
		intent.putExtra("time", time);
		intent.putExtra("state", is_start);
		sendBroadcast(intent);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Orientation does not matter because the magnitude is used; for example the reading (0,
		// 0, 12.5) gives 12.5, which is above 11.5.
		double magnitude = Math.sqrt(x * x + y * y + z * z);

		// A step is a rise above the threshold after the magnitude fell back below it.
		if (!is_peak && magnitude > STEP_THRESHOLD) {
			is_peak = true;
			step++;
			report();
		} else if (is_peak && magnitude < STEP_THRESHOLD) {
			is_peak = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
