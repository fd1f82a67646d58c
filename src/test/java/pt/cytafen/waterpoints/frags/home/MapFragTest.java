/*
 * A Robolectric test of the home screen's map tab against the stub server. openMapTab syncs the
 * local database, opens HomeActivity on its second tab and waits for the GoogleMap that the nested
 * GGGoogMapFragment hands over. The tests then act on that map as a user would: tapping markers,
 * picking a group, switching layers, zooming, and feeding location fixes. menu drives the layers
 * popup and asserts the map type it sets. Whether location permissions are granted before the
 * screen opens decides whether my-location turns on.
 */
package pt.cytafen.waterpoints.frags.home;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.HomeActivity;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;

public class MapFragTest extends AppTestBase {
    private ActivityController<HomeActivity> ctl;
    private HomeActivity home;
    private GGGoogMapFragment gf;

    /**
     * Needs the stub server running, since sync fills the markers and groups the map shows. Sets
     * ctl, home and gf, which the tests and menu use afterwards.
     */
    private GoogleMap openMapTab() {
        sync();
        ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = ctl.get();
        ((TabLayout) home.findViewById(R.id.tbl_mainmenu)).getTabAt(1).select();
        // A condition that already holds still runs the main looper once, so the tab's fragment
        // transaction is committed before MapFrag is looked up.
        waitFor(() -> true);
        MapFrag mf = (MapFrag) home.getSupportFragmentManager().findFragmentById(R.id.fl_maincontent);
        gf = (GGGoogMapFragment) mf.getChildFragmentManager().findFragmentById(R.id.gg_mapfrag);
        GoogleMap[] m = new GoogleMap[1];
        gf.onMapReadyCallback(map -> m[0] = map);
        // The map arrives through a callback, so the looper runs until it has been delivered.
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /**
     * pos is the row in the layers popup; the tests pair 0 with normal, 1 with hybrid and 2 with
     * none.
     */
    private void menu(GoogleMap map, int pos, int type) {
        click(gf.getView().findViewById(R.id.fab_layers));
        // The popup is found as the application's latest PopupWindow, so it must be the one the
        // fab click has just opened.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView l = (ListView) p.getContentView();
        l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
        waitFor(() -> true);
        assertEquals(type, map.getMapType());
    }

    @Test
    public void markersGroupsPopupLayersZoomAndMyLocation() {
        // Granted before openMapTab, so the screen finds both permissions already held and enables
        // my-location without asking.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        GoogleMap map = openMapTab();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(5, map.getMarkers().size());
        RecyclerView rv = home.findViewById(R.id.rv_grps);
        click(rv.findViewHolderForAdapterPosition(0).itemView); // "Lisbon fountains": points 1, 2
        assertEquals(2, map.getMarkers().size());
        // Index 1 is the point with id 2, as the POIDetailsActivity extra below shows.
        Marker m = map.getMarkers().get(1);
        assertEquals(38.7223, m.getPosition().latitude, 1e-6);
        View card = home.findViewById(R.id.cv_popup);
        assertTrue(map.tapMarker(m));
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertTrue(texts(card).contains("Torneira do Jardim"));
        click(card);
        assertEquals(2, next(home, POIDetailsActivity.class).getIntent().getLongExtra("extra_id", 0));
        // Tapping a spot with no marker hides the popup card.
        map.tapMap(new LatLng(0, 0));
        waitFor(() -> card.getVisibility() != View.VISIBLE);
        menu(map, 1, GoogleMap.MAP_TYPE_HYBRID);
        menu(map, 2, GoogleMap.MAP_TYPE_NONE);
        menu(map, 0, GoogleMap.MAP_TYPE_NORMAL);
        // The camera is first sent far from the points to zoom level 5, so the assertion below can
        // only pass if zoom-to-max moves it back into the small box around the shown points.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5));
        click(gf.getView().findViewById(R.id.fab_zoomtomax));
        LatLng t = map.getCameraPosition().target;
        assertTrue(t.latitude >= 38.7139 && t.latitude <= 38.7223 && t.longitude >= -9.1394 && t.longitude <= -9.1393);

        // the user walks on: newer fixes as accurate are taken, a much less accurate one is not
        List<Double> seen = new ArrayList<>();
        gf.setOnMyLocationChangedListenner(loc -> seen.add(loc.getLatitude()));
        ShadowLocationManager lm = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
        double[][] fixes = {{38.71, 10}, {38.72, 10}, {38.73, 15}, {38.74, 400}};
        for (int i = 0; i < fixes.length; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(fixes[i][0]);
            l.setAccuracy((float) fixes[i][1]);
            // Time and elapsed-realtime both grow by one second per fix, so each fix is newer than
            // the one before; only accuracy decides which are dropped.
            l.setTime(1000L * (i + 1));
            l.setElapsedRealtimeNanos(1_000_000_000L * (i + 1));
            lm.simulateLocation(l);
        }
        // Runs the looper once so the simulated fixes reach the listener.
        waitFor(() -> true);
        assertEquals(asList(38.71, 38.72, 38.73), seen);
    }

    @Test
    public void myLocationStaysOffWhenOnlyFineLocationGranted() {
        // No permission is granted here, so opening the tab requests both.
        GoogleMap map = openMapTab();
        ShadowActivity.PermissionsRequest r = shadowOf(home).getLastRequestedPermission();
        assertEquals(asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asList(r.requestedPermissions));
        // 0 is PERMISSION_GRANTED for fine and -1 is PERMISSION_DENIED for coarse; with coarse
        // refused, my-location must stay off.
        home.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{0, -1});
        waitFor(() -> true);
        assertFalse(map.isMyLocationEnabled());
        // the dialog closing resumes the screen: the refusal is not asked again
        ctl.pause().resume();
        // The same request object means that no new permission request was made on resume.
        assertSame(r, shadowOf(home).getLastRequestedPermission());
    }
}
