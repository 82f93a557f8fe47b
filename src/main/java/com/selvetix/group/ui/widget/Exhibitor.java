/*
 * Creates three blank ImageViews on the given context and exposes them as public fields.
 */
package com.selvetix.group.ui.widget;

import android.content.Context;
import android.widget.ImageView;

class Exhibitor {
	public ImageView first;
	public ImageView second;
	public ImageView third;

	public Exhibitor(Context context) {
		first = new ImageView(context);
		second = new ImageView(context);
		third = new ImageView(context);
	}
}
