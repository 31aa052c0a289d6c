// Stand-in for the analytics SDK's tracker (the SDK can't be had here): it writes each event's
// name and attributes to the log instead of sending them.
package unnamed;

public final class Tracker {
    public static final String TAG = "Analytics";
    static Tracker instance;
    LogSink logSink = new ConsoleLogger();

    /** The tracker given to Analytics.init. */
    public static Tracker getInstance() {
        return instance;
    }

    public void log(TrackingEvent event) {
        logSink.info(TAG, event.name + " " + event.attributes);
    }
}
