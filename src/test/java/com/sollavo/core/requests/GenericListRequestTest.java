/*
 * Checks that a GenericListRequest sends its list id and search text along with the network
 * operator and the device location, and parses the reply into a GenericListModel. Device state is
 * set through Robolectric shadows before the request is sent. The test waits for the handler to
 * run, then checks the model and the arguments of the last request the backend recorded.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.sollavo.BackendTest;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GenericListRequestTest extends BackendTest {
    @Test
    public void sendsListSearchNetworkAndLocation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location permission, an enabled GPS provider and a current simulated location are set up
        // so that the lat and lon arguments asserted below can be present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The operator string "42501" must arrive split into networkMCC "425", its first three
        // characters, and networkMNC "01", the rest.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("42501");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.5);
        here.setLongitude(-0.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        // Holds the model on success or the message on failure. A failure with a message therefore
        // ends the wait, and the cast below then throws a ClassCastException.
        final Object[] got = new Object[1];
        new GenericListRequest("events", "jazz").send(new ModelRequest.ResponseHandler() {
            @Override public void onSuccess(ModelRequest r, Model model) { got[0] = model; }
            @Override public void onFailure(ModelRequest r, Throwable t, String message) { got[0] = message; }
        });
        waitFor(() -> got[0] != null);
        assertEquals("Jazz night at the harbour", ((GenericListModel) got[0]).getItems().get(0).getTitle());
        assertEquals(1, ((GenericListModel) got[0]).getItems().size());

        List<JSONObject> requests = backend.stored(BackendServer.REQUESTS);
        // The last request the backend recorded belongs to this list request, and its args object
        // carries the request arguments.
        JSONObject args = requests.get(requests.size() - 1).getJSONObject("args");
        assertEquals("events", args.getString("listID"));
        assertEquals("jazz", args.getString("Text"));
        assertEquals("425", args.getString("networkMCC"));
        assertEquals("01", args.getString("networkMNC"));
        // Coordinates arrive as integers scaled by one million: 32.5 becomes 32500000 and -0.25
        // becomes -250000.
        assertEquals(32500000, args.getInt("lat"));
        assertEquals(-250000, args.getInt("lon"));
        // A list request carries no station id.
        assertFalse(args.has("stationId"));
        // A request made by copyFresh has no Text argument, so the search text is not carried into
        // the copy.
        assertFalse(new GenericListRequest("events", "jazz").copyFresh().getRequestArguments().has("Text"));
    }
}
