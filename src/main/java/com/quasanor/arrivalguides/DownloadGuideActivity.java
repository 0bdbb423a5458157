/*
 * Lets the user pick a language for a city guide built from the "info" JSON extra and then prepare
 * it for offline use. The Guide supplies two parallel arrays: language names for the picker dialog
 * and the ISO codes stored in selectedLanguage. download(View) handles three cases. With no choice
 * it shows a toast. For the app language it marks the guide offline and opens CacheMapActivity.
 * For any other language it checks connectivity and runs GuideDownloader, which fetches the guide
 * if needed, marks it offline, swaps info for the guide in that language and opens the map.
 * FileDownloader fetches a zipped tile archive into external storage and unpacks it.
 */
package com.quasanor.arrivalguides;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;
import com.quasanor.util.Decompress;
import com.quasanor.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadGuideActivity extends SuperActivity {

    // json objects
    private JSONObject info;

    // private vars
    private TextView language;
    private LinearLayout download;
    private TextView set;
    private String selectedLanguage;
    private Guide guide;

    /**
     * langs and isoCodes are parallel: index i of the dialog's list is name langs[i] with code
     * isoCodes[i].
     */
    private String[] langs;
    private String[] isoCodes;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadguide);

        // Errors are logged to Crashlytics. guide is used unchecked right after, so a valid extra
        // is required.
        try {
            this.info = new JSONObject(getIntent().getStringExtra("info"));
            System.out.println(info);
            this.guide = new Guide(this.info);
            this.langs = guide.getLangs();
            this.isoCodes = guide.getIsoCodes();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        getTextView(R.id.title).setText(guide.getTitle());
        getTextView(R.id.guide_title).setText(guide.getTitle());

        this.load(R.id.image, this.info.optString("imgSrc"));

        download = (LinearLayout) findViewById(R.id.download);
        language = (TextView) findViewById(R.id.languageText);

        set = (TextView) findViewById(R.id.set);
        // Tapping "set" opens the language dialog.
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSelectLanguage(view);
            }
        });

    }

    /**
     * On select language method
     */
    public void onSelectLanguage(View view) {
        // adapter over the language names
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, langs);

        // let the user pick a language
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.select_language);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int position) {
                // The dialog position indexes both arrays. The code is kept for download and the
                // name is shown.
                selectedLanguage = isoCodes[position];
                language.setText(langs[position]);
                set.setText(R.string.change);
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }


    /**
     * Download the guide
     */
    public void download(View v) {
        // selectedLanguage stays null until the dialog has been used once.
        if (this.selectedLanguage == null) {
            this.toast(res(R.string.please_select_language));
        } else if (this.selectedLanguage.equals(App.getLang())) {
            this.markAsDownloaded(selectedLanguage);
            this.finish();
            CacheMapActivity.show(this, this.info);
        } else {
            checkConnectionForGuideDownloader();
        }
    }

    /**
     * Retry checks again. Cancel finishes and returns to ArrivalGuides with CLEAR_TOP.
     */
    private void checkConnectionForGuideDownloader() {
        if (isConnected(this)) {
            new GuideDownloader().execute();
        } else {
            showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),
                    getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkConnectionForGuideDownloader();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            startActivity(new Intent(App.context, ArrivalGuides.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });

        }
    }

    class GuideDownloader extends AsyncTask<String, Void, String> {

        private ProgressDialog progress;

        public void onPreExecute() {
            this.progress = Utils.progressDialog(DownloadGuideActivity.this);
        }

        protected String doInBackground(String... params) {
            String s = null;
            try {
                City city = Guide.getCity(DownloadGuideActivity.this.info);
                // The guide is downloaded only if the city lacks it in the chosen language.
                if (!city.hasGuide(DownloadGuideActivity.this.selectedLanguage)) {
                    city.updateGuide(DownloadGuideActivity.this.selectedLanguage);
                }
                // The database update and the analytics calls in markAsDownloaded run here on the
                // background thread.
                DownloadGuideActivity.this.markAsDownloaded(DownloadGuideActivity.this.selectedLanguage);
                // the tour and the guide after it show the downloaded language
                DownloadGuideActivity.this.info = Guide.getGuideAsJson(guide.getISO(), DownloadGuideActivity.this.selectedLanguage);
                s = "Done";
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                s = e.getMessage();
            }

            return s;
        }

        protected void onPostExecute(String result) {
            this.progress.dismiss();
            // On failure the activity stays open so the user can retry or pick another language.
            if (!"Done".equals(result)) {
                DownloadGuideActivity.this.toast(result);
            } else {
                // On success the guide is opened with the info that was replaced in
                // doInBackground.
                DownloadGuideActivity.this.finish();
                // open guide
                CacheMapActivity.show(DownloadGuideActivity.this, DownloadGuideActivity.this.info);
            }
        }
    }

    /**
     * Sets "offline" to "1" on the GUIDE row matching this guide's ISO and the given language.
     */
    private void markAsDownloaded(String lang) {
        String[] args = new String[]{guide.getISO(), lang, "GUIDE"};
        String where = "ISO = ? and theLang = ? and cityType = ? ";
        DB.update(GuideProvider.uri(), "offline", "1", where, args);

        // isFreeGuide is 1 when guide.isOffline() is false and 0 otherwise. It is passed with the
        // download event.
        int isFreeGuide = !guide.isOffline() ? 1 : 0;
        sendEvent(guide.getISO(), "Download Offline Guide", guide.getTitle(), isFreeGuide);
        sendStat(guide, "", "3", "");

    }

    /**
     * Downloads a guide's zipped map tiles and unpacks them into the osmdroid tile folder
     */
    public class FileDownloader extends AsyncTask<String, String, String> {

        private String iso;
        private ProgressDialog pDialog;
        private String sdcard;

        /**
         * The dialog is built here, on the thread creating the task. The osmdroid folder under
         * external storage is created if it is not a directory.
         */
        public FileDownloader(String iso) {
            this.iso = iso;

            this.pDialog = new ProgressDialog(DownloadGuideActivity.this);
            this.pDialog.setMessage(getText(R.string.loading) + "...");
            this.pDialog.setIndeterminate(false);
            // A max of 100 matches the percentage sent from doInBackground.
            this.pDialog.setMax(100);
            this.pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pDialog.setCanceledOnTouchOutside(false);

            this.sdcard = Environment.getExternalStorageDirectory() + "/osmdroid/";
            File f = new File(this.sdcard);
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            System.out.println(this.sdcard);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL("http://deprecated.tiles.example/" + this.iso + ".ZIP");
                System.out.println(url.toString());
                URLConnection connection = url.openConnection();
                connection.connect();

                // getContentLength is -1 when the size is unknown, and then no progress is
                // published. sizeMB uses integer division: 5,500,000 bytes gives 5.
                int lenghtOfFile = connection.getContentLength();
                int sizeMB = lenghtOfFile / 1024 / 1024;

                // url.openStream opens its own connection, so the connection above only supplies
                // the length.
                input = new BufferedInputStream(url.openStream(), 8192);

                output = new FileOutputStream(sdcard + this.iso + ".ZIP");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // total is a long, so total*100 cannot overflow int. Example: 2,750,000 of
                        // 5,500,000 bytes gives 50.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile), "" + sizeMB);
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();


            } catch (Exception e) {
                Crashlytics.logException(e);
                DownloadGuideActivity.this.report(e);
                e.printStackTrace();
                // Either stream may still be null if the failure came before it was opened. Errors
                // while closing are ignored.
                try { input.close(); output.close(); } catch (Exception e2) { }
                return e.getMessage();
            }

            String zipFile = sdcard + this.iso + ".ZIP";
            // The archive saved above is unpacked into the Mapnik tile folder under the same
            // osmdroid directory.
            String unzipLocation = sdcard + "tiles/Mapnik/";

            // unzip file
            Decompress d = new Decompress(zipFile, unzipLocation, this.iso);
            // The task is passed to unzip. The publishProgress(int) overload sends a one-element
            // array, which onProgressUpdate treats as a bare percentage.
            d.unzip(this);

            return "Done";
        }

        /**
         * Updating progress dialog
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            this.pDialog.setProgress(Integer.parseInt(progress[0]));

            // Only the download loop sends a second element, the size in MB, for the message.
            if (progress.length > 1) {
                this.pDialog.setMessage(progress[1] + " M: " + getText(R.string.loading) + "...");
            }

            // Reaching 100 means the download is complete, so the message switches to the unzip
            // step.
            if (Integer.parseInt(progress[0]) == 100) {
                this.pDialog.setMessage("Extracting...");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The city view opens for this ISO and selectedLanguage whatever the result. The toast
            // shows the success text or the error, then the activity finishes.
            this.pDialog.dismiss();

            // city
            Cursor cursor;
            try {
                cursor = Guide.getGuide(this.iso, selectedLanguage);
                CityActivity.show(DownloadGuideActivity.this, cursor);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            toast("Done".equals(result) ? res(R.string.guide_downloaded) : result);

            // finish
            finish();
        }

        public void publishProgress(int total) {
            publishProgress("" + total);
        }
    }

    /**
     * The guide JSON is passed as the "info" extra, which onCreate parses into guide, langs and
     * isoCodes.
     */
    public static void show(Context context, JSONObject guideAsJson) {
        Intent intent = new Intent(context, DownloadGuideActivity.class);
        intent.putExtra("info", guideAsJson.toString());
        context.startActivity(intent);
    }

}
