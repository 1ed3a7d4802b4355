package com.elvovel;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app started in its host, with the stand-in web service reset to its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected Host host;

	/**
	 * Each test gets a new Host, so no screen stack or recorded intent carries over between tests.
	 */
	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	/** Launches the app and logs in with the stand-in's user. */
	protected Host home() {
		return host.launch().type("username", "dealer").type("password", "drive2024").click("Log in");
	}

	protected String text(String id) {
		// Buttons work here too, since they extend TextView.
		return ((TextView) host.find(id)).getText().toString();
	}

	protected String screen() {
		return host.describe();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String front() {
		return host.front().getClass().getSimpleName();
	}

	/** The last intent that left the app, as a URI. */
	protected String leftApp() {
		// Expects at least one intent to have left the app; only the newest one is read.
		return host.left.get(host.left.size() - 1).toUri(0);
	}

	/** The data of the last lead the server stored. */
	protected JSONObject lastLead() throws Exception {
		return host.server.getLeads().get(host.server.getLeads().size() - 1);
	}

	protected Intent intent(Class<?> activity) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity);
	}
}
