/*
 * Lets the user tick feedback categories taken from a string array resource and type a comment,
 * then hands the combined text to an email app through send(). The checked state lives in the
 * Feedback objects in list, which the adapter and send() share. onItemClick flips one entry and
 * restyles its row image. The inner MyAsyncTask is a separate path: it posts a JSON array to a
 * server behind a progress dialog and closes the screen on success.
 */
package com.quasanor.arrivalguides;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.net.Server;
import com.quasanor.util.Feedback;
import com.quasanor.util.FeedbackAdapter;
import com.quasanor.util.Utils;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends SuperActivity implements
		AdapterView.OnItemClickListener {

	private EditText comment;
	private FeedbackAdapter adapter;
	private ArrayList<Feedback> list;
	private JSONObject info;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		// A missing or malformed extra is only logged; info stays null and the screen still opens.
		try {
			info = new JSONObject(getIntent().getStringExtra("info"));
			System.out.println(info);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		getTextView(R.id.title).setText(R.string.feedback);
		comment = (EditText) findViewById(R.id.comment);
		String[] feedbackTypes = getResources().getStringArray(
				R.array.feedback_type);
		list = new ArrayList<Feedback>();
		// One unchecked Feedback is created per array entry, in resource order. There is no header
		// view, so list positions equal array indices.
		for (String type : feedbackTypes) {
			list.add(new Feedback(type, false));
		}
		adapter = new FeedbackAdapter(this, list);
		ListView listView = getListView(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	public static void show(Activity activity, JSONObject info) {
		try {
			Intent intent = new Intent(activity, FeedbackActivity.class);
			intent.putExtra("info", info.toString());
			activity.startActivity(intent);
		} catch (Exception e) {
			Crashlytics.logException(e);
			App.toast(activity, e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// With no header view, the click position is the adapter index as it stands.
		Feedback fb = adapter.getItem(position);
		fb.setChecked(!fb.isChecked());
		RoundedImageView image = (RoundedImageView) v
				.findViewById(R.id.item_image);
		image.setBackgroundResource(fb.isChecked() ? R.drawable.rounded_stroke_gray_light
				: R.drawable.rounded_stroke_color_bright_feedback);
	}

	@SuppressWarnings("deprecation")
	public void send(View v) {
		StringBuffer sb = new StringBuffer();

		// i numbers the checked entries from 1 and ends one above their count. For example, two
		// checked entries add "1. A" and "2. B" and leave i at 3, so i >= 2 means at least one was
		// checked and the heading goes in front.
		int i = 1;
		for (Feedback fb : list) {
			if (fb.isChecked()) {
				sb.append(i + ". " + fb.getTitle().toString()).append("\n");
				i++;
			}
		}

		if (i >= 2) {
			sb.insert(0, "Kind of feedback : \n");
			sb.append("\n");
		}

		String strComment = comment.getText().toString();

		if (!strComment.isEmpty()) {
			sb.append("Comment :\n" + strComment);
		}
		
		//hide keyboard
		View view = this.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }

		// The text is empty only when nothing is checked and the comment is blank; then a toast
		// replaces the send.
		if (sb.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"team@mail-one.example","team@mail-two.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
			intent.putExtra(Intent.EXTRA_TEXT, sb+"");
			// startActivity throws when no app can handle the intent, so it is only called when
			// one resolves, and only then is the comment cleared.
			if (intent.resolveActivity(getPackageManager()) != null) {
			    comment.setText("");
			    startActivity(intent);
			}
		}
		else
			toast(res(R.string.empty_feedback_message));
	}

	/**
	 * Returns "Done" from doInBackground on success, or the exception's message on failure.
	 * onPostExecute compares against that marker to choose between an error toast and thanking the
	 * user and finishing.
	 */
	class MyAsyncTask extends AsyncTask<String, Void, String> {

		private ProgressDialog progress;
		private JSONArray feedback;

		public MyAsyncTask(JSONArray obj) {
			this.feedback = obj;
		}

		@Override
		public void onPreExecute() {
			// Created in onPreExecute on the UI thread, so onPostExecute, also on the UI thread,
			// can dismiss it.
			this.progress = Utils.progressDialog(FeedbackActivity.this, R.string.sending);

		}

		@Override
		protected String doInBackground(String... params) {
			String s = "Done";
			try {
				System.out.println(this.feedback);
				String response = Server.post("http://api.service.example/api/json/saveFeedback",
						this.feedback.toString());
				System.out.println(response);
			} catch (Exception e) {
				Crashlytics.logException(e);
				s = e.getMessage();
				e.printStackTrace();
			}

			return s;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			this.progress.dismiss();
			if (!"Done".equals(result))
				toast(result);
			else {
				toast(getText(R.string.thank_you_feedback).toString());
				finish();
			}
		}

	}

}
