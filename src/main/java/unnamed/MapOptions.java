/*
 * Plain flags that a controller reads once, when it sets up its map.
 */
package unnamed;

/**
 * What the map shows besides the tiles.
 */
public final class MapOptions {
    public boolean showMyLocation;
    public boolean showZoomControls;
    public boolean showCompass;
}
