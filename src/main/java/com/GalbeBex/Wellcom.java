/*
 * Keeps a root view and looks up its myImageView child on the first request, returning the stored
 * widget afterwards.
 */
package com.GalbeBex;

import android.view.View;
import android.widget.ImageView;

public class Wellcom {
	private View baseView;
	private ImageView myImageView;
	public Wellcom(View baseView) {
		this.baseView = baseView;
	}
	public ImageView getMyImageView() {
		if(myImageView == null)
		{
			myImageView = (ImageView)baseView.findViewById(R.id.myImageView);
		}
		return myImageView;
	}

}
