/*
 * Drives each feature of the app end to end through the Host harness inherited from HostTest:
 * every test starts from launch or from home() (launch plus login), then chains taps, typed text,
 * dialog choices and list rows the way a user would. Results are read back from the screen text,
 * toasts, the activity in front, the intents that left the app (host.left), and the leads and push
 * tokens that host.server recorded. Most tests check both what the screen shows and what reached
 * the server, so a test fails if either the display or the request is wrong.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.elvovel.activity.App;
import com.elvovel.activity.ChooseDepartmentActivity;
import com.elvovel.model.Dealer;
import com.elvovel.util.AppInfo;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the app, each through the screens a user would take. */
public class JobsTest extends HostTest {

	@Test
	public void startLoadsTheSettingsAndRegistersThePushToken() {
		// Launch alone must already have fetched the remote settings, because the repository is
		// queried below without any login.
		host.launch();
		assertEquals("LoginActivity", front());
		assertEquals("Road Dealer Group", App.getServices().getDealerRepository().getDealerName());
		Dealer first = App.getServices().getDealerRepository().getDealers().get(0);
		assertEquals("Capital Ford", first.getName());
		assertEquals("bf-key-7731", App.getServices().getDealerRepository().getApiKey());
		// The push token is looked up under the installation id, so registration has to finish
		// during launch and use that same id.
		assertNotNull(host.server.getPushToken(AppInfo.getInstallationId(host.front())));
		// The splash is gone once it handed over, so back on the login screen leaves the app.
		assertNull(host.back().front());
	}

	@Test
	public void loginChecksItsFieldsAndTheUser() {
		// Tapping Log in with both fields empty is checked first; a wrong password must leave the
		// login screen in front, and only the correct pair reaches the home screen.
		host.launch().click("Log in");
		assertEquals("Login and password are required", toast());
		host.type("username", "dealer").type("password", "wrong").click("Log in");
		assertEquals("Invalid login or password", toast());
		assertEquals("LoginActivity", front());
		host.type("password", "drive2024").click("Log in");
		assertEquals("RDHomeActivity", front());
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		home().click("Buy figures");
		assertEquals("BuyFiguresActivity", front());
		host.back().click("Buy a vehicle");
		assertEquals("VehicleListingActivity", front());
		host.back().click("Find a dealer");
		assertEquals("DealersActivity", front());
		host.back().click("Sell a vehicle");
		// Sell a vehicle opens another app's store entry, so the check is on the outgoing intent
		// rather than on a screen.
		assertTrue(leftApp().contains("id=com.elvovel.ignite"));
		// The call needs a confirming dialog before the tel: intent goes out.
		host.click("Contact us").dialog("ok");
		assertTrue(leftApp().startsWith("tel:555-555-0100"));
	}

	@Test
	public void buyFiguresArePagedNewestFirst() {
		home().click("Buy figures");
		assertTrue(screen().contains("description: Kai (Capital Ford)"));
		// The first page lacks exactly one figure, which the button text counts; the older entry
		// appears only after the second page loads.
		assertEquals("Show 1 more", text("button_show_more"));
		assertTrue(!screen().contains("Alex"));
		host.click("button_show_more");
		assertTrue(screen().contains("description: Alex (Capital Ford)"));
	}

