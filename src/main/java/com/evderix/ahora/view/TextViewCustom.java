/*
 * A TextView with a fourth style code, GLORIA, alongside the regular, bold and light faces, each
 * loaded from app assets. Constructors call init after super except in edit mode. init loads all
 * four faces and applies the one for the current code, and setType switches between them
 * afterwards.
 */
package com.evderix.ahora.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCustom extends TextView {

	public static final int REGULAR = 1, BOLD = 2, LIGHT = 3, GLORIA = 4;

	private Typeface regular = null, bold = null, light = null, gloria = null;

	/**
	 * Set before any constructor body runs, so init always applies the regular face at
	 * construction.
	 */
	private int type = REGULAR;

	public TextViewCustom(Context context) {
		super(context);
		if(!isInEditMode())
			this.init(context);
	}

	public TextViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			this.init(context);
	}

	public TextViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if(!isInEditMode())
			this.init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if(!isInEditMode())
			this.init(context);
	}

	/**
	 * Four createFromAsset calls run per instance, so each view holds its own Typeface objects.
	 */
	private void init(Context context) {
		this.regular = Typeface.createFromAsset(context.getAssets(),"proxima_regular.otf");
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
	 * Codes 1 to 4 set the matching face; any other code is saved but changes nothing on screen.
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
		}
	}
}
