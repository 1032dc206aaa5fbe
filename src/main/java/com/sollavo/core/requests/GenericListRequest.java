/*
 * Builds the "getGenericList" request for a list id and an optional search text, and parses
 * replies into GenericListModel. As a ModelRequest subclass it supplies the request type, the
 * arguments JSON and the model factory. The arguments carry the list id, the mobile network codes
 * and the current location in fixed-point form. getRequestParams then takes the params assembled
 * by the base class and removes stationId from their args object.
 */
package com.sollavo.core.requests;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericListRequest extends ModelRequest{
    private static final String REQUEST_TYPE = "getGenericList";

    private static final String APPLET_ID = "customId";
    private static final String LIST_ID = "listID";
    private static final String SEARCH_TEXT = "Text";
    private static final String ARGS = "args";
    private static final String MCC = "networkMCC";
    private static final String MNC = "networkMNC";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String STATION_ID = "stationId";
    /**
     * Coordinates are scaled into ints: latitude 32.0853 becomes 32085300, with the cast
     * truncating toward zero. 180 * 1000000 still fits in an int.
     */
    private static final int LOCALE_DELTA = 1000000;

    private String genericID;
    private String searchText;


    public GenericListRequest(String genericID) {
        this(genericID, null);
    }

    public GenericListRequest(String genericID, String searchText) {
        this.genericID = genericID;
        this.searchText = searchText;
    }

    @Override
    public GenericListRequest copyFresh() {
        // Only the list id is carried over, so a fresh copy has no search text.
        return new GenericListRequest(genericID);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }


    /**
     * Returns the country code of the first geocoder result, or "" when there is none or lookup
     * fails. A lookup is only tried when both values are above -1.
     */
    private String getCountryName(Double lat, Double  lng){

        String countryName = "";

        if(lat > -1 && lng > -1) {
            Geocoder gcd = new Geocoder(SollavoApplication.getAppContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = gcd.getFromLocation(lat, lng, 1);
                if (addresses.size() > 0) {
                    Log.d(getRequestType(), addresses.get(0).getLocality());
                    countryName = addresses.get(0).getCountryCode();
                }
            }catch(IOException ex){
                Log.e("GenericListRequest", ex != null && ex.getMessage() != null ? ex.getMessage() : "Get country name error");
            }
        }
        return countryName;
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new GenericListModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();

        try {
            args.put(LIST_ID, genericID);

            // A null search text leaves the Text key out entirely, while an empty string is still
            // sent.
            if(searchText != null){
                args.put(SEARCH_TEXT, searchText);
            }

            Utils.TelephonyInfo telephonyInfo = Utils.getTelephonyInfo();

            args.put(MCC, telephonyInfo.networkMCC);
            args.put(MNC, telephonyInfo.networkMNC);

            // Latitude and longitude are sent as the scaled ints described at LOCALE_DELTA.
            Location location = Utils.getCurrentLocation();
            args.put(LAT, (int)(location.getLatitude() * LOCALE_DELTA));
            args.put(LON, (int)(location.getLongitude() * LOCALE_DELTA));
        }catch(JSONException ex){
            Logger.logE("GenericListRequest: Failed parsing arguments", ex);
        }

        return args;
    }

    @Override
    protected JSONObject getRequestParams() {
        JSONObject params = super.getRequestParams();
        // The base params hold the arguments object under "args"; any stationId put there is
        // removed so it is not sent with this request.
        JSONObject args = params.optJSONObject(ARGS);
        args.remove(STATION_ID);
        return params;
    }
}
