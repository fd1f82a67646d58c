/*
 * Wraps a child Google map fragment and adds two floating buttons: one opens a popup to change the
 * map type, the other forwards a "zoom to max extent" click to a listener. Every map action, from
 * the buttons or from public methods such as addGGPoint and setCenterMap, goes through
 * onMapReadyCallback, which fetches the GoogleMap once and caches it. onInflate reads XML flags
 * that onCreateView then uses to show or hide the buttons. While the fragment is resumed it asks
 * for location permission and enables location tracking, and onPause turns tracking off again. GPS
 * and network fixes share one listener and are filtered by isBetterLocation before they reach the
 * location listener.
 */
package pt.cytafen.core.gggoogmaps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Objects;

import pt.cytafen.core.ggutils.GGLogger;

public class GGGoogMapFragment extends Fragment {
	
	/**
	 * Null until the first getMapAsync result arrives in onMapReadyCallback, then reused by every
	 * later map action.
	 */
	private GoogleMap _gMap;
	
	/**
	 * Non-null only while location updates are registered; enableMyLocOnMap registers only when it
	 * is null, and disableMyLocOnMap sets it back to null.
	 */
	private LocationManager _locMan;
	/**
	 * Created on the first enable and kept across pause and resume cycles, so the same listener is
	 * registered and removed each time.
	 */
	private LocationListener _locList;
	/**
	 * Last fix accepted by isBetterLocation, which the next fix is compared against.
	 */
	private Location _lastKnownLoc;
	private OnMyLocationChangedListenner _onMyLoc;
	private OnZoomMaxEztentClickListenner _onZoom;
	/**
	 * Set by the first permission request and never cleared, so this instance requests permission
	 * at most once.
	 */
	private boolean _permAsked;
	
	/**
	 * Read on each click of the layers button, so a change through setAllowBaseMapTypeNone applies
	 * to the next popup even after the view is built.
	 */
	private boolean _allowBaseMapTypeNone = true;
	/**
	 * Set from XML in onInflate and read only in onCreateView, so changing it after the view
	 * exists has no effect.
	 */
	private boolean _showZoomMax = true;
	private boolean _showLayersSelector = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout root must be a RelativeLayout holding fab_layers, fab_zoomtomax and the gmap
		// map fragment; otherwise the cast or the findViewById calls fail.
		View view = inflater.inflate(R.layout.gg_fragment_gmap, container, false);
		RelativeLayout thisRoot = (RelativeLayout)view;
		