	@Test
	public void buyFigureDetailsShowTheInquiryAndPlayItsVideo() {
		home().click("Buy figures").row("listView", 0);
		assertEquals("Kai", text("name"));
		assertEquals("2 photos", text("button_more_photos"));
		host.click("email_button");
		// The email button wraps its mail intent in a chooser, so the real intent is read from
		// EXTRA_INTENT; message/rfc822 is the standard email MIME type.
		assertEquals("message/rfc822", host.left.get(host.left.size() - 1).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		host.click("Play video");
		assertEquals("VideoPlayerActivity", front());
		assertEquals("http://localhost:8642/uploads/figure-110.mp4", host.front().getIntent().getStringExtra("url"));
	}

	@Test
	public void buyFigureFormUploadsThePickedPhotosAndSendsTheLead() throws Exception {
		// The path is registered as picked media before the file exists; the three bytes written
		// next give the upload a non-empty body.
		host.media(RuntimeEnvironment.getApplication().getFilesDir() + "/photo1.png");
		java.nio.file.Files.write(java.nio.file.Paths.get(RuntimeEnvironment.getApplication().getFilesDir() + "/photo1.png"), new byte[] {1, 2, 3});
		home().click("Buy figures").click("Add a buy figure").menu("manually");
		host.type("name", "Ann").type("phone", "555-123-4567").type("email", "ann@example.com").type("dealership", "Capital Ford")
				.type("year", "2015").type("make_model", "Honda Civic").type("trim", "LX").type("miles", "42000")
				.type("vin", "2HGFB2F50DH000001").type("color", "Blue").type("description", "Clean");
		// The system may recreate the form while the camera records.
		host.click("video_button").menu("action_take");
		// Recreating the top activity while the camera request is pending means the result reaches
		// a new instance of the form.
		host.stack.get(host.stack.size() - 1).recreate();
		// -1 is Activity.RESULT_OK; the null data leaves the form to rely on what it already kept
		// for the recording.
		host.answer(-1, null);
		assertEquals("Play Video", text("video_button"));
		host.click("photo_button").row("list", 0).click("Done");
		assertEquals("1 Photos", text("photo_button"));
		host.click("Submit");
		assertEquals("Thank you, your email has been sent.", text("no_results_text1"));
		JSONObject data = lastLead().getJSONObject("leadData");
		// The buy-figure lead uses the same key that launch loaded as the API key.
		assertEquals("bf-key-7731", lastLead().getString("leadKey"));
		assertEquals("Ann", data.getString("first_name"));
		// Each stored image is a URL under the server's uploads path, so the photo was uploaded
		// before the lead was sent.
		assertTrue(data.getJSONArray("images").getString(0).contains("/uploads/"));
		// Two backs return to home, and reopening the list proves the new figure is fetched again
		// and shown.
		host.back().back().click("Buy figures");
		assertTrue(screen().contains("description: Ann (Capital Ford)"));
	}

	@Test
	public void scannedVinIsDecodedIntoTheForm() {
		home().click("Buy figures").click("Add a buy figure").menu("vin_scan").click("Scan");
		assertTrue(leftApp().contains("com.google.zxing.client.android.SCAN"));
		// The scanned text has one leading character more than the 17 characters of a VIN; the
		// edit field is expected to drop it.
		Intent scan = new Intent().putExtra("SCAN_RESULT", "I1FTFW1ET5DFC10312").putExtra("SCAN_RESULT_FORMAT", "CODE_39");
		host.answer(-1, scan);
		assertEquals("1FTFW1ET5DFC10312", text("edit_text"));
		// The decoded title comes from the server's VIN lookup, not from the scanner result.
		assertEquals("2013 Ford F-150", text("title"));
		// Picking a decoded row returns to the form with make/model, trim and VIN filled in.
		host.row("listView", 1);
		assertEquals("BuyFigureActivity", front());
		assertEquals("Ford F-150", text("make_model"));
		assertEquals("Lariat", text("trim"));
		assertEquals("1FTFW1ET5DFC10312", text("vin"));
	}

	@Test
	public void vehicleListingIsPagedAndSorted() {
		home().click("Buy a vehicle");
		// Five of eight results fit on the first page; one show-more loads the remaining three.
		assertEquals("Results 1–5 of 8", text("paginator"));
		host.click("button_show_more");
		assertEquals("Results 1–8 of 8", text("paginator"));
		host.click("button_sort").dialog("Price (high to low)").dialog("ok");
		// After sorting by price from high to low, the higher price must appear earlier in the
		// screen text.
		assertTrue(screen().indexOf("$ 52,300") < screen().indexOf("$ 45,500"));
	}

	@Test
	public void inventorySearchFiltersByMakeAndPrice() {
		home().click("Buy a vehicle").click("button_refine").click("text_makes").dialog("Ford [3]").dialog("ok");
		// A failed options request leaves the field usable and its choice in the search.
		ReflectionHelpers.setField(App.getServices().getApiClient(), "endPoint", "http://localhost:8642/old/");
		host.click("text_makes").dialog("ok");
		// Restoring the endpoint makes the later price and search requests in this test reach the
		// server again.
		ReflectionHelpers.setField(App.getServices().getApiClient(), "endPoint", "http://localhost:8642/");
		assertTrue(host.find("text_makes").isEnabled());
		host.click("text_prices").row("min", 2).dialog("ok");
		// Choosing only a minimum leaves the upper bound shown as No Max.
		assertEquals("22000 - No Max", text("text_prices"));
		host.click("button_search");
		// Make and minimum price together narrow the eight vehicles to two.
		assertEquals("Results 1–2 of 2", text("paginator"));
		assertTrue(screen().contains("2024 Ford F-150 XLT") && screen().contains("2024 Ford Mustang GT"));
	}

	@Test
	public void vehicleDetailsSaveToAndDeleteFromTheGarage() {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0);
		assertEquals("2024 Ford F-150 XLT", text("year_title"));
		// The monthly figure on the details screen is shown for the first down-payment option.
		assertEquals("$ 861/mo", text("down0"));
		host.click("button_save");
		assertEquals("Vehicle added to your garage", toast());
		// Saving records the vehicle's id in the user's garage list.
		assertEquals(Arrays.asList("VU0001"), App.getServices().getUserManager().getGarageVehicleIds());
		host.back().row("list_vehicle_listing", 0);
		// Reopening the same vehicle shows the owner count, which now includes this save.
		assertEquals("1 person has this vehicle saved", text("garage_owners_text"));
		host.click("button_delete");
		assertEquals("Vehicle deleted from your garage", toast());
		// Deleting empties the garage list again, so a save followed by a delete leaves no trace.
		assertTrue(App.getServices().getUserManager().getGarageVehicleIds().isEmpty());
	}

