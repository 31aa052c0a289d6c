/*
 * Names, as string constants, the preference keys shared by the settings screen, the service and
 * the runner; LocationRunner reads ACCURACY on every round. Using these constants keeps writers
 * and readers on the same key text.
 */
package unnamed;

/**
 * Keys of the default shared preferences, and the secure setting that allows mock locations.
 */
public final class PrefKeys {
    public static final String SHOW_ICON = "show_icon";
    public static final String START_ON_BOOT = "start_on_boot";
    public static final String UPDATE_INTERVAL = "update_interval";
    public static final String USE_NETWORK = "use_network";
    public static final String OFFSET_ENABLED = "offset_enabled";
    public static final String OFFSET = "offset";
    public static final String TRACK_ALTITUDE = "track_altitude";
    public static final String ALTITUDE = "altitude";
    public static final String HISTORY_SIZE = "history_size";
    public static final String SPEED_MULTIPLIER = "speed_multiplier";
    public static final String ACCURACY = "accuracy";
    public static final String MOCK_LOCATION_SETTING = "mock_location";
}
