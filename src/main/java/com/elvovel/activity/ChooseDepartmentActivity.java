/*
 * Shows one dealer's contact card from the "dealer" extra: name, two-line address, main phone and
 * email. Below that, each department gets a name header with optional phone and email rows. Phone
 * buttons go through callPhone, and email buttons open ContactUsActivity with the address and the
 * dealer's id. Nothing is filled in when the extra is missing.
 */
package com.elvovel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.activity.form.ContactUsActivity;
import com.elvovel.model.Dealer;
import com.elvovel.model.Department;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.ArrayList;

public class ChooseDepartmentActivity extends BaseActivity {

	private TextView nameView;
	private TextView addressView;
	private Button phoneButton;
	private Button emailButton;

	/**
	 * EmailClickListener reads this on each click to get the dealer id. It is non-null whenever a
	 * listener exists, since listeners are created only inside the null check.
	 */
	private Dealer dealer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_department);

		nameView = (TextView) findViewById(R.id.mo_name);
		addressView = (TextView) findViewById(R.id.mo_address);
		phoneButton = (Button) findViewById(R.id.mo_phone);
		LinearLayout emailLayout = (LinearLayout) findViewById(R.id.mo_email_layout);
		emailButton = (Button) emailLayout.findViewById(R.id.email);

		dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);

		if (dealer != null) {
			nameView.setText(dealer.getName());
			// The street line comes first, then the full address on a second line.
			addressView.setText(dealer.getAddress() + "\n"
					+ dealer.getFullAddress());

			phoneButton.setText(String.format(
					getString(R.string.main_office_), dealer.getMainPhone()));
			phoneButton.setOnClickListener(new PhoneClickListener(dealer
					.getMainPhone()));
			emailButton.setOnClickListener(new EmailClickListener(dealer
					.getEmail()));

			LinearLayout deptContacts = (LinearLayout) findViewById(R.id.department_contacts);
			ArrayList<Department> departments = dealer.getDepartments();

			if (departments != null) {
				for (int i = 0; i < departments.size(); i++) {
					Department dept = departments.get(i);
					LinearLayout deptLayout = (LinearLayout) View.inflate(this,
							R.layout.department_name, null);
					TextView departmentName = (TextView) deptLayout
							.findViewById(R.id.name);
					// The inflated layout serves only as a template. The name view must leave that
					// parent before it can join deptContacts, since a view that already has a
					// parent cannot be added to another.
					deptLayout.removeView(departmentName);
					deptContacts.addView(departmentName);
					departmentName.setText(dept.getName().toUpperCase());

					// A phone row is added only when the number is non-null and non-empty; the
					// same rule gates the email row below.
					if (dept.getMainPhone() != null
							&& !dept.getMainPhone().equals("")) {
						LinearLayout deptPhoneView = (LinearLayout) View
								.inflate(this, R.layout.department_phone, null);
						LinearLayout deptPhoneLayout = (LinearLayout) deptPhoneView
								.findViewById(R.id.phone_layout);
						deptPhoneView.removeView(deptPhoneLayout);
						deptContacts.addView(deptPhoneLayout);
						Button departmentPhone = (Button) deptPhoneLayout
								.findViewById(R.id.phone);

						// The button text joins the department name and its number with a space.
						departmentPhone.setText(dept.getName() + " "
								+ dept.getMainPhone());
						departmentPhone
								.setOnClickListener(new PhoneClickListener(dept
										.getMainPhone()));
					}

					if (dept.getEmail() != null && !dept.getEmail().equals("")) {
						LinearLayout deptEmailView = (LinearLayout) View
								.inflate(this, R.layout.department_email, null);
						LinearLayout deptEmailLayout = (LinearLayout) deptEmailView
								.findViewById(R.id.email_layout);
						deptEmailView.removeView(deptEmailLayout);
						deptContacts.addView(deptEmailLayout);
						Button departmentEmail = (Button) deptEmailLayout
								.findViewById(R.id.email);
						departmentEmail
								.setText(String.format(getString(R.string.email_),
										dept.getName()));
						departmentEmail
								.setOnClickListener(new EmailClickListener(dept
										.getEmail()));
					}

				}
			}

		}
	}

	/**
	 * Each instance holds one email address and reads the dealer id from the activity's dealer
	 * field at click time.
	 */
	private class EmailClickListener implements View.OnClickListener {

		private String email;

		private EmailClickListener(String email) {
			this.email = email;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra("email", email);
			intent.putExtra("dealer_id", dealer.getDealerId());
			launchActivity(ContactUsActivity.class, intent);
		}
	}

	/**
	 * Holds one number and hands it to callPhone when tapped.
	 */
	private class PhoneClickListener implements View.OnClickListener {

		private String phone;

		private PhoneClickListener(String phone) {
			this.phone = phone;
		}

		@Override
		public void onClick(View view) {
			callPhone(phone);
		}
	}
}
