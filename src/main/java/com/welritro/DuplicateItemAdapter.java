/*
 * Binds a list of ModesModeItem entries to grid cells, each showing an image and a name in a
 * typeface chosen once from the lang code. getView fills a fresh cell and a recycled cell in the
 * same way. The cell at the position last given to setSelection shows the item's selected image
 * with padding, and every other cell shows the plain image. The names "Quiet" and "Noisy" are
 * looked up by name as string resources through getResourceId, so localized text replaces them.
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

public class DuplicateItemAdapter extends BaseAdapter {
	private Context context;
	private List<ModesModeItem> items;
	/**
	 * -1 matches no position, so no cell appears selected until setSelection is called.
	 */
	private int iSelected = -1;
	
	private Typeface fontType;
	
	public DuplicateItemAdapter(Context context, List<ModesModeItem> items, int lang){
		this.context = context;
		this.items = items;
		// A lang of 0 or 1 picks one of the two Noto Sans medium files; any other value falls back
		// to caviar_dreams_bold.ttf.
		if(lang == 0){
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansTC-Medium.otf");
		}else if(lang == 1){
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansSC-Medium.otf");
		}else{
			fontType = TypeFaceProvider.getTypeFace(context, "caviar_dreams_bold.ttf");
		} 
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must tell items apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ImgvImg;
		View grid = convertView;
		LayoutInflater layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView;
		// With no recycled cell the layout is inflated; the View created just before is replaced
		// at once.
		if (convertView == null) {  
			grid = new View(context);
			grid = layoutInflater.inflate(R.layout.duplicate_modes_item, null);  
			ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			textView = grid.findViewById(R.id.TVModeName);
			textView.setTypeface(fontType);
			// The match is exact and case-sensitive, so a name such as "quiet" is shown as stored.
			if (items.get(position).getName().equals("Quiet") || items.get(position).getName().equals("Noisy")){
				textView.setText(getResourceId(items.get(position).getName(), R.string.class));	
			}else{
				textView.setText(items.get(position).getName());
			}
			// The 12 px padding on each side insets the selected image inside its cell; other
			// cells use 0.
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
			// A recycled cell may still hold another position's text, image and padding, so all
			// three are set again.
			ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			textView = grid.findViewById(R.id.TVModeName);
			textView.setTypeface(fontType);
			if (items.get(position).getName().equals("Quiet") || items.get(position).getName().equals("Noisy")){
				textView.setText(getResourceId(items.get(position).getName(), R.string.class));	
			}else{
				textView.setText(items.get(position).getName());
			}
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
	 * Only stores the index; cells show the new selection the next time getView runs for them.
	 */
	public void setSelection(int position)
	{  
	    iSelected = position;  
	}

	/**
	 * Reads the static int field called resName from c by reflection. The getInt argument is
	 * ignored for a static field. Returns -1 if the field is missing or cannot be read.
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
