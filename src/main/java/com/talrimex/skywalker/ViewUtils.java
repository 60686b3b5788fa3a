/*
 * Builds small UI helpers on a stored Context: a toast with a custom layout, a network-error
 * dialog, and a one-button alert. The network dialog's buttons come back to this class's onClick.
 * The positive button opens the system wireless settings, and the negative one closes the dialog.
 * The alert's button closes the dialog and then notifies the optional OnAlertDlgCancelListener.
 * Callers use that to act once the user has seen the alert.
 */
package com.talrimex.skywalker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ViewUtils implements DialogInterface.OnClickListener {

	private final Context context;
	/**
	 * Stays null with the one-argument constructor. Every call site checks it first.
	 */
	private OnAlertDlgCancelListener listener;

	public interface OnAlertDlgCancelListener {
		public void onAlertDlgCancel();
	}
	
	public ViewUtils(Context c) {
		context = c;
	}

	public ViewUtils(Context c, OnAlertDlgCancelListener l) {
		context = c;
		listener = l;
	}
	
	public void setOnAlertDlgCancelListener(OnAlertDlgCancelListener l) {
		listener = l;
	}
	
	/**
	 * type goes to setDuration, so pass Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public void showToast(String str, int type) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) view.findViewById(R.id.toast_tv);
		tv.setText(str);

		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(type);
		toast.show();
	}
	
	public void showNetworkErr() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.dialog_alert_icon).setCancelable(true);
		builder.setTitle(context.getResources().getString(R.string.prompt_net_title));
		builder.setMessage(context.getResources().getString(R.string.prompt_net_msg));
		// Both buttons use this object as their listener, so onClick tells them apart by the which
		// argument.
		builder.setPositiveButton(context.getResources().getString(R.string.net_setting), this);
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			showSysNetSettings();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	private void showSysNetSettings() {
		// Starts the wireless settings screen through the stored context.
		Intent wifiSettingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
        context.startActivity(wifiSettingsIntent);
	}
	
	public void showAlertDialog(String title, String msg, String btn_right, int icon_id) {
		AlertDialog dlg = new AlertDialog.Builder(context).create();

		dlg.setTitle(title);
		dlg.setMessage(msg);
		// Pass -1 to show no icon.
		if (icon_id != -1)
			dlg.setIcon(icon_id);

		// With a null label the alert has no button, so the listener is never called from this
		// dialog.
		if (btn_right != null) {
			dlg.setButton(btn_right, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Runs only on a button press, not when the dialog is dismissed another way.
					if (listener != null) {
						listener.onAlertDlgCancel();
					}
				}
			});
		}

		dlg.show();
	}
}
