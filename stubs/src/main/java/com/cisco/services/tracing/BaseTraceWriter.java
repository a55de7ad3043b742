/*
 * Stand-in for the platform's trace writer base (com.cisco.services.tracing): numbers the messages
 * and hands them to the subclass.
 */
package com.cisco.services.tracing;

public abstract class BaseTraceWriter {

    private final int maxTraceLevel;
    private final String name;
    private final String description;
    private int messageNumber = 0;

    protected BaseTraceWriter(int maxTraceLevel, String name, String description) {
        this.maxTraceLevel = maxTraceLevel;
        this.name = name;
        this.description = description;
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
