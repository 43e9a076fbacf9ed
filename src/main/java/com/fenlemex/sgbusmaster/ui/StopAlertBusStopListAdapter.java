/*
 * Renders bus stops as two-line list rows. The first line is "stopID - name" and the second is the
 * street, with the unknown-word placeholder used for an empty name or street. Both lines are
 * coloured by the stop's status flags. getView reads from the same Vector handed to the
 * superclass, so changes to that vector show on the next redraw.
 */
package com.fenlemex.sgbusmaster.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.BusStop;

import java.util.Vector;

public class StopAlertBusStopListAdapter extends ArrayAdapter<BusStop> {

	Vector<BusStop> items;
	int layoutID;

	public StopAlertBusStopListAdapter(Context context, int layoutID,
			Vector<BusStop> items) {
		super(context, layoutID, items);
		this.items = items;
		this.layoutID = layoutID;
	}

	@Override
	public View getView(int pos, View curView, ViewGroup parent) {
		// "recycle" the view objects
		if (curView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the recycled row when given one and inflates only when curView is null; the
			// null parent means root layout params are not applied.
			curView = mInflater.inflate(layoutID, null);
		}

		// get node at position and master view
		BusStop stop = items.get(pos);
		TextView line1 = (TextView) curView
				.findViewById(R.id.textview_stopalert_busstop_listitem_line_1);
		TextView line2 = (TextView) curView
				.findViewById(R.id.textview_stopalert_busstop_listitem_line_2);

		// fill the view object
		String stopName = getContext().getString(R.string.word_unknown);
		String stopStreet = getContext().getString(R.string.word_unknown);
		// Assumes mName and mStreet are non-null; only an empty string triggers the placeholder.
		if (stop.mName.length() != 0) {
			stopName = stop.mName;
		}
		if (stop.mStreet.length() != 0) {
			stopStreet = stop.mStreet;
		}
		line1.setText(stop.mStopID + " - " + stopName);
		line2.setText(stopStreet);

		// changing text color
		line1.setTextColor(getItemColorBasedOnItemStatus(stop));
		line2.setTextColor(getItemColorBasedOnItemStatus(stop));

		return curView;
	}

	private int getItemColorBasedOnItemStatus(BusStop stop) {
		// Checks run in priority order: nearest is blue even if it is also the destination, an
		// on-route destination is red, other on-route stops are black, and off-route stops are
		// gray.
		return (stop.mIsNearest) ? Color.BLUE
				: (stop.mIsOnRoute && stop.mIsDst) ?  Color.RED
						: (stop.mIsOnRoute) ? Color.BLACK : Color.GRAY;
	}

}
