/*
 * Supplies city-name suggestions for an autocomplete field by querying the guide content provider.
 * For each typed prefix the filter runs autocomplete on a worker thread, and publishResults then
 * swaps the returned list into resultList, which getCount and getItem read. Matches in the app
 * language come first. For any other language a second query adds English guides whose ISO codes
 * were not already matched, placed after a separator entry.
 */
package com.quasanor.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.GuideProvider;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements
		Filterable {

	/**
	 * publishResults replaces this list as a whole rather than changing it, and the base
	 * ArrayAdapter's own storage stays empty.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();

	public AutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	/**
	 * An index out of range is printed and gives an empty string instead of throwing.
	 */
	@Override
	public String getItem(int index) {
		String item = "";
		try{
			item = resultList.get(index);
		}catch(Exception e){
			System.out.println("hello");
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves values null and count 0. publishResults then keeps the
				// old list but invalidates the view.
				if (constraint != null) {
					ArrayList<String> list = autocomplete(constraint.toString());

					// Assign the data to the FilterResults
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results != null && results.values != null) {
					resultList = (ArrayList<String>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/**
	 * Returns an empty list for null or empty input. If a query throws, the names collected so far
	 * are returned. Example: input "Par" with language "fr" first matches French rows named
	 * "Par%". It then matches English rows named "Par%" whose ISO code is not among the French
	 * matches.
	 */
	public ArrayList<String> autocomplete(String input) {
	    System.out.println("autocomplete");
		// This local list shadows the field of the same name, and the field changes only through
		// publishResults.
		ArrayList<String> resultList = new ArrayList<String>();
		ArrayList<String> resultISOList = new ArrayList<String>();

		if (input != null && input.length() != 0) {

			Cursor cursor = null;
			try {
                String[] args = new String[] { "SEARCH",
                        input + "%", App.getLang() };
                String where = "cityType = ? and Name like ? and theLang = ? ";
				String orderBy = "Name";
				cursor = DB.getWhere(GuideProvider.uri(),
                        where, args, orderBy);
				resultList.clear();
                resultISOList = new ArrayList<String>(cursor.getCount());

				while (cursor.moveToNext()) {
					resultList.add(DB.get(cursor, "Name"));
					resultISOList.add(DB.get(cursor, "ISO"));

				}

                // The English fallback runs only when the app language is not already English.
                if (!App.getLang().equals("en")) {

					args = new String[] { "SEARCH", input + "%", "en" };
					where = "cityType = ? and Name like ? and theLang = ? ";

                    // The exclusion clause is added only when the first query matched something,
                    // because makePlaceholders rejects a count of zero.
                    if (resultISOList != null && resultISOList.size() > 0) {
                        String[] ISOArr = resultISOList.toArray(new String[resultISOList.size()]);

                        String[] englishArgs = new String[] { "SEARCH", input + "%", "en" };
                        // The order matters: the three base arguments fill the first three ?
                        // marks, and the ISO codes then fill the NOT IN list in the same order.
                        args = concat(englishArgs,ISOArr);

                        // exclude guides already found in the current language
                        where += "and ISO NOT IN (" + makePlaceholders(ISOArr.length) + ") ";

                    }

					// The first cursor is closed before the variable is reused, because the
					// finally block can only close the second one.
					DB.close(cursor);
					cursor = DB.getWhere(GuideProvider.uri(),
                            where,  args, orderBy);
                    if (cursor.getCount() > 0) {
                        // The separator is added only when English rows exist, so it always has
                        // names after it.
                        resultList.add("--English Guide--");
                    }
                    while (cursor.moveToNext()) {
						resultList.add(DB.get(cursor, "Name"));

					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				DB.close(cursor);
			}
        }
		return resultList;
	}

    /**
     * For len 3 this gives "?,?,?". The capacity len*2-1 is exactly the length of the result, and
     * a len below 1 throws.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Returns a new array holding a's elements followed by b's, and leaves both inputs unchanged.
     */
    private String[] concat(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        String[] c= new String[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

}
