/*
 * Writes info messages to the Android log as a LogSink, filtered by a minimum level that is DEBUG
 * by default or INFO when built with the byte constructor.
 */
package unnamed;

import android.util.Log;

public final class ConsoleLogger implements LogSink {
    private int level = Log.DEBUG;

    public ConsoleLogger() {}

    public ConsoleLogger(byte dummy) {
        level = Log.INFO;
    }

    @Override
    public final boolean isLoggable(int level) {
        return this.level <= level;
    }

    @Override
    public final void info(String tag, String message) {
        if (isLoggable(Log.INFO)) {
        	Log.println(Log.INFO, tag, message);
        }
    }
}
