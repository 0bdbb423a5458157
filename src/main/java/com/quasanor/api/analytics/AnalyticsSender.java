/*
 * Reports user clicks and crashes to analytics. Each public method picks a GoogAnalytics category
 * and joins its arguments with colons into the action text. It then calls sendEvent, which adds
 * LOGIN_TYPE and passes all three to Helper.sendAnalytics. The smart-menu variants put the fixed
 * text Smart Menu where a guide title would go.
 */
package com.quasanor.api.analytics;

import com.quasanor.util.Helper;

public class AnalyticsSender {
	
	public static final int LOGIN_GUEST = 1;
	public static final int LOGIN_EMAIL = 2;
	public static final int LOGIN_FACEBOOK = 3;
	
	/**
	 * Private and not written anywhere in this class, so it keeps the int default 0, which is none
	 * of the three LOGIN_ values.
	 */
	private static int LOGIN_TYPE;

	private static  void sendEvent(String category, String action) {
		Helper.sendAnalytics(category, action, LOGIN_TYPE);
	}

	public static void clickBookHotel(String guideTitle, String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_BOOK_HOTEL, guideTitle + ":" + bookingUrl);
	}

	public static void clickBookFlight(String guideTitle, String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_BOOK_FLIGHT, guideTitle + ":" + bookingUrl);
	}
	
	public static void clickBookCityTour(String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_BOOK_CITYTOUR, "Smart Menu:" + bookingUrl);	
	}
	
	public static void clickOffline(String guideTitle) {
		sendEvent(GoogAnalytics.CLICK_MAKE_OFFLINE, guideTitle);
	}

	public static void clickWhatsGoingOn(String guideTitle, String linkTitle, String linkUrl) {
		sendEvent(GoogAnalytics.CLICK_WHATSGOINGON, guideTitle + ":" + linkTitle + ":" + linkUrl);	
	}

	public static void clickCategory(String guideTitle, String category) {
		sendEvent(GoogAnalytics.CLICK_CATEGORY, guideTitle + ":" + category);	
	}

	/**
	 * Example: clickGuide("Rome", "Oslo") sends the action Rome:User City:Oslo under CLICK_GUIDE.
	 */
	public static void clickGuide(String guideTitle, String userCity) {
		sendEvent(GoogAnalytics.CLICK_GUIDE, guideTitle + ":User City:" + userCity);	
	}

	public static void clickBookNow(String poiTitle, String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_POI_BOOK_NOW, poiTitle + ":" + bookingUrl);	
	}
	
	public static void clickPoi(String guideTitle, String poiTitle) {
		sendEvent(GoogAnalytics.CLICK_POI, guideTitle + ":" + poiTitle);
	}

	/**
	 * Uses the same CLICK_BOOK_HOTEL category as clickBookHotel; only the Smart Menu prefix in the
	 * action tells them apart.
	 */
	public static void clickBookHotelSmartMenu(String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_BOOK_HOTEL, "Smart Menu:" + bookingUrl);
	}

	public static void clickBookFlightSmartMenu(String bookingUrl) {
		sendEvent(GoogAnalytics.CLICK_BOOK_FLIGHT, "Smart Menu:" + bookingUrl);
	}

	public static void SEND_EXCEPTION(String message) {
		sendEvent(GoogAnalytics.SYSTEM_UNKNOWN, message);
	}


}
