/*
 * Lists hearing test records as rows that show the test date and a graded result for each ear.
 * getView inflates hearing_tests_item, or reuses a recycled row, and writes the date. It then
 * turns each ear's score into text built from the _Level string, a grade letter and that letter's
 * Level_ string. Rows are read straight from the list given to the constructor, so its order is
 * the display order.
 */
package com.welritro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velveza.ald1704.R;

import java.util.List;

public class HearingTestItemAdapter extends BaseAdapter {
	private Context context;
	private List<HearingTestItem> items;
	private Typeface fontType;

	public HearingTestItemAdapter(Context context, List<HearingTestItem> items, int lang){
		this.context = context;
		this.items = items;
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
		// The row count is the list size at each call, so the list must not change without the
		// adapter being refreshed.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the HearingTestItem itself, while getItemId returns 0 for every row.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holds the recycled row when there is one; otherwise it is replaced below.
		View grid = convertView;
		LayoutInflater layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView TVHTestDate;
		TextView TVLeftResult;
		TextView TVRightResult;
		// A freshly inflated row and a recycled row are bound with identical steps, except that a
		// recycled row's results are cleared first.
		if (convertView == null) {
			// The new View is dropped at once in favour of the inflated layout.
			grid = new View(context);
			grid = layoutInflater.inflate(R.layout.hearing_tests_item, null);
			// All three TextViews must exist in the layout, or the setText calls below fail on
			// null.
			TVHTestDate = grid.findViewById(R.id.TVHTestDate);
			TVLeftResult = grid.findViewById(R.id.TVLeftResult);
			TVRightResult = grid.findViewById(R.id.TVRightResult);

			// The date string is shown exactly as stored, without parsing or formatting.
			TVHTestDate.setText(items.get(position).getDate());

			// Scores 1 to 6 map to letters A to F and the matching Level_ string. Any other score
			// skips setText and leaves the result empty.
			switch(items.get(position).getScore_l()){
			case 1:
				// For score 1, the first %s takes the _Level string and the second takes the
				// Level_A string, giving "| <_Level> A : <Level_A>". Cases 2 to 6 change only the
				// letter and the resource.
				TVLeftResult.setText(String.format("| %s A : %s", context.getString(R.string._Level), context.getString(R.string.Level_A)));
				break;

			case 2:
				TVLeftResult.setText(String.format("| %s B : %s", context.getString(R.string._Level), context.getString(R.string.Level_B)));
				break;

			case 3:
				TVLeftResult.setText(String.format("| %s C : %s", context.getString(R.string._Level), context.getString(R.string.Level_C)));
				break;

			case 4:
				TVLeftResult.setText(String.format("| %s D : %s", context.getString(R.string._Level), context.getString(R.string.Level_D)));
				break;

			case 5:
				TVLeftResult.setText(String.format("| %s E : %s", context.getString(R.string._Level), context.getString(R.string.Level_E)));
				break;

			case 6:
				TVLeftResult.setText(String.format("| %s F : %s", context.getString(R.string._Level), context.getString(R.string.Level_F)));
				break;
			}

			// The right ear uses the same 1 to 6 mapping. Out-of-range values likewise leave it
			// empty.
			switch(items.get(position).getScore_r()){
			case 1:
				// Same format as the left ear, written to the right result view.
				TVRightResult.setText(String.format("| %s A : %s", context.getString(R.string._Level), context.getString(R.string.Level_A)));
				break;

			case 2:
				TVRightResult.setText(String.format("| %s B : %s", context.getString(R.string._Level), context.getString(R.string.Level_B)));
				break;

			case 3:
				TVRightResult.setText(String.format("| %s C : %s", context.getString(R.string._Level), context.getString(R.string.Level_C)));
				break;

			case 4:
				TVRightResult.setText(String.format("| %s D : %s", context.getString(R.string._Level), context.getString(R.string.Level_D)));
				break;

			case 5:
				TVRightResult.setText(String.format("| %s E : %s", context.getString(R.string._Level), context.getString(R.string.Level_E)));
				break;

			case 6:
				TVRightResult.setText(String.format("| %s F : %s", context.getString(R.string._Level), context.getString(R.string.Level_F)));
				break;
			}
		}
		else
		{
			// The three views are found again on each bind, because nothing is stored on the row
			// to reuse them.
			TVHTestDate = grid.findViewById(R.id.TVHTestDate);
			TVLeftResult = grid.findViewById(R.id.TVLeftResult);
			TVRightResult = grid.findViewById(R.id.TVRightResult);

			// Overwrites the date left from whatever position the row showed before.
			TVHTestDate.setText(items.get(position).getDate());

			// Uses the same mappings as a fresh row. The old results are cleared first, so a score
			// outside 1 to 6 leaves the result empty, as in a fresh row.
			TVLeftResult.setText("");
			TVRightResult.setText("");
			// Same score-to-text cases as the fresh row; for example, a score of 4 writes "|
			// <_Level> D : <Level_D>".
			switch(items.get(position).getScore_l()){
			case 1:
				TVLeftResult.setText(String.format("| %s A : %s", context.getString(R.string._Level), context.getString(R.string.Level_A)));
				break;

			case 2:
				TVLeftResult.setText(String.format("| %s B : %s", context.getString(R.string._Level), context.getString(R.string.Level_B)));
				break;

			case 3:
				TVLeftResult.setText(String.format("| %s C : %s", context.getString(R.string._Level), context.getString(R.string.Level_C)));
				break;

			case 4:
				TVLeftResult.setText(String.format("| %s D : %s", context.getString(R.string._Level), context.getString(R.string.Level_D)));
				break;

			case 5:
				TVLeftResult.setText(String.format("| %s E : %s", context.getString(R.string._Level), context.getString(R.string.Level_E)));
				break;

			case 6:
				TVLeftResult.setText(String.format("| %s F : %s", context.getString(R.string._Level), context.getString(R.string.Level_F)));
				break;
			}

			// Right-ear score, with the same six cases written to TVRightResult.
			switch(items.get(position).getScore_r()){
			case 1:
				TVRightResult.setText(String.format("| %s A : %s", context.getString(R.string._Level), context.getString(R.string.Level_A)));
				break;

			case 2:
				TVRightResult.setText(String.format("| %s B : %s", context.getString(R.string._Level), context.getString(R.string.Level_B)));
				break;

			case 3:
				TVRightResult.setText(String.format("| %s C : %s", context.getString(R.string._Level), context.getString(R.string.Level_C)));
				break;

			case 4:
				TVRightResult.setText(String.format("| %s D : %s", context.getString(R.string._Level), context.getString(R.string.Level_D)));
				break;

			case 5:
				TVRightResult.setText(String.format("| %s E : %s", context.getString(R.string._Level), context.getString(R.string.Level_E)));
				break;

			case 6:
				TVRightResult.setText(String.format("| %s F : %s", context.getString(R.string._Level), context.getString(R.string.Level_F)));
				break;
			}
		}
		// Returns the freshly inflated row or the reused one, filled for this position.
		return grid;
	}
}
