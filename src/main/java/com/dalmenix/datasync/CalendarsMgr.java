/*
 * Reads calendars, events and reminders from the Android calendar content provider into sync
 * objects, and writes events and reminders back. Each sync object renders itself as one
 * comma-separated line under a command tag. The three URL helpers pick the provider authority by
 * platform level, and every query and insert builds its Uri from them. Each read method walks its
 * cursor once, closes it in finally and wraps any failure in AbsSyncThread.LocalException. A
 * reminder is written against the provider id of its event, so insertEvent must run before
 * insertReminder; getCalendarId supplies a target calendar and isEventExists finds an existing
 * copy of an event.
 */
package com.dalmenix.datasync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.shcandroid.base64.Base64Encoder;

import java.util.LinkedList;
import java.util.TimeZone;

public final class CalendarsMgr
{
    /**
     * One calendar row; _id is the provider row id that CalendarEvent.calendarId refers to.
     */
    public static class Calendar extends AbsSyncThread.AbsSyncObj
    {
        long _id;
        String accountType = "";
        String account = "";
        String displayName = "";

        @Override
        public String toSyncInfoLine()
        {
            // Fields join in the order id, account type, account, display name; each text field is
            // encoded with Base64Encoder and a null one becomes an empty field.
            return String.format("%d,%s,%s,%s", _id,
                    accountType == null ? "" : Base64Encoder.encode(accountType, "utf-8"),
                    account == null ? "" : Base64Encoder.encode(account, "utf-8"),
                    displayName == null ? "" : Base64Encoder.encode(displayName, "utf-8"));
        }

        @Override
        public String getCmdTag()
        {
            return "$calendar:";
        }
    }

    /**
     * One event; startSecs and endSecs hold epoch seconds, the provider's millisecond dtstart and
     * dtend divided by 1000, and isAllDay holds the provider's allDay integer.
     */
    public static class CalendarEvent extends AbsSyncThread.AbsSyncObj
    {
        long _id;
        long calendarId;
        int startSecs;
        int endSecs;
        String tz = "";
        String title = "";
        String desc = "";
        int isAllDay;
        String rrule = "";

        @Override
        public String toSyncInfoLine()
        {
            // Nine fields: the four numbers, then timezone, title and description encoded with
            // Base64Encoder, the all-day flag, and the encoded rrule; null text yields an empty
            // field.
            return String.format("%d,%d,%d,%d,%s,%s,%s,%d,%s", _id, calendarId, startSecs, endSecs,
                    tz == null ? "" : Base64Encoder.encode(tz, "utf-8"),
                    title == null ? "" : Base64Encoder.encode(title, "utf-8"),
                    desc == null ? "" : Base64Encoder.encode(desc, "utf-8"),
                    isAllDay,
                    rrule == null ? "" : Base64Encoder.encode(rrule, "utf-8"));
        }

        @Override
        public String getCmdTag()
        {
            return "$event:";
        }
    }

    /**
     * One reminder tied to an event by eventId; minutes is the lead time before the event start.
     */
    public static class EventReminder extends AbsSyncThread.AbsSyncObj
    {
        long _id;
        long eventId;
        int minutes;
        int method;

        @Override
        public String toSyncInfoLine()
        {
            return String.format("%d,%d,%d,%d", _id, eventId, minutes, method);
        }

        @Override
        public String getCmdTag()
        {
            return "$reminder:";
        }
    }

