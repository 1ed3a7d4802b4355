/*
 * Turns a vehicle identification number, typed or scanned, into a list of matching styles, and a
 * tapped style into an inquiry for the purchase form. decodeAction sends the trimmed input to
 * getStyleIds and fills resultsList through a new StyleIdAdapter. Tapping a row fetches that style
 * with getStyleInfo, stores the input's VIN on the returned Inquiry and opens BuyFigureActivity
 * with it. vinScanAction starts the scanner, and onActivityResult fills the input with the scanned
 * text and decodes it.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.activity.form.BuyFigureActivity;
import com.elvovel.model.Choice;
import com.elvovel.model.Inquiry;
import com.elvovel.roaddealer.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VinDecodeActivity extends BaseActivity {
	EditText vinInput;
    View resultsContainer;
    TextView titleView;
    ListView resultsList;
    
	String getVinText() {
		return vinInput.getText().toString().trim();
	}
	
	void setVin(String vin) {
		vinInput.setText(vin);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vin_decode);
		
		vinInput = (EditText) findViewById(R.id.edit_text);
        titleView = (TextView) findViewById(com.google.android.gms.R.id.title);
        resultsList = (ListView) findViewById(R.id.listView);
        resultsContainer = findViewById(R.id.listingContainer);
      
        vinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the layout's custom decode action or Done hides the keyboard and decodes;
				// returning true consumes the action, and any other action falls through to
				// default handling.
				if (actionId == getResources().getInteger(R.integer.action_decode) ||
					actionId == EditorInfo.IME_ACTION_DONE) {
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(vinInput.getWindowToken(), 0);
					decodeAction(null);
					
					return true;
	            }
				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult yields null for results that did not come from the scanner, and
		// those go to the superclass; null contents mean the scan was cancelled.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			if (scanResult.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			} else {
				String vin = scanResult.getContents();
				// an 18-character scan carries one extra character: drop a leading "I", otherwise the last one
				if(vin.length() == 18){		
					if(vin.startsWith("I")){
						vin = vin.substring(1);
				    } else {
				       vin = vin.substring(0, 17);
				    }
				}
				setVin(vin);
				decodeAction(null);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void vinScanAction(View view) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		// Restricts the scanner to Code 39 barcodes; the scanned text arrives in onActivityResult.
		integrator.initiateScan(Collections.singleton("CODE_39"));
	}
	
	/**
	 * Does nothing for a blank VIN. The view argument is unused, so other code calls this with
	 * null.
	 */
	public void decodeAction(View view) {
		final String vin = getVinText();
		if (!TextUtils.isEmpty(vin)) {
			showLoadingProgress();
			
			App.getServices().getApiClient().getStyleIds(this, vin).continueWith(new Continuation<Map<String, Object>, Object>() {
				
				@Override
				public Object then(Task<Map<String, Object>> result) {
					if (result.isFaulted()) {
						showError(result.getError());
					} else {
						// An empty item list hides the results and shows a toast; otherwise the
						// title and a new adapter replace whatever an earlier decode showed.
						hideProgress();
						Map<String, Object> resultsResponse = result.getResult();						
						List<Choice> resultsList = (List<Choice>) resultsResponse.get("items");
						
						if (resultsList.size() == 0) {
							Toast.makeText(VinDecodeActivity.this, "There's no results for vin " + vin , Toast.LENGTH_SHORT).show();
							resultsContainer.setVisibility(View.GONE);
						} else {
							resultsContainer.setVisibility(View.VISIBLE);
							titleView.setText((String)resultsResponse.get("title"));
							
							StyleIdAdapter listingAdapter = new StyleIdAdapter(VinDecodeActivity.this, R.layout.style_id_list_item, resultsList);
							VinDecodeActivity.this.resultsList.setAdapter(listingAdapter);
							
						}
					}
					return null;
				}
			});
		}
	}
	
	/**
	 * Lists each Choice by its title in the given layout, which must contain a TextView with id
	 * textView.
	 */
	class StyleIdAdapter extends ArrayAdapter<Choice> {
		private List<Choice> items;
		private int layoutResId;
		
		public StyleIdAdapter(Context context, int textViewResourceId, List<Choice> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			layoutResId= textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			
			// A row is inflated only once; after that, the holder cached in its tag is reused.
			if (view == null) {
				holder = new ViewHolder();
				
				view = getLayoutInflater().inflate(layoutResId, null);
				
				holder.label = (TextView) view.findViewById(R.id.textView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final Choice choice = items.get(position);
			
			holder.label.setText(choice.getTitle());
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fetches the style by choice id. The VIN put on the inquiry is read from the
					// input at tap time, so it reflects any edit made after decoding.
					App.getServices().getApiClient().getStyleInfo(VinDecodeActivity.this, choice.getId()).continueWith(new Continuation<Inquiry, Object>() {
						@Override
						public Object then(Task<Inquiry> result) {
							if (result.isFaulted()) {
								showError(result.getError());
							} else {
								Inquiry vehicleInquiry = result.getResult();
								vehicleInquiry.setVin(getVinText());
								
								Intent intent = new Intent();
								intent.putExtra("buyFigure", vehicleInquiry);
								launchActivity(BuyFigureActivity.class, intent);
							}
							return null;
						}
					});
				}
			});
			
			return view;
		}
		
		class ViewHolder {
			TextView label;
		}
	}
}
