/*
 * Application-wide fields that the screens read and write directly through the application object;
 * they start at Java defaults in each new process, and nothing here saves them.
 */
package com.talrimex.skywalker;

import android.app.Application;

import com.talrimex.skywalker.net.TUserInfo;

/**
 * Holds the state that the screens share while the process lives: the logged-in user, the
 * uncommitted totals and the totals last read from the server.
 */
public class SkywalkerApp extends Application {

	/* account */
	public TUserInfo user_info;
	public boolean is_login = false;

	/* uncommitted totals, the baseline that MainActivity adds the session to */
	public float async_kilometer;
	public int async_step;

	/* the user's own totals on the server */
	public float user_total_distance;
	public int user_total_step;

	/* the activity's totals on the server */
	public int number;
	public float total_distance;
	public String activityTitle;
	public String aim;
	public float aim_distance;
}
