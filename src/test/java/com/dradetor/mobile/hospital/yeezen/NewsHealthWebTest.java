/*
 * Tests the news and health article lists, their detail pages and the plain web screens. The lists
 * load asynchronously and page on demand: scrolling to the end asks a question, and its neutral
 * button loads the next page until the site reports no more. Detail screens get their address from
 * the list's intent or from the site, and with the site switched off the tests expect the network
 * alert.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.function.Covid19;
import com.dradetor.mobile.hospital.yeezen.function.FansClub;
import com.dradetor.mobile.hospital.yeezen.function.HealthDetail;
import com.dradetor.mobile.hospital.yeezen.function.HealthList;
import com.dradetor.mobile.hospital.yeezen.function.MedicalGuide;
import com.dradetor.mobile.hospital.yeezen.function.NewsDetail;
import com.dradetor.mobile.hospital.yeezen.function.NewsList;
import com.dradetor.mobile.hospital.yeezen.function.info;
import com.dradetor.mobile.library.common.ApplicationShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsHealthWebTest {
	/**
	 * The Robolectric application is the app's ApplicationShare, so the tests reach the news
	 * loader through it.
	 */
	private final ApplicationShare share = (ApplicationShare) RuntimeEnvironment.getApplication();

	/**
	 * Binds a fresh row for the position on each call, so it reads what the adapter shows at that
	 * moment.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void newsPagesToTheEndAndOpensAnItem() {
		NewsList news = Robolectric.setupActivity(NewsList.class);
		ListView list = news.findViewById(R.id.base);
		Site.until(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("流感疫苗開始接種", text(list, 0, R.id.newString));
		assertEquals("2026/12/15", text(list, 0, R.id.dateSTring));

		// Each accepted page adds rows: 3 become 6, then 6 become 7. count copies the loop
		// variable because the lambda needs an effectively final value. The next request after the
		// loop must end with the no-next-page alert.
		for (int loaded = 6; loaded <= 7; loaded++) {
			Site.scrollToEnd(list);
			Site.confirm("是否要在讀取下一頁?", AlertDialog.BUTTON_NEUTRAL);
			final int count = loaded;
			Site.until(() -> list.getCount() == count);
		}
		assertEquals("志工招募中", text(list, 6, R.id.newString));
		Site.scrollToEnd(list);
		Site.confirm("是否要在讀取下一頁?", AlertDialog.BUTTON_NEUTRAL);
		Site.until(() -> "沒有下一頁了!!".equals(Site.alertMessage()));

		// Row 1 opens a detail whose page address ends with the id 902, passed through the started
		// intent.
		Site.tap(list, 1);
		Intent intent = shadowOf(news).getNextStartedActivity();
		NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, intent).setup().get();
		assertEquals("https://www.hospital.example/NewsContent.aspx?r=902",
				shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void newsWithTheSiteDownShowsTheNetworkAlert() throws Exception {
		Site.site(false);
		try {
			Robolectric.setupActivity(NewsList.class);
			Site.until(() -> "請檢查網路連線是否可以使用並離開程式重新再試!!".equals(Site.alertMessage()));
		} finally {
			Site.site(true);
		}
	}

	@Test
	public void newsDetailAddressComesFromTheContentPage() {
		NewsList news = Robolectric.setupActivity(NewsList.class);
		Site.until(() -> ((ListView) news.findViewById(R.id.base)).getAdapter() != null);
		// Asking for item 903 directly must produce that item's content address; the address
		// starts as null and the condition waits for it.
		share.getNewsList.startGetNewsDetail(news, "903");
		Site.until(() -> share.getNewsList.getDetailItemUrlString() != null);
		assertEquals("https://www.hospital.example/NewsContent.aspx?r=903", share.getNewsList.getDetailItemUrlString());
	}

	@Test
	public void healthListOpensTheArticleFromTheRedirect() {
		HealthList health = Robolectric.setupActivity(HealthList.class);
		ListView list = health.findViewById(R.id.base);
		Site.until(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("幼兒發燒的居家照護", text(list, 0, R.id.titleString));
		// The second line joins the category and the date with a space.
		assertEquals("兒童保健 2026/12/12", text(list, 0, R.id.dataString));

		Site.tap(list, 1);
		Intent intent = shadowOf(health).getNextStartedActivity();
		HealthDetail detail = Robolectric.buildActivity(HealthDetail.class, intent).setup().get();
		WebView web = detail.findViewById(R.id.webView);
		Site.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("http://www.clinic.example/HealthData/2/Article302.html", shadowOf(web).getLastLoadedUrl());

		// back on the list, the loader reports to the list again
		detail.returnToMenu(null);
		// returnToMenu sets the result, and receiveResult hands it to the list as if the detail
		// had closed; the next page must then take the list from 3 rows to 6.
		shadowOf(health).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Site.scrollToEnd(list);
		Site.confirm("是否要在讀取下一頁?", AlertDialog.BUTTON_NEUTRAL);
		Site.until(() -> list.getCount() == 6);

		// so it does after an article whose loading was cancelled
		Site.tap(list, 2);
		Intent second = shadowOf(health).getNextStartedActivity();
		HealthDetail cancelled = Robolectric.buildActivity(HealthDetail.class, second).setup().get();
		((ProgressDialog) ReflectionHelpers.getField(cancelled, "progressDialog")).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(health).receiveResult(second, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
		Site.scrollToEnd(list);
		Site.confirm("是否要在讀取下一頁?", AlertDialog.BUTTON_NEUTRAL);
		Site.until(() -> list.getCount() == 7);
	}

	@Test
	public void healthDetailWithoutARedirectShowsTheNetworkAlert() {
		HealthList health = Robolectric.setupActivity(HealthList.class);
		Site.until(() -> ((ListView) health.findViewById(R.id.base)).getAdapter() != null);
		// The detail is built directly with a comma-joined pair of quoted values as its extra, and
		// it must end with the network alert.
		Intent intent = new Intent(health, HealthDetail.class).putExtra("Target News String", "\"999\",\"9\"");
		Robolectric.buildActivity(HealthDetail.class, intent).setup();
		Site.until(() -> "請檢查網路連線是否可以使用並離開程式重新再試!!".equals(Site.alertMessage()));
	}

	@Test
	public void webPagesLoadTheirAddresses() {
		// Addresses and screens are matched by index, and each screen must load its address as
		// soon as it is set up.
		String[][] pages = {{"http://www.hospital.example/HoNotes.aspx"}, {"https://m.facebook.com/exampleclinic"}, {"http://203.0.113.10:8080/query.aspx"}};
		Class<?>[] screens = {MedicalGuide.class, FansClub.class, Covid19.class};
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Activity page = Robolectric.setupActivity((Class<Activity>) screens[i]);
			assertEquals(pages[i][0], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void aboutShowsTheVersionAndOpensFacebook() {
		info about = Robolectric.setupActivity(info.class);
		assertEquals("Ver:2.5", ((TextView) about.findViewById(R.id.verText)).getText().toString());
		// The page action must start a VIEW intent for a fixed page and leave the about screen
		// open.
		about.gototFacebook(null);
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.facebook.com/examplepage"), browser.getData());
		assertTrue(!about.isFinishing());
	}
}
