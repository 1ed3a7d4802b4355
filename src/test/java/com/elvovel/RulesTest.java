package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovel.activity.App;
import com.elvovel.dealers.SearchFilter;
import com.elvovel.model.Dealer;
import com.elvovel.model.DealerProfile;
import com.elvovel.model.Inquiry;
import com.elvovel.model.PaymentCalculator;
import com.elvovel.model.QuoteLead;
import com.elvovel.model.Vehicle;
import com.elvovel.util.AppUtils;
import com.elvovel.util.SearchQuery;

import java.util.Arrays;

import bolts.Task;

import org.json.JSONObject;
import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends HostTest {

	private static <T> Task<T> await(Task<T> task) throws InterruptedException {
		for (int i = 0; i < 500 && !task.isCompleted(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task;
	}

	@Test
	public void searchQuerySendsEveryCriterionUnderItsKey() throws Exception {
		SearchQuery query = new SearchQuery();
		assertEquals("{\"filter\":{\"where\":{}}}", query.toFilterJson().toString());

		query.filter.keyword = "F 150";
		query.filter.specials = "1";
		query.filter.condition = "2";
		query.filter.dealerId = 3;
		query.filter.makes = Arrays.asList("Ford", "Honda");
		query.filter.minYear = "2010";
		query.filter.maxYear = "2020";
		query.filter.minPrice = "1000";
		query.filter.maxPrice = "5000";
		query.limitFrom = 5;
		query.limitTo = 5;
		query.order = "Year desc";
		query.field = "model";
		JSONObject json = query.toFilterJson();
		JSONObject where = json.getJSONObject("filter").getJSONObject("where");
		assertEquals("F 150", where.getString("keyword"));
		assertEquals("1", where.getString("isspecial"));
		assertEquals("2", where.getString("NewUsed"));
		assertEquals(3, where.getInt("dealer_id"));
		assertEquals("[\"Ford\",\"Honda\"]", where.getJSONArray("make").toString());
		assertEquals("2010", where.getString("year >="));
		assertEquals("2020", where.getString("year <="));
		assertEquals("1000", where.getString("SField_Price >="));
		assertEquals("5000", where.getString("SField_Price <="));
		assertEquals("[\"5\",\"5\"]", json.getJSONObject("filter").getJSONArray("limit").toString());
		assertEquals("Year desc", json.getJSONObject("filter").getJSONArray("order").getString(0));
		assertEquals("model", json.getString("field"));

		// A reset keeps only the specials flag.
		query.resetFilter();
		assertEquals("{\"filter\":{\"where\":{\"isspecial\":\"1\"},\"limit\":[\"5\",\"5\"],\"order\":[\"Year desc\"]},\"field\":\"model\"}",
				query.toFilterJson().toString());
	}

	@Test
	public void dealerFilterKeywordExcludesTheOtherCriteriaAndOptionListsDropPaging() throws Exception {
		SearchFilter filter = new SearchFilter();
		filter.newUsed = "1";
		filter.makes = Arrays.asList("Ford");
		filter.offset = 10;
		filter.limit = 10;
		filter.orderBy = "desc";
		assertEquals("{\"where\":{\"NewUsed\":\"1\",\"make\":[\"Ford\"]},\"order\":{\"dealer_name\":\"desc\"},\"limit\":[10,10]}",
				filter.toJson().toString());
		filter.sortBy = "make";
		assertEquals("{\"where\":{\"NewUsed\":\"1\"},\"order\":{\"dealer_name\":\"desc\"}}", filter.toJson().toString());
		filter.keyword = "Austin";
		assertEquals("{\"keyword\":\"Austin\"}", filter.toJson().getJSONObject("where").toString());
	}

	@Test
	public void paymentAddsTaxTakesOffDownAndTradeAndAmortizes() {
		PaymentCalculator calculator = PaymentCalculator.getInstance();
		assertEquals(1000, calculator.calculatePayment(12000, 0, 0, 0, 12, 0));
		assertEquals(1016, calculator.calculatePayment(12000, 10, 1000, 0, 12, 0));
		assertEquals(844, calculator.calculatePayment(45500, 8, 1000, 0, 72, 8));
		assertTrue(calculator.calculatePayment(1000, 0, 2000, 0, 12, 8) < 0);
		try {
			calculator.calculatePayment(1000, 0, 0, 0, 0, 0);
			assertTrue(false);
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void vehicleReadsTmpfieldKeysFirstAndShowsMissingValuesPlainly() throws Exception {
		Vehicle vehicle = new Vehicle().fromJson(new JSONObject("{\"VUID\":\"V1\",\"Year\":\"2020\",\"tmpfield_make\":\"Ford\",\"Make\":\"X\","
				+ "\"EPACity\":0,\"EPAHighway\":30,\"Miles\":1500,\"Final_Price\":0,\"NewUsed\":1,\"AmountOfGarageOwners\":2,"
				+ "\"equipment\":{\"a\":1}}"));
		assertEquals("Ford", vehicle.getMake());
		assertEquals("2020 Ford", vehicle.getDisplayName());
		assertEquals("Call for price", vehicle.getPriceText());
		assertEquals("", vehicle.getMileageText());
		assertEquals("30 Hwy", vehicle.getMpgText());
		assertEquals(" 0", vehicle.getPayment0());
		assertNull(vehicle.getEquipment());
		assertNull(vehicle.getImages());
		assertNull(vehicle.getDealer());

		Vehicle used = new Vehicle().fromJson(new JSONObject("{\"EPACity\":\"x\",\"EPAHighway\":0,\"Miles\":61200,\"Final_Price\":23400,"
				+ "\"NewUsed\":2,\"AmountOfGarageOwners\":0,\"Dealer\":{\"Id\":4,\"Dealer_Website\":\"www.example.com\"}}"));
		assertEquals("61,200 miles", used.getMileageText());
		assertEquals("$ 23,400", used.getPriceText());
		assertEquals(0, used.getEpaCity());
		assertEquals("http://www.example.com", ((DealerProfile) used.getDealer()).getWebsite());
	}

	@Test
	public void dealerParsesItsPlaceAndDepartments() throws Exception {
		Dealer dealer = new Dealer().fromJson(new JSONObject("{\"Id\":1,\"Dealer_City\":\"Austin\",\"Dealer_State\":\"TX\","
				+ "\"Dealer_Latlng\":\"30.5,-97.25\",\"departments\":{\"1\":[{\"Department_Name\":\"SERVICE\",\"Email\":\"s@x.com\","
				+ "\"WorkingHours\":{\"\\u0000Api_Object_WorkingHours\\u0000_data\":{\"1\":{\"Day\":2,\"OpenTime\":\"13:05\",\"CloseTime\":\"18:00\"}}}}]}}"));
		assertEquals("Austin, TX", dealer.getFullAddress());
		assertEquals(30.5, dealer.getLocation().getLatitude(), 0);
		assertEquals(-97.25, dealer.parseLatLng().longitude, 0);
		assertEquals("s@x.com", dealer.getServiceDepartment().getEmail());
		assertEquals(2, dealer.getServiceDepartment().getWorkingHours().get(0).getDay());
		assertEquals("01:05 PM", AppUtils.toTime12(dealer.getServiceDepartment().getWorkingHours().get(0).getOpenTime()));

		Dealer odd = new Dealer().fromJson(new JSONObject("{\"Dealer_Latlng\":\"north\",\"Dealer_Zip\":\"78701\"}"));
		assertNull(odd.parseLatLng());
		assertNull(odd.getLocation());
		assertNull(odd.getDepartments());
		assertNull(odd.getServiceDepartment());
		assertEquals(" 78701", odd.getFullAddress());
	}

	@Test
	public void inquiryKeepsTheFirstVideoAndListsOnlyFilledDetails() throws Exception {
		Inquiry inquiry = new Inquiry().fromJson(new JSONObject("{\"Id\":\"7\",\"first_name\":\"Bo\",\"year\":\"2015\",\"trim\":\"LX\","
				+ "\"SentDate\":\"not a date\",\"videos\":[\"a.mp4\",\"b.mp4\"],\"images\":[\"1.png\"],\"zip\":\"\"}"));
		assertEquals("a.mp4", inquiry.getVideo());
		assertEquals(Arrays.asList("1.png"), inquiry.getImages());
		assertEquals("2015 LX", inquiry.getVehicleTitle());
		assertEquals("Bo", inquiry.getSummary());
		assertEquals("Name: Bo\nYear: 2015\nTrim: LX", inquiry.getDetails());
		Inquiry dated = new Inquiry().fromJson(new JSONObject("{\"first_name\":\"Al\",\"dealership\":\"D\",\"SentDate\":\"2020-01-02 10:00:00 UTC UTC\"}"));
		assertTrue(dated.getSummary().startsWith("Al (D) - "));
		assertNull(dated.getVideo());
		assertNull(new Inquiry().fromJson(new JSONObject("{\"videos\":[]}")).getVideo());
	}

	@Test
	public void settingsGiveEachFormItsLeadAndForm() throws Exception {
		QuoteLead settings = new QuoteLead();
		assertFalse(settings.isLoaded());
		settings.fromJson(new JSONObject("{\"ApiKey\":\"k\",\"DealerName\":\"D\",\"Dealers\":[{\"Id\":5,\"Dealer_Name\":\"Five\"}],"
				+ "\"LeadIDs\":{\"get_a_quote\":\"1\",\"contact_us\":\"2\"},\"LeadKeys\":{\"get_a_quote\":\"q\",\"contact_us\":\"c\",\"buy_figure\":\"b\"},"
				+ "\"FormObjects\":{\"get_a_quote\":{\"id\":\"9\",\"title\":\"Quote\"},\"contact_us\":{\"id\":\"8\",\"title\":\"Contact\"}}}"));
		assertTrue(settings.isLoaded());
		assertEquals("Five", settings.getDealers().get(0).getName());
		assertEquals("q", settings.getLead().getKey());
		assertEquals("{\"LeadObject\":{\"Id\":\"2\",\"Key\":\"c\"}}", settings.getContactUsLead().toJson().toString());
		assertEquals("{\"FormObject\":{\"Id\":\"9\",\"Title\":\"Quote\"}}", settings.getForm().toJson().toString());
		assertEquals("b", settings.getLeadSettings().getKey());
		assertNull(settings.getEmailToFriendLead().getKey());
		assertEquals("{\"FormObject\":{}}", settings.getFormInfo().toJson().toString());
	}

	@Test
	public void contactDetailsAreChecked() {
		assertTrue(AppUtils.isValidEmail("ann.lee@mail.example.com"));
		assertFalse(AppUtils.isValidEmail("ann@example"));
		assertFalse(AppUtils.isValidEmail("ann lee@example.com"));
		assertTrue(AppUtils.isValidPhone(" (555) 123-4567 "));
		assertFalse(AppUtils.isValidPhone("555"));
		assertFalse(AppUtils.isValidPhone("555-CALL-NOW"));
		assertEquals("12/31/2027", AppUtils.toUsDate("2027-12-31"));
		assertEquals("soon", AppUtils.toUsDate("soon"));
	}

	@Test
	public void formsShowTheFirstFailingCheckAndSendNothing() {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("Contact us").click("Send");
		assertEquals("Select at least one of the checkboxes", toast());
		host.click("checkbox_call_asap").type("name", "Ann").type("surname", " ").click("Send");
		assertEquals("Fill in your last name", toast());
		host.back().click("Get e-price").type("from", "ann@").click("Send");
		assertEquals("Input a valid email", toast());
		host.back().back().back().click("Buy figures").click("Add a buy figure").menu("manually");
		host.type("name", "Ann").type("phone", "1").type("email", "a@b.com").type("dealership", "D").type("year", "2015")
				.type("make_model", "M").type("trim", "T").type("miles", "1").type("vin", "SHORTVIN").click("Submit");
		assertEquals("Input valid vin", toast());
		assertTrue(host.server.getLeads().isEmpty());
	}

	@Test
	public void webCallsRejectErrorRepliesAndUnknownKeys() throws Exception {
		host.launch();
		Task<Void> unknownPath = await(new com.elvovel.api.DealershipWebService("http://localhost:8642/old/").loadSettings(host.front()));
		assertEquals("The server answered 404", unknownPath.getError().getMessage());
		// An unknown dealer is an error reply; an empty style list still resolves.
		assertTrue(await(App.getServices().getApiClient().getDealer(host.front(), 99)).isFaulted());
		Task<java.util.Map<String, Object>> unknownVin = await(App.getServices().getApiClient().getStyleIds(host.front(), "NOPE"));
		assertEquals(0, ((java.util.List<?>) unknownVin.getResult().get("items")).size());
		// An unknown lead key resolves to false; an unknown coupon is an error reply.
		Task<Boolean> unknownKey = await(new com.elvovel.api.DealershipWebService("http://localhost:8642/").sendLead(host.front(), new JSONObject("{\"leadKey\":\"nope\"}")));
		assertFalse(unknownKey.getResult());
		assertTrue(await(App.getServices().getApiClient().getCoupon(host.front(), "C404")).getError().getMessage().contains("404"));
	}

	@Test
	public void aFailedDeviceIdLookupLeavesNoEmptyInstallationId() throws Exception {
		java.lang.reflect.Field cached = com.elvovel.util.AppInfo.class.getDeclaredField("installationId");
		cached.setAccessible(true);
		cached.set(null, null);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
		phone.setReadPhoneStatePermission(false);
		try {
			com.elvovel.util.AppInfo.getInstallationId(app);
			assertTrue(false);
		} catch (RuntimeException expected) {
		} finally {
			phone.setReadPhoneStatePermission(true);
		}
		assertFalse(com.elvovel.util.AppInfo.getInstallationId(app).isEmpty());
	}

	@Test
	public void anOutdatedAppGetsTheFlashMessage() throws Exception {
		java.lang.reflect.Field cached = com.elvovel.util.AppInfo.class.getDeclaredField("versionCode");
		cached.setAccessible(true);
		cached.setInt(null, -1);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(org.robolectric.RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
		try {
			host.launch();
			assertEquals("LoadingScreenActivity", front());
			assertTrue(screen().contains("Please update the app to keep using it."));
			host.dialog("Update");
			assertEquals("https://play.google.com/store/apps/details?id=com.elvovel.roaddealer", host.left.get(0).getDataString());
			assertFalse(App.getServices().getDealerRepository().isLoaded());
		} finally {
			cached.setInt(null, -1);
		}
	}

	@Test
	public void garageCountsOwnersAndRefusesUnknownVehicles() throws Exception {
		host.launch();
		com.elvovel.api.DealershipWebService api = App.getServices().getApiClient();
		Vehicle saved = await(api.getVehicle(host.front(), "VU0002")).getResult();
		assertEquals(0, saved.getGarageOwners());
		assertTrue(await(api.addToGarage(host.front(), saved)).getResult());
		assertTrue(await(api.addToGarage(host.front(), saved)).getResult());
		assertEquals(1, await(api.getVehicle(host.front(), "VU0002")).getResult().getGarageOwners());
		Vehicle unknown = new Vehicle().fromJson(new JSONObject("{\"VUID\":\"NONE\",\"EPACity\":0,\"EPAHighway\":0,\"Miles\":0,"
				+ "\"Final_Price\":0,\"NewUsed\":1,\"AmountOfGarageOwners\":0}"));
		assertFalse(await(api.addToGarage(host.front(), unknown)).getResult());
		assertFalse(await(api.deleteFromGarage(host.front(), Arrays.asList("VU0002", "VU0003"))).getResult());
		assertEquals(0, await(api.getVehicle(host.front(), "VU0002")).getResult().getGarageOwners());
	}
}
