/*
 * Checks two map helpers with fixed inputs: getBounds folds every point of every ring of every
 * polygon into one southwest/northeast box and returns null when there is no point at all, and
 * format_corrds_in_degrees writes a latitude and longitude as hemisphere letter, degrees, minutes
 * and seconds.
 */
package pt.cytafen.core.gggoogmaps;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import org.junit.Test;

import pt.cytafen.waterpoints.AppTestBase;

public class GGGoogMapUtilsTest extends AppTestBase {

    @Test
    public void boundsOfEveryRingOrNullWhenEmpty() {
        // Polygon a holds the lowest latitude, 38, and the lowest longitude, -9, so it alone sets
        // the southwest corner.
        GeoJsonPolygon a = new GeoJsonPolygon(asList(asList(new LatLng(38, -9), new LatLng(39, -9), new LatLng(39, -8))));
        // The easternmost longitude, -5.5, appears only in b's second ring, so the expected
        // northeast corner shows that inner rings count as well as outer ones.
        GeoJsonPolygon b = new GeoJsonPolygon(asList(
                asList(new LatLng(40, -7), new LatLng(41, -7), new LatLng(41, -6)),
                asList(new LatLng(40.5, -5.5), new LatLng(40.6, -6.5))));
        LatLngBounds r = GGGoogMapUtils.getBounds(new GeoJsonMultiPolygon(asList(a, b)));
        assertEquals(38, r.southwest.latitude, 0);
        assertEquals(-9, r.southwest.longitude, 0);
        assertEquals(41, r.northeast.latitude, 0);
        assertEquals(-5.5, r.northeast.longitude, 0);
        // A multipolygon with no polygons and one whose only ring is empty both give null rather
        // than a box.
        assertNull(GGGoogMapUtils.getBounds(new GeoJsonMultiPolygon(emptyList())));
        assertNull(GGGoogMapUtils.getBounds(new GeoJsonMultiPolygon(asList(new GeoJsonPolygon(asList(emptyList()))))));
    }

    @Test
    public void coordinatesInDegreesWithHemispheres() {
        // Worked: 0.5° is 30' and 0.25° is 15'; the sign picks N or W, and two spaces separate the
        // two halves.
        assertEquals("N 38º 30' 0\"  W 9º 15' 0\"", GGGoogMapUtils.format_corrds_in_degrees(38.5, -9.25));
        // Worked: 0.8625° × 60 = 51.75', so 51', and 0.75' × 60 = 45''.
        assertEquals("S 33º 51' 45\"  E 151º 15' 0\"", GGGoogMapUtils.format_corrds_in_degrees(-33.8625, 151.25));
        // Zero counts as the northern and eastern hemisphere.
        assertEquals("N 0º 0' 0\"  E 0º 0' 0\"", GGGoogMapUtils.format_corrds_in_degrees(0, 0));
    }
}
