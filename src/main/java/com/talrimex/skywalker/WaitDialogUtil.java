/*
 * Shows an indeterminate, cancelable progress dialog and keeps a reference to the latest one.
 * Closing it has two paths. closeWaitDialog dismisses quietly. cancelWaitDialog cancels, which
 * fires onCancel and then the optional OnDlgCancelListener, as a user cancel does. Both paths
 * clear the reference.
 */
package com.talrimex.skywalker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class WaitDialogUtil implements DialogInterface.OnCancelListener {
	
	private final Context context;
	private OnDlgCancelListener listener;
	/**
	 * Holds the most recently shown dialog, or null after close or cancel.
	 */
	private ProgressDialog dlg;
	
	public interface OnDlgCancelListener  {
		public void onDlgCancel();
	}
	
	public WaitDialogUtil(Context c){
		context = c;
	}
	
	public WaitDialogUtil(Context c, OnDlgCancelListener l){
		context = c;
		listener = l;
	}
	
	public void setOnDlgCancelListener(OnDlgCancelListener l){
		listener = l;
	}
	
	public void showWaitDialog(String title, String msg) {
		dlg = new ProgressDialog(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(this);
		dlg.show();
	}
	
	public void showWaitDialog(String msg) {
		dlg = new ProgressDialog(context);
		dlg.setTitle("");
		dlg.setMessage(msg);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(this);
		dlg.show();
	}
	
	public void closeWaitDialog(){
		if (dlg != null)
			dlg.dismiss();
		dlg = null;
	}

	public void cancelWaitDialog(){
		if (dlg != null)
			dlg.cancel();
		dlg = null;
	}
	
	
	@Override
	public void onCancel(DialogInterface dlg) { 
		if(listener != null) {
			listener.onDlgCancel();
		}
	}
	
}
