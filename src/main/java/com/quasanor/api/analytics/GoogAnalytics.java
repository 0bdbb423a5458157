/*
 * Declares the fixed analytics names and one method, sendAnalytics, which an implementation
 * supplies to post one event with a category, action, label and numeric value. Each constant's
 * value is its own name, so a string read back from analytics maps straight to the constant. The
 * groups are app kinds, city and guide-list clicks, guide page, points of interest, guide
 * creation, content categories, module actions and system errors. Interface fields are public,
 * static and final by default, and their literals are copied into each class that uses them.
 */
package com.quasanor.api.analytics;

/**
 * Pure encapsulation of Google Analytics.  No controller logic.
 */
public interface GoogAnalytics  {
	
	/**
	 * Same text as Apps.MOTHER.
	 */
	public static final String APP_MOTHER = "APP_MOTHER";

	public static final String APP_SINGLE = "APP_SINGLE"; 
	
	public static final String APP_SINGLE_STOCKHOLM = "APP_SINGLE_STOCKHOLM"; 
	
	public static final String APP_SDK = "APP_SDK";
	
	//** CITY EVENTS **//
	public static final String CLICK_CITY = "CLICK_CITY";
	
	
	//*** GUIDELIST EVENTS ***//
	public static final String CLICK_WHATSGOINGON = "CLICK_WHATSGOINGON";
	public static final String CLICK_QUICKADD  = "CLICK_QUICKADD";
	public static final String CLICK_MAKE_OFFLINE = "CLICK_MAKE_OFFLINE"; //'Make offline'
	public static final String CLICK_GUIDE  = "CLICK_GUIDE";
	public static final String CLICK_CATEGORY  = "CLICK_CATEGORY";
	public static final String CLICK_CATEGORY_MAP  = "CLICK_CATEGORY_MAP";
	/**
	 * The flight and hotel booking categories serve both the guide-list and the smart-menu booking
	 * calls in AnalyticsSender.
	 */
	public static final String CLICK_BOOK_FLIGHT  = "CLICK_BOOK_FLIGHT";
	public static final String CLICK_BOOK_HOTEL  = "CLICK_BOOK_HOTEL";
	public static final String CLICK_BOOK_CITYTOUR  = "CLICK_BOOK_CITYTOUR";
	
	public static final String CLICK_USERGUIDE  = "CLICK_USERGUIDE";

	//*** GUIDE PAGE ***//
	public static final String CLICK_POI  = "CLICK_POI";
	public static final String CLICK_MASTER_MAP  = "CLICK_MASTER_MAP";
	
	//*** POI's ***
	public static final String CLICK_POI_BOOK_NOW  = "CLICK_POI_BOOK_NOW";
	public static final String CLICK_POI_MAP  = "CLICK_POI_MAP";
	public static final String CLICK_POI_READMORE  = "CLICK_POI_READMORE";
	public static final String CLICK_POI_PLUS  = "CLICK_POI_PLUS";

	//*** CREATE GUIDE***
	public static final String CLICK_CREATE_GUIDE  = "CLICK_CREATE_GUIDE";
	public static final String CLICK_CREATE_PUBLIC_GUIDE  = "CLICK_CREATE_PUBLIC_GUIDE";
	public static final String CLICK_COMMENT_RATE  = "CLICK_COMMENT_RATE";
	public static final String CLICK_ADD_TO_GUIDE  = "CLICK_ADD_TO_GUIDE";
	
	//*** CATEGORIES ***
	public static final String CATEGORY_RESTAURANTS = "CATEGORY_RESTAURANTS"; 
	public static final String CATEGORY_COFFEE = "CATEGORY_COFFEE"; 
	public static final String CATEGORY_HOTELS = "CATEGORY_HOTELS"; 
	public static final String CATEGORY_SHOPPING = "CATEGORY_SHOPPING";
	public static final String CATEGORY_SEE_AND_DO = "CATEGORY_SEE_AND_DO";
	public static final String CATEGORY_KNOW_THE_CITY = "CATEGORY_KNOW_THE_CITY";
	public static final String CATEGORY_BARS_AND_NIGHTLIFE = "CATEGORY_BARS_AND_NIGHTLIFE";
	public static final String CATEGORY_OTHER = "CATEGORY_OTHER";
	
	//*** MODULE ACTIONS ***//
	public static final String CLICK_PHONE = "CLICK_PHONE";
	public static final String CLICK_FLIGHT  = "CLICK_FLIGHT";
	public static final String CLICK_HOTEL  = "CLICK_HOTEL";
	public static final String CLICK_WEB  = "CLICK_WEB";

	
	
	//*** SYSTEMS ***
	public static final String SYSTEM_S3_NOT_AVAILABLE = "SYSTEM_S3_NOT_AVAILABLE";
	public static final String SYSTEM_QUOTA_LIMIT = "SYSTEM_QUOTA_LIMIT";
	public static final String SYSTEM_BAD_DATA = "SYSTEM_BAD_DATA";
	/**
	 * AnalyticsSender.SEND_EXCEPTION sends uncaught exception stack traces under this category.
	 */
	public static final String SYSTEM_UNKNOWN = "SYSTEM_UNKNOWN";
	
	/**send an event to analytics w/ value */
	public void sendAnalytics(final String category, final String action, final String label, final long value );
}
