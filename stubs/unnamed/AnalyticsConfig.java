// Stand-in for the analytics SDK's configuration (the SDK can't be had here): where events are
// written.
package unnamed;

public final class AnalyticsConfig {
    public LogSink logSink = new ConsoleLogger();
}
