/*
 * An EditText that renders its text in one of three typefaces read from app assets, picked by an
 * int style code. Each constructor runs init after super unless the view is in edit mode. init
 * creates all three faces and applies the current one, and setType later swaps among them without
 * reloading.
 */
package com.evderix.ahora.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTexCustom extends EditText {

	public static final int REGULAR = 1, BOLD = 2, LIGHT = 3;

	private Typeface regular = null, bold = null, light = null;

	/**
	 * Still REGULAR when a constructor runs init, so the default branch there is never reached at
	 * construction.
	 */
	private int type = REGULAR;

	public EditTexCustom(Context context) {
		super(context);
		if(!isInEditMode())
			this.init(context);
	}

	public EditTexCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			this.init(context);
	}

	public EditTexCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode())
			this.init(context);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EditTexCustom(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if(!isInEditMode())
			this.init(context);
	}

	private void init(Context context) {
		this.regular = Typeface.createFromAsset(context.getAssets(),"proxima_regular.otf");
		this.bold = Typeface.createFromAsset(context.getAssets(),"proxima_bold.otf");
		this.light = Typeface.createFromAsset(context.getAssets(),"proxima_light.ttf");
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
			default:
				this.setTypeface(regular);
				break;
		}
	}

	/**
	 * Codes other than 1 to 3 are stored but leave the current face as it is; in edit mode all
	 * three faces remain null.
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
		}
	}
}
