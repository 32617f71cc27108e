/*
 * Turns on single-line mode in the constructor, so Enter cannot add a line break to the name.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.widget.EditText;

/**
 * Text box that setActivity.OnName puts in its rename dialog: one line of text.
 */
public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
		setSingleLine(true);
	}
}
