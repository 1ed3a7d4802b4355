/*
 * Shows the service request form, checks it and supplies the lead JSON and the submit task through
 * BaseFormActivity's overrides. onCreate binds the input fields and fills the inherited scroll,
 * buttons and success views from this layout. The dealer read from the intent decides which dealer
 * id and email the request goes to.
 */
package com.elvovel.activity.form;

import bolts.Task;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.model.Dealer;
import com.elvovel.model.Department;
import com.elvovel.util.AppUtils;
import com.elvovel.roaddealer.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service request form for the "dealer" extra, sent as the service lead to the dealer's service
 * department (or to the dealer when it has none).
 */
public class ServiceActivity extends BaseFormActivity
{
	private EditText nameField;
	private EditText surnameField;
	private EditText fromField;
	private EditText phoneField;
	private EditText vehicleField;
	private EditText messageField;
	/**
	 * Null when the intent carries no "dealer" extra; each use below checks for that.
	 */
	private Dealer dealer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);

		nameField = (EditText) findViewById(R.id.name);
		surnameField = (EditText) findViewById(R.id.surname);
		phoneField = (EditText) findViewById(R.id.phone);
		fromField = (EditText) findViewById(R.id.from);
		vehicleField = (EditText) findViewById(R.id.vehicle);
		messageField = (EditText) findViewById(R.id.message);

		// Without a dealer the title keeps the layout's text, and the request is sent without a
		// dealer id or email.
		dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		if (dealer != null)
			((TextView) findViewById(R.id.dealer_title)).setText(dealer.getName());

		// These fields are inherited from BaseFormActivity and are filled from this screen's
		// layout.
		formScroll = (ScrollView) findViewById(R.id.scroll_view);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
		successLayout = (LinearLayout) findViewById(R.id.success_view);
		resultTitle = (TextView) findViewById(R.id.no_results_title);
		resultText1 = (TextView) findViewById(R.id.no_results_text1);
		resultText2 = (TextView) findViewById(R.id.no_results_text2);
		resultButton = (Button) findViewById(R.id.no_results_button);

		// The success view starts hidden, and its texts are set now so it is ready before any
		// submit.
		successLayout.setVisibility(View.GONE);

		resultTitle.setText(R.string.service_u);
		resultText1.setText(R.string.thank_you_your_request_has_been_received_);
		resultText2.setText("");
		resultButton.setText(R.string.return_to_previous_page);
		resultButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The only action on the success view is to close this screen and return to the
				// previous one.
				finish();
			}
		});
	}

	/**
	 * Checks first name, last name, phone, email and the request text in screen order; only the
	 * first failure shows its toast.
	 */
	@Override
	public boolean validateForm()
	{
		// Names and message are trimmed, so input made only of spaces fails. Phone and email go
		// untrimmed to the AppUtils checks. The vehicle field is optional and is not checked.
		if (nameField.getText().toString().trim().length() <= 0)
			showToast(getString(R.string.fill_first_name_field));
		else if (surnameField.getText().toString().trim().length() <= 0)
			showToast(getString(R.string.fill_last_name_field));
		else if (!AppUtils.isValidPhone(phoneField.getText().toString()))
			showToast(getString(R.string.fill_phone_field_correctly));
		else if (!AppUtils.isValidEmail(fromField.getText().toString()))
			showToast(getString(R.string.input_valid_email));
		else if (messageField.getText().toString().trim().length() <= 0)
			showToast(getString(R.string.describe_the_service_you_need));
		else
			return true;
		// Reached only after one toast has been shown.
		return false;
	}

	@Override
	public JSONObject getLeadData()
	{
		// Starts from the service Form's JSON, adds "DealerObject" only when a dealer is set, and
		// then adds the service Lead's "LeadObject".
		JSONObject data = App.getServices().getDealerRepository().getServiceForm().toJson();
		try
		{
			if (dealer != null)
				data.put("DealerObject", dealer.toJson().getJSONObject("DealerObject"));
			data.put("LeadObject", App.getServices().getDealerRepository().getServiceLead().toJson().getJSONObject("LeadObject"));
		}
		catch (JSONException e)
		{
			// A JSONException leaves the keys that were put before it, so a partial object is
			// still returned.
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public Task<Boolean> createSubmitTask()
	{
		// The request goes to the dealer's service department email if it has one. A dealer
		// without a service department uses the dealer's own email. With no dealer, both the id
		// and the email are null.
		Department department = dealer != null ? dealer.getServiceDepartment() : null;
		String departmentEmail = department != null ? department.getEmail() : dealer != null ? dealer.getEmail() : null;

		return App.getServices().getApiClient().submitServiceForm(this, dealer != null ? dealer.getDealerId() : null,
				departmentEmail, nameField.getText().toString(), surnameField.getText().toString(),
				phoneField.getText().toString(), fromField.getText().toString(), vehicleField.getText().toString(),
				messageField.getText().toString());
	}
}
