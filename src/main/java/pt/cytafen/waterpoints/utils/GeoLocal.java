/*
 * Three int constants, 1 to 3, for water point potability states.
 */
package pt.cytafen.waterpoints.utils;

public class GeoLocal {
    public final static int WATERPOINT_POTABLE_UKNOWN = 1;
    public final static int WATERPOINT_POTABLE_TRUE = 2;
    public final static int WATERPOINT_POTABLE_FALSE = 3;
}
