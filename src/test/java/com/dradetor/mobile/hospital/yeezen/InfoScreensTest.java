/*
 * Robolectric tests for the hospital app's information screens: the register board, the doctor
 * team list, the shared memo, the drug list and detail, the floor guide, the map and the shuttle
 * pictures. Before each test Site.startApp() returns the ApplicationShare, and the tests read its
 * register, memo, drug and floor tables to compute expected rows, so a screen is checked against
 * the data it binds. A download counts as finished once its file appears in the doctor folder of
 * the app's files directory. When a later state is needed, the test passes a condition to
 * Site.until instead of asserting at once.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewStructure;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;
import androidx.viewpager2.widget.ViewPager2;

import com.dradetor.mobile.hospital.yeezen.function.Bus;
import com.dradetor.mobile.hospital.yeezen.function.DrugsDetail;
import com.dradetor.mobile.hospital.yeezen.function.DrugsList;
import com.dradetor.mobile.hospital.yeezen.function.FloorList;
import com.dradetor.mobile.hospital.yeezen.function.Map;
import com.dradetor.mobile.hospital.yeezen.function.Team;
import com.dradetor.mobile.hospital.yeezen.live.Register;
import com.dradetor.mobile.library.adhelper.ADView;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.RegisterItem;
import com.dradetor.mobile.library.data.TeamItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	/**
	 * Set by startApp before each test method; expected values are read from its tables, except
	 * where a test checks fixed site data.
	 */
	private ApplicationShare share;

	@Before
	public void startApp() {
		share = Site.startApp();
	}

	/**
	 * Reads the text of the TextView with the given id inside a bound row; a missing id gives a
	 * NullPointerException and a view that is not a TextView gives a ClassCastException, and
	 * either one fails the test.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Cached pictures and data files live in a doctor subfolder of the app's files directory, so a
	 * file existing here shows that its download finished.
	 */
	private File doctorFile(String name) {
		return new File(share.getFilesDir(), "doctor/" + name);
	}

	@Test
	public void registerShowsTheRoomsAndRedrawsOnRefresh() {
		// The extra picks the department whose rooms are shown; 所有科別 heads the department list, as
		// the next test checks.
		Intent intent = new Intent().putExtra(CommandPool.departSelectType, "所有科別");
		ActivityController<Register> controller = Robolectric.buildActivity(Register.class, intent).setup();
		Register register = controller.get();
		ListView list = register.findViewById(R.id.base);
		ArrayList<RegisterItem> all = share.getRegisterTable.getRegisterByDept().get("所有科別");
		// The list has one row more than there are rooms: with 4 rooms there are 5 rows, rows 0 to
		// 3 are rooms and row 4 carries the registerOn memo checked below.
		assertEquals(all.size() + 1, list.getCount());
		RegisterItem first = all.get(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(first.getRoom(), text(row, R.id.roomNO));
		assertEquals(first.getDoctor(), text(row, R.id.doctorName));
		assertEquals(first.getTitle(), text(row, R.id.titleName));
		assertEquals(first.getTimeString(), text(row, R.id.dayTime));
		assertEquals(String.valueOf(first.getNo()), text(row, R.id.registerNo));
		// The picture is named after the doctor id plus .jpg, and the row is bound again only
		// after that file exists; the ImageView must then hold a BitmapDrawable.
		Site.until(() -> doctorFile(first.getDoctorIDString() + ".jpg").exists());
		row = list.getAdapter().getView(0, null, list);
		assertTrue(((ImageView) row.findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable);
		assertEquals(share.getMemoList.getMemo("registerOn"), text(list.getAdapter().getView(all.size(), null, list), R.id.part2Text));

		// The ad view is the first child of the ad container; pausing the activity must stop it
		// and resuming must start it again.
		ADView ad = (ADView) ((FrameLayout) register.findViewById(R.id.adlayout)).getChildAt(0);
		controller.pause();
		assertTrue(ad.isStop());
		controller.resume();
		assertFalse(ad.isStop());

		// The adapter is kept so it can be compared by identity: idleFor runs every main-looper
		// task due in the next 31 seconds, and the refresh counts as done only when the list holds
		// a different adapter object.
		ListAdapter before = list.getAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Site.until(() -> list.getAdapter() != before);
	}

	@Test
	public void registerTableWalksTheSessionsAndGroupsByDepartment() throws Exception {
		// Maps the current hour to the sessions that should have started: before 12 gives 1, 12 to
		// 16 gives 2, 17 or later gives 3; at hour 14, sessions 1 and 2 must both appear among the
		// items' getTime values.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int now = hour < 12 ? 1 : hour < 17 ? 2 : 3;
		Set<Integer> times = new HashSet<>();
		int sum = 0;
		for (RegisterItem item : share.getRegisterTable.getRegisterList()) {
			times.add(item.getTime());
		}
		for (int apn = 1; apn <= now; apn++) {
			assertTrue("session " + apn, times.contains(apn));
		}
		// Index 0 is the all-departments entry, so the loop starts at 1; each item must match its
		// group's name, and the group counts must add up to the size of the whole list.
		assertEquals("所有科別", share.getRegisterTable.getDeptList().get(0));
		for (String dept : share.getRegisterTable.getDeptList().subList(1, share.getRegisterTable.getDeptList().size())) {
			for (RegisterItem item : share.getRegisterTable.getRegisterByDept().get(dept)) {
				assertEquals(dept, item.getDeptName());
				sum++;
			}
		}
		assertEquals(share.getRegisterTable.getRegisterList().size(), sum);

		Register register = Robolectric.buildActivity(Register.class, new Intent().putExtra(CommandPool.departSelectType, "牙科")).setup().get();
		ListView list = register.findViewById(R.id.base);
		// For 牙科 the first row's part2Text must be the registerOff memo, not the registerOn memo
		// that ends the full list.
		assertEquals(share.getMemoList.getMemo("registerOff"), text(list.getAdapter().getView(0, null, list), R.id.part2Text));

		// a first request that fails still ends the walk
		Site.site(false);
		// The finally block switches the site back on even when the wait fails, so later tests do
		// not run with it off.
		try {
			share.getRegisterTable.startToGetRegisterData();
			Site.until(share.getRegisterTable::isGetInternetData);
		} finally {
			Site.site(true);
		}
	}

	@Test
	public void registerItemParsesSiteRowsAndItsOwnForm() {
		// Fields are split on commas: index 0 is the room id, index 1 the number and index 2 the
		// department; changing index 5 from 3 to 1 changes the time string, so that field sets the
		// session.
		RegisterItem item = new RegisterItem("105,12,內科,x,3,3,y,王大明,1001,主治醫師");
		assertEquals(105, item.getRoomID());
		assertEquals(12, item.getNo());
		assertEquals("晚上", item.getTimeString());
		assertEquals("上午", new RegisterItem("105,12,內科,x,3,1,y,王大明,1001,主治醫師").getTimeString());
		// The key joins the department, a 3 and the room id: 內科 + 3 + 105.
		assertEquals("內科3105", item.toKey());
		// pares must read back whatever toString writes, so a copy made this way prints the same
		// text.
		RegisterItem copy = new RegisterItem().pares(item.toString());
		assertEquals(item.toString(), copy.toString());
		// A row with only three fields must not throw; the fields past its end stay unset, so the
		// doctor is null.
		RegisterItem shortRow = new RegisterItem("7,3,外科");
		assertNull(shortRow.getDoctor());

		Intent extras = new Intent();
		// Twenty ClinicItem and twenty RegisterItem objects go in under distinct keys, and none of
		// the 40 extras may report a file descriptor.
		for (int i = 0; i < 20; i++) {
			extras.putExtra("clinic" + i, new ClinicItem()).putExtra("room" + i, new RegisterItem());
		}
		assertFalse(extras.hasFileDescriptors());
	}

	@Test
	public void teamShowsTheDepartmentsDoctorsWithOneMemoAtATime() {
		Team team = Robolectric.buildActivity(Team.class, new Intent().putExtra(CommandPool.departSelectType, "內科")).setup().get();
		ListView list = team.findViewById(R.id.base);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("主治醫師", text(row, R.id.title));
		// The name cell appends 醫師 to the doctor name after a space; no memo is shown until a tag
		// button is clicked.
		assertEquals("王大明 醫師", text(row, R.id.name));
		assertEquals(View.GONE, row.findViewById(R.id.memo).getVisibility());
		Site.until(() -> doctorFile("1001.jpg").exists());

		// Tags 331 and 332 choose the memo a row shows. Clicking one shows its text and selects
		// it; clicking the other switches the text and deselects the first; clicking the selected
		// one again hides the memo. The row is passed back as convertView each time, so it is
		// redrawn from the adapter's state.
		row.findViewWithTag("331").performClick();
		row = list.getAdapter().getView(0, row, list);
		assertEquals("醫學大學醫學系\n內科專科醫師", text(row, R.id.memo));
		assertTrue(row.findViewWithTag("331").isSelected());
		row.findViewWithTag("332").performClick();
		row = list.getAdapter().getView(0, row, list);
		assertEquals("高血壓\n糖尿病", text(row, R.id.memo));
		assertFalse(row.findViewWithTag("331").isSelected());
		row.findViewWithTag("332").performClick();
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.memo).getVisibility());

		// a row recycled while its picture downloads keeps the picture of the doctor it now shows
		list.getAdapter().getView(1, null, list);
		Site.until(() -> doctorFile("1002.jpg").exists());
		// Deleting the downloaded file makes the next bind fetch it again, so a download is still
		// running while the row is reused.
		assertTrue(doctorFile("1002.jpg").delete());
		// A one-element array lets the anonymous observer change a value that Java requires to be
		// effectively final.
		boolean[] redrawn = {false};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		// The view is first bound to position 1, which starts the 1002 download, and is then bound
		// to position 0; the drawable taken after that must still be the same object once the
		// adapter notifies its observers.
		View recycled = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, recycled, list);
		Drawable shown = ((ImageView) recycled.findViewById(R.id.picture)).getDrawable();
		Site.until(() -> redrawn[0]);
		assertSame(shown, ((ImageView) recycled.findViewById(R.id.picture)).getDrawable());
	}

	@Test
	public void memoFromTheSiteReplacesTheBundledOneOnlyWhenComplete() throws Exception {
		// The condition turns true only after the memo from the site has replaced the bundled one,
		// judged by the opening text of the registerOn memo.
		Site.until(() -> share.getMemoList.getMemo("registerOn").startsWith("看診進度每30秒自動更新"));
		TeamItem doctor = share.getMemoList.getTeam("家醫科").get(0);
		assertEquals("張建國", doctor.getDocName());
		assertEquals("1005", doctor.getPictureID());
		// Specialities are kept as one string with # between them, not split.
		assertEquals("慢性病照護#健康檢查", doctor.getSpeciality());
		assertEquals("[內科, 外科, 小兒科, 家醫科]", share.getMemoList.getDeptList().toString());

		// The memo file is read as UTF-8 bytes so the Chinese text compares exactly.
		String memo = new String(java.nio.file.Files.readAllBytes(doctorFile("memo.txt").toPath()), "UTF-8");
		// Each of these two copies breaks one marker: one renames shuttlebus@ and the other drops
		// the @ after bookingphone. The file afterwards equals the original, so both were refused
		// and nothing partial was written.
		share.getMemoList.ckeckMemoAndWrite(memo.replace("shuttlebus@", "shuttle@"));
		share.getMemoList.ckeckMemoAndWrite(memo.replace("bookingphone@", "bookingphone "));
		assertEquals(memo, new String(java.nio.file.Files.readAllBytes(doctorFile("memo.txt").toPath()), "UTF-8"));
		// A complete memo that changes only one value is accepted and can be read back at once; an
		// empty value is stored as the empty string, and the team data still parses after these
		// writes.
		share.getMemoList.ckeckMemoAndWrite(memo.replace("03-1234567", "03-7654321"));
		assertEquals("03-7654321", share.getMemoList.getMemo("bookingphone"));
		share.getMemoList.ckeckMemoAndWrite(memo.replace("03-1234567", ""));
		assertEquals("", share.getMemoList.getMemo("bookingphone"));
		assertEquals("張建國", share.getMemoList.getTeam("家醫科").get(0).getDocName());
	}

	@Test
	public void drugsAreDownloadedCachedFilteredAndShown() throws Exception {
		DrugsList drugs = Robolectric.setupActivity(DrugsList.class);
		ListView list = drugs.findViewById(R.id.base);
		// Five drugs are expected once loading ends, and both the JSON cache and medical.txt must
		// exist by then.
		Site.until(() -> list.getCount() == 5);
		assertTrue(doctorFile("medicine_v1.json").exists() && doctorFile("medical.txt").exists());
		assertEquals("Aspirin 100mg", text(list.getAdapter().getView(1, null, list), R.id.drugsString));

		((EditText) drugs.findViewById(R.id.drugsName)).setText("血");
		assertEquals(2, list.getCount());
		assertEquals("Amlodipine 5mg", text(list.getAdapter().getView(0, null, list), R.id.drugsString));
		((EditText) drugs.findViewById(R.id.drugsName)).setText("腹瀉");
		assertEquals(1, list.getCount());
		((EditText) drugs.findViewById(R.id.drugsName)).setText("");
		assertEquals(5, list.getCount());

		Site.tap(list, 1);
		// The intent that DrugsList started on the tap is passed into a DrugsDetail, so the detail
		// sees the same extras.
		DrugsDetail detail = Robolectric.buildActivity(DrugsDetail.class, shadowOf(drugs).getNextStartedActivity()).setup().get();
		ListView fields = detail.findViewById(R.id.base);
		assertEquals(5, fields.getCount());
		// Row 1 pairs the 藥品名稱 title with the drug name, and row 2 carries the next field's value;
		// binding row 0 starts the picture download to d_aspirin.jpg.
		View name = fields.getAdapter().getView(1, null, fields);
		assertEquals("藥品名稱", text(name, R.id.titleString));
		assertEquals("Aspirin 100mg", text(name, R.id.drugsString));
		assertEquals("預防血栓", text(fields.getAdapter().getView(2, null, fields), R.id.drugsString));
		fields.getAdapter().getView(0, null, fields);
		Site.until(() -> doctorFile("d_aspirin.jpg").exists());

		// a loaded list where one drug has no title still sorts
		ArrayList<JSONObject> loaded = share.getDrugsList.getDrugsList();
		// The list from getDrugsList is edited in place with 32 entries: one has no title, and
		// several numbers repeat, such as 41, 58 and 64. The %02d format turns 3 into D03, so
		// string order matches number order. After callBackFunction(1013) and an idle looper the
		// list must report 33 rows.
		loaded.clear();
		for (int n : new int[]{11, 76, 66, 78, 41, 3, -1, 4, 90, 41, 8, 68, 12, 11, 29, 24, 53, 0, 51, 58, 9, 28, 97, 99, 96, 58, 92, 77, 31, 32, 64, 64}) {
			loaded.add(n < 0 ? new JSONObject() : new JSONObject().put("title", String.format("D%02d", n)));
		}
		drugs.callBackFunction(1013);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(33, list.getCount());
	}

	@Test
	public void floorsExpandToTheirRooms() {
		FloorList floors = Robolectric.setupActivity(FloorList.class);
		ListView list = floors.findViewById(R.id.base);
		// The floor list loads asynchronously, so the condition waits for an adapter and three
		// floor rows.
		Site.until(() -> list.getAdapter() != null && list.getCount() == 3);
		View floor = list.getAdapter().getView(1, null, list);
		assertEquals("2F 門診區", ((TextView) floor.findViewById(R.id.floorTouch)).getText().toString());
		// Passing the floorTouch view of row 1 expands that floor: two room rows are inserted
		// after it, giving 5, and the first room joins its name and rooms with a full-width space.
		// Passing row 1 again collapses the list back to 3.
		floors.changeFloorList(floor.findViewById(R.id.floorTouch));
		assertEquals(5, list.getCount());
		assertEquals("內科診間　101、102 診", text(list.getAdapter().getView(2, null, list), R.id.floorString));
		floors.changeFloorList(list.getAdapter().getView(1, null, list).findViewById(R.id.floorTouch));
		assertEquals(3, list.getCount());

		share.getFloorList.reloadData("notes###1F\nA#a\nno room\n###2F\nB#b#c\n");
		assertEquals(2, share.getFloorList.getFloorNameArray().size());
		assertEquals(1, share.getFloorList.getFloorList().get("1F").size());
		assertEquals("B　b", share.getFloorList.getFloorList().get("2F").get(0).toShowString());
	}

	@Test
	public void mapSetsTheMarkerAndListsTheTrafficPictures() {
		Map map = Robolectric.setupActivity(Map.class);
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap[] got = new GoogleMap[1];
		// The callback receives the map and idle runs it on the main looper; the one-element array
		// carries the map out of the lambda.
		fragment.getMapAsync(googleMap -> got[0] = googleMap);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got[0].getMarkers().size());
		assertEquals("範例診所", got[0].getMarkers().get(0).getTitle());
		// The camera longitude must match within 1e-9 and the zoom exactly.
		assertEquals(121.155804, got[0].getCamera().target.longitude, 1e-9);
		assertEquals(15.0f, got[0].getCamera().zoom, 0);

		ListView list = map.findViewById(R.id.base);
		// The picture list stays hidden until about02 is clicked; it then shows two pictures,
		// which download to nav01.png and bus02.png. The about buttons select one at a time:
		// about03 deselects about02, and about01 hides the list again.
		assertEquals(View.GONE, list.getVisibility());
		map.findViewById(R.id.about02).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getCount());
		Site.until(() -> doctorFile("nav01.png").exists() && doctorFile("bus02.png").exists());
		map.findViewById(R.id.about03).performClick();
		assertTrue(map.findViewById(R.id.about03).isSelected());
		assertFalse(map.findViewById(R.id.about02).isSelected());
		map.findViewById(R.id.about01).performClick();
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void shuttleBusPicturesAreDownloadedOnceThenShown() throws Exception {
		// The log count is taken before the screen opens so only this test's fetches are compared;
		// once both rows are bound and the adapter has notified, shuttle01.jpg must have been
		// fetched exactly once.
		long fetched = Site.logCount("GET storage.example/team/clinic/shuttle01.jpg");
		Bus bus = Robolectric.setupActivity(Bus.class);
		ListView list = bus.findViewById(R.id.base);
		assertEquals(2, list.getCount());
		boolean[] refreshed = {false};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshed[0] = true;
			}
		});
		list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list);
		Site.until(() -> refreshed[0] && doctorFile("shuttle01.jpg").exists() && doctorFile("shuttle02.jpg").exists());
		assertEquals(fetched + 1, Site.logCount("GET storage.example/team/clinic/shuttle01.jpg"));
		Bus again = Robolectric.setupActivity(Bus.class);
		ListView shown = again.findViewById(R.id.base);
		// The second screen's list gets a 480 by 800 layout before row 0 is bound, and that row's
		// imageMemo must then hold a drawable.
		shown.layout(0, 0, 480, 800);
		assertNotNull(((ImageView) shown.getAdapter().getView(0, null, shown).findViewById(R.id.imageMemo)).getDrawable());
	}

	@Test
	public void tracingWrapperCallsRunOnTheirObjects() {
		assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m());
		assertEquals("channel", Trace$$ExternalSyntheticApiModelOutline0.m("id", "channel", 3).getName().toString());
		assertEquals("pkg", Trace$$ExternalSyntheticApiModelOutline0.m("pkg", 1, 2).getPackageName());
		assertNull(Trace$$ExternalSyntheticApiModelOutline0.m(new FrameLayout(share)));
		Trace$$ExternalSyntheticApiModelOutline0.m_2();
		RecyclerView recycler = mock(RecyclerView.class);
		Trace$$ExternalSyntheticApiModelOutline0.m(recycler, share, new int[0], null, null, 1, 2);
		// Mockito compares array arguments by content, so the new int[0] given to verify matches
		// the one given in the call.
		verify(recycler).saveAttributeDataForStyleable(share, new int[0], null, null, 1, 2);
		ViewPager2 pager = mock(ViewPager2.class);
		Trace$$ExternalSyntheticApiModelOutline0.m(pager, share, null, null, null, 0, 0);
		verify(pager).saveAttributeDataForStyleable(share, null, null, null, 0, 0);
		AppBarLayout bar = mock(AppBarLayout.class);
		Trace$$ExternalSyntheticApiModelOutline0.m(bar, true);
		verify(bar).setKeyboardNavigationCluster(true);
		TextInputLayout input = mock(TextInputLayout.class);
		ViewStructure structure = mock(ViewStructure.class);
		Trace$$ExternalSyntheticApiModelOutline0.m(input);
		Trace$$ExternalSyntheticApiModelOutline0.m(input, structure, 1);
		Trace$$ExternalSyntheticApiModelOutline0.m$1(input, structure, 2);
		verify(input).getAutofillId();
		verify(input).onProvideAutofillStructure(structure, 1);
		verify(input).onProvideAutofillVirtualStructure(structure, 2);
		assertNotSame(null, Notification.DecoratedMediaCustomViewStyle.class);
	}
}
