/*
 * Lists offline guides that have updates and lets the user update them one at a time or all in
 * sequence. onCreate starts UpdateChecker once a connection exists. UpdateChecker reads the
 * offline guides from the database, asks the S3 manager which ones are outdated, and fills the
 * offlineGuides list that the adapter wraps; the adapter is attached only when that list is
 * non-empty. Each update runs in a GuideUpdater, which turns the row's button into an open button
 * on success. updateAll, updateNext and GuideUpdater share the index field to chain updates row by
 * row. Without a connection, a retry-or-cancel dialog appears, and cancel closes the activity.
 */
package com.quasanor.arrivalguides;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.models.arrival.City;
import com.quasanor.util.DB;
import com.quasanor.util.NewsAdapter;
import com.quasanor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewsActivity extends SuperActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ListView listView;
	private NewsAdapter adapter;
	/**
	 * UpdateChecker fills this list; the adapter wraps the same list, so its rows appear once the
	 * adapter is attached.
	 */
	ArrayList<City> offlineGuides;
	/**
	 * Holds the next adapter position in the update-all chain; 0 means no chain is running.
	 */
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		listView		 = getListView(R.id.list);
		offlineGuides 	 = new ArrayList<City>();
		
		getTextView(R.id.update_all).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { updateAll(v); }
		});
		findViewById(R.id.news_and_updates).setVisibility(View.GONE);
		
		adapter = new NewsAdapter(this, R.layout.row_news, offlineGuides);
		listView.setOnItemClickListener(this);
		listView.setSelector(R.drawable.white);
		
		Tabs tabs 		 =  new Tabs(this);
		tabs.selectNews();
		
		checkConnectionForUpdateChecker();
	}
	private void checkConnectionForUpdateChecker(){
		if(isConnected(this)){
			new UpdateChecker().execute();
		}else{
			showDialogTwoButton(this, 
					getString(R.string.AlertDialogueTitle), 
					getString(R.string.internet_connection_error), 
					getString(R.string.ButtonRetryLabel),
					getString(R.string.ButtonCancelLabel),
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        	// Retry calls this method again, so the dialog reappears until a
				        	// connection exists or the user cancels.
				        	checkConnectionForUpdateChecker();
				        }
				    },
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				            finish();
				        }
				    });
		}
		
	}
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			City cg = adapter.getItem(position);
			
			Cursor c;
			// The guide row is found by ISO and language, and the first match becomes the JSON
			// passed to CityActivity.
			String args[]	 = { cg.getISO(), cg.getTheLang() };
			String where	 = "ISO = ? and theLang =  ? ";
			c 				 = DB.getWhere(GuideProvider.uri(), where, args);
			c.moveToFirst();
			
			JSONObject info = DB.cursorToJSONObject(c);
			DB.close(c);
			
			CityActivity.show(this, info);
			
		} catch (Exception e) {
			Crashlytics.logException(e);
			toast(e);
		} 
	}
	
	/**
	 * Starting at position 0 begins the chain; each GuideUpdater that succeeds calls updateNext
	 * again.
	 */
	public void updateAll(View v) {
		index = 0;
		updateNext();
	}
	public void updateNext() {
		try {
			// index counts adapter positions. A row scrolled off screen has no child view, so a
			// view is bound for it.
			View row = listView.getChildAt(index - listView.getFirstVisiblePosition());
			TextView update = (TextView) (row != null ? row : adapter.getView(index, null, listView)).findViewById(R.id.update);
			// The update view's tag must hold the City; any failure in this block is only printed
			// and ends the chain.
			com.quasanor.arrivalcore.core.City cg = (com.quasanor.arrivalcore.core.City) update.getTag();
			update.setText(R.string.updating);
			checkConnectionForGuideUpdater(cg,update);
			// This increment runs before GuideUpdater's onPostExecute, which reads index to decide
			// whether to continue.
			index++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void show(Context context) {
		Intent intent = new Intent(context, NewsActivity.class);
		context.startActivity(intent);
	}

	class UpdateChecker extends AsyncTask<String, Void, String> {
		private ProgressDialog progress;

		@Override
		public void onPreExecute() {
			progress = Utils.progressDialog(NewsActivity.this);
		}
		
		@Override
		protected String doInBackground(String... params) {
			Cursor c = null;
			try {
				c = Guide.getOfflineGuides();
				// With no offline guides, the check ends as a success and the no-news view stays
				// visible; the finally block still closes the cursor.
				if(c.getCount() == 0)
					return "Done";
				ArrivalS3Manager arrivalS3Manager = App.getS3Manager();
				List<City> cgs= new ArrayList<City>();
				while(c.moveToNext()){
					cgs.add(Guide.getCity(DB.cursorToJSONObject(c)));
				}
				offlineGuides.addAll(arrivalS3Manager.checkUpdated(cgs));
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				return e.getMessage();
			} finally {
				DB.close(c);
			}
			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// "Done" marks success; any other result is an error message and is shown as a toast.
			if (!"Done".equals(result))
				toast(result);
			else {
				if(offlineGuides.size() > 0){
					getTextView(R.id.lnr_no_news).setVisibility(View.GONE);
					findViewById(R.id.news_and_updates).setVisibility(View.VISIBLE);
					listView.setAdapter(adapter);
		    	}
			}
		}
	}

	class GuideUpdater extends AsyncTask<String, Void, String> {
		private com.quasanor.arrivalcore.core.City cg;
		private TextView update;
		private ProgressDialog progress;

		public GuideUpdater(com.quasanor.arrivalcore.core.City cg, TextView update) {
			this.cg = cg;
			this.update = update;
		}

		@Override
		public void onPreExecute() {
			progress =Utils.progressDialog(NewsActivity.this, getText(R.string.updating)+" "+cg.getName()+"...");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				cg.fetchAndUpdateGuide(cg.getTheLang());
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				return e.getMessage();
			}
			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (!"Done".equals(result))
				toast(result);
			else{
				update.setText(R.string.open); // it will update the button to "open"
				update.setBackgroundResource(R.drawable.btn_rounded_stroke_color);

				update.setOnClickListener(new OpenGuideListener());
				// A trace with three rows: updateAll updates row 0 and sets index to 1. Each
				// success then continues at rows 1 and 2, and index reaches 3. The test 3 < 3
				// fails, so index resets to 0. A single button click leaves index at 0, so its
				// success does not start a chain. A failed update shows a toast and stops the
				// chain.
				if (index != 0 && index < offlineGuides.size()) {
					updateNext();
				} else {
					index = 0;
				}
			}
		}
	}

	class OpenGuideListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The tag holds the updated City; its ISO and language select the stored guide to
			// open.
			com.quasanor.arrivalcore.core.City guide =(com.quasanor.arrivalcore.core.City)view.getTag();
			try {
				Cursor cursor = Guide.getGuide(guide.getISO(),guide.getTheLang());
				CityActivity.show(NewsActivity.this, cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Handles a click on an update view whose tag is the City; it updates only that guide and
		// leaves index unchanged.
		com.quasanor.arrivalcore.core.City cg =(com.quasanor.arrivalcore.core.City)view.getTag();
		TextView update = (TextView)view;
		update.setText(R.string.updating);
		checkConnectionForGuideUpdater(cg,update);
	}
	private void checkConnectionForGuideUpdater(final com.quasanor.arrivalcore.core.City cg,final TextView update){
		if(isConnected(this)){
			new GuideUpdater(cg, update).execute();
		}else{
			showDialogTwoButton(this, 
					getString(R.string.AlertDialogueTitle), 
					getString(R.string.internet_connection_error), 
					getString(R.string.ButtonRetryLabel),
					getString(R.string.ButtonCancelLabel),
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        	// Retry checks the connection again for the same guide and the same
				        	// view.
				        	checkConnectionForGuideUpdater(cg, update);
				        }
				    },
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				            finish();
				        }
				    });
		}
		
	}
}
