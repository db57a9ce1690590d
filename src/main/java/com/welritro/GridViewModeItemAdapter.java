/*
 * Binds GridViewModeItem entries to grid cells that each hold an image and a name label. The
 * constructor picks a normal and a selected typeface from lang and keeps fontScale. getView styles
 * each cell by whether it is the position last given to setSelection. A selected cell gets the
 * selected image, no padding, the selected typeface and larger text; other cells get the plain
 * image, 5 px padding, the normal typeface and smaller text. All text sizes are smaller when
 * fontScale is at least 1.1.
 */
package com.welritro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.ald1704.R;

import java.lang.reflect.Field;
import java.util.List;

public class GridViewModeItemAdapter extends BaseAdapter {
	private Context context;
	private List<GridViewModeItem> items;
	/**
	 * -1 matches no position, so every cell starts in the unselected style.
	 */
	private int iSelected = -1;
	private Typeface fontType;
	private Typeface fontType_Select;
	/**
	 * getView compares this with 1.1 to choose between two sets of text sizes.
	 */
	private float fontScale;

	public GridViewModeItemAdapter(Context context, List<GridViewModeItem> items, int lang, float fontScale){
		this.context = context;
		this.items = items;
		this.fontScale = fontScale;
		// A lang of 0 or 1 pairs a medium face for normal cells with a bold face for the selected
		// cell. Any other value uses caviar_dreams_bold.ttf for both, so there selection changes
		// only the size and the image.
		if(lang == 0){
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansTC-Medium.otf");
			fontType_Select = TypeFaceProvider.getTypeFace(context, "NotoSansTC-Bold.otf");
		}else if(lang == 1){
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansSC-Medium.otf");
			fontType_Select = TypeFaceProvider.getTypeFace(context, "NotoSansSC-Bold.otf");
		}else{
			fontType = TypeFaceProvider.getTypeFace(context, "caviar_dreams_bold.ttf");
			fontType_Select = TypeFaceProvider.getTypeFace(context, "caviar_dreams_bold.ttf");
		} 
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read items from their own list.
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
		TextView name;
		// With no recycled cell the layout is inflated; the View created first is replaced at
		// once.
		if (convertView == null) {  
			grid = new View(context);
			grid = layoutInflater.inflate(R.layout.gridview_item, null);  
			name = grid.findViewById(R.id.TVGVItems);
			imageView = grid.findViewById(R.id.ImgvGVItem);
			// Only the exact, case-sensitive names "Quiet" and "Noisy" are looked up as string
			// resources; any other name is shown as stored.
			if (items.get(position).getName().equals("Quiet") || items.get(position).getName().equals("Noisy")){
				name.setText(getResourceId(items.get(position).getName(), R.string.class));	
			}else{
				name.setText(items.get(position).getName());
			}
			if (iSelected == position ){
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(items.get(position).getImageId_select());
				name.setTypeface(fontType_Select);
				// setTextSize(float) uses sp. Example: fontScale 1.0 gives 15 for the selected
				// label and 13 for others; 1.1 or more gives 11 and 10.
				if(fontScale >= 1.1){
					name.setTextSize(11);
				}else{
					name.setTextSize(15);
				}
			}
			else{
				// The 5 px inset on each side makes unselected images draw smaller than the
				// selected one, which has 0.
				imageView.setPadding(5, 5, 5, 5);
				imageView.setImageResource(items.get(position).getImageId());
				name.setTypeface(fontType);
				if(fontScale >= 1.1){
					name.setTextSize(10);
				}else{
					name.setTextSize(13);
				}
			}	
		}
		else
		{
			// Every property is set again on a recycled cell, since it may carry another
			// position's selected or unselected style.
			imageView = grid.findViewById(R.id.ImgvGVItem);
			name = grid.findViewById(R.id.TVGVItems);
			if (items.get(position).getName().equals("Quiet") || items.get(position).getName().equals("Noisy")){
				name.setText(getResourceId(items.get(position).getName(), R.string.class));	
			}else{
				name.setText(items.get(position).getName());
			}
			if (iSelected == position ){
				imageView.setPadding(0, 0, 0, 0);
				imageView.setImageResource(items.get(position).getImageId_select());
				name.setTypeface(fontType_Select);
				if(fontScale >= 1.1){
					name.setTextSize(11);
				}else{
					name.setTextSize(15);
				}
			}
			else{
				imageView.setPadding(5, 5, 5, 5);
				imageView.setImageResource(items.get(position).getImageId());
				name.setTypeface(fontType);
				if(fontScale >= 1.1){
					name.setTextSize(10);
				}else{
					name.setTextSize(13);
				}
			}	
		}
		return grid;
	}

	/**
	 * Stores the index only; cells restyle when getView next runs for them.
	 */
	public void setSelection(int position)  
	{  
		iSelected = position;  
	}
	
	/**
	 * Reads the static int field called resName from c by reflection. Returns -1 if the field is
	 * missing or unreadable.
	 */
	private int getResourceId(String resName, Class<?> c) {
		try {
			Field idField = c.getDeclaredField(resName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