	@Test
	public void vehicleFeaturesAreListedByCategory() {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("button_see_all_options");
		String screen = screen();
		// Each category heading must precede its features in the screen text.
		assertTrue(screen.indexOf("Safety") < screen.indexOf("Rear camera") && screen.indexOf("Comfort") < screen.indexOf("Heated seats"));
	}

	@Test
	public void galleryStepsThroughThePhotos() {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("button_more_photos");
		// The counter counts from 1, and next moves one photo forward.
		assertEquals("1 of 3", text("count"));
		host.click("button_next");
		assertEquals("2 of 3", text("count"));
		host.click("button_see_all");
		assertEquals("GalleryGridActivity", front());
	}

	@Test
	public void paymentsAreCalculatedFromThePrice() {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("button_calculate_payments");
		assertEquals("$ 45500", text("text_vehicle_price"));
		// The calculator starts from the listed price and shows a rounded monthly payment.
		assertEquals("$ 844", text("payment_value"));
	}

	@Test
	public void myGarageDeletesTheTickedVehicles() {
		// The second vehicle is saved first, so the garage holds exactly one ticked entry when
		// delete is confirmed.
		home().click("Buy a vehicle").row("list_vehicle_listing", 1).click("button_save").back().click("button_garage");
		assertTrue(screen().contains("2021 Ford Escape SE"));
		host.click("checkbox_vehicle").click("button_delete").dialog("ok");
		assertEquals("Vehicle(s) deleted from your garage", toast());
		// Once the last vehicle is gone the list is replaced by the empty-garage text.
		assertTrue(screen().contains("Your garage is empty."));
	}

	@Test
	public void contactFormSendsTheVehicleLead() throws Exception {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("Contact us");
		host.click("checkbox_is_available").type("name", "Ann").type("surname", "Lee").type("phone", "555-123-4567")
				.type("from", "ann@example.com").click("Send");
		// Each lead form sends its own lead key, so the key tells which form produced the stored
		// lead.
		assertEquals("contact-key-02", lastLead().getString("leadKey"));
		assertEquals("VU0001", lastLead().getJSONObject("leadData").getString("vuid"));
		// The ticked availability box reaches the lead as a boolean, not as text.
		assertTrue(lastLead().getJSONObject("leadData").getBoolean("is_available"));
	}

	@Test
	public void ePriceFormSendsTheQuoteLead() throws Exception {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("Get e-price");
		host.type("from", "ann@example.com").type("name", "Ann").type("surname", "Lee").type("phone", "555-123-4567").click("Send");
		assertEquals("quote-key-01", lastLead().getString("leadKey"));
		// The quote message is built from the vehicle's year and title.
		assertEquals("Please send me your best price for the 2024 Ford F-150 XLT.", lastLead().getJSONObject("leadData").getString("message"));
	}

	@Test
	public void emailToFriendSendsTheVehicleLink() throws Exception {
		home().click("Buy a vehicle").row("list_vehicle_listing", 0).click("button_share_email");
		host.type("to", "friend@example.com").type("from", "ann@example.com").click("Send");
		JSONObject data = lastLead().getJSONObject("leadData");
		assertEquals("friend-key-03", lastLead().getString("leadKey"));
		// The shared link is the vehicle page on the server, keyed by the vehicle's id.
		assertEquals("http://localhost:8642/vehicle/VU0001", data.getString("seo_url"));
		assertEquals("friend@example.com", data.getString("to_email"));
	}

	@Test
	public void serviceFormGoesToTheServiceDepartment() throws Exception {
		home().click("Service").click("Hill Country Toyota");
		host.type("name", "Ann").type("surname", "Lee").type("phone", "555-123-4567").type("from", "ann@example.com")
				.type("message", "Oil change").click("Send");
		assertEquals("service-key-04", lastLead().getString("leadKey"));
		// Picking the second dealer routes the lead to that dealer's service department email and
		// id.
		assertEquals("service2@example.com", lastLead().getJSONObject("leadData").getString("department_email"));
		assertEquals(2, lastLead().getJSONObject("leadData").getInt("dealer_id"));
	}

