/*
 * Lists city guides from GuideProvider, either for one language or for a name search within that
 * language, and opens the chosen city's guide. onCreate reads "theLang" and "SearchValue" from the
 * JSON extra written by show(), sets up the header for that mode, and builds a loader-backed
 * adapter whose rows bindView fills. A tap loads that row into a new cursor and checks
 * connectivity. It then hands the cursor to MyAsyncTask, which builds a City, downloads the guide
 * for the language when it is missing, and opens CityActivity with the guide's cursor.
 */
package com.quasanor.arrivalguides;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.models.arrival.Country;
import com.quasanor.util.DB;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import java.util.Locale;

import org.json.JSONObject;

public class GuidesInLangActivity extends SuperActivity implements ViewBinder, AdapterView.OnItemClickListener {
	protected static final int LOADER_ID = 2;
	private SimpleCursorAdapter adapter;
	private JSONObject info;
	private String lang;
	private ImageView imgOfflineGuideIcon;
	private String searchVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_guidesbylang);

		try {
			// show() always writes both keys, so an empty search string, not a missing one,
			// selects language mode.
			this.info = new JSONObject(getIntent().getStringExtra("info"));
			this.lang = info.getString("theLang");
			this.searchVal = info.getString("SearchValue");
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		
        imgOfflineGuideIcon = (ImageView)findViewById(R.id.icon_offline_guide);

		// In search mode the language header is hidden and the title reads the gray search label
		// followed by the value in upper case and black, e.g. "paris" is appended as " PARIS".
		if(!searchVal.isEmpty()){
			LinearLayout headerGuideInLang = (LinearLayout)findViewById(R.id.headerGuideInLang);
			headerGuideInLang.setVisibility(View.GONE);
			
			TextView searchTitle = (TextView)findViewById(R.id.searchTitle);
			searchTitle.setVisibility(View.VISIBLE);
			
			 Spannable strSearchTitle = new SpannableString(getString(R.string.searchTitle));
			 strSearchTitle.setSpan(
					 new ForegroundColorSpan(getResources().getColor(R.color.gray)),
					 0, strSearchTitle.length(),
					    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			 searchTitle.setText(strSearchTitle);
			
			 Spannable strSearchVal = new SpannableString(" "+searchVal.toUpperCase());
			 strSearchVal.setSpan(
					 new ForegroundColorSpan(getResources().getColor(R.color.black)),
					 0, strSearchVal.length(),
					    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			 searchTitle.append(strSearchVal);
			
		}else{
		    // getDisplayLanguage names the language in the device's default locale, e.g. "sv"
		    // gives "Swedish" on an English device.
		    String language = new Locale(lang).getDisplayLanguage();
			getTextView(R.id.button).setVisibility(View.GONE);
			imgOfflineGuideIcon.setImageResource(R.drawable.btn_globe_wht);

	      // The language name is added to the title only when the app language code does not
	      // contain "zh".
	      if(App.getLang().indexOf("zh")==-1)
	    	  getTextView(R.id.title).setText(getText(R.string.guides_in_lang)+ " " +language);
		}
		
		adapter 	= createLoaderAdapter();

		ListView listView = getListView(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}
	
    protected SimpleCursorAdapter createLoaderAdapter() {
    	
    	System.out.println("language: "+lang);
    	
    	String[] args;
    	String where;
    	// Wrapping the value in % makes LIKE match it anywhere in the name.
    	if(!searchVal.isEmpty()){
    	   // Search rows are selected by cityType "SEARCH" plus the name pattern, and language
    	   // rows by "GUIDESINLANG"; both also require theLang, and the adapter sorts them by
    	   // Name.
    	   args 	= new  String[] { "SEARCH", "%"+searchVal+"%", lang };
        	where = "cityType = ? and Name like ? and theLang = ? ";
    	}else{
    	args 	= new String[] { "GUIDESINLANG", lang };
    	where = "cityType = ? and theLang = ? ";
    	}
	    
      LoaderAdapter loaderAdapter 	= new LoaderAdapter(this, R.layout.row_city, GuideProvider.uri(), where ,args, "Name", this);
      // The loader manager runs the query under id 2 and fills the adapter returned here, which
      // calls bindView for each row.
      getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);
      return loaderAdapter.getAdapter();
  }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ImageView image = (ImageView)view.findViewById(R.id.item_image);
      TextView name  = (TextView)view.findViewById(R.id.item_title);

      // Each row shows the Name column, and its imgSrc URL goes to the shared load helper.
      name.setText(DB.get(cursor,"Name"));
      load(image, DB.get(cursor,"imgSrc"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		// The task gets its own cursor on the tapped row, so scrolling the list can't move it.
		Cursor c = DB.getWhere(GuideProvider.uri(), "_id", String.valueOf(id));
		// id is the tapped row's _id, so the new cursor holds that single row, and moveToFirst
		// positions it before the task reads it.
		c.moveToFirst();
		checkConnectionForMyAsyncTask(c);
    }
    private void  checkConnectionForMyAsyncTask(final Cursor c){
         // Without a connection, a two-button dialog either runs this check again with the same
         // cursor or closes the activity.
         if(isConnected(this)){
        new MyAsyncTask(c).execute();
       }
       else{
           showDialogTwoButton(
                this, 
                getString(R.string.AlertDialogueTitle),
                getString(R.string.internet_connection_error),
                getString(R.string.ButtonRetryLabel),
                getString(R.string.ButtonCancelLabel),
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                     checkConnectionForMyAsyncTask(c);
                        
                    }
                 },
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                         
                    }
                 }
           );
       }

    }
    
    public static void show(final Context context, final String lang, final String SearchVal) {
      try {

        // Builds the JSON extra that onCreate parses; pass an empty SearchVal for language mode.
        JSONObject info = new JSONObject();
        info.put("theLang", lang);
        info.put("SearchValue", SearchVal);

        Intent intent = new Intent(context, GuidesInLangActivity.class);
        intent.putExtra("info", info.toString());
        context.startActivity(intent);
      }
      catch (Exception e) {
    	  Crashlytics.logException(e);
        App.toast(context, e);
      }
    }
      
      
      class MyAsyncTask extends AsyncTask<String, Void, String> {
          private Cursor cursor;
          private ProgressDialog progress;
          public MyAsyncTask(Cursor c){
              cursor =c;
          }
          @Override
          public void onPreExecute() {
               // The progress dialog opens on the UI thread before the work starts and is
               // dismissed in onPostExecute whatever the result.
               progress = Utils.progressDialog(GuidesInLangActivity.this);
          }
          @Override
          protected String doInBackground(String... params) {
              try {
                  // The row is copied to JSON and its cursor closed first, so the cursor field can
                  // take the guide cursor below.
                  JSONObject obj = DB.cursorToJSONObject(cursor);     
                  DB.close(cursor);
                  City city = new City(obj);


                  obj.put("CountryCode", obj.getString("CountryCode"));
                  obj.put("NameInEnglish", obj.getString("NameInEnglish"));
                  obj.put("image", "");

                  // The same row JSON, with an empty image, becomes the city's parent Country.
                  city.setParent(new Country(obj));

                      // A guide is downloaded for this language only when the city has none.
                      if(!city.hasGuide(lang))
                        city.updateGuide(lang);


                    cursor = Guide.getGuide(city.getISO(), lang);
              }
              catch (Exception e) {
            	  Crashlytics.logException(e);
                  e.printStackTrace();
                  // A failure returns the exception message in place of "Done", and onPostExecute
                  // shows it as a toast.
                  return e.getMessage();
              }

                  return "Done";
          }

          @Override
          protected void onPostExecute(String result) {
              progress.dismiss();
              // Only the exact "Done" result opens CityActivity, with the guide cursor fetched in
              // doInBackground.
              if(!"Done".equals(result))
                  toast(result);
              else
                  CityActivity.show(GuidesInLangActivity.this,cursor);
          
          }
      }
    
}
