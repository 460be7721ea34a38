/*
 * Holds a local notification's title, message and delivery time. Each setter returns this so calls
 * chain, and unset fields stay null.
 */
package io.lorrerel.common;

import java.util.Date;

/**
 * A local notification: its title, its message and when to show it.
 */
public class LorreRelLocalPushBuilder {

    private String title;
    private String message;
    private Date date;

    public LorreRelLocalPushBuilder setTitle(String _title) {
        title = _title;
        return this;
    }

    public LorreRelLocalPushBuilder setMessage(String _message) {
        message = _message;
        return this;
    }

    /**
     * An absolute moment; LorreRelLocalAlarm schedules the alarm at its wall-clock milliseconds.
     */
    public LorreRelLocalPushBuilder setDate(Date _date) {
        date = _date;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }
}