	@Test
	public void dealerSearchFiltersByConditionMakeAndDistance() {
		home().click("Find a dealer");
		// The unfiltered search shows the first ten of twelve dealers.
		assertEquals("Results 1–10 of 12", text("paginator"));
		host.click("Advanced search").click("checkbox_new").click("text_makes").dialog("Ford").dialog("ok");
		// Condition, make and the third maximum distance together leave one dealer.
		host.click("text_distance").row("max", 2).dialog("ok").click("Show results");
		assertEquals("Results 1–1 of 1", text("paginator"));
		assertTrue(screen().contains("name: Capital Ford"));
	}

	@Test
	public void dealerDetailsListOnlyThatDealersNewInventory() {
		home().click("Find a dealer").row("listView", 0);
		assertEquals("Welcome to Capital Ford of Austin, TX!", text("description_title"));
		assertTrue(screen().contains("Service 555-555-0112"));
		host.click("New inventory");
		// The dealer's new-inventory list has two vehicles; the used one must not appear.
		assertEquals("Results 1–2 of 2", text("paginator"));
		assertTrue(!screen().contains("Escape"));
	}

	@Test
	public void couponDetailsCarryTheCouponsDealer() {
		home().click("Coupons");
		String screen = screen();
		// Coupons are grouped under category headings, and row 3 counts those heading rows too.
		assertTrue(screen.indexOf("Service") < screen.indexOf("Free tire rotation"));
		host.row("coupons_listing", 3);
		assertEquals("Free tire rotation", text("text_coupon_offer"));
		host.click("Call the dealer").dialog("ok");
		// The call uses the phone number of the coupon's dealer.
		assertTrue(leftApp().startsWith("tel:555-555-0102"));
	}

	@Test
	public void hoursShowEachDepartmentsWeek() {
		home().click("Hours").click("Capital Ford");
		assertEquals("HoursActivity", front());
		// Each weekday is shown with its opening hours, and a day without hours reads Closed.
		assertTrue(screen().contains("monday: 09:00 AM - 07:00 PM"));
		assertTrue(screen().contains("saturday: Closed"));
	}

	@Test
	public void departmentsOfTheDealerCanBeCalled() {
		// Logging in first loads the dealers, so the first one can be passed directly as an extra.
		home();
		Dealer dealer = App.getServices().getDealerRepository().getDealers().get(0);
		host.start(intent(ChooseDepartmentActivity.class).putExtra("dealer", dealer));
		assertEquals("Main office: 555-555-0101", text("mo_phone"));
		// Each department row carries its number and starts a call when tapped.
		host.click("Service 555-555-0112");
		assertTrue(leftApp().startsWith("tel:555-555-0112"));
	}

	@Test
	public void directionsMapTheDealersAndRouteToOne() {
		home().click("Directions");
		assertEquals("DirectionsActivity", front());
		// The map lists each dealer with its coordinates, in the order the settings give them.
		assertTrue(screen().contains("[Capital Ford (30.2711,-97.7437), Hill Country Toyota (29.8833,-97.9414)]"));
		host.click("Get Directions");
		// The first intent to leave the app is the directions request, which uses the first
		// dealer's coordinates as the destination.
		assertEquals("http://maps.google.com/maps?daddr=30.2711,-97.7437", host.left.get(0).getDataString());
	}

	@Test
	public void facebookOpensInTheBrowser() {
		home().click("Facebook");
		assertEquals("BrowserActivity", front());
		WebView web = (WebView) host.find("web_view");
		// The page loads inside the app's own web view, not in an outside browser.
		assertEquals("https://www.facebook.com/roaddealer", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pushWithAScreenInFrontOffersToShowIt() {
		home();
		// The broadcast imitates an incoming push message; kind selects the target screen and name
		// its id.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("name", "VU0004").putExtra("label", "New Camry").putExtra("kind", "2"));
		// settle lets the receiver and any posted work run before the screen is read.
		host.settle();
		assertTrue(screen().contains("message: New Camry"));
		// With a screen in front, the push shows as a dialog, and Show opens the vehicle named in
		// the message.
		host.dialog("Show");
		assertEquals("2023 Toyota Camry LE", text("year_title"));
	}

	@Test
	public void pushWithoutAScreenOpensTheDetailsBehindTheLogin() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("name", "C2").putExtra("label", "Free tire rotation").putExtra("kind", "1"));
		host.settle();
		// With no screen open, the push becomes a notification, and opening it must pass through
		// login first.
		host.notification();
		assertEquals("LoginActivity", front());
		host.type("username", "dealer").type("password", "drive2024").click("Log in");
		// After login the app goes on to the coupon from the push instead of the home screen.
		assertEquals("CouponDetailsActivity", front());
		assertEquals("Free tire rotation", text("text_coupon_offer"));
	}
}
