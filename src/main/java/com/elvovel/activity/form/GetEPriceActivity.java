/*
 * Requests an e-price quote for one vehicle. onCreate reads the Vehicle from the "vehicle" intent
 * extra, shows its thumbnail and summary, and prefills the request text with the vehicle name. It
 * also prepares the inherited success panel with a two-line thank-you. validateForm checks email,
 * names and phone; getLeadData merges the repository's form and lead templates with the vehicle
 * data; and createSubmitTask sends vehicle and contact fields through submitEPriceForm.
 * getLeadData and createSubmitTask read vehicle without a null check, so the activity must be
 * started with that extra.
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

public class GetEPriceActivity extends BaseFormActivity
{
    private EditText ePriceTextField;
    private EditText fromEmailField;
    private EditText nameField;
    private EditText surnameField;
    private EditText phoneField;
    private ImageView vehicleImage;
    private ProgressBar loadingBar;
    private TextView yearModelText;
    private TextView priceText;
    private TextView stockNumberText;
    private TextView colorEngineText;
    private TextView transmissionMilesText;
    /**
     * Set once in onCreate from the intent; it drives the preview and is required by getLeadData
     * and createSubmitTask.
     */
    private Vehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eprice);

        vehicleImage = (ImageView) findViewById(com.google.android.gms.R.id.image);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        yearModelText = (TextView) findViewById(R.id.year_model);
        priceText = (TextView) findViewById(R.id.price);
        stockNumberText = (TextView) findViewById(R.id.stock_number);
        colorEngineText = (TextView) findViewById(R.id.color_engine);
        transmissionMilesText = (TextView) findViewById(R.id.transmission_miles);
        fromEmailField = (EditText) findViewById(R.id.from);
        nameField = (EditText) findViewById(R.id.name);
        surnameField = (EditText) findViewById(R.id.surname);
        phoneField = (EditText) findViewById(R.id.phone);
        ePriceTextField = (EditText) findViewById(R.id.eprice_text);

        vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);

        // All vehicle views and the prefilled request text are set only when a vehicle was passed.
        if (vehicle != null)
        {
            // The spinner is hidden in the load callback whether the image loaded or failed, since
            // onCompleted also runs with an exception.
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
            // Here the raw stock number is set, with no format pattern around it.
            stockNumberText.setText(vehicle.getStockNumber());
            colorEngineText.setText(vehicle.getEngineSummary());
            transmissionMilesText.setText(vehicle.getMileageText());

            // get_eprice_text is a format pattern filled with the vehicle display name passed
            // here; the user may edit the result before sending.
            ePriceTextField.setText(String.format(getString(R.string.get_eprice_text), vehicle.getDisplayName()));
        }

        formScroll = (ScrollView) findViewById(R.id.scroll_view);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
        successLayout = (LinearLayout) findViewById(R.id.success_view);
        resultTitle = (TextView) findViewById(R.id.no_results_title);
        resultText1 = (TextView) findViewById(R.id.no_results_text1);
        resultText2 = (TextView) findViewById(R.id.no_results_text2);
        resultButton = (Button) findViewById(R.id.no_results_button);

        // The success panel starts hidden, with its texts prepared now for display after a
        // successful request.
        successLayout.setVisibility(View.GONE);

        resultTitle.setText(R.string.get_e_price_u);
        resultText1.setText(R.string.thank_you_your_request_has_been_received_);
        // This panel fills the second line with a delivery note, unlike the other form screens,
        // which clear it.
        resultText2.setText(R.string.your_e_price_should_arrive_via_email_within_24_hours_);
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
        // Checks run in the order email, first name, last name, phone. For example, a valid email
        // with a blank surname shows only the last-name toast and returns false.
        boolean validationResult = false;

        if (!AppUtils.isValidEmail(fromEmailField.getText().toString()))
            showToast(getString(R.string.input_valid_email));
        else if (nameField.getText().toString().trim().length() <= 0)
            showToast(getString(R.string.fill_first_name_field));
        else if (surnameField.getText().toString().trim().length() <= 0)
            showToast(getString(R.string.fill_last_name_field));
        else if (!AppUtils.isValidPhone(phoneField.getText().toString()))
            showToast(getString(R.string.fill_phone_field_correctly));
        else
            validationResult = true;

        return validationResult;
    }

    @Override
    public JSONObject getLeadData()
    {
        // Uses the repository's getForm and getLead templates and copies the VehicleObject without
        // a null check. A JSONException prints the stack trace and returns data with the keys
        // added so far.
        JSONObject data = App.getServices().getDealerRepository().getForm().toJson();

        try
        {
            data.put("VehicleObject", vehicle.toJson().getJSONObject("VehicleObject"));

            JSONObject subData = App.getServices().getDealerRepository().getLead().toJson();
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
        // Arguments follow the API call's order: uid, SEO url, email, first name, last name,
        // phone, and then the request text as the user left it.
        return App.getServices().getApiClient().submitEPriceForm(this, vehicle.getVehicleUid(), vehicle.getSeoUrl(),
                fromEmailField.getText().toString(), nameField.getText().toString(), surnameField.getText().toString(),
                phoneField.getText().toString(), ePriceTextField.getText().toString());
    }
}
