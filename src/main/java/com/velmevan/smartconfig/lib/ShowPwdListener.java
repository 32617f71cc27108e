/*
 * Switches the password field between masked and clear text as the checkbox changes.
 */
package com.velmevan.smartconfig.lib;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

/**
 * Shows the password in clear while the box is checked and masks it otherwise.
 */
final class ShowPwdListener implements CompoundButton.OnCheckedChangeListener {
	private final SmartConfigActivity activity;

	ShowPwdListener(SmartConfigActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.pwdEt.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance());
		// Changing the transformation method can move the cursor, so it is put back at the end of
		// the text.
		activity.pwdEt.setSelection(activity.pwdEt.getText().length());
	}
}
