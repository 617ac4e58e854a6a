package com.calderex.leadscanner;

import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Fills a whole browse row from one scan record. It ignores the column index, so every bound
 * column rebuilds the same row.
 */
class BrowseRowBinder implements SimpleCursorAdapter.ViewBinder
{
	final UIBrowseActivity activity;


	BrowseRowBinder(UIBrowseActivity activity)
	{
		this.activity = activity;
	} //**** END *** CONSTRUCTOR BrowseRowBinder()


	public boolean setViewValue(View view, Cursor cursor, int columnBindPosition)
	{
		// Always true, so SimpleCursorAdapter never applies its default binding over this row.
		boolean bound = true;

		// bold style for the leading line
		StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

		RelativeLayout rl = (RelativeLayout) view;
		Button details_button = (Button) rl.findViewById(R.id.ui_browse_list_details_button);
		TextView tv_lines = (TextView) rl.findViewById(R.id.ui_browse_list_lines);

		VisitorRecord record = activity.database.readScan(cursor);


		SpannableStringBuilder row_text = new SpannableStringBuilder();

		TextView ui_date = (TextView) rl.findViewById(R.id.ui_browse_list_date);
		TextView ui_time = (TextView) rl.findViewById(R.id.ui_browse_list_time);

		// Sizes come from DimensionLoader and are applied on every bind, so recycled rows follow a
		// reloaded correction factor.
		tv_lines.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseTextSize);
		tv_lines.setPadding((int) DimensionLoader.detailPadding, 0, (int) DimensionLoader.detailPadding, 0);
		ui_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseTextSize);
		ui_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseTextSize);

		details_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseDetailsButtonTextSize);
		android.widget.RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) details_button.getLayoutParams();
		rlLayoutParams.topMargin = (int) DimensionLoader.buttonTinyTopMargin;

		TextView tv_space = (TextView) rl.findViewById(R.id.ui_browse_space);
		tv_space.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseTextSize);

		// front_end_point is the end of the bold heading inside row_text. It stays 0, so nothing is
		// bold, when the only tag is the scan time.
		int line = 0;
		int front_end_point = 0;
		boolean time_added = false;

		String[] tags = activity.settings.getBadgeStrings();
		while (line < tags.length)
		{
			String p_name = tags[line];
			String[] psbp_parser_template = activity.settings.getPsbp(p_name);
			if (line == 0)
			{
				// A first tag whose template is just "scan_time" goes to the separate date and
				// time views instead of row_text.
				if (psbp_parser_template.length == 1 && psbp_parser_template[0].equals("scan_time"))
				{
					time_added = true;
					Long millis = new Long(0);
					try
					{
						// A scan_time that fails to parse leaves millis at 0, so the row shows the
						// date and time for epoch millisecond 0 instead of failing the bind.
						millis = Long.valueOf(Long.parseLong(record.getFieldByName("scan_time")));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
						Log.e(activity.tag, "Problem converting millis!: " + e.getMessage());
						Log.e(activity.tag, record.toString());
					}
					ui_date.setText(activity.settings.formatDate(millis.longValue(), "EEE dd MMMM"));
					ui_time.setText(activity.settings.formatDate(millis.longValue(), "HH:mm"));
				}
				else
				{
					// a normal tag
					ui_date.setText("");
					ui_time.setText("");
					row_text.append(record.getPresentationTwo(p_name));
					front_end_point = row_text.length();
				}
			}
			else if (line == 1)
			{
				if (time_added == true)
				{ // above code added time, thus adding the first row, hence we will hijack the second line and use it as the first line effectively
					// row_text is still empty here, so no leading newline is needed and this line
					// becomes the bold heading.
					row_text.append(record.getPresentationTwo(p_name));
					front_end_point = row_text.length();
				}
				else
				{ // normal second line : must have a \n as the date and time strings are outside of row_text
					row_text.append("\n");
					row_text.append(record.getPresentationTwo(p_name));
				}
			}
			else
			{ // later lines start on a new line
				row_text.append("\n");
				row_text.append(record.getPresentationTwo(p_name));
			}
			line++;
		}
		// INCLUSIVE_INCLUSIVE lets the bold span grow with text inserted at its edges.
		row_text.setSpan(boldStyle, 0, front_end_point, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tv_lines.setText(row_text);
		tv_lines.setTextColor(BaseApplication.getColorCompat(activity.getApplicationContext(), R.color.browse_text));
		// The scan id travels as a Long tag on the button for the details click handler.
		details_button.setTag(Long.valueOf(record.getScanId()));
		details_button.setText("→");

		return bound;
	} //**** END *** setViewValue()
}
