// Stand-in for the analytics SDK's log output interface (the SDK can't be had here).
package unnamed;

public interface LogSink {
    boolean isLoggable(int level);

    void info(String tag, String message);
}
