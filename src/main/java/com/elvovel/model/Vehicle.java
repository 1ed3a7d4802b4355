/*
 * Vehicle listing parsed from server JSON, with precomputed monthly payment strings and helpers
 * that format it for display. fromJson reads most fields by passing both a tmpfield_-prefixed key
 * and a plain key to the JsonKeyReader getters. It keeps equipment only when it is a string,
 * computes three payments through PaymentCalculator, and builds the nested dealer with a class
 * supplied by App.getServices(). The display helpers join only the non-empty parts, and toJson
 * writes back a subset of the fields.
 */
package com.elvovel.model;

import android.text.TextUtils;

import com.elvovel.activity.App;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle extends JsonKeyReader implements JsonParser, Serializable {
    private String vehicleUid;
    private String stockNumber;
    private String year;
    private String make;
    private String model;
    private String trim;
    private String bodyType;
    private String transmission;
    private String transmissionDescription;
    private String engineCylinders;
    private String engineAspirationType;
    private String equipment;
    private int epaCity;
    private int epaHighway;
    private int miles;
    private int finalPrice;
    private String mainImageUrl;
    private List<String> imagesMedium;
    private List<String> images;
    private String exteriorColor;
    private String interiorColor;
    /**
     * Compared with 1 in getMileageText, where mileage is shown only when the value is not 1.
     */
    private int newUsed;
    private String vin;
    /**
     * Monthly payment strings, each prefixed with a space, for down payments of 0, 1000 and 2000.
     */
    private String payment0;
    private String payment1000;
    private String payment2000;
    private int garageOwners;
    private String doors;
    private Dealer dealer;
    /**
     * Read from the StandardBody key, separately from bodyType.
     */
    private String standardBody;

    private String seoUrl;

    /**
     * Not read from JSON. It is set only through setFlagged and is serialized with the rest of the
     * object.
     */
    private boolean flagged;

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public Vehicle fromJson(JSONObject json) {
        vehicleUid = getFirstString(json, "VUID");
        // Both keys go to getFirstString, and JsonKeyReader decides which one wins.
        stockNumber = getFirstString(json, "tmpfield_StockNumber", "StockNumber");
        year = getFirstString(json, "tmpfield_year", "Year");
        make = getFirstString(json, "tmpfield_make", "Make");
        model = getFirstString(json, "tmpfield_model", "Model");
        trim = getFirstString(json, "tmpfield_trim", "Trim");
        bodyType = getFirstString(json, "tmpfield_standardbody", "Body");
        transmission = getFirstString(json, "tmpfield_Transmission", "Transmission");
        transmissionDescription = getFirstString(json, "tmpfield_EngineDescription", "TransmissionDescription");
        engineCylinders = getFirstString(json, "tmpfield_EngineCylinders", "EngineCylinders");
        engineAspirationType = getFirstString(json, "tmpfield_EngineAspirationType", "EngineAspirationType");
        // Assigning to an int unboxes getFirstInteger's Integer, so these keys need a non-null
        // result.
        epaCity = getFirstInteger(json, "tmpfield_epacity", "EPACity");
        epaHighway = getFirstInteger(json, "tmpfield_epahighway", "EPAHighway");
        miles = getFirstInteger(json, "tmpfield_miles", "Miles");
        finalPrice = getFirstInteger(json, "tmpfield_Final_Price", "Final_Price");
        mainImageUrl = getFirstString(json, "tmpfield_main_image_url", "main_image_url");
        // The medium and full image lists come from their own arrays, with no tmpfield_
        // alternatives.
        imagesMedium = JsonParser.toStringList(getFirstJsonArray(json, "images_medium"));
        images = JsonParser.toStringList(getFirstJsonArray(json, "images"));
        exteriorColor = getFirstString(json, "tmpfield_ExteriorColor", "ExteriorColor");
        interiorColor = getFirstString(json, "tmpfield_InteriorColor", "InteriorColor");
        standardBody = getFirstString(json, "StandardBody");

        newUsed = getFirstInteger(json, "tmpfield_newUsed", "NewUsed");
        vin = getFirstString(json, "VIN");

        seoUrl = getFirstString(json, "seo_url");

        // isNull is true for a missing key as well as a JSON null, so get never sees an absent
        // key. A number or an object here sets equipment to null.
        if (!json.isNull("equipment")) {
            try {
                Object equipmentObj = json.get("equipment");
                if (equipmentObj instanceof String)
                    equipment = (String) equipmentObj;
                else
                    equipment = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must run after finalPrice is read, since every payment uses it. The terms are fixed at 8
        // percent tax, 8 percent rate, 72 months and no trade-in.
        String[] paymentsTmp = new String[3];
        for (int k = 0; k < 3; k++) {
            int pay = PaymentCalculator.getInstance().calculatePayment(finalPrice, 8, k * 1000, 0, 72, 8);
            // A zero or negative result, as for a price of 0 or a down payment above the taxed
            // price, is shown as " 0". Price 20000 with no down payment gives " 378".
            paymentsTmp[k] = (pay > 0) ? " " + pay : " 0";
        }
        payment0 = paymentsTmp[0];
        payment1000 = paymentsTmp[1];
        payment2000 = paymentsTmp[2];

        doors = getFirstString(json, "Doors");
        // Also unboxed into an int, with the same non-null requirement.
        garageOwners = getFirstInteger(json, "AmountOfGarageOwners");

        if (json.has("Dealer")) {
            JSONObject dealerObject = getFirstJsonObject(json, "Dealer");
            if (dealerObject != null) {
                Dealer newDealer = null;
                try {
                    // Instantiates whatever class the services report, so a Dealer subclass can be
                    // parsed here; that class needs an accessible no-argument constructor.
                    newDealer = (Dealer) App.getServices().getDealerClass().newInstance();
                } catch (Throwable e) {
                }
                // Any failure to create the dealer was swallowed above, and in that case dealer
                // keeps its previous value.
                if (newDealer != null) {
                    dealer = newDealer.fromJson(dealerObject);
                }
            }
        }

        return this;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getSeoUrl() {
        return seoUrl;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getPayment0() {
        return payment0;
    }

    public String getPayment1000() {
        return payment1000;
    }

    public String getPayment2000() {
        return payment2000;
    }

    public String getVin() {
        return vin;
    }

    public String getVehicleUid() {
        return vehicleUid;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public String getYear() {
        return year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getTrim() {
        return trim;
    }

    public String getBodyType() {
        return bodyType;
    }

    public String getTransmission() {
        return transmission;
    }

    public String getTransmissionDescription() {
        return transmissionDescription;
    }

    public String getEngineCylinders() {
        return engineCylinders;
    }

    public String getEngineAspirationType() {
        return engineAspirationType;
    }

    public String getEquipment() {
        return equipment;
    }

    public int getEpaCity() {
        return epaCity;
    }

    public int getEpaHighway() {
        return epaHighway;
    }

    public int getMiles() {
        return miles;
    }

    public int getFinalPrice() {
        return finalPrice;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public List<String> getImagesMedium() {
        return imagesMedium;
    }

    public List<String> getImages() {
        return images;
    }

    public String getExteriorColor() {
        return exteriorColor;
    }

    public String getInteriorColor() {
        return interiorColor;
    }

    public int getNewUsed() {
        return newUsed;
    }

    public int getGarageOwners() {
        return garageOwners;
    }

    public Dealer getDealer() {
        return dealer;
    }

    /**
     * Joins year, make, model and trim with spaces and skips empty ones. Year "2018", an empty
     * make, model "Sedan" and trim "LX" give "2018 Sedan LX".
     */
    public String getDisplayName() {
        List<String> strings = new ArrayList<String>();
        if (!TextUtils.isEmpty(getYear())) {
            strings.add(getYear());
        }
        if (!TextUtils.isEmpty(getMake())) {
            strings.add(getMake());
        }
        if (!TextUtils.isEmpty(getModel())) {
            strings.add(getModel());
        }
        if (!TextUtils.isEmpty(getTrim())) {
            strings.add(getTrim());
        }
        return TextUtils.join(" ", strings);
    }

    public String getMileageText() {
        // Empty when newUsed is 1 or miles is zero or less. Otherwise the _miles string resource
        // is used as a format for the formatted mileage.
        if (getNewUsed() != 1 && getMiles() > 0) {
            return String.format(App.getAppContext().getResources().getString(R.string._miles), AppUtils.formatNumber(getMiles()));
        } else
            return "";
    }

    public String getPriceText() {
        // A price of 0 shows the call_for_price resource text instead of a number.
        if (getFinalPrice() == 0) {
            return App.getAppContext().getResources().getString(R.string.call_for_price);
        } else
            return "$ " + AppUtils.formatNumber(getFinalPrice());
    }

    /**
     * Cylinders "6" and aspiration "Turbo" give "6, Turbo"; either part may be missing.
     */
    public String getEngineSummary() {
        List<String> strings = new ArrayList<String>();
        if (!TextUtils.isEmpty(getEngineCylinders())) {
            strings.add(getEngineCylinders());
        }
        if (!TextUtils.isEmpty(getEngineAspirationType())) {
            strings.add(getEngineAspirationType());
        }
        return TextUtils.join(", ", strings);
    }

    /**
     * Joins colour, cylinders, aspiration and transmission, as in "Red, Engine: 6, Turbo,
     * Automatic"; only the cylinders get a label.
     */
    public String getDescriptionSummary() {
        List<String> strings = new ArrayList<String>();
        if (!TextUtils.isEmpty(getExteriorColor())) {
            strings.add(getExteriorColor());
        }
        if (!TextUtils.isEmpty(getEngineCylinders())) {
            strings.add("Engine: " + getEngineCylinders());
        }
        if (!TextUtils.isEmpty(getEngineAspirationType())) {
            strings.add(getEngineAspirationType());
        }
        if (!TextUtils.isEmpty(getTransmission())) {
            strings.add(getTransmission());
        }
        return TextUtils.join(", ", strings);
    }

    /**
     * 25 city and 33 highway give "25 City / 33 Hwy". A zero or negative value is left out, so
     * both zero give an empty string.
     */
    public String getMpgText() {
        List<String> strings = new ArrayList<String>();
        if (getEpaCity() > 0) {
            strings.add(getEpaCity() + " City");
        }
        if (getEpaHighway() > 0) {
            strings.add(getEpaHighway() + " Hwy");
        }
        return TextUtils.join(" / ", strings);
    }

    /**
     * Writes a subset under "VehicleObject". The StandardBody key carries bodyType, not the
     * standardBody field.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject vehicleObject = new JSONObject();
            vehicleObject.put("VUID", vehicleUid);
            vehicleObject.put("NewUsed", newUsed);
            vehicleObject.put("FinalPrice", finalPrice);
            vehicleObject.put("Year", year);
            vehicleObject.put("Make", make);
            vehicleObject.put("Model", model);
            vehicleObject.put("Trim", trim);
            vehicleObject.put("StandardBody", bodyType);
            vehicleObject.put("StockNumber", stockNumber);
            vehicleObject.put("VIN", vin);
            obj.put("VehicleObject", vehicleObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
