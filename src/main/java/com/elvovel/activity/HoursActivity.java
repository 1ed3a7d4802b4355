/*
 * Lists a dealer's opening hours, one name heading and one week of hours per department, or shows
 * an hours-unavailable message instead. The dealer comes from the "dealer" intent extra. Each
 * department's views are inflated from two templates, detached from them and added to the
 * department_hours container. getDayHours fills each day's text.
 */
package com.elvovel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.model.Department;
import com.elvovel.model.Dealer;
import com.elvovel.model.OpeningHours;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.ArrayList;

public class HoursActivity extends BaseActivity {
	private Dealer dealer;
	
	private LinearLayout emptyLayout;
	private TextView titleText;
	private TextView firstText;
	private TextView secondText;
	private Button button;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hours);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.department_hours);
		
		emptyLayout = (LinearLayout) findViewById(R.id.layout_hours_empty);
		titleText = (TextView) findViewById(R.id.no_results_title);
		firstText = (TextView) findViewById(R.id.no_results_text1);
		secondText = (TextView) findViewById(R.id.no_results_text2);
		button = (Button) findViewById(R.id.no_results_button);
		
		// Sets up the empty-state views once: the button and second line are hidden and the texts
		// give the hours-unavailable message, which appears only if loaded stays false.
		button.setVisibility(View.GONE);
		secondText.setVisibility(View.GONE);
		
		firstText.setText(R.string.store_hours_currently_unavailable_);
		titleText.setText(R.string.store_hours_u);
		
		dealer = AppUtils.getIntentExtra(getIntent(), "dealer", null);
		boolean loaded = false;
		if (dealer != null) {
			ArrayList<Department> departments = dealer.getDepartments();
			if (departments != null) {
				// Stays false for a null dealer, a null department list or an empty one, and each
				// of these leads to the empty state.
				loaded = departments.size() > 0;
				for (int i = 0; i < departments.size(); i++) {
					LinearLayout nameRow = (LinearLayout) View.inflate(this, R.layout.department_name, null);
					TextView text = (TextView) nameRow.findViewById(R.id.name);
					// Views are detached from their template parents because Android refuses to
					// add a view that already has a parent to another layout.
					nameRow.removeView(text);
					
					LinearLayout hoursRow = (LinearLayout) View.inflate(this, R.layout.department_hours, null);
					LinearLayout hours = (LinearLayout) hoursRow.findViewById(R.id.hours);
					hoursRow.removeView(hours);
					
					layout.addView(text);
					layout.addView(hours);
					
					Department department = departments.get(i);
					
					text.setText(department.getName().toUpperCase());
					
					TextView monday = (TextView) hours.findViewById(R.id.monday);
					// Day codes run from 1 for Monday to 7 for Sunday and are matched against
					// OpeningHours.getDay().
					monday.setText(getDayHours(department, 1));
					
					TextView tuesday = (TextView) hours.findViewById(R.id.tuesday);
					tuesday.setText(getDayHours(department, 2));
					
					TextView wednesday = (TextView) hours.findViewById(R.id.wednesday);
					wednesday.setText(getDayHours(department, 3));
					
					TextView thursday = (TextView) hours.findViewById(R.id.thursday);
					thursday.setText(getDayHours(department, 4));
					
					TextView friday = (TextView) hours.findViewById(R.id.friday);
					friday.setText(getDayHours(department, 5));
					
					TextView saturday = (TextView) hours.findViewById(R.id.saturday);
					saturday.setText(getDayHours(department, 6));
					
					TextView sunday = (TextView) hours.findViewById(R.id.sunday);
					sunday.setText(getDayHours(department, 7));
				}
			}
		}
		
		if (loaded) {
			emptyLayout.setVisibility(View.GONE);
		}
		else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private String getDayHours(Department department, int dayCode) {
		// Defaults to the closed text, and the first entry for the day wins because of the break;
		// a department with entries only for days 1 to 5 shows closed on Saturday and Sunday.
		String hours = getString(R.string.closed);
		for (OpeningHours workingHours : department.getWorkingHours()) {
			if (workingHours.getDay() == dayCode) {
				// Both times are converted with toTime12 and joined into one range, opening time
				// first.
				hours = AppUtils.toTime12(workingHours.getOpenTime()) + " - " + AppUtils.toTime12(workingHours.getCloseTime());
				break;
			}
		}
		return hours;
	}
}
