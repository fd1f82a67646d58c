/*
 * Two static helpers for map data: one computes the lat/lng bounds that cover every point of a
 * GeoJSON multipolygon, the other formats a latitude and longitude pair as degrees, minutes and
 * seconds text with a hemisphere letter in front.
 */
package pt.cytafen.core.gggoogmaps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import java.util.List;

public class GGGoogMapUtils {
	
	/**
	 * Function to get the bounds extent of a MultiPoligon geojson
	 * @param multiPolig
	 * @return
	 */
	public static LatLngBounds getBounds(GeoJsonMultiPolygon multiPolig) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		boolean captedPts = false;
		// Includes every ring of every polygon, holes too; holes lie inside their outer ring, so
		// they do not widen the bounds.
		for(GeoJsonPolygon geoPolyg : multiPolig.getPolygons()){
			for(List<LatLng> geoCoords : geoPolyg.getCoordinates() ){
				for(LatLng geoCoord : geoCoords){
					builder.include(geoCoord);
					captedPts = true;
				}
			}
		}
		// Returns null when the multipolygon has no coordinates, so callers must check for null.
		if(captedPts){
			return builder.build();
		}else{
			return null;
		}
	}
	
	public static String format_corrds_in_degrees(double lat, double lon){
		StringBuilder stringBuilder = new StringBuilder();
		
		// The sign becomes the letter, with zero counted as N, and only the magnitude is
		// converted.
		if(lat<0){
			stringBuilder.append("S ");
		}else{
			stringBuilder.append("N ");
		}
		// FORMAT_SECONDS gives colon-separated degrees, minutes and seconds, which the split turns
		// into three parts; for example, -38.5 gives "S ", then 38, 30 and 0.
		String latitudeString = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
		String[] latitudeSplit = latitudeString.split(":");
		stringBuilder.append(latitudeSplit[0]);
		stringBuilder.append("º ");
		stringBuilder.append(latitudeSplit[1]);
		stringBuilder.append("' ");
		stringBuilder.append(latitudeSplit[2]);
		stringBuilder.append("\"");
		
		// Two spaces separate the latitude text from the longitude text.
		stringBuilder.append("  ");
		
		if(lon<0){
			stringBuilder.append("W ");
		}else{
			stringBuilder.append("E ");
		}
		String longitudeString = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS);
		String[] longitudeSplit = longitudeString.split(":");
		stringBuilder.append(longitudeSplit[0]);
		stringBuilder.append("º ");
		stringBuilder.append(longitudeSplit[1]);
		stringBuilder.append("' ");
		stringBuilder.append(longitudeSplit[2]);
		stringBuilder.append("\"");
		return stringBuilder.toString();
	}
}
