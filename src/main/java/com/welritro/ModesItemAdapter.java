/*
 * Binds a list of ModesModeItem rows for ModesActivity, choosing one typeface from the language
 * code at construction. Each row shows the mode name, its image, a location icon and a tested
 * marker, and highlights the row whose index equals iCurrented. The list is held by reference, so
 * getCount follows later changes to it. Each row's delete button calls back into the host
 * activity's deleteCheck with that row's position.
 */
package com.welritro;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.ald1704.ModesActivity;
import com.velveza.ald1704.R;

import java.util.List;

public class ModesItemAdapter extends BaseAdapter {

	private Context context;
	private List<ModesModeItem> items;
	/**
	 * Index of the highlighted row; -1 highlights none.
	 */
	private int iCurrented = -1;
	private Typeface fontType;
	
	/**
	 * Delete listener bound to one row position; it casts the context to ModesActivity, so the
	 * adapter must be built with that activity or the cast throws.
	 */
	class ItemImgButtonClick implements View.OnClickListener{
		private ModesActivity context;
		private int position;
		ItemImgButtonClick(Context context,int position) {
			this.context = (ModesActivity) context;
			this.position = position;
		}
		public void onClick(View v) {
			Log.v("ModesItemAdapter", "ItemImgBtn = " +items.get(position).getName());
			context.deleteCheck(position);
		}		
	}
	
	/**
	 * Language 0 and 1 pick the Noto Sans faces; any other value picks the bold Latin face.
	 */
	public ModesItemAdapter(Context context,List<ModesModeItem> items,int iLanguage) {
		this.context = context;
		this.items = items;
		if (iLanguage == 0) {
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansTC-Medium.otf");
		}else if (iLanguage == 1) {
			fontType = TypeFaceProvider.getTypeFace(context, "NotoSansSC-Medium.otf");
		}else {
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View grid;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means a fresh row is inflated; otherwise a recycled row is rebound,
		// so every field is set again to clear the previous row's state.
		if (convertView == null) {
			grid = new View(context);
			grid = inflater.inflate(R.layout.modes_item, null);
			
			ImageView ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			ImageView ImgvCurrented = grid.findViewById(R.id.ImgvCurrented);
			TextView  TVModeName = grid.findViewById(R.id.TVModeName);
			ImageView ImgvLoc = grid.findViewById(R.id.ImgvLoc);
			TextView  TVTested = grid.findViewById(R.id.TVTested);
			
			// setText runs before any append, so a recycled row never keeps the old tested suffix.
			TVModeName.setText(items.get(position).getName());
			TVModeName.setTypeface(fontType);
			TVTested.setTypeface(fontType);
	
			// Location 1 shows the location icon and puts the tested label in its own text;
			// otherwise the label is appended to the name, e.g. a tested mode without location
			// shows its name followed by the tested string.
			if (items.get(position).getLocation() == 1) {
				ImgvLoc.setVisibility(View.VISIBLE);
				if (items.get(position).getTested() == 1) {
					TVTested.setVisibility(View.VISIBLE);
					TVTested.setText(context.getString(R.string._Tested_));
				}else {
					TVTested.setVisibility(View.INVISIBLE);
				}
			}else {
				ImgvLoc.setVisibility(View.INVISIBLE);
				TVTested.setVisibility(View.INVISIBLE);
				if (items.get(position).getTested() == 1) {
					TVModeName.append(context.getString(R.string._Tested_));
				}
			}
			
			ImgvImg.setImageResource(items.get(position).getImageId());
			if(iCurrented == position) {
				ImgvCurrented.setVisibility(View.VISIBLE);
			}else {
				ImgvCurrented.setVisibility(View.INVISIBLE);
			}
		} else {
			grid = convertView;
			ImageView ImgvImg = grid.findViewById(R.id.ImgvModeImg);
			ImageView ImgvCurrented = grid.findViewById(R.id.ImgvCurrented);
			TextView  TVModeName = grid.findViewById(R.id.TVModeName);
			ImageView ImgvLoc = grid.findViewById(R.id.ImgvLoc);
			TextView  TVTested = grid.findViewById(R.id.TVTested);
			
			TVModeName.setText(items.get(position).getName());
			TVModeName.setTypeface(fontType);
			TVTested.setTypeface(fontType);
			
			if (items.get(position).getLocation() == 1) {
				ImgvLoc.setVisibility(View.VISIBLE);
				if (items.get(position).getTested() == 1) {
					TVTested.setVisibility(View.VISIBLE);
					TVTested.setText(context.getString(R.string._Tested_));
				}else {
					TVTested.setVisibility(View.INVISIBLE);
				}
			}else {
				ImgvLoc.setVisibility(View.INVISIBLE);
				TVTested.setVisibility(View.INVISIBLE);
				if (items.get(position).getTested() == 1) {
					TVModeName.append(context.getString(R.string._Tested_));	
				}
			}
			
			ImgvImg.setImageResource(items.get(position).getImageId());
			if(iCurrented!=-1) {
				if(iCurrented == position) {
					ImgvCurrented.setVisibility(View.VISIBLE);
				}else {
					ImgvCurrented.setVisibility(View.INVISIBLE);
				}
			}else {
				ImgvCurrented.setVisibility(View.INVISIBLE);
			}
		}
		
		// A new listener is set on every bind so the delete button always reports the row's
		// current position.
		ImageButton ImgBtnDelete = grid.findViewById(R.id.ImgBtnDelete);
		ImgBtnDelete.setOnClickListener(new ItemImgButtonClick(context,position));
		
		return grid;
	}

	/**
	 * Only stores the index; rows show the new highlight once they are rebound.
	 */
	public void setCurrented(int position) {
		iCurrented = position;
	}

}
