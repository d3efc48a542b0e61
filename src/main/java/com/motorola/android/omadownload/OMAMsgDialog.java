/*
 * Activity that shows a failure message, taken from the "message" extra, in an alert dialog and
 * closes itself once the dialog goes away.
 */
package com.motorola.android.omadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class OMAMsgDialog extends Activity implements DialogInterface.OnDismissListener {
	private String mMessage = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bun = intent.getExtras();
		if (bun != null) {
			mMessage = bun.getString("message");
		}
		// onCreateDialog ignores the id and builds the same dialog for any value.
		showDialog(0);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = new AlertDialog.Builder(OMAMsgDialog.this)
		.setTitle(R.string.download_failed_generic_dlg_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(mMessage)
		.setPositiveButton(android.R.string.ok, null)
		.create();
		
		// Ties the activity's lifetime to the dialog, so the activity does not stay open and blank
		// after the dialog is dismissed.
		dlg.setOnDismissListener(this);
		return dlg;
	}

	public void onDismiss(DialogInterface dialog) {
		finish();
	}

}
