/*
 * Supplies the rows of a slide menu list. Each MenuSlideItem's type picks one of several layouts,
 * and getView fills it with the item's value text, icon, or the stored user picture and names. The
 * item list is kept as passed, not copied, so count and positions follow that list. Both
 * constructors set the same four fields; one takes any Activity, the other a BaseActivity.
 */
package com.evderix.ahora.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.evderix.ahora.R;
import com.evderix.ahora.activities.BaseActivity;
import com.evderix.ahora.models.MenuSlideItem;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.view.TextViewCustom;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuSlideAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private AQuery aq;
	private List<MenuSlideItem> itemList;

	/**
	 * A BaseActivity is stored in the Activity field, so it is a subtype, and this more specific
	 * overload is picked for BaseActivity arguments.
	 */
	public MenuSlideAdapter(BaseActivity activity, List<MenuSlideItem> itemSet) {
		this.activity = activity;
		this.itemList = itemSet;
		// getView uses this inflater for every row.
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		aq = new AQuery(activity);
	}
	public MenuSlideAdapter(Activity activity, List<MenuSlideItem> itemSet) {
		this.activity = activity;
		this.itemList = itemSet;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		aq = new AQuery(activity);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public MenuSlideItem getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an id stays tied to an item only while the list order is
		// unchanged.
		return position;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type chooses the layout; any type not matched below falls to the default branch and
		// gets the separated layout.
		int type = itemList.get(position).getType();
		MenuSlideItem item = itemList.get(position);
		View rowView = null;
		switch(type){
			case MenuSlideItem.ITEM_FIRST:
				// Each call inflates a new view instead of using convertView. Passing parent with
				// attachToRoot false applies its layout params without attaching the row.
				rowView = inflater.inflate(R.layout.slide_menu_item_first, parent, false);
				break;
			case MenuSlideItem.ITEM_FOOTER:
				rowView = inflater.inflate(R.layout.slide_menu_item_footer, parent, false);
				break;
			case MenuSlideItem.ITEM_SEPARATED:
				rowView = inflater.inflate(R.layout.slide_menu_item_separated,parent,false);
				break;
			case MenuSlideItem.ITEM_ROW_CUSTOM:
				rowView = inflater.inflate(R.layout.slide_menu_item_row_custom,parent,false);
				TextViewCustom value_view2    = (TextViewCustom)rowView.findViewById(R.id.value_item_row);
				try{

					// Text is set only for a non-null, non-empty value; otherwise the layout's own
					// text stays.
					if(item.getValueItem() != null && !item.getValueItem().isEmpty())
						value_view2.setText(item.getValueItem());


				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			case MenuSlideItem.ITEM_ROW_SIMPLE:
				rowView = inflater.inflate(R.layout.slide_menu_item_row, parent, false);

				TextViewCustom value_view    = (TextViewCustom)rowView.findViewById(R.id.value_item_row);
				ImageView icon_row           = (ImageView)rowView.findViewById(R.id.icon_row);

				// -1 marks an item with no icon; GONE then removes the icon from the row's layout
				// instead of leaving a blank space.
				if(item.getIcon() != -1){
					icon_row.setBackgroundResource(item.getIcon());
				} else {
					icon_row.setVisibility(View.GONE);
				}
				try{
					if(item.getValueItem() != null && !item.getValueItem().isEmpty())
						value_view.setText(item.getValueItem());
				}catch (Exception e){
					e.printStackTrace();
				}

				break;
			case MenuSlideItem.ITEM_USER_PROFILE:
				rowView = inflater.inflate(R.layout.slide_menu_item_user,parent,false);
				aq = new AQuery(rowView);
				String url = "";
				// A stored image value of "-1" means no picture, and url stays empty.
				if(!UserPreference.getImage(activity).equalsIgnoreCase("-1"))
					url = UserPreference.getImage(activity);

				TextViewCustom name = (TextViewCustom)rowView.findViewById(R.id.name_user);
				TextViewCustom subname = (TextViewCustom)rowView.findViewById(R.id.sub_name_user);
				name.setType(TextViewCustom.BOLD);
				ImageView imageUser = (ImageView)rowView.findViewById(R.id.image_user);

				// With a url Picasso loads it into the image; otherwise the request carries
				// user_placeholder as its placeholder.
				if(!url.isEmpty())
					Picasso.with(activity).load(url).into(imageUser);
				else
					Picasso.with(activity).load("--").placeholder(R.drawable.user_placeholder).into(imageUser);

				try{
					// In this row the value fills the bold name line and the item's name fills the
					// line beneath it.
					if(item.getValueItem() != null && !item.getValueItem().isEmpty())
						name.setText(item.getValueItem());
					if(item.getNameItem() != null && !item.getNameItem().isEmpty())
						subname.setText(item.getNameItem());
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			default:
				rowView = inflater.inflate(R.layout.slide_menu_item_separated,parent,false);
				break;
		}

		return rowView;

	}
}
