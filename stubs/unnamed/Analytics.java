// Stand-in for the analytics SDK's entry point (the SDK can't be had here): it makes the given
// tracker the one Tracker.getInstance() returns, writing to the configured log sink.
package unnamed;

import android.content.Context;

public final class Analytics {
    public static void init(Context context, AnalyticsConfig config, Tracker tracker) {
        tracker.logSink = config.logSink;
        Tracker.instance = tracker;
    }
}
