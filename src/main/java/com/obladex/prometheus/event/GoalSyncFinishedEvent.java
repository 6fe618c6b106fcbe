/*
 * Reports the end of a goal sync with a boolean result, a message, a request id and a short event
 * type. The type is meant to be one of the six constants, each naming a kind of search or load.
 * Nothing checks the value, and an unset type stays 0, which matches none of the constants.
 */
package com.obladex.prometheus.event;

public class GoalSyncFinishedEvent {
    public static final short LOAD_LOCAL_GOAL = 6;
    public static final short PULL_TO_REFRESH = 5;
    public static final short SEARCH_FROM_TODAY = 4;
    public static final short SEARCH_LEFT_GOAL = 1;
    public static final short SEARCH_RIGHT_GOAL = 2;
    public static final short SEARCH_WITH_START_END_TIME = 3;
    private short eventType;
    private String message;
    private String requestId;
    private boolean result;

    public short getEventType() {
        return this.eventType;
    }

    public String getMessage() {
        return this.message;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public boolean getResult() {
        return this.result;
    }

    public void setEventType(final short eventType) {
        this.eventType = eventType;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public void setResult(final boolean result) {
        this.result = result;
    }
}
