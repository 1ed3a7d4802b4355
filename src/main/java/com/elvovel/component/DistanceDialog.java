package com.elvovel.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a minimum and a maximum out of the given values, with "No Min" and "No Max"
 * for no bound. The listener gets the chosen values as given (or the two words) on OK, and
 * onCancel otherwise. Price values are shown as dollars.
 */
public class DistanceDialog extends AlertDialog
{
	public static final String NO_MIN = "No Min";
	public static final String NO_MAX = "No Max";

	public interface DistanceListener
	{
		void onDistanceSelected(String min, String max);

		void onCancel();
	}

	/**
	 * The min list starts with NO_MIN and the max list ends with NO_MAX, so each holds
	 * values.length + 1 items. Example: values {"10", "20"} give min [No Min, 10, 20] and max [10,
	 * 20, No Max].
	 */
	private final List<String> minValues = new ArrayList<String>();
	private final List<String> maxValues = new ArrayList<String>();
	private final Spinner minSpinner;
	private final Spinner maxSpinner;
	private DistanceListener distanceListener;

	public DistanceDialog(Context context, String[] values, String min, String max, boolean prices)
	{
		super(context);
		minValues.add(NO_MIN);
		for (String value : values)
		{
			minValues.add(value);
			maxValues.add(value);
		}
		maxValues.add(NO_MAX);

		View view = View.inflate(context, R.layout.distance_dialog, null);
		minSpinner = (Spinner) view.findViewById(R.id.min);
		maxSpinner = (Spinner) view.findViewById(R.id.max);
		minSpinner.setAdapter(adapter(context, minValues, prices));
		maxSpinner.setAdapter(adapter(context, maxValues, prices));
		// A bound that is not among the values (or none) starts at "No Min"/"No Max".
		minSpinner.setSelection(Math.max(0, minValues.indexOf(min)));
		maxSpinner.setSelection(maxValues.contains(max) ? maxValues.indexOf(max) : maxValues.size() - 1);
		setView(view);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Positions index the same lists the adapters were built from, so the listener
				// gets the raw value, not the dollar label.
				if (distanceListener != null)
					distanceListener.onDistanceSelected(minValues.get(minSpinner.getSelectedItemPosition()),
							maxValues.get(maxSpinner.getSelectedItemPosition()));
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// This goes through cancel(), so the cancel listener runs here just as it does for
				// back or a tap outside.
				cancel();
			}
		});
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (distanceListener != null)
					distanceListener.onCancel();
			}
		});
	}

	public void setDistanceListener(DistanceListener distanceListener)
	{
		this.distanceListener = distanceListener;
	}

	private static ArrayAdapter<String> adapter(Context context, List<String> values, boolean prices)
	{
		List<String> labels = new ArrayList<String>();
		for (String value : values)
		{
			// Only values made of digits get a dollar label when prices is set. "25000" is shown
			// as "$" followed by formatNumber(25000). "No Min" and "No Max" stay as words.
			boolean number = prices && value.matches("\\d+");
			labels.add(number ? "$" + AppUtils.formatNumber(Integer.parseInt(value)) : value);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
