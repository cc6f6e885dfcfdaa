/*
 * Holds a data payload and one of the refresh, load or clear status codes 2, 4 and 8.
 */
package com.meltevia.taptip.events;

public class DataEvent {
    public static final int STATUS_REFRESH = 2;
    public static final int STATUS_LOAD = 4;
    public static final int STATUS_CLEAR = 8;
    public Object data;
    public int status;

    public DataEvent(Object data, int status) {
        this.data = data;
        this.status = status;
    }
}
