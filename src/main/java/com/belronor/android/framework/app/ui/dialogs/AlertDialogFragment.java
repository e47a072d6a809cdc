/*
 * Keeps a title, a message and an optional custom view, which package code sets through the
 * package-private setters before the framework creates the dialog. onCreateDialog calls
 * initComponents, which builds an AlertDialog from whatever the fields hold at that moment. The
 * dialog is stored in mDialog and returned. Subclasses can override initComponents, setCustomView
 * and the warning-type checks.
 */
package com.belronor.android.framework.app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * A dialog with a title, a message and an optional custom view, identified by its dialog id.
 */
public class AlertDialogFragment extends DialogFragment {

	private final Navigator mNavigator;
	private final int mDialogID;
	private CharSequence mTitle;
	private CharSequence mMessage;
	private View mCustomView;
	private AlertDialog mDialog;

	/**
	 * The constructor is package-private, so instances come from code in this package, such as
	 * WarningDialogBuilder.
	 */
	AlertDialogFragment(Navigator navigator, int dialogID) {
		mNavigator = navigator;
		mDialogID = dialogID;
	}

	public boolean isWarningDialogFragment() {
		return false;
	}

	/**
	 * Only a warning dialog returns itself; any other dialog returns null.
	 */
	public WarningDialogFragment asWarningDialogFragment() {
		return null;
	}

	void setTitle(CharSequence title) {
		mTitle = title;
	}

	void setMessage(CharSequence message) {
		mMessage = message;
	}

	protected void setCustomView(View view) {
		mCustomView = view;
	}

	/**
	 * Builds the dialog from the title, message and custom view set so far.
	 */
	protected void initComponents() {
		mDialog = new AlertDialog.Builder(getActivity())
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setView(mCustomView)
				.create();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This runs on every dialog creation, so a title or message set before that point is
		// included. A change made after the dialog exists does not reach it.
		initComponents();
		return mDialog;
	}
}
