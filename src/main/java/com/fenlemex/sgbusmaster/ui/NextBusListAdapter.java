/*
 * Turns each "stopId_busNo" key into a row showing the service, the stop name, a favourite toggle
 * or delete button depending on the host activity, a schedule button and a live-arrival query
 * button. Query progress and results per key live in the public `status` map, which the owning
 * activity clears on a new search and which is passed to GetNextBusArrivalTimeAsyncTask together
 * with the activity or fragment to redraw. The query button's look depends on the map: a missing
 * key shows the query prompt, a querying entry disables it, and any other entry shows the stored
 * arrival minutes.
 */
package com.fenlemex.sgbusmaster.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.service.GetNextBusArrivalTimeAsyncTask;
import com.fenlemex.sgbusmaster.util.BusDBUtil;

import java.util.HashMap;
import java.util.Vector;

public class NextBusListAdapter extends ArrayAdapter<String> {
	Context context; 
	int layoutID; 
	/**
	 * Items split on "_": index 0 is the stop id and index 1 is the service number.
	 */
	Vector<String> stopId_bus_pairs; 
	SQLiteDatabase db;
	Activity parentActi;
	/**
	 * Used only when parentActi is a FavActi; NextBusActi passes null.
	 */
	Fragment parentFrag;
	
	/**
	 * Keyed by the same "stopId_busNo" string as the rows; a missing key means no query since the
	 * map was last cleared.
	 */
	public HashMap<String, QueryStatus> status;
	
	public NextBusListAdapter(Context context, int layoutResourceID, Vector<String> stopId_bus_pairs, SQLiteDatabase readableDB, Activity parentActi, Fragment parentFrag) {
		super(context, layoutResourceID, stopId_bus_pairs);
		this.status = new HashMap<String, QueryStatus>();
		
		this.context = context;
		this.layoutID = layoutResourceID;
		this.stopId_bus_pairs = stopId_bus_pairs;
		this.db = readableDB;
		this.parentActi = parentActi;
		this.parentFrag = parentFrag;
	}
	
	/**
	 * A value of -1 means no value has been stored; querying is true while a request for that row
	 * is running.
	 */
	public class QueryStatus {
		public boolean querying;
		public int lastQueryedNextBusETA;
		public int lastQueryedSubBusETA;
		public int lastQueryedNextBusWAB;
		public int lastQueryedSubBusWAB;
		public QueryStatus() {
			querying = false;
			lastQueryedNextBusETA = -1;
			lastQueryedSubBusETA = -1;
			lastQueryedNextBusWAB = -1;
			lastQueryedSubBusWAB = -1;
		}
	}
	
	@Override
	public View getView(int pos, View curView, ViewGroup parent) {
		View rowView = curView;
		TextView tv;
		// Recycled rows are reused, and a layout is inflated only when none is passed in.
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			rowView = inflater.inflate(layoutID, null);
		}
		
		// Each host hides the other host's button: NextBusActi rows can add favourites, FavActi
		// rows can delete them.
		if(parentActi instanceof NextBusActi) {
			rowView.findViewById(R.id.button_nextbus_listitem_delete_fav).setVisibility(View.GONE);
		}
		else if(parentActi instanceof FavActi) {
			rowView.findViewById(R.id.button_nextbus_listitem_add_fav).setVisibility(View.GONE);
		}
		
		final String stopId_bus_pair = stopId_bus_pairs.get(pos);
		tv = (TextView) rowView.findViewById(R.id.textview_nextbus_listitem_line_1);
		tv.setText(stopId_bus_pair.split("\\_")[1].toUpperCase());
		tv.setSelected(true);
		
		tv = (TextView) rowView.findViewById(R.id.textview_nextbus_listitem_line_2);
		tv.setSelected(true);
		String stopName = BusDBUtil.getNameFromStopID(stopId_bus_pair.split("\\_")[0], db);
		// A null or empty name is shown as the "unknown" word instead.
		if(stopName == null || stopName.length() == 0) {
			stopName = context.getString(R.string.word_unknown);
		}
		tv.setText(context.getString(R.string.word_stop) + stopId_bus_pair.split("\\_")[0] + ": " + stopName);
		
