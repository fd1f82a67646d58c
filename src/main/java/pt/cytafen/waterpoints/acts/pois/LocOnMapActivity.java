/*
 * Lets the user pick a location by panning a map, where the camera's centre is the chosen point.
 * If the launching intent has both coordinates, the map opens there at zoom 14; otherwise it
 * frames a fixed bounding box once the map has loaded. Each time the camera settles, the idle
 * listener records its target in _center. OK returns that point to the caller with RESULT_OK, and
 * Cancel closes without setting a result.
 */
package pt.cytafen.waterpoints.acts.pois;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.waterpoints.R;

public class LocOnMapActivity extends AppCompatActivity {

    /**
     * Null until a location arrives in the intent or the camera first settles; OK returns it, and
     * does nothing before.
     */
    private LatLng _center;

    // EXTRAS
    public static final String EXTRAKEY_LAT = "extralat",
            EXTRAKEY_LON = "extralon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loconmap);

        // Cancel
        findViewById(R.id.bt_cancel).setOnClickListener(v ->{
            finish();
        });
        // OK
        findViewById(R.id.bt_ok).setOnClickListener(v ->{
            if (_center == null) return;
            // POi
            Intent outIntent = getIntent();
            outIntent.putExtra(EXTRAKEY_LAT, _center.latitude);
            outIntent.putExtra(EXTRAKEY_LON, _center.longitude);
            setResult(RESULT_OK,outIntent);
            finish();
        });

        // Map
        GGGoogMapFragment mapfrag=(GGGoogMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.gg_mapfrag);

        if (mapfrag != null) {

            // Wait for map
            mapfrag.onMapReadyCallback(map -> {
                // get Given lat
                double lat, lon;
                // -999 is the same unset value AddPointActivity sends before a location has been
                // chosen.
                lat = getIntent().getDoubleExtra(EXTRAKEY_LAT, -999);
                lon = getIntent().getDoubleExtra(EXTRAKEY_LON, -999);

                // Set center location for ok string
                if (lat!=-999 && lon!=-999) {
                    _center = new LatLng(lat, lon);
                    // move
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(_center, 14));
                }else {

                    // LatLngBounds
                    LatLngBounds.Builder mapBounds = new LatLngBounds.Builder();
                    mapBounds.include(new LatLng(36.838268541, -9.52657060387));
                    mapBounds.include(new LatLng(42.280468655, -6.3890876937));
                    // Set default bbox
                    map.setOnMapLoadedCallback(() -> {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 0));
                    });
                }


                // camera move animations
                map.setOnCameraIdleListener(() -> _center = map.getCameraPosition().target);


            });

        }
    }
}
