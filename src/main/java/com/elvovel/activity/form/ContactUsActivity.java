/*
 * Collects a contact request for either one vehicle or a dealer, depending on whether a Vehicle
 * arrived in the launching intent under "vehicle". onCreate binds the form and the inherited
 * result views. validateForm checks the checkbox choice and the personal fields. getLeadData
 * builds a lead JSON from repository templates. createSubmitTask picks the vehicle or the dealer
 * submit call on the API client. The vehicle field is set once in onCreate and steers all three
 * later methods.
 */
package com.elvovel.activity.form;

import bolts.Task;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.model.Vehicle;
import com.elvovel.util.AppUtils;
import com.elvovel.roaddealer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseFormActivity
{
	private EditText nameField;
	private EditText surnameField;
	private EditText fromField;
	private EditText phoneField;
	private EditText messageField;
	private CheckBox generalQuestionBox;
	private CheckBox emailCouponBox;
	private CheckBox callAsapBox;
	private CheckBox priceDropsBox;
	private CheckBox isAvailableBox;
	private String email;
	/**
	 * Null means a dealer-level contact; when set, the two vehicle-specific checkboxes are shown
	 * and the vehicle submit path is taken.
	 */
	private Vehicle vehicle = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);

		nameField = (EditText) findViewById(R.id.name);
		surnameField = (EditText) findViewById(R.id.surname);
		phoneField = (EditText) findViewById(R.id.phone);
		fromField = (EditText) findViewById(R.id.from);
		messageField = (EditText) findViewById(com.google.android.gms.R.id.text);
		callAsapBox = (CheckBox) findViewById(R.id.checkbox_call_asap);
		emailCouponBox = (CheckBox) findViewById(R.id.checkbox_email_coupon);
		generalQuestionBox = (CheckBox) findViewById(R.id.checkbox_general_question);
		priceDropsBox = (CheckBox)findViewById(R.id.checkbox_price_drops);
		isAvailableBox = (CheckBox)findViewById(R.id.checkbox_is_available);

		email = AppUtils.getIntentExtra(getIntent(), "email", null);
		vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);

		// The price-drop and availability boxes are made visible only for a vehicle inquiry;
		// otherwise they keep the visibility the layout declares.
		if (vehicle != null)
		{
			priceDropsBox.setVisibility(View.VISIBLE);
			isAvailableBox.setVisibility(View.VISIBLE);
		}

		// These fields are declared in BaseFormActivity and bound here after setContentView, since
		// findViewById searches the layout just set.
		formScroll = (ScrollView) findViewById(R.id.scroll_view);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
		successLayout = (LinearLayout) findViewById(R.id.success_view);
		resultTitle = (TextView) findViewById(R.id.no_results_title);
		resultText1 = (TextView) findViewById(R.id.no_results_text1);
		resultText2 = (TextView) findViewById(R.id.no_results_text2);
		resultButton = (Button) findViewById(R.id.no_results_button);

		// The success panel starts hidden, and its texts are filled now so it is ready to show
		// after a send.
		successLayout.setVisibility(View.GONE);

		resultTitle.setText(R.string.send_us_email_u);
		resultText1.setText(R.string.thank_you_your_email_has_been_sent_);
		resultText2.setText("");
		resultButton.setText(R.string.return_to_previous_page);
		// Finishing the activity returns the user to the screen that launched it.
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
		// Starts false, so the no-checkbox branch returns false without setting anything. The text
		// checks run in order and only the first failure is reported; for example, an empty first
		// name with a bad phone shows only the first-name toast.
		boolean validationResult = false;

		// A missing price-drop or availability box counts as satisfying the checkbox requirement
		if (generalQuestionBox.isChecked() || emailCouponBox.isChecked()
				|| callAsapBox.isChecked() || priceDropsBox == null || priceDropsBox.isChecked()
				|| isAvailableBox == null || isAvailableBox.isChecked())
		{
			validationResult = true;

			// Because of trim(), a name made only of spaces such as "   " has length 0 and is
			// rejected.
			if (nameField.getText().toString().trim().length() <= 0)
			{
				validationResult = false;
				showToast(getString(R.string.fill_first_name_field));
			}
			else if (surnameField.getText().toString().trim().length() <= 0)
			{
				validationResult = false;
				showToast(getString(R.string.fill_last_name_field));
			}
			else if (!AppUtils.isValidPhone(phoneField.getText().toString()))
			{
				validationResult = false;
				showToast(getString(R.string.fill_phone_field_correctly));
			}
			else if (!AppUtils.isValidEmail(fromField.getText().toString()))
			{
				validationResult = false;
				showToast(getString(R.string.input_valid_email));
			}
		}
		else
			showToast(getString(R.string.select_at_least_one_of_the_checkboxes));

		return validationResult;
	}

	@Override
	public JSONObject getLeadData()
	{
		// Starts from the contact form template and adds nested objects to it. On a JSONException
		// the stack trace is printed, and the object is returned with whatever keys were put
		// before the failure.
		JSONObject data = App.getServices().getDealerRepository().getContactUsForm().toJson();

		try
		{
			// Only the inner "VehicleObject" of the vehicle's JSON is copied, so the lead holds
			// that object directly rather than its wrapper.
			JSONObject vehicleData = vehicle != null ? vehicle.toJson() : null;

			if (vehicleData != null)
				data.put("VehicleObject", vehicleData.getJSONObject("VehicleObject"));

			JSONObject subData = App.getServices().getDealerRepository().getContactUsLead().toJson();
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
		Task<Boolean> task = null;

		// The vehicle path sends all five checkbox states, while the dealer path below sends only
		// the three general ones.
		if (vehicle != null)
			task = App.getServices().getApiClient().submitVehicleContactForm(this, vehicle.getVehicleUid(),
					"", generalQuestionBox.isChecked(), emailCouponBox.isChecked(), callAsapBox.isChecked(),
					priceDropsBox.isChecked(), isAvailableBox.isChecked(), nameField.getText().toString(),
					surnameField.getText().toString(), phoneField.getText().toString(), fromField.getText().toString(),
					messageField.getText().toString());
		else
		{
			// The dealer id is read from the "dealer_id" extra at submit time, with null as the
			// fallback passed to getIntentExtra.
			Integer dealerId = AppUtils.getIntentExtra(getIntent(), "dealer_id", null);

			task = App.getServices().getApiClient().submitDealerContactForm(this, dealerId, generalQuestionBox.isChecked(),
					emailCouponBox.isChecked(), callAsapBox.isChecked(), nameField.getText().toString(),
					surnameField.getText().toString(), phoneField.getText().toString(), fromField.getText().toString(),
					messageField.getText().toString());
		}

		return task;
	}
	
}
