/*
 * Binds cursor rows of readings into list items. newView inflates a blank row, and bindView reads
 * columns chosen by pedometerEnumVal, sets a sync icon and fills up to three value fields
 * according to deviceType. Both public fields are set from outside and read on every bind, so
 * changing them before the list redraws changes which columns are read and which fields show.
 */
package com.branero.caros.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.activity.ReadingsActivity;
import com.branero.caros.helper.Utility;

import java.util.Date;

public class ReadingsCursorAdapter extends CursorAdapter {

	/**
	 * With these defaults a bind reads the field_1 to field_3 columns in STEPS mode and shows all
	 * three values.
	 */
	public String deviceType = "Sphygmometer";
	public ReadingsActivity.PedometerEnum pedometerEnumVal = ReadingsActivity.PedometerEnum.STEPS;
	

	public ReadingsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	// The newView method is used to inflate a new view and return it,
	// you don't bind any data to the view at this point.
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.readings_list_item, parent, false);
	}

	// The bindView method is used to bind all data to a given view
	// such as setting the text on a TextView.
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Find fields to populate in inflated template
		TextView readingIdView = (TextView) view.findViewById(R.id.readingID);
		TextView readingDateView = (TextView) view.findViewById(R.id.readingDate);
		TextView field1Value = (TextView) view.findViewById(R.id.field_1_value);
		TextView field2Value = (TextView) view.findViewById(R.id.field_2_value);
		TextView field3Value = (TextView) view.findViewById(R.id.field_3_value);
		ImageView syncIconView = (ImageView) view.findViewById(R.id.imgSyncIcon);

		// Extract properties from cursor
		String strIsSync="0";
		Date readingDateTemp;
		String strField_1_value = "";
		String strField_2_value = "";
		String strField_3_value = "";
		int isSync =0;


		// The switch depends only on pedometerEnumVal, so STEPS mode also serves the Sphygmometer
		// and WeightScale lists. SLEEP parses the date with convertToDate instead of stringToDate
		// and puts total_time in field 1 and sleep_type in field 2.
		switch (pedometerEnumVal) {
		case STEPS:
			strIsSync = cursor.getString(cursor.getColumnIndex("is_sync"));
			readingDateTemp = Utility.stringToDate(cursor.getString(cursor.getColumnIndex("reading_date")));
			strField_1_value = cursor.getString(cursor.getColumnIndex("field_1_value"));
			strField_2_value = cursor.getString(cursor.getColumnIndex("field_2_value"));
			strField_3_value = cursor.getString(cursor.getColumnIndex("field_3_value"));
			readingIdView.setText(Utility.formatDateOnly(readingDateTemp));
			readingDateView.setText(Utility.formatTimeOnly(readingDateTemp));
			// A row recycled from the sleep view has its time view hidden.
			readingDateView.setVisibility(View.VISIBLE);
			break;
		case SLEEP:
			strIsSync = cursor.getString(cursor.getColumnIndex("is_sync"));
			readingDateTemp = Utility.convertToDate(cursor.getString(cursor.getColumnIndex("reading_date")));
			strField_2_value = cursor.getString(cursor.getColumnIndex("sleep_type"));
			strField_1_value = cursor.getString(cursor.getColumnIndex("total_time"));
			readingIdView.setText(Utility.formatDateOnly(readingDateTemp));
			readingDateView.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// Only "0" or an empty string counts as unsynced; any other text, such as "1", shows the
		// enabled icon.
		if(strIsSync.equals("0") || strIsSync.equals(""))	
		{
			isSync = 0;
		}
		else
		{
			isSync = 1;
		}



		if (isSync !=0) {
			syncIconView.setImageResource(R.drawable.ok_enable);
		} else {
			syncIconView.setImageResource(R.drawable.ok);
		}

		// Visibility is set again in each branch because a recycled row may carry hidden fields
		// from an earlier bind. A deviceType other than the three names leaves the value fields
		// untouched.
		if(deviceType.equals("Pedometer")){
			field2Value.setVisibility(View.VISIBLE);
			field3Value.setVisibility(View.VISIBLE);
			switch (pedometerEnumVal) {
			case STEPS:
				field1Value.setText(strField_1_value);
				field2Value.setText(strField_2_value);
				field3Value.setText(strField_3_value);
				break;
			case SLEEP:
				field1Value.setText(strField_1_value);
				field2Value.setText(strField_2_value);
				// INVISIBLE keeps field 3's space in the row, so fields 1 and 2 stay where they
				// are.
				field3Value.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}else if(deviceType.equals("Sphygmometer")){
			// A row last bound for a weight scale or sleep reading has fields hidden, so they are
			// shown again before the three values are set.
			field2Value.setVisibility(View.VISIBLE);
			field3Value.setVisibility(View.VISIBLE);
			field1Value.setText(strField_1_value);
			field2Value.setText(strField_2_value);
			field3Value.setText(strField_3_value);
		}else if(deviceType.equals("WeightScale")){
			field1Value.setText(strField_1_value);
			// A weight scale reading fills only field 1, so fields 2 and 3 are hidden but keep
			// their space.
			field2Value.setVisibility(View.INVISIBLE);
			field3Value.setVisibility(View.INVISIBLE);

		}
	}
}
