/*
 * Fills a grid with ModesModeItem images and no text. getView inflates gv_mode_setting_item when
 * there is no recycled cell. The position last passed to setSelection gets the item's selected
 * image and 12 px padding, and every other cell gets the plain image with no padding. getItem
 * returns null and getItemId returns 0, so callers work with positions.
 */
package com.welritro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velveza.ald1704.R;

import java.util.List;

public class GVModeSettingItemAdapter extends BaseAdapter {
	private Context context;
	private List<ModesModeItem> items;
	/**
	 * -1 matches no position, so nothing is selected at first.
	 */
	private int iSelected = -1;

	public GVModeSettingItemAdapter(Context context, List<ModesModeItem> items){
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ImgvImg;
		View grid = convertView;
		LayoutInflater layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null convertView means no recycled cell; the new View is replaced by the inflated
		// layout.
		if (convertView == null) {  
			grid = new View(context);
			grid = layoutInflater.inflate(R.layout.gv_mode_setting_item, null);  
			ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			if (iSelected == position ){
				ImgvImg.setPadding(12, 12, 12, 12);
				ImgvImg.setImageResource(items.get(position).getImageId_select());

			}
			else{
				ImgvImg.setPadding(0, 0, 0, 0);
				ImgvImg.setImageResource(items.get(position).getImageId());
			}		
		}
		else
		{
			// Padding is reset to 0 on unselected recycled cells so that an inset from an earlier
			// selection does not remain.
			ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			if (iSelected == position ){
				ImgvImg.setPadding(12, 12, 12, 12);
				ImgvImg.setImageResource(items.get(position).getImageId_select());
			}
			else{
				ImgvImg.setPadding(0, 0, 0, 0);
				ImgvImg.setImageResource(items.get(position).getImageId());
			}	
		}
		return grid;
	}
	/**
	 * Takes effect only when getView next binds the affected cells.
	 */
	public void setSelection(int position)  
	{  
		iSelected = position;  
	}
}
