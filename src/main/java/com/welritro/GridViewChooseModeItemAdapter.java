/*
 * Fills a grid with GridViewModeItem images from gridview_choose_item cells. The position last
 * passed to setSelection shows getImageId_select and every other cell shows getImageId. Padding is
 * 0 in both branches, so selection changes only the image. getItem returns null and getItemId
 * returns 0, so callers identify cells by position.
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

public class GridViewChooseModeItemAdapter extends BaseAdapter {
	private List<GridViewModeItem> listModes;
	private Context context;
	/**
	 * -1 matches no position, so every cell starts with its plain image.
	 */
	private int iSelected = -1;

	public GridViewChooseModeItemAdapter(Context context, List<GridViewModeItem> listModes){
		this.context = context;
		this.listModes = listModes;
	}

	@Override
	public int getCount() {
		return listModes.size();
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
		ImageView imageView;
		View grid = convertView;

		LayoutInflater layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With no recycled cell the layout is inflated; the View made just before is discarded.
		if (convertView == null) {  
			grid = new View(context);
			grid = layoutInflater.inflate(R.layout.gridview_choose_item, null);  
			imageView = grid.findViewById(R.id.ImgvGVCooseItem);
			if (iSelected == position ){
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(listModes.get(position).getImageId_select());
			}
			else{
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(listModes.get(position).getImageId());
			}
		}
		else
		{
			// A recycled cell gets its image set again because it may show another position's
			// picture.
			imageView = grid.findViewById(R.id.ImgvGVCooseItem);
			if (iSelected == position ){
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(listModes.get(position).getImageId_select());
			}
			else{
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(listModes.get(position).getImageId());
			}
		}
		return grid;
	}
	/**
	 * Stores the index only; cells change when the grid next calls getView for them.
	 */
	public void setSelection(int position)  
	{  
		iSelected = position;  
	}
}
