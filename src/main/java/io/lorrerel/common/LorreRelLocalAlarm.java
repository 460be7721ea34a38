/*
 * Schedules one-shot local notifications through AlarmManager. registerRelativeTime takes the next
 * id from a counter kept in shared preferences. It packs id, title and message into a broadcast
 * for LorreRelLocalReceiver and sets an alarm at the builder's date. cancel rebuilds the same
 * PendingIntent from the receiver class and the id to remove it.
 */
package io.lorrerel.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules a local notification with AlarmManager; LorreRelLocalReceiver posts it when the alarm goes off.
 */
public class LorreRelLocalAlarm {

    static final String EXTRA_ID = "lorrerel_local_id";
    static final String EXTRA_TITLE = "lorrerel_local_title";
    static final String EXTRA_MESSAGE = "lorrerel_local_message";

    private Context context;
    private int id = 0;

    public LorreRelLocalAlarm() {
        context = LorreRel.getInstance().getApplicationContext();
    }

    public void registerRelativeTime(LorreRelLocalPushBuilder _builder) {
        // a new id for every alarm, kept across runs so an older alarm is never replaced
        id = LorreRelSharedPref.get(context, "name_gamepotdevice", "key_local_push_id", Long.valueOf(0L)).intValue() + 1;
        // The counter is saved before scheduling: a stored 7 gives id 8, and 8 is saved for the
        // next call.
        LorreRelSharedPref.set(context, "name_gamepotdevice", "key_local_push_id", Long.valueOf(id));

        Intent intent = new Intent(context, LorreRelLocalReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, _builder.getTitle());
        intent.putExtra(EXTRA_MESSAGE, _builder.getMessage());

        // The id doubles as the request code, so each alarm gets its own PendingIntent and doesn't
        // overwrite the extras of the last one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getTime() is absolute wall-clock time, not an offset; RTC_WAKEUP wakes the device for
        // it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, _builder.getDate().getTime(), pendingIntent);

        LorreRelLog.v("registerRelativeTime - " + id + ", " + _builder.getDate());
    }

    public int getId() {
        return id;
    }

    /**
     * Extras take no part in PendingIntent matching, so an intent built from just the receiver
     * class and the same id finds the scheduled one. Cancelling it afterwards also stops it from
     * being reused.
     */
    public void cancel(Context _context, int _id, Class<?> _receiver) {
        Intent intent = new Intent(_context, _receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        LorreRelLog.v("cancel - " + _id);
    }
}
