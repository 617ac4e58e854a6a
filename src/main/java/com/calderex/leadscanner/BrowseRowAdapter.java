/*
 * Supplies cursor-backed list rows like its parent adapter and paints them in alternating
 * background colours, both read once from colour resources when the adapter is built.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

public class BrowseRowAdapter extends SimpleCursorAdapter
{
	private int[] rowBackgroundColors;
	final UIBrowseActivity activity;


	public BrowseRowAdapter(UIBrowseActivity activity, Context context, int layout, Cursor c, String[] from, int[] to)
	{
		super(context, layout, c, from, to);
		this.activity = activity;

		rowBackgroundColors = new int[2];
		// even row colour
		rowBackgroundColors[0] = BaseApplication.getColorCompat(activity.getApplicationContext(), R.color.even_row_background);
		// odd row colour
		rowBackgroundColors[1] = BaseApplication.getColorCompat(activity.getApplicationContext(), R.color.odd_row_background);
	} //**** END *** CONSTRUCTOR BrowseRowAdapter()


	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		View rowView = super.getView(position, view, viewGroup);
		// Position modulo the two colours picks the background, so rows 0, 2 and 4 get the even
		// colour and rows 1 and 3 the odd one; recycled views are repainted on every call, so a
		// reused view never keeps its old colour.
		int colorPos = position % rowBackgroundColors.length;
		rowView.setBackgroundColor(rowBackgroundColors[colorPos]);
		return rowView;
	} //**** END *** getView()
}
