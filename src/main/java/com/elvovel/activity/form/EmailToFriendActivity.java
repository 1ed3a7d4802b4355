/*
 * Lets a user email a vehicle's details to another address. onCreate reads the Vehicle from the
 * "vehicle" intent extra, fills a preview with thumbnail, name, price, stock number, engine and
 * mileage, pre-writes a message naming the vehicle and dealer, and binds the inherited success
 * views. validateForm checks both addresses, getLeadData builds the lead JSON, and
 * createSubmitTask sends the vehicle uid, SEO url, addresses and message through the API client.
 * getLeadData and createSubmitTask dereference vehicle directly, so they need the extra to have
 * been supplied.
 */
package com.elvovel.activity.form;

import bolts.Task;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.activity.App;
import com.elvovel.model.Vehicle;
import com.elvovel.util.AppUtils;
import com.elvovel.util.ImageSizer;
import com.elvovel.roaddealer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailToFriendActivity extends BaseFormActivity
{
	private EditText fromEmailField;
	private EditText messageField;
	private EditText toEmailField;
	private ImageView vehicleImage;
	private ProgressBar loadingBar;
	private TextView yearModelText;
	private TextView priceText;
	private TextView stockNumberText;
	private TextView colorEngineText;
	private TextView transmissionMilesText;
	private Vehicle vehicle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_to_friend);

		vehicleImage = (ImageView) findViewById(com.google.android.gms.R.id.image);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		yearModelText = (TextView) findViewById(R.id.year_model);
		priceText = (TextView) findViewById(R.id.price);
		stockNumberText = (TextView) findViewById(R.id.stock_number);
		colorEngineText = (TextView) findViewById(R.id.color_engine);
		transmissionMilesText = (TextView) findViewById(R.id.transmission_miles);
		toEmailField = (EditText) findViewById(R.id.to);
		fromEmailField = (EditText) findViewById(R.id.from);
		messageField = (EditText) findViewById(R.id.email_text);

		vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);

		// Without a vehicle, the preview views and the message stay as the layout defines them.
		if (vehicle != null)
		{
			// The spinner is shown before the load starts and hidden in the callback whether or
			// not the load failed, since Ion calls onCompleted with the exception on error too.
			loadingBar.setVisibility(View.VISIBLE);
			// Load the vehicle thumbnail and hide the spinner once loading completes
			Ion.with(this).load(
					ImageSizer.resizeImageUrl(vehicle.getMainImageUrl(), 160f, 120f)).withBitmap()
					.placeholder(R.drawable.no_photo).intoImageView(vehicleImage).setCallback(new FutureCallback<ImageView>()
					{
						@Override
						public void onCompleted(Exception e, ImageView view)
						{
							loadingBar.setVisibility(View.GONE);
						}
					});
			yearModelText.setText(vehicle.getDisplayName());
			priceText.setText(vehicle.getPriceText());
			// The stock_ string is a format pattern that the stock number is substituted into.
			stockNumberText.setText(String.format(getString(R.string.stock_), vehicle.getStockNumber()));
			colorEngineText.setText(vehicle.getEngineSummary());
			transmissionMilesText.setText(vehicle.getMileageText());

			// The template receives the vehicle display name first and the dealer name second, so
			// its placeholders must follow that order.
			String emailText = String.format(getString(R.string.email_to_friend_text), vehicle.getDisplayName(),
					App.getServices().getDealerRepository().getDealerName());

			messageField.setText(emailText);
		}

		formScroll = (ScrollView) findViewById(R.id.scroll_view);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
		successLayout = (LinearLayout) findViewById(R.id.success_view);
		resultTitle = (TextView) findViewById(R.id.no_results_title);
		resultText1 = (TextView) findViewById(R.id.no_results_text1);
		resultText2 = (TextView) findViewById(R.id.no_results_text2);
		resultButton = (Button) findViewById(R.id.no_results_button);

		// The success panel stays hidden until a send succeeds; its title and thank-you text are
		// set in advance.
		successLayout.setVisibility(View.GONE);

		resultTitle.setText(R.string.email_a_friend_u);
		resultText1.setText(R.string.thank_you_your_email_has_been_sent_);
		resultText2.setText("");
		resultButton.setText(R.string.return_to_previous_page);
		resultButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public boolean validateForm()
	{
		// The to address is checked before the from address, and only the first invalid one is
		// reported; true is returned only when both pass.
		boolean validationResult = false;

		if (!AppUtils.isValidEmail(toEmailField.getText().toString()))
			showToast(getString(R.string.input_valid_to_email));
		else if (!AppUtils.isValidEmail(fromEmailField.getText().toString()))
			showToast(getString(R.string.input_valid_from_email));
		else
			validationResult = true;

		return validationResult;
	}

	@Override
	public JSONObject getLeadData()
	{
		// The email-to-friend template gets the inner VehicleObject and the lead's inner
		// LeadObject. On a JSONException the trace is printed and the partly built object is
		// returned.
		JSONObject data = App.getServices().getDealerRepository().getEmailToFriendForm().toJson();

		try
		{
			data.put("VehicleObject", vehicle.toJson().getJSONObject("VehicleObject"));

			JSONObject subData = App.getServices().getDealerRepository().getEmailToFriendLead().toJson();
			data.put("LeadObject", subData.getJSONObject("LeadObject"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return data;
	}

	@Override
	public Task<Boolean> createSubmitTask()
	{
		// Field texts are read at submit time, so any edits made after onCreate, including to the
		// prefilled message, are what get sent.
		return App.getServices().getApiClient().submitEmailToFriendForm(this, vehicle.getVehicleUid(), vehicle.getSeoUrl(),
				toEmailField.getText().toString(), fromEmailField.getText().toString(), messageField.getText().toString());
	}
}
