/*
 * Shared base for lead forms. Subclasses bind the form, button and success views and supply
 * validation, the submit task and the lead data. On each resume the lead data, minus its
 * LeadObject entry, is sent as a form view event. submitAction validates the form, runs the
 * subclass's submit task and routes the outcome into onSubmitResult. A true result logs a submit
 * event and swaps the form and buttons for the success layout; false logs an error event and shows
 * a failure toast.
 */
package com.elvovel.activity.form;

import bolts.Task;
import bolts.Continuation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.roaddealer.R;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONObject;

public abstract class BaseFormActivity extends BaseActivity {
	protected ScrollView formScroll;
	protected LinearLayout buttonsLayout;
	protected LinearLayout successLayout;
	protected TextView resultTitle;
	protected TextView resultText1;
	protected TextView resultText2;
	protected Button resultButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JSONObject leadData = getLeadData();
		// The view event and the error event strip LeadObject from their label, while the submit
		// event sends getLeadData unmodified.
		leadData.remove("LeadObject");
		App.getServices().getTracker().send(new HitBuilders.EventBuilder()
		.setCategory("Form")
		.setAction("View")
		.setLabel(leadData.toString())
		.build());
	}

	public abstract boolean validateForm();

	// Event Listeners
	public void submitAction(View w) {
		if(validateForm()) {
			showLoadingProgress();
			Task<Boolean> resultAsync = createSubmitTask();
			resultAsync.continueWith(new Continuation<Boolean, Object>() {
				@Override
				public Object then(Task<Boolean> result) {
					if(result.isFaulted()) {
						showError(result.getError());
						// A faulted task is reported and also treated as a failed submit, so the
						// error event and the failure toast follow the error display.
						onSubmitResult(false);
					} else {
						onSubmitResult(result.getResult());
						hideProgress();
					}
					return null;
				}
			});
		}
	}

	public void cancelAction(View w) {
		finish();
	}

	public void onSubmitResult(Boolean result) {
		// A null result, which a task completing with no value would give, changes nothing and
		// logs nothing.
		if(result != null) {
			if(result) {
				App.getServices().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Form")
				.setAction("Submit")
				.setLabel(getLeadData().toString())
				.build());
				formScroll.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.VISIBLE);
			} else {
				JSONObject leadData = getLeadData();
				leadData.remove("LeadObject");
				App.getServices().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Form")
				.setAction("Error")
				.setLabel(leadData.toString())
				.build());
				showToast(getString(R.string.form_submit_failure));
			}
		}
	}

	// Abstract methods
	public abstract Task<Boolean> createSubmitTask();
	public abstract JSONObject getLeadData();

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
