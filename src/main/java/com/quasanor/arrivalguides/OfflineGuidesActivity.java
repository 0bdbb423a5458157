/*
 * Shows the guides marked offline in a grid that onCreate builds once from the database. A tap
 * opens the guide in CityActivity. In edit mode, a tap instead clears the guide's offline mark,
 * removes its cell and starts DeleteTiles to remove its cached map files. The edit button toggles
 * the mode and rebuilds the grid.
 */
package com.quasanor.arrivalguides;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.CityGuide;
import com.quasanor.util.DB;
import com.quasanor.util.GuideAdapter;
import com.quasanor.util.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONObject;

public class OfflineGuidesActivity extends SuperActivity implements AdapterView.OnItemClickListener {
	private GuideAdapter adapter;
	private GridView gridView;
	private TextView edit;
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offlineguides);
		getTextView(R.id.title).setText(R.string.your_offline_guides);
		gridView = getGridView(R.id.grid);
		ArrayList<CityGuide> list = new ArrayList<CityGuide>();
		// Each row needs the _id, Name, imgSrc and ISO columns; the cursor is closed once the list
		// is built.
		Cursor c = Guide.getOfflineGuides();
		while (c.moveToNext()) {
			CityGuide cg = new CityGuide();
			cg.setId(c.getString(c.getColumnIndex("_id")));
			cg.setTitle(c.getString(c.getColumnIndex("Name")));
			cg.setImageUrl(c.getString(c.getColumnIndex("imgSrc")));
			cg.setIso(c.getString(c.getColumnIndex("ISO")));
			list.add(cg);
		}
		c.close();
		adapter = new GuideAdapter(this, R.layout.component_cell, list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		edit = (TextView) findViewById(R.id.button);
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				edit();
			}
		});
		Tabs tabs = new Tabs(this);
		tabs.selectDownloaded();
	}

	public boolean isEditing() {
		return editing;
	}

	protected void edit() {
		editing = !editing;
		// Clearing the adapter and setting it again makes the grid recreate every cell after the
		// mode changes.
		gridView.setAdapter(null);
		gridView.setAdapter(adapter);
		edit.setText(editing ? R.string.done : R.string.edit);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (editing) {
			CityGuide obj = adapter.getItem(position);
			String args[] = { obj.getId() };
			String where = "_id = ? ";
			// Writes an empty value into the offline column of the row with this _id.
			DB.update(GuideProvider.uri(), "offline", "", where, args);
			adapter.remove(obj);
			adapter.notifyDataSetChanged();
			// The entry leaves the grid before tile deletion runs, so it is gone even if deletion
			// fails. Deleting the local tiles needs no connection.
			new DeleteTiles(obj.getIso()).execute();
		} else {
			try {
				Cursor c;
				CityGuide cg = adapter.getItem(position);
				// The row is found by its _id, and the first match becomes the JSON passed to
				// CityActivity.
				c = DB.getWhere(GuideProvider.uri(), "_id", cg.getId());
				c.moveToFirst();
				JSONObject info = DB.cursorToJSONObject(c);
				DB.close(c);

				CityActivity.show(this, info);
			} catch (Exception e) {
				Crashlytics.logException(e);
				toast(e);
			}
		}
	}
	public static void show(Context context) {
		Intent intent = new Intent(context, OfflineGuidesActivity.class);
		context.startActivity(intent);
	}

	class DeleteTiles extends AsyncTask<String, Void, String> {
		/**
		 * sdcard is the osmdroid folder on external storage, and baseDir is its Mapnik tile folder
		 * under it.
		 */
		private String iso,sdcard,baseDir;
		private ProgressDialog progress;

		public DeleteTiles(String iso) {
			this.iso = iso;
			sdcard = Environment.getExternalStorageDirectory() + "/osmdroid/";
			baseDir = sdcard + "tiles/Mapnik/";
		}

		@Override
		public void onPreExecute() {
			progress = Utils.progressDialog(OfflineGuidesActivity.this, R.string.deleting);
			// The dialog cannot be cancelled, so it stays until the deletion finishes.
			progress.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// ISO.ZIP is deleted when present; ISO.ZIP.done lists one tile per line.
				File f = new File(sdcard + iso + ".ZIP");
				if (f.exists())
					f.delete();
				f = new File(sdcard + iso + ".ZIP.done");
				if (f.exists()) {
					RandomAccessFile raf = new RandomAccessFile(f, "rw");
					String line = null;
					while ((line = raf.readLine()) != null) {
						// A line "x" maps to baseDir + "x.png.tile", and missing tiles are
						// skipped. After the loop, the list file itself is deleted. When there is
						// no list file, the task still reports Done.
						f = new File(baseDir + line + ".png.tile");
						if (f.exists())
							f.delete();
					}
					raf.close();
					f = new File(sdcard + iso + ".ZIP.done");
					f.delete();
					return "Done";
				}
				return "Done";
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// Only errors are shown; on success the dialog simply closes.
			if (!"Done".equals(result))
				toast(result);
		}
	}
}
