/*
 * Shows points of interest from the local database as clustered markers on a Google map, with a
 * horizontal list of group toggles and a card that slides up for the selected point. onCreateView
 * wires the views and animations, then calls buildCont, which opens the database, fills the group
 * list and triggers reloadContent. reloadContent waits for the map, creates the ClusterManager
 * once, refills it from the database and can fit the camera to every point. Tapping a marker calls
 * openSelectionPopup and tapping the empty map calls closeSelectionPopup; the card's visibility
 * decides whether either one runs its animation.
 */
package pt.cytafen.waterpoints.frags.home;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;
import pt.cytafen.waterpoints.adapters.GroupToogleAdapter;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.GeoLocalMapMarker;

public class MapFrag extends Fragment {

    /**
     * Every map access here goes through its onMapReadyCallback, which hands the map to the given
     * lambda.
     */
    private GGGoogMapFragment _gMapFrag;
    private CardView _cv_popup;
    private TextView _selTitle, _selDesc;
    private ImageView _selPic;
    private GeoLocalDB db;
    private Animation _bottomSwipe, _topSwipe;
    /**
     * Created on the first map-ready callback and reused by each later reload, so the renderer and
     * listeners are set only once.
     */
    private ClusterManager<GeoLocalMapMarker> clusterManager;
    private RecyclerView rv_groups;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragCont = inflater.inflate(R.layout.fragment_map, container, false);
        FragmentActivity activity = getActivity();
        // Without an activity the layout is returned unwired and buildCont is not called.
        if (activity == null) return fragCont;
        _gMapFrag = (GGGoogMapFragment)getChildFragmentManager().findFragmentById(R.id.gg_mapfrag);
        // The map fragment's zoom-to-extent control reloads the points and refits the camera to
        // them.
        _gMapFrag.setOnZoomMaxEztentClickListenner(() -> reloadContent(true));
        _cv_popup = fragCont.findViewById(R.id.cv_popup);
        _selTitle = fragCont.findViewById(R.id.tv_name);
        _selDesc = fragCont.findViewById(R.id.tv_descr);
        _selPic = fragCont.findViewById(R.id.iv_pic);
        rv_groups = fragCont.findViewById(R.id.rv_grps);
        rv_groups.setHasFixedSize(true);
        rv_groups.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        _bottomSwipe = AnimationUtils.loadAnimation(activity, R.anim.bottom_swipe_bootom2top);
        _topSwipe = AnimationUtils.loadAnimation(activity, R.anim.bootom_swipe_top2bottom);
        // Slide-out hides the card as soon as it starts, and that INVISIBLE state is what
        // openSelectionPopup checks before sliding it back in.
        _topSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { _cv_popup.setVisibility(View.INVISIBLE); }
            @Override
            public void onAnimationEnd(Animation animation) { _cv_popup.clearAnimation(); }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Slide-in makes the card VISIBLE at the start so the motion is seen; clearing the
        // animation at the end leaves the card at its layout position.
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { _cv_popup.setVisibility(View.VISIBLE); }
            @Override
            public void onAnimationEnd(Animation animation) { _cv_popup.clearAnimation(); }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        buildCont();
        return fragCont;
    }

    private void reloadContent(final boolean reloadZoom) {
        Context ctx = getContext();
        if (ctx == null) return;
        _gMapFrag.onMapReadyCallback(map -> {
            if (clusterManager == null) {
                clusterManager = new ClusterManager<>(ctx, map);
                clusterManager.setRenderer(new GeoLocalMapMarker.ClusterRenderer(ctx, map, clusterManager));
                // Returning true consumes the click, so the map's default marker handling does not
                // run after the card opens.
                clusterManager.setOnClusterItemClickListener(item -> {
                    openSelectionPopup(item.getServID(), item.getPosition());
                    return true;
                });
                // Camera idle events go to the ClusterManager so clusters are recomputed after
                // each pan or zoom.
                map.setOnCameraIdleListener(clusterManager);
            }
            // Items are cleared before re-adding so repeated reloads, such as after a group
            // toggle, do not duplicate markers.
            clusterManager.clearItems();
            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
            boolean hasPoints = false;
            Cursor crs = db.getPois(null);
            while (crs.moveToNext()) {
                hasPoints = true;
                // Columns 5 and 6 are read as latitude and longitude for the bounds; the marker
                // item reads the same cursor row itself.
                latLngBuilder.include(new LatLng(crs.getDouble(5), crs.getDouble(6)));
                clusterManager.addItem(new GeoLocalMapMarker(crs, ctx));
            }
            crs.close();
            // LatLngBounds.Builder.build throws when nothing was included, hence the hasPoints
            // guard.
            if (hasPoints && reloadZoom) {
                // Padding is 24 times the integer ratio of screen density to the 160 dpi baseline:
                // at 480 dpi it is 3*24 = 72 px; at 240 dpi the division truncates to 1, giving 24
                // px.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        latLngBuilder.build(),
                        ((getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)*24)
                ));
            }
            clusterManager.cluster();
            map.setOnMapClickListener(latLng -> closeSelectionPopup());
        });
    }

    private void buildCont() {
        if (db == null) db = new GeoLocalDB(getActivity(), 1);
        // Toggling a group stores the new visibility in the database, then reloads the markers and
        // refits the camera.
        rv_groups.setAdapter(new GroupToogleAdapter(getActivity(), db.getGroups(), (idGrp, visible) -> {
            db.changeGroupVisibility(idGrp, visible);
            reloadContent(true);
        }, db.getVisbleGroup()));
        reloadContent(true);
    }

    private void openSelectionPopup(long selectedID, LatLng selPos) {
        if (db == null) db = new GeoLocalDB(getActivity(), 1);
        Cursor crsMarker = db.getPoi(selectedID);
        if (crsMarker.moveToFirst()) {
            _selTitle.setText(crsMarker.getString(2));
            _selDesc.setText(crsMarker.getString(3));
            try {
                // Column 4 holds a JSON array of picture names; only the first is shown, and an
                // empty or unparsable array clears the image.
                JSONArray pics = new JSONArray(crsMarker.getString(4));
                if (pics.length()>0) {
                    Picasso.get().load(GeolocalAsyncTask.getPicURL(pics.getString(0))).into(_selPic);
                } else {
                    _selPic.setImageResource(0);
                }
            } catch (JSONException e) {
                _selPic.setImageResource(0);
                GGLogger.log_exception(getClass(), e);
            }
            // The click listener is replaced on each selection so it opens details for the latest
            // selected id.
            _cv_popup.setOnClickListener(view -> {
                Context ctx = Objects.requireNonNull(getActivity()).getApplicationContext();
                Intent callDetail = new Intent(ctx, POIDetailsActivity.class).putExtra("extra_id", selectedID);
                startActivity(callDetail);
            });
            _gMapFrag.onMapReadyCallback(map -> map.animateCamera(CameraUpdateFactory.newLatLng(selPos)));

            // When the card is already showing only its content changes; it slides in only from
            // the hidden state.
            if (_cv_popup.getVisibility() == View.INVISIBLE) {
                _cv_popup.startAnimation(_bottomSwipe);
            }
        }
        // Closed whether or not a row was found, so an unknown id leaves the card as it was.
        crsMarker.close();
    }

    /**
     * Only a visible card is animated out, so repeated map taps do not restart the slide.
     */
    private void closeSelectionPopup() {
        if (_cv_popup.getVisibility() == View.VISIBLE) {
            _cv_popup.startAnimation(_topSwipe);
        }
    }

}
