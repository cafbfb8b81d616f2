/*
 * A Button that draws its label in one of three typefaces loaded from app assets, picked by an int
 * style code. Unless the view is in a layout editor, every constructor calls init after the
 * superclass constructor, so the fonts load once per instance. setType later switches among the
 * faces already loaded.
 */
package com.evderix.ahora.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonCustom extends Button {

	public static final int REGULAR = 1, BOLD = 2, LIGHT = 3;

	private Typeface regular = null, bold = null, light = null;
	
	/**
	 * Field initializers run before init, so construction always applies the regular face; setType
	 * is the only way to change it.
	 */
	private int type = REGULAR;

	public ButtonCustom(Context context) {
		super(context);
		if(!isInEditMode())
			this.init(context);
	}

	public ButtonCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			this.init(context);
	}

	public ButtonCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode())
			this.init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ButtonCustom(Context context, AttributeSet attrs, int defStyleAttr,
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
	 * Stores any code, but only 1, 2 or 3 changes the face; setType(5), for example, keeps the
	 * current one. In edit mode the three faces stay null.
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
