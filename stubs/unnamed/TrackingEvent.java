// Stand-in for the analytics SDK's event (the SDK can't be had here).
package unnamed;

public final class TrackingEvent {
    public final EventAttributes attributes = new EventAttributes();
    String name;

    public TrackingEvent withName(String name) {
        this.name = name;
        return this;
    }
}