		if(thisRoot != null){
			/************************************************************
			 * LAYERS OPTIONS
			 ************************************************************/
			if(_showLayersSelector){
				thisRoot.findViewById(R.id.fab_layers).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(getActivity(), v);
						// Picks between the menu that offers the "none" map type and the one that
						// does not.
						if(_allowBaseMapTypeNone) {
							popup.inflate(R.menu.frag_gmap_layers_select_all);
						} else {
							popup.inflate(R.menu.frag_gmap_layers_select);
						}
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								final int id = item.getItemId();
								if (id == R.id.map_gnor) {
									// Goes through onMapReadyCallback, so a type chosen before the
									// map has loaded is still applied once it is ready.
									onMapReadyCallback( new OnMapReadyCallback(){
										@Override
										public void onMapReady(GoogleMap googleMap) {
											googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
										}
									});
									return true;
								} else if (id == R.id.map_gsat) {
									onMapReadyCallback( new OnMapReadyCallback(){
										@Override
										public void onMapReady(GoogleMap googleMap) {
											googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
										}
									});
									return true;
								} else if (id == R.id.map_gnone) {
									onMapReadyCallback( new OnMapReadyCallback(){
										@Override
										public void onMapReady(GoogleMap googleMap) {
											googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
										}
									});
									return true;
								} else {
									// Unknown item ids are left unconsumed for other handlers.
									return false;
								}
							}
						});
						popup.show();
					} 
				});
			}else {
				// The button is hidden with GONE, so it takes no space in the layout.
				thisRoot.findViewById(R.id.fab_layers).setVisibility(View.GONE);
			}
			/************************************************************
			 * ZOOM OPTIONS
			 ************************************************************/
			if(_showZoomMax){
				thisRoot.findViewById(R.id.fab_zoomtomax).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener set, the click does nothing; the zoom behaviour belongs
						// entirely to the listener.
						if(_onZoom != null){
							_onZoom.onZoomMaxEztentClickListenner();
						}
					}
				});
			} else {
				thisRoot.findViewById(R.id.fab_zoomtomax).setVisibility(View.GONE);
			}
		}
        return view;
	}
	
	/**
	 * Recebe os parâmetros do XML 
	 */
	@Override
	public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
	    // Runs only when the fragment is declared in XML, before onCreateView; a fragment added in
	    // code keeps both flags at true.
	    TypedArray s_attrs = context.obtainStyledAttributes(attrs, R.styleable.GGGoogMapFragment);
	    _showLayersSelector = s_attrs.getBoolean(R.styleable.GGGoogMapFragment_show_layrcontroll, true);
	    _showZoomMax = s_attrs.getBoolean(R.styleable.GGGoogMapFragment_show_maxzoomcontroll, true);
	    s_attrs.recycle();

	    super.onInflate(context, attrs, savedInstanceState);
	}

	/***********************************************************************************
	 * Callback received when a permissions request has been completed.
	 ***********************************************************************************/
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Must equal the code used in tryShowMyLocation, or the result falls through to super.
		final int REQUEST_CODE_ASK_FOR_PERMISSIONS = 2568;
		if(requestCode == REQUEST_CODE_ASK_FOR_PERMISSIONS) {
			// Both fine and coarse location must be granted, in the order they were requested;
			// otherwise tracking stays off, and because _permAsked is set, the request is not
			// repeated.
			if(grantResults.length > 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				GGLogger.log_i(getClass().getName(), "Permission granted");
				enableMyLocOnMap();
			} else {
				GGLogger.log_i(getClass().getName(), "No permisson granted");
		    }
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates and the map's location layer while the fragment is not visible;
		// onResume turns them on again.
		disableMyLocOnMap();
	}
	@Override
	public void onResume() {
		super.onResume();
		// On API 23 and up this may only ask for permissions, once. Location is then enabled later,
		// from onRequestPermissionsResult, or on a resume after they were granted.
		tryShowMyLocation();
	}
	/***********************************************************************************
	 * GET MAP READY FLOW :
	 *   1 - get when map is ready
	 *   2 - execute actions on mapReady
	 * @param callback
	 ***********************************************************************************/
	public void onMapReadyCallback(final OnMapReadyCallback callback){
		// Each call made before the map is ready starts its own getMapAsync; every callback still
		// runs, and each result stores the same map in _gMap.
		if(_gMap == null){
			GGLogger.log_d("----> GMAP is NULL");
			// Get a handle to the Map Fragment
			SupportMapFragment mapFrag = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.gmap);
			mapFrag.getMapAsync(new OnMapReadyCallback(){
				@Override
				public void onMapReady(GoogleMap googleMap) {
					_gMap = googleMap;
					callback.onMapReady(_gMap);
				}
			});
		} else {
			callback.onMapReady(_gMap);
		}
	}

	/***************************************************************
	 * Add a marker on the map
	 * @param ggMarker
	 * @param centerMap
	 * @param zoonInMarker
	 * @param clearPrevPoints
	 */
	public void addGGPoint(final GGMarker ggMarker, final boolean clearPrevPoints, final boolean centerMap, final boolean zoonInMarker){
		onMapReadyCallback( new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if(clearPrevPoints){
					// clear removes every marker and shape on the map, not only earlier points.
					googleMap.clear();
				}
				Bitmap icon_bitmap = ggMarker.getBitmapIcon();
						
				googleMap.addMarker(new MarkerOptions()
					.position(ggMarker.getLocPoint())
					.anchor(ggMarker.getIconOffset()[0], ggMarker.getIconOffset()[1])
					.icon(BitmapDescriptorFactory.fromBitmap(icon_bitmap)));
				// When both flags are set, a single animation moves to the point at zoom 16; with
				// only the zoom flag, zoomTo keeps the current center.
				if(centerMap && zoonInMarker){
					googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( ggMarker.getLocPoint(), 16.0f) );
				}else{
					if(centerMap){
						googleMap.animateCamera( CameraUpdateFactory.newLatLng(ggMarker.getLocPoint()) );
					}
					if(zoonInMarker){
						googleMap.animateCamera( CameraUpdateFactory.zoomTo(16.0f) );
					}
				}
			}
		});
	}
	
	/**
	 * Center the map in a POINT
	 * @param latLng
	 */
	public void setCenterMap(final LatLng latLng){
		onMapReadyCallback( new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Reads the current zoom from the camera position, so only the center moves.
				googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng, googleMap.getCameraPosition().zoom) );
			}
		});
	}
	
	/***************************************************************************************
	 * Tracking da Localização do utilizador
	 ***************************************************************************************/
	@SuppressWarnings("MissingPermission")
	private void tryShowMyLocation(){
		final int REQUEST_CODE_ASK_FOR_PERMISSIONS = 2568;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			GGLogger.log_i(getClass().getName(), "Request user permissons");
			// Both permissions must be granted; requireNonNull throws if the fragment is not
			// attached to an activity.
			if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			 || ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Asked once: the dialog pauses and resumes the fragment, so a refusal is not asked again
				if (!_permAsked) {
					_permAsked = true;
					requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_FOR_PERMISSIONS);
				}
				// Leaves tracking off for now; when permission is granted,
				// onRequestPermissionsResult enables it.
				return;
			} else {
				GGLogger.log_i(getClass().getName(), "All permissions granted");
			}
		} else {
			GGLogger.log_i(getClass().getName(), "Not necessary requet user permissions");
		}
		// Reached only before API 23 or when both permissions are already granted.
		enableMyLocOnMap();
	}
	@SuppressWarnings("MissingPermission")
	private void enableMyLocOnMap(){
		onMapReadyCallback( new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Turns on the map's own location layer, which does not depend on the
				// LocationManager updates registered below.
				googleMap.setMyLocationEnabled(true);
			}
		});
		if(_locList == null) {
			_locList = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (isBetterLocation(location)) {
						_lastKnownLoc = location;
						if (_onMyLoc != null) _onMyLoc.onMyLocationChange(_lastKnownLoc);
					}
				}
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }
				@Override
				public void onProviderEnabled(String provider) { }
				@Override
				public void onProviderDisabled(String provider) { }
			};
		}
		
		// This guard stops a second registration if enable runs twice without a disable in
		// between.
		if(_locMan == null) {
			_locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			// Both providers feed one listener with a minimum of 1000 ms and 1 m between updates;
			// isBetterLocation decides between their fixes.
			_locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, _locList);
			_locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, _locList);
		}
	}
	
	/** 
	 * Determines whether a Location reading is better than the last known Location fix. 
	 * @param location The new Location that you want to evaluate
	 */
	private boolean isBetterLocation(Location location) {
	    if (_lastKnownLoc == null) {
	        // A new location is always better than no location
	        return true;
	    }
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - _lastKnownLoc.getTime();
	    // Times are in milliseconds, so the limit is -900000; a fix 10 minutes older gives -600000
	    // and does not count as significantly older.
	    boolean isSignificantlyOlder = timeDelta <= (-1000*60*15); //15 MINS
	    boolean isNewer = timeDelta > 0;

	    // Check whether the new location fix is more accurate
	    boolean isMoreAccurate = location.getAccuracy() < _lastKnownLoc.getAccuracy();
	    // More than 200 m worse than the last accepted fix
	    boolean isSignificantlyLessAccurate = location.getAccuracy() - _lastKnownLoc.getAccuracy() > 200;

	    // A more accurate fix is accepted unless it is much older
	    if (isMoreAccurate && isNewer) {
	        // Example: last fix accurate to 10 m, new fix 5 s later at 150 m: it is newer and only
	        // 140 m worse, so the final return accepts it; at 300 m it is 290 m worse and is
	        // rejected.
	        return true;
	    } else if (isMoreAccurate) {
	        // A more accurate fix that is not newer is still accepted if it is less than 15
	        // minutes older.
	        return !isSignificantlyOlder;
	    }
	    // A newer fix as accurate or a little less (the user moves) is accepted too
	    return isNewer && !isSignificantlyLessAccurate;
	}
	private void disableMyLocOnMap(){
		GGLogger.log_d("-----> disableMyLocOnMap ");
		// Also goes through onMapReadyCallback, so pausing before the map has loaded still starts
		// a map fetch.
		onMapReadyCallback( new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.setMyLocationEnabled(false);
			}
		});
		if(_locMan != null) {
			// One call unregisters the shared listener from both providers; the listener object is
			// kept for the next enable.
			_locMan.removeUpdates(_locList);
			_locMan = null;
		}
	}
	
	/***
	 * ON LOCATIONS CHANGED
	 */
	public interface OnMyLocationChangedListenner {
	    /**
	     * Receives only fixes that isBetterLocation accepted.
	     */
	    void onMyLocationChange(Location loc);
	}
	public void setOnMyLocationChangedListenner(OnMyLocationChangedListenner onMyLocationChangedListener){
		// Passing null stops the notifications.
		_onMyLoc = onMyLocationChangedListener;
	}
	/***
	 * ON ZOOM MAX EXTENT CLICK
	 */
	public interface OnZoomMaxEztentClickListenner{
	    /**
	     * Called when the zoom button is clicked, if the button is shown.
	     */
	    void onZoomMaxEztentClickListenner();
	}
	public void setOnZoomMaxEztentClickListenner(OnZoomMaxEztentClickListenner onZoomMaxEztentClickListenner){
		_onZoom = onZoomMaxEztentClickListenner;
	}

	public void setAllowBaseMapTypeNone(boolean allow){
		// Takes effect the next time the layers popup is opened.
		_allowBaseMapTypeNone = allow;
	}
}
