package ch.randelshofer.pdf;

/**
 * A flag that one thread sets and other threads wait for.
 */
public class Flag {

    private boolean isSet;

    public Flag() {
    }

    /** Sets the flag and wakes every thread waiting for it. */
    public synchronized void set() {
        isSet = true;
        notifyAll();
    }

    public synchronized void clear() {
        isSet = false;
    }

    /** Blocks until the flag is set; returns at once when it already is. */
    public synchronized void waitForFlag() {
        while (!isSet) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
