package com.quasanor.arrivalguides;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.FeedbackProvider;
import com.quasanor.net.NetUtils;
import com.quasanor.net.Server;
import com.quasanor.util.DB;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the super activity that all of the activities inherit from.
 * It provides various utility methods and wraps FragmentActivity.
 * 
 * This is the only activity that is GA Activity
 */
public class SuperActivity extends FragmentActivity {

	/**
	 * It represents the application.
	 */
	protected App app;
	private WeakReference<Activity> weakActivity;
	AlertDialog twoButtonDialog = null;
	private Dialog mSplashDialog;
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		
		app = (App)getApplication();

		// Installs a process-wide handler. Every SuperActivity created replaces it, so crash
		// reports and the retry dialog go through the most recently created activity.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException (Thread thread, final Throwable ex) {				
				ex.printStackTrace();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkConnectionForExceptionReporter(ex);
					}
				});
			}
		});
		
		easyTracker = EasyTracker.getInstance(this);
		sendStat();
	}
    /**
	 * A specific Google analytics instance.
	 */
	protected EasyTracker easyTracker;

	private void checkConnectionForExceptionReporter(final Throwable ex){
		if(isConnected(this)){			
			new ExceptionReporter(ex).execute(); 
		}else{
			// Retry checks the connection again and may show this dialog again. Cancel finishes
			// the activity and drops the report.
			showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error), 
					getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), 
					new  DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							checkConnectionForExceptionReporter(ex);
						}
					},
					new  DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}
					);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#findViewById(int)
	 */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		// Applies the app font to every TextView found, and so also to subclasses such as Button,
		// whenever App.FONT is set.
		if(view instanceof TextView && App.FONT != null){
			((TextView)view).setTypeface(App.FONT);
		}
		return view;		
	}
	
	/**
	 * Same as findViewById, just searches inside the specified view.
	 * 
	 * @param v the view that is perusal for the resource.
	 * @param res the target resource id.
	 * @return the specified view.
	 */
	public View find(View v, int res) {
		View view = v.findViewById(res);
		if(view instanceof TextView && App.FONT != null){
			((TextView)view).setTypeface(App.FONT);
		}
		return view;		
	}
	
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
  /* (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onStop()
   */
  @Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Internal utility to inflate a resource view.
	 * 
	 * @param resource the layout file id.
	 * @param root the parent viewgroup.
	 * @return the view created from the resource file. 
	 */
	public View inflate(int resource, ViewGroup root) {
	    return getLayoutInflater().inflate(resource, root, false);
	}
	
	/**
	 * Fetch the subclass of the View resource
	 * 
	 * @param id the id of the resource to fetch.
	 * @return the textview resource given by the id.
	 */
	public TextView getTextView(int id) {
		return (TextView)findViewById(id);
	}
	
	/**
	 * Fetch the subclass of the View resource
	 * 
	 * @param id the ID of the resource to be fetched
	 * @return the ImageView resource with the given id.
	 */
	public ImageView getImageView(int id) {
        return (ImageView)findViewById(id);
	}
	
	/**
	 * Fetches the ListView resource.
	 * 
	 * @param id the ID of the list view resource to be fetched
	 * @return the ListView resource given by the id.
	 */
	public ListView getListView(int id) {
        return (ListView)findViewById(id);
	}
		
	/**
     * Fetches the GridView resource.
     * 
     * @param id the ID of the grid view resource to be fetched
     * @return the GridView resource given by the id.
     */
	public GridView getGridView(int id) {
        return (GridView)findViewById(id);
	}
	
	/**
	 * Fetches the LinearLayout resource.
	 * 
	 * @param id the ID of the linear layout resource
	 * @return the LinearLayout given by the id
	 */
	public LinearLayout getLinearLayout(int id) {
        return (LinearLayout)findViewById(id);
	}
	
	/**
	 * onHome is a listener for the home button to open the main screen (city list)
	 * 
	 * @param view The View that calls this method
	 */
	public void onHome(View view) {
		ArrivalGuides.show(this);
	}
	
	
	
	
	
	@Override
	public void onBackPressed() {
		
		// The match is on the simple class name as text, so renaming AdviceActivity silently turns
		// this branch off.
		if(this.getClass().getSimpleName().equals("AdviceActivity")) {
			ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));

			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks (10);

			// Only the first (current) task is inspected
			for (ActivityManager.RunningTaskInfo itr : taskInfo) {
			    // When this is the only activity in its task, the main screen is opened first so
			    // that going back does not leave the app.
			    if(itr.numActivities == 1) {
			    	ArrivalGuides.show(SuperActivity.this);
			    	finish();
			    } else {
			    	finish();
			    }
			    break;
			}
		} else {
	            finish();
		}
		
		
		
	}

	
	
	/**
	 * OnBack method behaves like the back button and finishes this activity
	 * 
	 * @param view The View which calls this method
	 */
	public void onBack(View view) {
		onBackPressed();
	}
	
	
	
	
	/**
	 * Fetch the string resource with the given id
	 * @param res Resource id of the string e.g. R.string.app_name
	 * @return the string value
	 */
	public String res(int res) {
		return getResources().getString(res);
	}
	
	
	/**
	 * Fetches the language specific string from the resource where
	 * it finds the keyword B_R_A_N_D then replaces it with application name
	 * 
	 * @param res The string resource id
	 * @return The string from the language specific files
	 */
	public String getBrandedText(int res) {
		System.out.println("brand");
		// Every occurrence of B_R_A_N_D is replaced, not only the first.
		return res(res).replace("B_R_A_N_D", res(R.string.app_name));
	}
	
	
	
	
	
	// public utility methods
	
	
	/**
	 * Creates a toast popup window with the exception e details
	 * 
	 * @param context the Activity/Context in which a toast is created
	 * @param e the exception whose detail is shown in toast
	 */
	public static void toast(Context context, Exception e) {		
		e.printStackTrace();
		Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();		
	}
	
	/**
	 * Internal method to create a toast with exception e details
	 * 
	 * @param e the exception whose details is shown in toast
	 */
	public void toast(Exception e) {		
		e.printStackTrace();
		toast(e.getMessage());
	}
		
	/**
	 * Shows a toast with custom text string
	 * 
	 * @param msg the message to be shown in toast
	 */
	public void toast(String msg) {
		View view = inflate(R.layout.toast, null);

		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(msg);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
		
	}
	
	/**
	 * Reports exceptions to crashlytics report system
	 * 
	 * @param e the exception that is reported
	 */
	public void report(Exception e) {
		Crashlytics.logException(e);
	}

	
	/**
	 * Sends the queued statistics to the statistics web server when connected
	 */
	public void sendStat() {
		if(isConnected(this)){
			new StatReporter().execute();
		}
		
		// Local analytics hits are dispatched even when offline.
		GAServiceManager.getInstance().dispatchLocalHits();
	}
	
	/**
	 * Generates the Stack trace string from throwable object
	 * 
	 * @param t the throwable object given
	 * @return the stack trace string
	 */
	public String getStackTrace(Throwable t) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		t.printStackTrace(ps);
		// Closing flushes the stream before the bytes are read. The bytes are decoded with the
		// platform default charset.
		ps.close();
		return new String(baos.toByteArray());
	}
	
	
	public static boolean isConnected(Context context) {

		boolean bool = false;

		ConnectivityManager connec =
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected when either the mobile or the wifi network is connected
		if ((connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ||
				(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
			bool = true;
		}

		return bool;

	}


	public void sendEvent(String category, String action, String label, long value){
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
		// Each event is dispatched at once, not left for the periodic dispatch.
		GAServiceManager.getInstance().dispatchLocalHits();
	}


	public void sendStat(Guide guide, String arrivalId, String actionType, String actionInfo){	
		// The arrival id is recorded as the section.
		sendStat(guide.getPartnerName(), guide.getISO(), arrivalId, guide.getTheLang(), actionType, actionInfo);		
	}
	
	public void sendStat(String partner, String destination, String section, String language, String actionType, String actionInfo){
		try{

			// Integer.valueOf needs a number, so a missing section is stored as 0. Section and
			// actionType must be numeric strings. A NumberFormatException is not a JSONException,
			// so it is not caught here.
			if(section == null || section.length() == 0 ){
				section = "0";
			}

			JSONObject text = new JSONObject();
			text.put("p",getText(R.string.app_name));
			text.put("d",destination);
			text.put("s",Integer.valueOf(section));
			text.put("l",language);
			text.put("a",Integer.valueOf(actionType));
			text.put("i",actionInfo);
			// This printout is made before the device id, IP address and user agent fields are
			// added.
			System.out.println(text);

			text.put("k",app.getTelephonyDeviceId());
			text.put("x",NetUtils.getIPAddress(true));
			// Gives the app name, version, OS release, manufacturer and model, e.g. "Name/1.2
			// Android/4.4 Maker Model".
			String url =  getText(R.string.app_name)+"/"+app.getVersionName()+" Android/"+Build.VERSION.RELEASE+" "+Build.MANUFACTURER+" "+Build.MODEL;
			text.put("u",url );
			System.out.println(text);

			JSONObject feedback = new JSONObject().put("text", text);
			System.out.println(feedback);
			// The event is first queued in the feedback table. The sendStat() call below posts it
			// only when a connection is present.
			DB.save(new JSONArray().put(feedback), FeedbackProvider.uri(), FeedbackProvider.COLUMNS);

		}catch(JSONException e){
			Crashlytics.logException(e);
			e.printStackTrace();

		}
		sendStat();
	}  

	class ExceptionReporter extends AsyncTask<String, Void, String> {

		private JSONArray feedback;

		public ExceptionReporter(Throwable ex){

			JSONObject text = new JSONObject();
			try{
				text.put("source","Android");
				text.put("version",app.getVersionName());
				// savename and uniqueIdentifier come from separate clock reads, so their
				// millisecond values can differ.
				text.put("savename",System.currentTimeMillis()+"");
				text.put("feedbackType","clientsideexeption");
				text.put("uniqueIdentifier",app.getTelephonyDeviceId()+System.currentTimeMillis());
				text.put("stacktrace",getStackTrace(ex));
				text.put("message",ex.getMessage());
				feedback = new JSONArray().put(text);

			}catch (JSONException e){
				Crashlytics.logException(e);
				e.printStackTrace();
				// If building the JSON fails, an empty array is posted.
				feedback = new JSONArray();
			}
		}
		protected String doInBackground(String... urls) {

			String message = "Done";
			try {
				System.out.println("Exception: "+feedback);
				Server.post(Server.FEEDBACK, feedback.toString());
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				message = e.getMessage();
			}
			return message;
		}
	}


	class StatReporter extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {

			sendFeedback();
			return null;
		}
	}  

	protected void sendFeedback() {

		System.out.println("send feedback");
		Cursor cursor = null;
		// Starting with "0" keeps the delete clause valid when no row was posted, e.g. "_id in
		// (0)". After posting rows 5 and 7 it is "_id in (0,5,7)".
		String ids ="0";
		try {
			cursor = DB.query(FeedbackProvider.uri());
			// An empty queue returns before the delete; the finally block still closes the cursor.
			if(cursor.getCount() == 0){
				return;
			}

			// At most 20 entries are sent per call
			int i = 0;
			while(cursor.moveToNext()) {
				String text = DB.get(cursor, "text");
				// Escaped slashes are unescaped before posting, e.g. an escaped "\/" is sent as "/".
				text = text.replace("\\/","/");

				// Each stored row goes out as a separate post. Its id is added to the delete list
				// only after the post returns, so a row whose post throws stays queued.
				Server.post(Server.STATS, text);
				System.out.println(Server.STATS+"\n"+text);
				ids +=","+DB.get(cursor, "_id");

				i++;
				if(i==20){break;}

			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {
			DB.close(cursor);
		}

		// This runs after the loop ends or throws, so rows posted before an exception are still
		// removed.
		String whereClause = "_id in ("+ids+")";

		try {
			DB.delete(FeedbackProvider.uri(), whereClause, null);
		} catch (Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();

		}

		System.out.println("feedback sent");
	}




	/**
	 * Every value is read with getString, so numbers and nested objects come back as strings.
	 */
	public Map<String, String> jsonToMap(JSONObject obj) throws JSONException{
		Map<String,String> map = new HashMap<String,String>();
		JSONArray keys = obj.names();
	    for(int i=0; keys != null && i<keys.length(); i++){
	    	String key = keys.getString(i);
	    	map.put(key, obj.getString(key));
	    }
	    return map;  
	}


	/**
	 * Loads the image resource from the url with the launcher icon as placeholder
	 * 
	 * @param image the image view in which url image is loaded
	 * @param url the url of the image.
	 */
	public void load(ImageView image, String url){
		// For a null or blank url nothing is loaded, and the ImageView keeps what it already
		// showed.
		if(url!=null&&url.trim().length()!=0){
			Picasso.with(this).load(url).noFade().fit().centerCrop().error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).into(image);
		}
	}

	/**
	 * Loads the image resource from the url with a custom placeholder
	 * 
	 * @param image the image view in which url image is loaded
	 * @param url the url of the image.
	 * @param placeholder the placeholder drawable resource id
	 */
	public void load(ImageView image, String url, int placeholder){
		if(url!=null&&url.trim().length()!=0){
			Picasso.with(this).load(url).noFade().fit().placeholder(placeholder).centerCrop().error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).into(image);
		}
	}

	/**
	 * Fetches the image resource with the given id and loads thru url
	 * 
	 * @param res the id of resource e.g. R.id.header_image
	 * @param url the url string of the image
	 */
	public void load(int res, String url){
		load(getImageView(res), url);
	}



	public void onBookHotel(View v){
		BrowserActivity.show(this, App.getBookHotelURL(), res(R.string.book_now), true, true);				
		sendEvent("Booking","Hotel","Android.StartPage",1);

	}

	public void onBookFlight(View v){
		BrowserActivity.show(this, App.getBookFlightURL(), res(R.string.book_flight), true, true);
		sendEvent("Booking","Flight","Android.StartPage",1);

	}

	public void share(String subject, String content) {

		Intent sendIntent;
		try {

			sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The chooser target is cleared from this task when the task is reset from the
			// launcher.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(sendIntent, "Share using..."));
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

	}


	public void share() {
		String applicationPackageName = getPackageName();
		String subject = getBrandedText(R.string.welcome_to_arrivalguides);
		String content = subject + "\n" + getBrandedText(R.string.welcome_message) + "\n"
				+ "https://play.google.com/store/apps/details?id=" + applicationPackageName + "\n"
				+ "https://itunes.apple.com/us/app/example-guide/id000000000";

		// The app name is sent as the subject. The branded welcome subject becomes the first line
		// of the content instead.
		share(res(R.string.app_name), content);
	}

	//Listens to the Share button clicks from the user, and calls the parent function
	public void onShare(View v) {
		share();
	}






	/**
	 * Implements the show dialog box  with 2 Buttons
	 *
	 * @param context            	the current context to access
	 * @param title                    title of dialogue box
	 * @param message                message text to be displayed
	 * @param btnPositiveLabel        Right side button label e.g. 'Retry'
	 * @param btnNegativeLabel        Right side button label e.g. 'Cancel/No'
	 * @param positiveButtonClickListener the Yes button Click Listener
	 * @param negativeButtonClickListener the No button Click Listener
	 */
	public void showDialogTwoButton(Context context, String title, String message, String btnPositiveLabel, String btnNegativeLabel,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnClickListener negativeButtonClickListener) {
		// The context must be an Activity, or the cast throws. Nothing is shown for an activity
		// that is finishing.
		weakActivity = new WeakReference<Activity>((Activity) context);
		if (weakActivity.get() == null || weakActivity.get().isFinishing()) {
			return;
		}
		// Only one of these dialogs is shown at a time; a newer call replaces the older dialog.
		if (twoButtonDialog != null) {
			twoButtonDialog.dismiss();
		}
		AlertDialog.Builder twoButtonDialogBuilder = new AlertDialog.Builder(context);

		twoButtonDialogBuilder.setTitle(title);
		twoButtonDialogBuilder.setMessage(message);
		// Back cannot dismiss it, so one of the two buttons must be pressed.
		twoButtonDialogBuilder.setCancelable(false);
		// A null listener gives a button that only cancels the dialog.
		if (positiveButtonClickListener == null) {
			twoButtonDialogBuilder.setPositiveButton(btnPositiveLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		} else {
			twoButtonDialogBuilder.setPositiveButton(btnPositiveLabel, positiveButtonClickListener);
		}

		if (negativeButtonClickListener == null) {
			twoButtonDialogBuilder.setNegativeButton(btnNegativeLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		} else {
			twoButtonDialogBuilder.setNegativeButton(btnNegativeLabel, negativeButtonClickListener);
		}

		 twoButtonDialog = twoButtonDialogBuilder.create();

		twoButtonDialog.show();
	}






	/**
	 * Calling this more than once is harmless because the dialog reference is cleared after
	 * dismissing it.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	/**
	 * The splash dialog cannot be cancelled by the user and closes itself after 3000 ms.
	 */
	protected ImageView showSplashScreen() {
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 3000);

		return ((ImageView) mSplashDialog.findViewById(R.id.image));
	}

	/* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences appLastLanguageSharedPref = getSharedPreferences("AppLastLanguage", Context.MODE_PRIVATE);
        // An empty value means no language has been stored, so nothing happens.
        String currentAppLocale = appLastLanguageSharedPref.getString("CurrentAppLanguage", "");
        
        if(currentAppLocale != null){
        	
        	if(!currentAppLocale.isEmpty()
                    && !App.getLang().equals(currentAppLocale)) {
                Intent _welcomeIntent=new Intent(this, Welcome.class);
                _welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(_welcomeIntent);        
            }
        	
        }
        
        
        
    }

}
