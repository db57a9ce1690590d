/*
 * Edit text that sees the Back key in onKeyPreIme, before the input method uses it to hide the
 * keyboard, and reports it to a listener if one is set.
 */
package com.welritro;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * EditText that tells its BackListener when the keyboard is closed with the Back key.
 */
public class mEditText extends AppCompatEditText {

	public interface BackListener {
		void back(TextView textView);
	}

	private BackListener mBackListener;

	public mEditText(Context context) {
		super(context);
	}

	public mEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public mEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setBackListener(BackListener listener) {
		mBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release fires the callback, so one press gives one call. The event still
		// goes on to the superclass, so the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackListener != null) {
			mBackListener.back(this);
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
