// Stand-in for the Google Play services availability check. Play services is a host app on the
// device that can't be had here; this answers 0 (available) unless a test sets another status.
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class PlayServicesChecker {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    private static final PlayServicesChecker INSTANCE = new PlayServicesChecker();

    /** The status every check reports: 0 is available. */
    public static int status = 0;

    public static PlayServicesChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the static status for any context, where the real check inspects the device's
     * installed Play services.
     */
    public int getAvailabilityStatus(Context context) {
        return status;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case 0: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /**
     * Missing or outdated services are fixed in the store, disabled ones in their app settings;
     * other errors have no resolution.
     */
    public PendingIntent getErrorResolutionIntent(Context context, int errorCode, int requestCode) {
        Intent intent;
        if (errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        } else if (errorCode == SERVICE_DISABLED) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.gms"));
        } else {
            return null;
        }
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }
}