    public static String calendarUrl()
    {
        // SDK levels above ECLAIR_MR1 (API 7) use the com.android.calendar authority and older
        // ones the bare calendar authority; eventUrl and reminderUrl repeat the same test, so all
        // three URLs share one authority.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            return "content://com.android.calendar/calendars";
        }
        else
        {
            return "content://calendar/calendars";
        }
    }

    public static String eventUrl()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            return "content://com.android.calendar/events";
        }
        else
        {
            return "content://calendar/events";
        }
    }

    public static String reminderUrl()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            return "content://com.android.calendar/reminders";
        }
        else
        {
            return "content://calendar/reminders";
        }
    }

    public static LinkedList<Calendar> getCalendars(Context ctx) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        try
        {
            LinkedList<Calendar> calendars = new LinkedList<Calendar>();
            // Only _id and name are read, sorted by id, so accountType and account keep their
            // empty defaults.
            cs = ctx.getContentResolver().query(Uri.parse(CalendarsMgr.calendarUrl()),
                    new String[] { "_id", "name", }, null, null, "_id asc");
            while (cs.moveToNext())
            {
                Calendar cal = new Calendar();
                cal._id = cs.getLong(cs.getColumnIndex("_id"));
                cal.displayName = cs.getString(cs.getColumnIndex("name"));

                calendars.add(cal);
            }
            return calendars;
        }
        catch (Exception e)
        {
            // Any failure is wrapped so callers catch one exception type; the finally block still
            // closes the cursor.
            throw new AbsSyncThread.LocalException("CalendarsMgr::getCalendars error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }

    public static LinkedList<CalendarEvent> getEvents(Context ctx) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        try
        {
            LinkedList<CalendarEvent> events = new LinkedList<CalendarEvent>();
            // The deleted=0 filter skips rows the provider has marked for deletion but not yet
            // purged; ordering by calendar then id keeps each calendar's events together.
            cs = ctx.getContentResolver().query(Uri.parse(CalendarsMgr.eventUrl()), new String[] {
                    "_id", "calendar_id", "dtstart", "dtend", "eventTimezone", "title",
                    "description", "allDay", "rrule", }, "deleted=0", null,
                    "calendar_id asc, _id asc");
            while (cs.moveToNext())
            {
                CalendarEvent event = new CalendarEvent();

                event._id = cs.getLong(cs.getColumnIndex("_id"));
                event.calendarId = cs.getLong(cs.getColumnIndex("calendar_id"));

                // Milliseconds to whole seconds by integer division, dropping the sub-second part;
                // for example 1700000000999 becomes 1700000000.
                event.startSecs = (int)(cs.getLong(cs.getColumnIndex("dtstart")) / 1000);
                event.endSecs = (int)(cs.getLong(cs.getColumnIndex("dtend")) / 1000);
                event.tz = cs.getString(cs.getColumnIndex("eventTimezone"));
                event.title = cs.getString(cs.getColumnIndex("title"));
                event.desc = cs.getString(cs.getColumnIndex("description"));

                event.isAllDay = cs.getInt(cs.getColumnIndex("allDay"));
                event.rrule = cs.getString(cs.getColumnIndex("rrule"));

                events.add(event);
            }
            return events;
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::getEvents error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }

    public static LinkedList<EventReminder> getReminders(Context ctx) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        try
        {
            LinkedList<EventReminder> reminders = new LinkedList<EventReminder>();
            // Sorted by event then id so all reminders of one event are adjacent.
            cs = ctx.getContentResolver().query(Uri.parse(CalendarsMgr.reminderUrl()),
                    new String[] { "_id", "event_id", "minutes", "method" }, null, null,
                    "event_id asc, _id asc");
            while (cs.moveToNext())
            {
                EventReminder reminder = new EventReminder();
                reminder._id = cs.getLong(cs.getColumnIndex("_id"));
                reminder.eventId = cs.getLong(cs.getColumnIndex("event_id"));
                reminder.minutes = cs.getInt(cs.getColumnIndex("minutes"));
                reminder.method = cs.getInt(cs.getColumnIndex("method"));

                reminders.add(reminder);
            }
            return reminders;
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::getReminders error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }

    public static long getCalendarId(Context ctx, String calName) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        long calId = 0;

        /* find calendar named calName */
        try
        {
            // The name is matched exactly through a bound argument, and the first matching row
            // wins if several calendars share it.
            cs = ctx.getContentResolver().query(Uri.parse(calendarUrl()),
                    new String[] { "_id" }, "name=?",
                    new String[]{ calName }, null);
            if (cs.moveToNext())
                calId = cs.getLong(0);
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::getCalendarId error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }

        // Resetting cs keeps the second finally from closing the first, already closed cursor if
        // the second query throws before assigning.
        cs = null;
        /* can not find, use first calendar */
        if (calId == 0)
        {
            try
            {
                // Zero here means no name matched; the first row of this unsorted query over all
                // calendars is taken, and 0 is returned when the device has no calendars at all.
                cs = ctx.getContentResolver().query(Uri.parse(calendarUrl()),
                        new String[] { "_id" }, null, null, null);
                if (cs.moveToNext())
                    calId = cs.getLong(0);
            }
            catch (Exception e)
            {
                throw new AbsSyncThread.LocalException("CalendarsMgr::getCalendarId error", e);
            }
            finally
            {
                if (cs != null)
                    cs.close();
            }
        }

        return calId;
    }

    /* return id of the matching event, or 0 if none */
    public static long isEventExists(Context ctx, CalendarEvent event) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        try
        {
            // A row matches when calendar id, start second and exact title agree; dtstart/1000 is
            // integer division in SQLite, so a stored start of 1700000000999 ms matches startSecs
            // 1700000000. Only the first match's id is returned.
            cs = ctx.getContentResolver().query(
                    Uri.parse(eventUrl()),
                    new String[] { "_id" },
                    String.format("calendar_id=%d and dtstart/1000=%d and title=?", event.calendarId, event.startSecs),
                    new String[] { event.title },
                    null);
            if (cs.moveToNext())
                return cs.getLong(0);
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::isEventExists error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
        return 0;
    }

    public static long insertEvent(Context ctx, CalendarEvent event, boolean hasAlarm) throws AbsSyncThread.LocalException
    {
        try
        {
            ContentValues vals = new ContentValues();
            vals.put("calendar_id", event.calendarId);

            // startSecs is multiplied by 1000L so the millisecond value is computed as a long;
            // 1700000000 becomes 1700000000000. Zero or negative starts are stored as 0.
            if (event.startSecs > 0)
                vals.put("dtstart", event.startSecs * 1000L);
            else
                vals.put("dtstart", 0);

            /* without an end time, default to a one-hour duration */
            if (event.endSecs > 0)
                vals.put("dtend", event.endSecs * 1000L);
            else
                vals.put("duration", "+P1H");

            // The device's default zone is stored, not event.tz.
            vals.put("eventTimezone", TimeZone.getDefault().getID());
            vals.put("title", event.title);
            vals.put("description", event.desc);
            vals.put("allDay", event.isAllDay);
            vals.put("rrule", event.rrule);

            // When false, hasAlarm is left out of the insert entirely.
            if (hasAlarm)
                vals.put("hasAlarm", true);

            Uri res = ctx.getContentResolver().insert(Uri.parse(
                    CalendarsMgr.eventUrl()), vals);
            // A null Uri is turned into an exception so the catch wraps it like any other failure;
            // otherwise parseId reads the new row id from the last path segment of the returned
            // Uri.
            if (res == null)
                throw new Exception("can not insert " + CalendarsMgr.eventUrl());

            return ContentUris.parseId(res);
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::insertEvent error", e);
        }

    }

    public static long insertReminder(Context ctx, long eventId, EventReminder reminder) throws AbsSyncThread.LocalException
    {
        try
        {
            // The event id comes from the eventId argument and reminder.eventId is not read; only
            // minutes is copied from reminder.
            ContentValues vals = new ContentValues();
            vals.put("event_id", eventId);
            vals.put("minutes", reminder.minutes);
            // Always an alert, whatever reminder.method holds.
            vals.put("method", CalendarContract.Reminders.METHOD_ALERT);
            Uri res = ctx.getContentResolver().insert(Uri.parse(
                    CalendarsMgr.reminderUrl()), vals);
            if (res == null)
                throw new Exception("can not insert " + CalendarsMgr.reminderUrl());

            return ContentUris.parseId(res);
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::insertReminder error", e);
        }
    }

    /* number of calendars */
    public static long getTotal(Context ctx) throws AbsSyncThread.LocalException
    {
        Cursor cs = null;
        try
        {
            cs = ctx.getContentResolver().query(Uri.parse(CalendarsMgr.calendarUrl()), new String[] { "_id", }, null,
                    null, null);
            // Counts the rows of a cursor over all calendars without moving it; a null cursor
            // counts as 0.
            return cs != null ? cs.getCount() : 0;
        }
        catch (Exception e)
        {
            throw new AbsSyncThread.LocalException("CalendarsMgr::getTotal error", e);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }
}
