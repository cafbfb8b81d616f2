/*
 * A TextView like TextViewCustom with the same four codes, except that REGULAR maps to a different
 * asset file from the other views. Outside edit mode every constructor calls init after super.
 * init loads four faces and applies the one for the current code, and setType then picks among
 * them.
 */
package com.evderix.ahora.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCustomStyle extends TextView {

	public static final int REGULAR = 1, BOLD = 2, LIGHT = 3, GLORIA = 4;

	private Typeface regular = null, bold = null, light = null, gloria = null;

	/**
	 * Still REGULAR during init, so a new view starts with the face from the first asset file.
	 */
	private int type = REGULAR;

	public TextViewCustomStyle(Context context) {
		super(context);
		if(!isInEditMode())
			this.init(context);
	}

	public TextViewCustomStyle(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			this.init(context);
	}

	public TextViewCustomStyle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode())
			this.init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TextViewCustomStyle(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if(!isInEditMode())
			this.init(context);
	}

	private void init(Context context) {
		// All four faces load even if only one is used, so setType never has to go back to the
		// assets.
		this.regular = Typeface.createFromAsset(context.getAssets(),"DINNextLTPro-LightCondensed.otf");
		this.bold = Typeface.createFromAsset(context.getAssets(),"proxima_bold.otf");
		this.light = Typeface.createFromAsset(context.getAssets(),"proxima_light.ttf");

		this.gloria = Typeface.createFromAsset(context.getAssets(), "gloria.ttf");

		switch(this.type) {
			case REGULAR:
				this.setTypeface(regular);
				break;
			case BOLD: 
				this.setTypeface(bold);
				break;
			case LIGHT:
				this.setTypeface(light);
				break;
			case GLORIA:
				this.setTypeface(gloria);
				break;
			default:
				this.setTypeface(regular);
				break;
		}
	}

	/**
	 * Unrecognized codes are kept in type but leave the face unchanged; in edit mode every face is
	 * null.
	 */
	public void setType(int type) {
		this.type = type;
		switch(this.type){
			case REGULAR:
				this.setTypeface(regular);
				break;
			case BOLD:
				this.setTypeface(bold);
				break;
			case LIGHT:
				this.setTypeface(light);
				break;
			case GLORIA:
				this.setTypeface(gloria);
				break;
		}
	}
}