		if(parentActi instanceof NextBusActi) {
			final ImageButton fav = (ImageButton) rowView.findViewById(R.id.button_nextbus_listitem_add_fav);
			
			// The key travels in the tag so the click handler reads it from the clicked view.
			fav.setTag(stopId_bus_pair);
			// The icon reflects the stored favourite state and is swapped on each click as the
			// favourite is added or removed.
			if(!FavActiNextBusFrag.favNextBusExist(context, stopId_bus_pair)) {
				fav.setImageResource(R.drawable.ic_action_favourite);
			}
			else {
				fav.setImageResource(R.drawable.ic_action_unfavourite);
			}
			fav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String stopId_bus_pair = (String) v.getTag();
					if(!FavActiNextBusFrag.favNextBusExist(context, stopId_bus_pair)) {
						FavActiNextBusFrag.addFavNextBus(context, stopId_bus_pair);
						fav.setImageResource(R.drawable.ic_action_unfavourite);
					}
					else {
						FavActiNextBusFrag.removeFavNextBus(context, stopId_bus_pair);
						fav.setImageResource(R.drawable.ic_action_favourite);	
					}
					((NextBusActi) parentActi).updateUI();
				}
			});
		}
		
		if(parentActi instanceof FavActi) {
			final ImageButton del = (ImageButton) rowView.findViewById(R.id.button_nextbus_listitem_delete_fav);
			
			del.setTag(stopId_bus_pair);
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FavActiNextBusFrag.removeFavNextBus(context, (String) v.getTag());
					((FavActiNextBusFrag) parentFrag).updateUI();
				}
			});
		}
		
		final ImageButton sched = (ImageButton) rowView.findViewById(R.id.button_nextbus_listitem_schedule);
		sched.setTag(stopId_bus_pair);
		sched.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Both parts come from the tag, e.g. "12345_10" gives stop "12345" and service
				// "10".
				String stopId = ((String) v.getTag()).split("\\_")[0];
				String busNo = ((String) v.getTag()).split("\\_")[1];
				Vector<String> times = BusDBUtil.getOperationTimeFromBusNoAndStopId(busNo, stopId, db);
				Vector<String> freqs = BusDBUtil.getOperationFreqFromBusNoAndStopId(busNo, stopId, db);
				
				Vector<String> parsedTimes = new Vector<String>();
				for(String time: times) {
					// Exactly four digits are read as HHMM, so "0530" becomes "05:30"; anything
					// else shows N/A.
					if(time.matches("[0-9]{4}")) {
						parsedTimes.add(time.substring(0, 2) + ":" + time.substring(2, 4));
					}
					else {
						parsedTimes.add(context.getString(R.string.word_na));
					}
				}
				Vector<String> parsedFreqs = new Vector<String>();
				for(String freq: freqs) {
					// A value starting with a digit gets the minutes word appended, e.g. "8-12"
					// becomes "8-12 minutes".
					if(freq.matches("[0-9]+.*")) {
						parsedFreqs.add(freq + " " + context.getString(R.string.word_minutes));
					}
					else {
						parsedFreqs.add(context.getString(R.string.word_na));
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.word_schedule) +
						" " + context.getString(R.string.word_for).toLowerCase() + " " + busNo + " " + context.getString(R.string.word_at).toLowerCase() + " " + stopId);
				// Reads six times in order (weekday, Saturday and Sunday first and last) and four
				// frequencies (AM peak, AM off-peak, PM peak, PM off-peak), so the lookups must
				// return at least six and four entries.
				builder.setMessage(context.getString(R.string.str_first_last_weekday) + ": " + parsedTimes.get(0) + ", " + parsedTimes.get(1) + "\n" +
						   context.getString(R.string.str_first_last_sat) + ": " + parsedTimes.get(2) + ", " + parsedTimes.get(3) + "\n" +
						   context.getString(R.string.str_first_last_sun) + ": " + parsedTimes.get(4) + ", " + parsedTimes.get(5) + "\n" +
						   
						   context.getString(R.string.str_am_peak) + ": " + parsedFreqs.get(0) + "\n" +
						   context.getString(R.string.str_am_off_peak) + ": " + parsedFreqs.get(1) + "\n" +
						   context.getString(R.string.str_pm_peak) + ": " + parsedFreqs.get(2) + "\n" +
						   context.getString(R.string.str_pm_off_peak) + ": " + parsedFreqs.get(3))
						   
						    // Add action buttons
						   .setPositiveButton(R.string.str_got_it, new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int id) {
				                   dialog.dismiss();
				               }
				           });
				AlertDialog dia = builder.create();
				dia.show();
			}
		});
		
		Button queryButton = (Button) rowView.findViewById(R.id.button_nextbus_listitem_query);
		// A fresh listener is attached on every bind, so a recycled row always queries the stop
		// and service it now shows.
		queryButton.setOnClickListener(new NextBusListItemQueryButtonListener(stopId_bus_pair.split("\\_")[0],
				stopId_bus_pair.split("\\_")[1], status));
		
		if(!status.containsKey(stopId_bus_pair)) {
			queryButton.setEnabled(true);
			queryButton.setText(context.getString(R.string.button_query_next_bus));
			queryButton.setTextColor(Color.BLACK);
		}
		else if(status.containsKey(stopId_bus_pair) && status.get(stopId_bus_pair).querying) {
			queryButton.setEnabled(false);
			queryButton.setText(context.getString(R.string.button_querying_next_bus));
			queryButton.setTextColor(Color.BLACK);
		}
		else {
			int nextBusETA = status.get(stopId_bus_pair).lastQueryedNextBusETA;
			int subBusETA = status.get(stopId_bus_pair).lastQueryedSubBusETA;
			// If 0 or 1 then we should just say arriving
			
			@SuppressWarnings("unused")
			int lastQueryedNextBusWAB = status.get(stopId_bus_pair).lastQueryedNextBusWAB;
			@SuppressWarnings("unused")
			int lastQueryedSubBusWAB = status.get(stopId_bus_pair).lastQueryedSubBusWAB;
			
			
			// Display it in color, basically <=1 shows arriving, <=6 blue, >6 red
			String nextBusStr;
			// Next-bus minutes: below 0 shows N/A in black, 0 or 1 shows arriving in green, 2 to 6
			// is blue and above 6 is red, e.g. 4 shows a blue "4".
			if(nextBusETA < 0) {
				nextBusStr = "<font color=\"" + "black" + "\">" + context.getString(R.string.button_next_bus_eta_na) + "</font>";
			}
			else if(nextBusETA <= 1) {
				nextBusStr = "<font color=\"" + "green" + "\">" + context.getString(R.string.button_next_bus_arriving) + "</font>";
			}
			else if(nextBusETA <= 6) {
				nextBusStr = "<font color=\"" + "blue" + "\">" + nextBusETA + "</font>";
			}
			else {
				nextBusStr = "<font color=\"" + "red" + "\">" + nextBusETA + "</font>";
			}
			
			String subETAStr = context.getString(R.string.word_na);
			// The following bus shows arriving for 0 or 1, the number for 2 or more, and N/A for
			// negatives.
			if(subBusETA >= 0 && subBusETA <= 1) {
				subETAStr = context.getString(R.string.button_next_bus_arriving);
			}
			else if(subBusETA > 0) {
				subETAStr = subBusETA + "";
			}
			// The next-bus text sits in the first cell and the following bus in a small
			// superscript beside it.
			queryButton.setText(Html.fromHtml("<table><tr><th>" +
												nextBusStr + "&nbsp;" +
												"</th><th><sup><small><small>" +
												subETAStr +
												"</small></small></sup></th></tr></table>"));
			
			queryButton.setEnabled(true);
		}
		return rowView;
	}
	
	private class NextBusListItemQueryButtonListener implements View.OnClickListener {
		String stopId;
		String busNo;
		HashMap<String, QueryStatus> status;
		
		public NextBusListItemQueryButtonListener(String stopId, String busNo, HashMap<String, QueryStatus> status) {
			this.stopId = stopId;
			this.busNo = busNo;
			this.status = status;
		}

		@Override
		public void onClick(View v) {
			// The operator of the service picks the key: "sbs" gets a key string, "smrt" gets
			// null, and any other operator keeps the empty string.
			String op = BusDBUtil.getOperatorFromBusNo(busNo, db);
			String key = "";
			if(op.toLowerCase().equals("sbs")) {
				key = "YOUR_API_KEY";
			}
			else if(op.toLowerCase().equals("smrt")) {
				key = null;
			}
			
			// The object handed to the task is the activity for NextBusActi rows and the fragment
			// for FavActi rows.
			Object o = null;
			if(parentActi instanceof NextBusActi) {
				o = parentActi;
			}
			else if(parentActi instanceof FavActi) {
				o = parentFrag;
			}
			
			// Marks the row as querying before the task starts, so the refresh just below already
			// draws the disabled querying button.
			if(status != null) {
				if(status.containsKey(stopId + "_" + busNo)) {
					status.get(stopId + "_" + busNo).querying = true;
				}
				else {
					QueryStatus statusItem = new QueryStatus();
					statusItem.querying = true;
					status.put(stopId + "_" + busNo, statusItem);
				}
			}
			
			if(parentActi instanceof NextBusActi) {
				((NextBusActi) parentActi).updateUI();
			}
			else if(parentActi instanceof FavActi) {
				((FavActiNextBusFrag) parentFrag).updateUI();
			}
			// THREAD_POOL_EXECUTOR lets queries from several rows run at once, rather than one
			// after another on the default serial executor.
			new GetNextBusArrivalTimeAsyncTask(busNo, stopId, op, key, status, o, parentActi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null); // run in parallel
		}
	}
}
