/*
 * Stand-in for the platform's trace writer base (com.cisco.services.tracing): numbers the messages
 * and hands them to the subclass.
 */
package com.cisco.services.tracing;

public abstract class BaseTraceWriter {

    private int messageNumber = 0;

    /**
     * The level, name and description serve the platform's trace registry, which this stand-in
     * leaves out.
     */
    protected BaseTraceWriter(int maxTraceLevel, String name, String description) {
    }

    /**
     * Writes message as the next one: the first is numbered 1, then 2, 3 ...
     */
    public synchronized void println(String message) {
        doPrintln(message, ++messageNumber);
    }

    public synchronized void flush() {
        doFlush();
    }

    public synchronized void close() {
        doFlush();
        doClose();
    }

    protected abstract void doPrintln(String message, int messageNumber);

    protected abstract void doFlush();

    protected abstract void doClose();
}
