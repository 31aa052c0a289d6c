/*
 * Converts between map type numbers and list positions: types 1 to 4 take positions 0 to 3, and
 * the fallback takes position 4.
 */
package unnamed;

/**
 * Map types: 1 to 4 are the Google map types (normal, satellite, terrain, hybrid), 256 is the
 * OpenStreetMap fallback. The index is the position in R.array.map_types.
 */
public final class MapTypes {
    public static final int FALLBACK = 256;

    public static boolean isGoogleMap(int mapType) {
        return mapType >= 1 && mapType <= 4;
    }

    public static boolean isFallbackMap(int mapType) {
        return mapType == FALLBACK;
    }

    public static int toIndex(int mapType) {
        // For example, type 3 gives index 2 and type 256 gives index 4; fromIndex reverses both.
        return isFallbackMap(mapType) ? 4 : mapType - 1;
    }

    public static int fromIndex(int index) {
        return index == 4 ? FALLBACK : index + 1;
    }
}
