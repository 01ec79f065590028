/*
 * Lets the user type a custom account and save it. On start, the field shows the stored account
 * only when Prefs says a custom account is set. The button saves the field's text through
 * Prefs.setAccount and closes the screen.
 */
package com.raltaro.gtasksbeta;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * Stores a custom (cookie) account, "GTL=value", that the sync logs in with instead of an Android
 * account.
 */
public class CustomLogin extends Activity implements View.OnClickListener {
	private static final String TAG = "CustomLogin";

	private EditText mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_login);

		mAccount = (EditText) findViewById(R.id.cl_account);
		if (Prefs.isCustomAccount()) {
			try {
				mAccount.setText(Prefs.getAccount());
			} catch (Exception e) {
				Log.e(TAG, "can't read account", e);
			}
		}
		findViewById(R.id.clGo).setOnClickListener(this);
	}

	public void onClick(View v) {
		// The text goes to Prefs as typed, and this screen does not check it.
		Prefs.setAccount(mAccount.getText().toString());
		finish();
	}
}
