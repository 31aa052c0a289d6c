/*
 * Runs a five-star rating dialog and the follow-up that depends on the score. bindDialog must be
 * called first with a dialog holding the star and message views, and activity must be set before
 * the confirm timer fires. Each star tap lights the stars up to the tapped one, shows that star's
 * message and restarts a two-second timer on the shared handler. When the timer fires, run closes
 * the rating dialog, logs a "Rate" event carrying the rating, sets a preference flag and opens the
 * follow-up for that score. The delayed follow-ups and the FAQ button set activity to null when
 * they finish.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvibex.fakegps.free.R;

public final class RatingController implements View.OnClickListener, Runnable {
    public Activity activity;
    /**
     * Array order defines the score: the star at index i gives a rating of i + 1.
     */
    private final static int[] STAR_IDS = new int[] {
            R.id.rate_star_1,
            R.id.rate_star_2,
            R.id.rate_star_3,
            R.id.rate_star_4,
            R.id.rate_star_5};
    /**
     * Stays 0 until a star is tapped, then holds 1 to 5.
     */
    private int rating;
    /**
     * Indexed by star position, so the resource array needs at least as many entries as there are
     * stars.
     */
    private String[] messages;
    private ImageView[] stars = new ImageView[STAR_IDS.length];
    private Dialog dialog;
    private TextView messageView;
    /**
     * One handler carries both the confirm delay and the follow-up timers.
     */
    private Handler handler = new Handler();

    public final void bindDialog(Dialog ourDialog) {
        dialog = ourDialog;
        Context context = ourDialog.getContext();
        messages = context.getResources().getStringArray(R.array.rate_messages);
        messageView = (TextView) ourDialog.findViewById(R.id.rate_message);
        for (int i = 0; i < STAR_IDS.length; i++) {
            ImageView starView = (ImageView) ourDialog.findViewById(STAR_IDS[i]);
            starView.setOnClickListener(this);
            stars[i] = starView;
        }
    }

    @Override
    public final void onClick(View v) {
        // setImageLevel runs before the id check, so the tapped star is still lit; e.g. tapping
        // the third star gives levels 1,1,1,0,0 and rating 3.
        int setLevel = 1;
        for (int i = 0; i < STAR_IDS.length; i++) {
            stars[i].setImageLevel(setLevel);
            if (stars[i].getId() == v.getId()) {
                rating = i + 1;
                messageView.setText(messages[i]);
                setLevel = 0;
            }
        }
        // Clearing pending callbacks restarts the two-second wait on every tap, so only the last
        // tap is submitted.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 2000);
    }

    @Override
    public final void run() {
        // If the activity is going away nothing is dismissed, logged or saved.
        if (activity.isFinishing()) {
            return;
        }
        dialog.dismiss();
        Dialog nextDialog = null;
        Tracker tracker = Tracker.getInstance();
        TrackingEvent event = new TrackingEvent();
        Integer ratingValue = rating;
        EventAttributes attributes = event.attributes;
        // The rating is attached only if the validator accepts both key and value, and it is
        // stored under the normalized key.
        if (!attributes.validator.isInvalid("rating", "key") && !attributes.validator.isInvalid(ratingValue, "value")) {
            attributes.put(attributes.validator.normalizeKey("rating"), ratingValue);
        }
        tracker.log(event.withName("Rate"));
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Set for every submitted rating, whatever the score.
        preferences.edit().putBoolean("PRR", true).apply();
        // Scores 4 and 5 land here, 1 and 2 in the next branch, and 3 in the last.
        if (rating >= 4) {
            final Dialog dialogThanks = new Dialog(activity);
            dialogThanks.setTitle(R.string.thanks);
            dialogThanks.setContentView(R.layout.thans_and_rate);
            nextDialog = dialogThanks;
            // After two seconds the store page opens and the thanks dialog closes; activity is
            // then null, so run cannot be called again until it is set anew.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.garvibex.fakegps.app")));
                    if (!activity.isFinishing()) {
                        dialogThanks.dismiss();
                    }
                    activity = null;
                }
            }, 2000);
        } else if (rating <= 2) {
            // No timer here: this dialog stays until the user presses the button or dismisses it.
            nextDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.having_issues)
                    .setMessage(R.string.did_you_try_faq)
                    .setPositiveButton(R.string.try_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Links.FAQ));
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                            }
                            activity = null;
                        }
                    })
                    .create();
        } else {
            final AlertDialog dialogNoMessages = new AlertDialog.Builder(activity)
                    .setTitle(R.string.thanks)
                    .setMessage(R.string.just_thanks)
                    .create();
            nextDialog = dialogNoMessages;

            // The plain thanks closes itself after 1.5 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        dialogNoMessages.dismiss();
                    }
                    activity = null;
                }
            }, 1500);
        }
        // Every branch assigns nextDialog, so it is never null here.
        nextDialog.show();
    }
}
