/*
 * Key/value pair for one item of a place's contact or visit info, plus parallel tables that map
 * each info key to an icon and a label string. INFO, ICONS and RES are indexed together, so entry
 * i of each describes the same key. jsonToList walks INFO in that order, and getLabelResource
 * finds a key's label by its position.
 */
package com.quasanor.arrivalcore.core;

import com.quasanor.arrivalguides.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Meta {

	/**
	 * Adding or reordering a key here needs the same change in ICONS and RES at the same position.
	 */
	public final static String[] INFO = new String[]{"metaAddress","metaBookUrl","metaOpeninghours","metaPhone","metaSubway","metaTickets","metaWww"};
	public static int[] ICONS = new int[]{R.drawable.btn_directions_wht,R.drawable.icon_book_now_90_blue,R.drawable.btn_openhours_wht,R.drawable.btn_phone_wht,R.drawable.btn_transit_blue,R.drawable.btn_tickets_blue,R.drawable.btn_www_address_wht};
	public final static int[] RES = new int[]{R.string.address,R.string.book_now,R.string.opening_hours,R.string.phone,R.string.subway,R.string.tickets,R.string.www};
    public static boolean SHOWBOOKING = true;
	private String key, value;

    public Meta(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	
	/**
	 * Results follow INFO order. Empty values are skipped, and the booking URL is dropped while
	 * SHOWBOOKING is false. getString throws when any INFO key is missing from info.
	 */
	public static ArrayList<Meta> jsonToList(final JSONObject info) throws JSONException {

		ArrayList<Meta> metas = new ArrayList<>();
		for (int i = 0; i < INFO.length; i++) {
			
			String key = INFO[i];
			String val = info.getString(key);
			if (val==null ||(val.length() <= 0))
				continue;
			else if(INFO[i].equals("metaBookUrl") && !SHOWBOOKING)
				continue;
				
				
			metas.add(new Meta(key,val));
		}
		return metas;
	}
	
	public static int getLabelResource(final String key){
		
		// Stays -1 when key is not in INFO. For example, "metaPhone" is at index 3 and returns
		// R.string.phone.
		int res = -1;
		for(int i=0;i<INFO.length;i++){
			
			String current = INFO[i];
			if(current.equals(key)){
				res = Meta.RES[i];
				break;
			}
		}
		
		return res;
	}
}
