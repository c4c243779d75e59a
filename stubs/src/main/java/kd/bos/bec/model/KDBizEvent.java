// Stand-in for the host platform's business event.
package kd.bos.bec.model;

public class KDBizEvent {
    private final String eventNumber;

    public KDBizEvent(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventNumber + "]";
    }
}
