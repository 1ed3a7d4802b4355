/*
 * Base class for the app's screens. Until the dealer repository is loaded it sends the user to the
 * loading screen, and while resumed it records itself as the app's current activity. It also
 * reports start and stop to analytics. Subclasses get shared helpers for launching activities,
 * call and multi-choice dialogs, a progress dialog, error dialogs and push-notification prompts.
 * The action methods take an unused View so that layout onClick attributes can bind them. Most of
 * them check the dealer repository: with exactly one dealer they act on it directly, and with
 * several they go through a chooser.
 */
package com.elvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elvovel.activity.form.ServiceActivity;
import com.elvovel.model.Attachment;
import com.elvovel.model.Dealer;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity
{
	protected App app;
	/**
	 * Built non-cancelable in onCreate and reused by showProgress, showLoadingProgress and
	 * hideProgress, so at most one progress dialog exists per activity.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (App) getApplicationContext();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		// if the preferences aren't loaded and the current activity isn't LoadingScreenActivity
		if (!(this instanceof LoadingScreenActivity) && !App.getServices().getDealerRepository().isLoaded())
		{
			// LoadingScreenActivity is excluded by the check above because it must run while the
			// data is still unloaded; without that exclusion it would keep redirecting to itself.
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear activities above the target

			launchActivity(LoadingScreenActivity.class, i);
			// finish only schedules the close, so a subclass's onCreate code after its super call
			// still runs on this path.
			finish(); // finish self
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Lets other code reach the foreground screen through App.getCurrentActivity.
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		// Cleared before super.onPause so the app stops pointing at this activity as soon as it
		// leaves the foreground.
		clearCurrentActivity();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		clearCurrentActivity();
		super.onDestroy();
	}

	/**
	 * Clears the registration only when it still names this instance. A destroy that arrives after
	 * a newer activity has resumed therefore leaves the newer activity registered.
	 */
	private void clearCurrentActivity()
	{
		BaseActivity currActivity = app.getCurrentActivity();
		if (currActivity != null)
		{
			if (currActivity.equals(this))
			{
				app.setCurrentActivity(null);
			}
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with the stop report in onStop so analytics sees each visible period of the
		// screen.
		App.getServices().getAnalytics().reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		App.getServices().getAnalytics().reportActivityStop(this);
		super.onStop();
	}

	public void launchActivity(Class targetClass)
	{
		launchActivity(targetClass, new Intent());
	}

	/**
	 * Sets the explicit target on the caller's intent, keeping any flags and extras already placed
	 * on it; the passed intent is changed in place.
	 */
	public void launchActivity(Class targetClass, Intent intent)
	{
		intent.setClass(this, targetClass);
		startActivity(intent);
	}

	public void launchActivityForResult(Class targetClass, Intent intent, int requestCode)
	{
		intent.setClass(this, targetClass);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * With CLEAR_TOP, if the home activity is already in the back stack, the activities above it
	 * are removed instead of a new copy being stacked.
	 */
	public void homeAction(View ignored)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchActivity(App.getServices().getHomeActivity(), intent);
	}

	/**
	 * The number is checked only when OK is pressed: a null, empty or blank number closes the
	 * dialog without calling. Choosing "no thanks" just dismisses.
	 */
	public void showCallDialog(final String phoneNumber)
	{
		new AlertDialog.Builder(this)
				.setTitle(String.format(getString(R.string.would_you_like_to_call_), phoneNumber))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (phoneNumber != null && phoneNumber.trim().length() > 0) {
							callPhone(phoneNumber);
						}
					}
				}).setNegativeButton(R.string.no_thanks, null).create().show();
	}

	/**
	 * First logs a PhoneCall event whose label is JSON such as
	 * {"PhoneObject":{"PhoneNumber":"5551234"}}. It then starts ACTION_CALL with a tel: URI, which
	 * dials directly rather than opening the dialer and so needs the call permission.
	 */
	public void callPhone(String phoneNumber)
	{
		JSONObject o = new JSONObject();
		try
		{
			JSONObject phoneObject = new JSONObject();
			phoneObject.put("PhoneNumber", phoneNumber);

			o.put("PhoneObject", phoneObject);
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}

		App.getServices().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Other")
				.setAction("PhoneCall")
				.setLabel(o.toString())
				.build());

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}

	/**
	 * The per-item listener is empty, so selections take effect only through the positive and
	 * negative listeners the caller passes in.
	 */
	public void showMultiChoiceDialog(String title, String[] items, boolean[] checks, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, final View view)
	{
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked)
					{

					}
				})
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, negativeListener)
				.create();

		// Every dismissal, whether by OK, cancel or back, re-enables the given view, so a caller
		// can disable the view that opened the dialog to stop a second one opening.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				view.setEnabled(true);
			}
		});

		alert.show();
	}

	/**
	 * Records a Link event with the page address as label, then shows that address inside
	 * BrowserActivity through the "url" extra.
	 */
	public void socialAction(View ignored)
	{
		String facebookUrl = getResources().getString(R.string.facebook_url);
		App.getServices().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Link")
				.setAction("Facebook")
				.setLabel(facebookUrl)
				.build());

		Intent intent = new Intent();
		intent.putExtra("url", facebookUrl);
		launchActivity(BrowserActivity.class, intent);
	}

	public void serviceAction(View ignored)
	{
		launchWithDealer(ServiceActivity.class);
	}

	public void hoursAction(View ignored)
	{
		launchWithDealer(App.getServices().getHoursActivity());
	}

	public void contactUsAction(View ignored)
	{
		launchWithDealer(ChooseDepartmentActivity.class);
	}

	/**
	 * Exactly one dealer opens maps for it directly. Zero or several dealers both fall through to
	 * DirectionsActivity.
	 */
	public void directionsAction(View ignored)
	{
		if (App.getServices().getDealerRepository().getDealers().size() == 1)
		{
			Dealer dealer = App.getServices().getDealerRepository().getDealers().get(0);
			openDirections(dealer);
		}
		else
			launchActivity(DirectionsActivity.class);
	}

	public void phoneAction(View ignored)
	{
		// With one dealer, the call goes through the confirm dialog. Otherwise, including when
		// there are no dealers, a dialog shows one button per dealer; a button calls at once
		// without confirming and then closes the dialog. With no dealers only Cancel is shown.
		List<Dealer> dealers = App.getServices().getDealerRepository().getDealers();
		if (dealers.size() == 1)
			showCallDialog(dealers.get(0).getMainPhone());
		else
		{
			final AlertDialog dialog = new AlertDialog.Builder(this).setNegativeButton(android.R.string.cancel, null).create();
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			for (final Dealer d : dealers)
			{
				Button btn = new Button(this);
				btn.setText(String.format(getString(R.string.call_), d.getName()));
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						callPhone(d.getMainPhone());
						dialog.dismiss();
					}
				});

				linearLayout.addView(btn);
			}

			// Wrapping the buttons in a ScrollView keeps a long dealer list reachable on small
			// screens.
			ScrollView scrollView = new ScrollView(this);
			scrollView.addView(linearLayout);

			dialog.setView(scrollView);
			dialog.show();
		}
	}

	public void couponsAction(View ignored)
	{
		launchActivity(App.getServices().getCouponListingActivity());
	}

	/**
	 * A dealer passed to this screen in the "dealer" extra takes priority. Without one, it falls
	 * back to the general action, which decides from the repository.
	 */
	public void associatedDealerPhoneAction(View view)
	{
		Dealer dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		if (dealer != null)
		{
			showCallDialog(dealer.getMainPhone());
		}
		else
			phoneAction(view);
	}

	/**
	 * Same pattern: the dealer from the extra if present, otherwise the repository-based
	 * directions action.
	 */
	public void associatedDealerDirectionsAction(View view)
	{
		Dealer dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		if (dealer != null)
		{
			openDirections(dealer);
		}
		else
			directionsAction(view);
	}

	/**
	 * Forwards the extra's dealer to ServiceActivity under the same key, so the service screen
	 * skips dealer selection.
	 */
	public void associatedDealerServiceAction(View view)
	{
		Dealer dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		if (dealer != null)
		{
			Intent intent = new Intent();
			intent.putExtra("dealer", dealer);
			launchActivity(ServiceActivity.class, intent);
		}
		else
			serviceAction(view);
	}

	/**
	 * Like the service variant, but the target is the hours activity configured in the services.
	 */
	public void associatedDealerHoursAction(View view)
	{
		Dealer dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		if (dealer != null)
		{
			Intent intent = new Intent();
			intent.putExtra("dealer", dealer);
			launchActivity(App.getServices().getHoursActivity(), intent);
		}
		else
			hoursAction(view);
	}

	/**
	 * Builds a maps directions request whose destination is "latitude,longitude", e.g. 40.7,-74.0,
	 * and lets the system choose an app for ACTION_VIEW. A dealer without a location only gets a
	 * toast.
	 */
	public void openDirections(Dealer dealer)
	{
		Location location = dealer.getLocation();
		if (location != null)
		{
			String uri = "http://maps.google.com/maps?daddr=" +
					location.getLatitude() + "," +
					location.getLongitude();
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri)));
		}
		else
		{
			Toast.makeText(this, "Dealer hasn't specified location", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With more than one dealer, opens the chooser and passes the target class in the "class"
	 * extra, leaving the final launch to the chooser. With exactly one, launches the target
	 * directly with that dealer in "dealer". With no dealers nothing happens.
	 */
	protected void launchWithDealer(Class activityClass)
	{
		if (App.getServices().getDealerRepository().getDealers().size() > 1)
		{
			Intent intent = new Intent();
			intent.putExtra("class", activityClass);
			launchActivity(App.getServices().getDealerChooserActivity(), intent);
		}
		else if (App.getServices().getDealerRepository().getDealers().size() == 1)
		{
			Dealer dealer = App.getServices().getDealerRepository().getDealers().get(0);

			Intent intent = new Intent();
			intent.putExtra("dealer", dealer);
			launchActivity(activityClass, intent);
		}
	}

	protected void showProgress(String message)
	{
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	protected void showLoadingProgress()
	{
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
	}

	/**
	 * Checking isShowing avoids dismissing a dialog that is not on screen, so this can be called
	 * freely after any request.
	 */
	protected void hideProgress()
	{
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Hides any progress first so the error is not stacked under it. Known exception types get
	 * fixed messages; any other uses its own message. A null or empty result, e.g. an exception
	 * with no message, becomes "Please try again later".
	 */
	protected void showError(Exception e)
	{
		hideProgress();
		String message = "";

		if (e instanceof UnknownHostException)
		{
			message = "No internet connection";
		}
		else if (e instanceof TimeoutException)
		{
			message = "Request has timed out";
		}
		else if (e instanceof JSONException)
		{
			message = "Webservice error. Please try again later";
		}
		else
		{
			message = e.getMessage();
		}

		if (message == null || message.length() == 0)
		{
			message = "Please try again later";
		}

		new AlertDialog.Builder(this).setTitle("Oops")
				.setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Removes the notification extra from this screen's intent so later reads of that intent no
	 * longer find it. It then opens the details activity chosen for the attachment's kind and
	 * passes the attachment under the same key.
	 */
	public void openPushNotification(Attachment attachment)
	{
		if (getIntent() != null)
			getIntent().removeExtra("push_notification_bundle_key");

		Intent intent = new Intent(this, App.getServices().getDetailsActivity(attachment.getKind()));
		intent.putExtra("push_notification_bundle_key", attachment);
		startActivity(intent);
	}

	/**
	 * Shows the attachment's label; "Show" opens the matching details screen and "Close" just
	 * dismisses.
	 */
	public void showPushNotification(final Attachment attachment)
	{
		String label = attachment.getLabel();

		new AlertDialog.Builder(this).setMessage(label).setPositiveButton("Show", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openPushNotification(attachment);
			}
		}).setNegativeButton("Close", null).create().show();
	}

	/**
	 * Returns true only after startActivity returns. It returns false when the package has no
	 * launch intent, e.g. the app is not installed, or when looking up or starting it throws.
	 */
	public static boolean launchPackage(Context context, String packageName)
	{
		boolean launchSuccess = false;
		PackageManager manager = context.getPackageManager();
		try
		{
			Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
			if (launchIntent != null)
			{
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(launchIntent);
				launchSuccess = true;
			}
		}
		catch (Exception ignored)
		{

		}
		return launchSuccess;
	}
}
