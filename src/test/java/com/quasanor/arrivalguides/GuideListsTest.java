/*
 * Checks the three ways from the main screen to a city guide: the guides-in-language list, a text
 * search and theme categories. Each test calls a main-screen handler or types a query, opens the
 * started activity, reads its list's row titles and taps a row. It then checks the info of the
 * guide screen that starts and, where asserted, that the guide was stored for English.
 */
package com.quasanor.arrivalguides;

import static com.quasanor.arrivalguides.BrowseTest.info;
import static com.quasanor.arrivalguides.BrowseTest.list;
import static com.quasanor.arrivalguides.BrowseTest.open;
import static com.quasanor.arrivalguides.BrowseTest.tap;
import static com.quasanor.arrivalguides.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.core.SearchCity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GuideListsTest extends AppTest {

	private ArrivalGuides main;

	/**
	 * Runs before each test, so every test starts from a freshly opened main screen with the
	 * language guide set to the app language.
	 */
	@Before
	public void mainScreen() {
		// as Welcome leaves it
		App.getS3Manager().setLangForLanguageGuide(App.getLang());
		main = open(ArrivalGuides.class, null);
	}

	@Test
	public void guidesInLanguageListTapFetchesAndOpensGuide() throws Exception {
		// The handler is called directly with a null view, so this relies on it not using its view
		// argument.
		main.showGuidesInLang(null);
		GuidesInLangActivity screen = open(GuidesInLangActivity.class, waitForStarted(main));
		assertEquals("Guides in English", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		AdapterView<?> list = list(screen, R.id.list);
		// Rows are expected in alphabetical order, eight English guides in all.
		assertEquals(Arrays.asList("Copenhagen", "Gothenburg", "Lisbon", "New York", "Porto", "Seville", "Stockholm", "Tokyo"), titles(list));
		tap(list, "Gothenburg");
		assertEquals("GOTHENBURG", info(waitForStarted(screen), CityActivity.class, "ISO"));
		// Tapping a row fetches the guide as well as opening it: Guide.exists confirms GOTHENBURG
		// is stored for en.
		assertTrue(Guide.exists("GOTHENBURG", "en"));
	}

	@Test
	public void searchListsMatchingCitiesAndTapOpensGuide() throws Exception {
		// Fetches and saves the searchable cities before the query is typed.
		SearchCity.fetchAndSave();
		TextView search = (TextView) main.findViewById(R.id.search);
		search.setText("holm");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GuidesInLangActivity screen = open(GuidesInLangActivity.class, shadowOf(main).getNextStartedActivity());
		// The title shows the query upper-cased, "holm" becoming HOLM, and the only city matching
		// it is Stockholm.
		assertEquals("Search results for HOLM", ((TextView) screen.findViewById(R.id.searchTitle)).getText().toString());
		AdapterView<?> list = list(screen, R.id.list);
		assertEquals(Arrays.asList("Stockholm"), titles(list));
		tap(list, "Stockholm");
		// A search hit opens the city with cityType GUIDE.
		assertEquals("GUIDE", info(waitForStarted(screen), CityActivity.class, "cityType"));
	}

	@Test
	public void themeCategoryTapListsItsGuidesAndGuideTapOpensIt() throws Exception {
		main.showThemeGuides(null);
		ThemeCategoriesActivity categories = open(ThemeCategoriesActivity.class, waitForStarted(main));
		AdapterView<?> list = list(categories, R.id.list);
		// Two theme categories are expected; tapping the first lists the three guides filed under
		// it, and the title joins the section name and category with " > ".
		assertEquals(Arrays.asList("By the water", "Design and architecture"), titles(list));
		tap(list, "By the water");
		ThemeGuidesActivity guides = open(ThemeGuidesActivity.class, waitForStarted(categories));
		assertEquals("Theme guides > By the water", ((TextView) guides.findViewById(R.id.title)).getText().toString());
		list = list(guides, R.id.list);
		assertEquals(Arrays.asList("Copenhagen", "Gothenburg", "Stockholm"), titles(list));
		tap(list, "Copenhagen");
		assertEquals("COPENHAGEN", info(waitForStarted(guides), CityActivity.class, "ISO"));
		assertTrue(Guide.exists("COPENHAGEN", "en"));
	}
}
