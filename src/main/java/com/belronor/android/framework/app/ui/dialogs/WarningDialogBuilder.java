/*
 * Wraps a single WarningDialogFragment that the constructor creates. Each setter forwards to the
 * fragment's package-private setter and returns the builder, so calls can be chained.
 */
package com.belronor.android.framework.app.ui.dialogs;

import android.view.View;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Creates and configures a {@link WarningDialogFragment}, whose constructor and setters are package-private.
 */
public class WarningDialogBuilder {

	private final WarningDialogFragment mDialog;

	public WarningDialogBuilder(Navigator navigator, int dialogID) {
		mDialog = new WarningDialogFragment(navigator, dialogID);
	}

	public WarningDialogBuilder setTitle(CharSequence title) {
		mDialog.setTitle(title);
		return this;
	}

	public WarningDialogBuilder setMessage(CharSequence message) {
		mDialog.setMessage(message);
		return this;
	}

	public WarningDialogBuilder setCheckBoxText(String text) {
		mDialog.setCheckBoxText(text);
		return this;
	}

	public WarningDialogBuilder setCheckBoxText(int resId) {
		mDialog.setCheckBoxText(resId);
		return this;
	}

	public WarningDialogBuilder setCheckBoxListener(View.OnClickListener listener) {
		mDialog.setCheckBoxListener(listener);
		return this;
	}

	/**
	 * No copy is made. Every call returns the same fragment, and setters called after build still
	 * change it.
	 */
	public WarningDialogFragment build() {
		return mDialog;
	}
}
