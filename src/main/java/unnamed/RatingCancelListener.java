/*
 * Logs a "Skip" tracking event whenever the dialog it is attached to is cancelled; the stored
 * controller is not used by this handler.
 */
package unnamed;

import android.content.DialogInterface;

public final class RatingCancelListener implements DialogInterface.OnCancelListener {

    final RatingController controller;

    public RatingCancelListener(RatingController controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Tracker.getInstance().log(new TrackingEvent().withName("Skip"));
    }
}
