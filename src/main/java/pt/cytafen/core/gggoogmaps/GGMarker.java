package pt.cytafen.core.gggoogmaps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point for GGGoogMapFragment.addGGPoint: where it is, its icon, and the icon's anchor
 * ({u, v}, fractions of the icon's width and height; {0.5f, 1f} is the middle of its bottom edge).
 */
public class GGMarker {

	private final LatLng _locPoint;
	private final Bitmap _bitmapIcon;
	private final float[] _iconOffset;

	public GGMarker(LatLng locPoint, Bitmap bitmapIcon, float[] iconOffset){
		_locPoint = locPoint;
		_bitmapIcon = bitmapIcon;
		_iconOffset = iconOffset;
	}

	public LatLng getLocPoint(){
		return _locPoint;
	}

	public Bitmap getBitmapIcon(){
		return _bitmapIcon;
	}

	public float[] getIconOffset(){
		return _iconOffset;
	}
}
