/*
 * Drives the feedback form and the in-app browser through Robolectric. A city guide's feedback
 * button leads to a form whose send button either toasts or starts a mail intent. A ticket row
 * opens a browser whose toolbar reloads, steps through history and shares the current page. The
 * browser's chrome client turns a page's location request into a dialog whose answer reaches the
 * page's callback.
 */
package com.quasanor.arrivalguides;

import static com.quasanor.arrivalguides.CityGuideTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class FeedbackAndBrowserTest extends AppTest {

	@Test
	public void feedbackIsSentAsMailAndAnEmptyOneOnlyToasts() throws Exception {
		CityActivity city = city(fetchGuide("COPENHAGEN", "en"));
		// Registers a mail composer that matches ACTION_SEND with type message/rfc822 in the
		// default category, so the package manager has an activity that can take a mail intent.
		ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
		shadowOf(city.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
		sends.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(city.getPackageManager()).addIntentFilterForActivity(mail, sends);
		city.findViewById(R.id.feedback).performClick();
		FeedbackActivity fb = next(city, FeedbackActivity.class);
		EditText comment = (EditText) fb.findViewById(R.id.comment);
		// The send button is found by position as the fourth child of the comment field's parent,
		// so reordering that layout breaks this lookup.
		View send = ((ViewGroup) comment.getParent()).getChildAt(3);
		send.performClick();
		// With no kind ticked and an empty comment, sending only toasts, and the next assertion
		// checks that no activity was started.
		assertEquals("Please choose a kind of feedback or write a comment", toast());
		assertNull(shadowOf(fb).getNextStartedActivity());
		// Ticking the first kind row (index 0) appears in the mail body as "1. Wrong information",
		// followed by the comment after a blank line.
		tap(fb, 0);
		comment.setText("Now a hotel");
		send.performClick();
		Intent mailed = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mailed.getAction());
		assertEquals("Kind of feedback : \n1. Wrong information\n\nComment :\nNow a hotel", mailed.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void browserLoadsThePageAndReloadsGoesBackForwardAndShares() throws Exception {
		CategoryActivity cat = category(3);
		tap(cat, 2).findViewById(R.id.item_ticket).performClick();
		BrowserActivity b = next(cat, BrowserActivity.class);
		ShadowWebView web = shadowOf((WebView) b.findViewById(R.id.browser));
		String page = web.getLastLoadedUrl();
		// Only the path from /pages on is compared, so the host of the loaded URL is not fixed by
		// this test.
		assertEquals("/pages/book-canal-tour", page.substring(page.indexOf("/pages")));
		b.findViewById(R.id.reload).performClick();
		assertEquals(1, web.getReloadInvocations());
		// Two history entries are pushed by hand: after backward the current page is the first
		// one, and after forward it is the second, as the two share texts show.
		web.pushEntryToHistory(page);
		web.pushEntryToHistory(page + "?step=2");
		b.findViewById(R.id.backward).performClick();
		b.findViewById(R.id.saveShare).performClick();
		// The started intent wraps the actual share intent in its EXTRA_INTENT extra.
		Intent share = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(page + "?a_aid=112881", share.getStringExtra(Intent.EXTRA_TEXT));
		b.findViewById(R.id.forward).performClick();
		b.findViewById(R.id.saveShare).performClick();
		share = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The a_aid parameter is joined with ? to a URL without a query and with & once the page
		// already has ?step=2.
		assertEquals(page + "?step=2&a_aid=112881", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() throws Exception {
		// The browser is started straight from an info JSON holding only metaWww and title,
		// without any guide behind it.
		BrowserActivity b = start(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
				.putExtra("info", "{\"metaWww\":\"www.example.com/map\",\"title\":\"Map\"}"));
		WebChromeClient chrome = shadowOf((WebView) b.findViewById(R.id.browser)).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();
		// Denies first, then allows; each pass raises a new prompt and clicks one button of the
		// newest dialog, so the callback records false, then true.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			chrome.onGeolocationPermissionsShowPrompt("http://www.example.com/", (origin, allow, retain) -> answers.add(allow));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			// Idling the main looper runs whatever the click posted before the next prompt or the
			// final assertion.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(false, true), answers);
	}
}
