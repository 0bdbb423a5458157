/*
 * Pins small app rules with plain asserts: language approval, text shortening, density conversion,
 * the per-language S3 manager cache, relative time strings, e-mail checks, MD5 and tile unzipping.
 * Only the S3 test changes shared state, the default locale and the cached manager, and its
 * finally block restores both.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.config.arrival.Languages;
import com.quasanor.util.Decompress;
import com.quasanor.util.Helper;
import com.quasanor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class RulesTest extends AppTest {

	@Test
	public void approvedLanguages() {
		assertEquals("en", Languages.getApprovedLanguage(null));
		assertEquals("de", Languages.getApprovedLanguage("DE"));
		assertEquals("en", Languages.getApprovedLanguage("pt"));
		assertEquals("zh-HK", Languages.getApprovedLanguage("zh-TW"));
		// These two pin that zh-TW gives zh-HK while lowercase zh-hk gives zh-CN, so a change to
		// case handling must keep both results.
		assertEquals("zh-CN", Languages.getApprovedLanguage("zh-hk"));
	}

	@Test
	public void limitTextCutsAtAWordEnd() {
		assertEquals("short", App.limitText("short", 8));
		// A text of exactly the limit still gets the suffix and keeps all 8 characters. Below, the
		// first 8 characters "hello wo" are cut back to the last space, leaving "hello " before
		// "...".
		assertEquals("abcdefgh...", App.limitText("abcdefgh", 8));
		assertEquals("hello ...", App.limitText("hello world foo", 8));
		assertNull(App.limitText(null, 8));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dip2pxFollowsTheDensity() {
		// xhdpi has a density scale of 2, so 10 dp gives 20 px.
		assertEquals(20f, App.dip2px(10), 0f);
	}

	@Test
	public void s3ManagerIsRebuiltWhenTheLanguageChanges() {
		ArrivalS3Manager en = App.getS3Manager();
		Locale old = Locale.getDefault();
		assertSame(en, App.getS3Manager());
		Locale.setDefault(new Locale("sv"));
		try {
			assertEquals("sv", App.getLang());
			ArrivalS3Manager sv = App.getS3Manager();
			assertNotSame(en, sv);
			assertEquals("sv", sv.getLanguage());
		} finally {
			Locale.setDefault(old);
			// Copies the English manager's language-guide setting onto whichever manager is now
			// current, so later tests start from the same state.
			App.getS3Manager().setLangForLanguageGuide(en.getLangForLanguageGuide());
		}
	}

	@Test
	public void timeDiffTruncatesToTheLargestUnit() {
		long now = System.currentTimeMillis();
		assertEquals("Just now", Utils.getTimeDiffString("" + (now + 60000)));
		assertEquals("30 seconds ago", Utils.getTimeDiffString("" + (now - 30000)));
		// 90 000 ms is 1.5 minutes and truncates to 1; below, 9 000 000 ms is 2.5 hours and gives
		// 2.
		assertEquals("1 minutes ago", Utils.getTimeDiffString("" + (now - 90000)));
		assertEquals("2 hours ago", Utils.getTimeDiffString("" + (now - 9000000)));
		assertEquals("3 days ago", Utils.getTimeDiffString("" + (now - 3 * 86400000L - 60000)));
		// 13 days is one whole week plus 6 days, and the unit word stays plural.
		assertEquals("1 weeks ago", Utils.getTimeDiffString("" + (now - 13 * 86400000L)));
	}

	@Test
	public void emailValid() {
		assertTrue(Utils.emailValid(" a@b.se "));
		assertFalse(Utils.emailValid("a@b.s"));
		assertFalse(Utils.emailValid("a b@c.se"));
		assertFalse(Utils.emailValid("ab.cd.se"));
	}

	@Test
	public void md5KeepsLeadingZerosAndPassesHashesThrough() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Helper.md5("abc"));
		assertEquals("0123456789abcdef0123456789abcdef", Helper.md5("0123456789abcdef0123456789abcdef"));
	}

	@Test
	public void unzipKeepsTheCityEntriesInsideTheTarget() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = new File(dir, "CITY.ZIP");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		new File(dir, "tiles2").mkdirs();
		// One directory, one tile under CITY, two names that climb out of CITY with .., and one
		// under another prefix. tiles2 exists first, so the second climbing name has a real folder
		// it could land in.
		for (String name : new String[] { "CITY/1/", "CITY/1/2.png", "CITY/../evil.png", "CITY/../tiles2/4.png", "OTHER/3.png" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
			out.closeEntry();
		}
		out.close();
		String target = new File(dir, "tiles").getPath() + "/";
		// The activity is only built, not set up; it serves as the outer instance of the inner
		// FileDownloader handed to unzip.
		DownloadGuideActivity activity = Robolectric.buildActivity(DownloadGuideActivity.class).get();
		new Decompress(zip.getPath(), target, "CITY").unzip(activity.new FileDownloader("CITY"));
		assertEquals("CITY/1/2.png", new String(Files.readAllBytes(new File(target, "1/2.png.tile").toPath())));
		// A .done file beside the zip records the extracted tile as 1/2, without prefix or
		// extension. The zip itself is deleted afterwards.
		assertEquals("1/2\n", new String(Files.readAllBytes(new File(zip.getPath() + ".done").toPath())));
		assertFalse(new File(dir, "evil.png.tile").exists());
		assertFalse(new File(dir, "tiles2/4.png.tile").exists());
		assertFalse(new File(target, "3.png.tile").exists());
		assertFalse(zip.exists());
	}
}
