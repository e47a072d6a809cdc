/*
 * Builds an alert dialog that can carry a checkable text row as its custom view. Callers in this
 * package set the row's click listener and text before the dialog initializes. initComponents then
 * inflates the row once, wires the listener and text, and registers it with the parent before the
 * parent's own setup runs.
 */
package com.belronor.android.framework.app.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import com.kytv.android.weather.R;
import com.belronor.android.framework.app.ui.navigation.Navigator;

public class WarningDialogFragment extends AlertDialogFragment {

	/**
	 * A value of -1 means no resource id was given; a set id takes precedence over the string
	 * text.
	 */
	private int mCheckTextViewTextResId = -1;
	private String mCheckTextViewTextMsgText;
	private View.OnClickListener mCheckTextViewClickListener;
	private CheckedTextView mCheckBox;

	WarningDialogFragment(Navigator navigator, int dialogID) {
		super(navigator, dialogID);
	}

	@Override
	public boolean isWarningDialogFragment() {
		return true;
	}

	@Override
	public WarningDialogFragment asWarningDialogFragment() {
		return this;
	}

	public CheckedTextView getCheckedTextView() {
		return mCheckBox;
	}

	void setCheckBoxListener(View.OnClickListener onClickListener) {
		mCheckTextViewClickListener = onClickListener;
	}

	void setCheckBoxText(String msgText) {
		mCheckTextViewTextMsgText = msgText;
	}

	void setCheckBoxText(int resId) {
		mCheckTextViewTextResId = resId;
	}

	@Override
	protected void initComponents() {
		// The row is only built and wired when a listener has been set.
		if (mCheckTextViewClickListener != null) {
			initCheckedTextViewIfNeeded();
			mCheckBox.setOnClickListener(mCheckTextViewClickListener);
			if (-1 != mCheckTextViewTextResId) {
				mCheckBox.setText(mCheckTextViewTextResId);
			} else if (mCheckTextViewTextMsgText != null) {
				mCheckBox.setText(mCheckTextViewTextMsgText);
			}
		}
		setCustomView(mCheckBox);
		super.initComponents();
	}

	/**
	 * Inflates on the first call and reuses the same row afterwards. Inflating with a null parent
	 * means the XML root's layout params are not applied.
	 */
	private void initCheckedTextViewIfNeeded() {
		if (mCheckBox == null) {
			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCheckBox = (CheckedTextView) inflater
					.inflate(
							R.layout.wsi_warning_dialog_fragment_checked_view,
							null);
		}
	}
}
