/*
 * SQLite helper for the app's single database file, at version 1. On first open it creates four
 * tables, and it offers typed lookups for calendar items, locations and language packs, plus a
 * reflective insert into the attendance queue. It also holds the static translate helpers:
 * getDatabaseString uses the cmApp captured when the helper was constructed, and getATMString uses
 * the app passed in. Times are stored as epoch milliseconds in INTEGER columns and read back into
 * Date.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

/**
 * The app's database: calendar items, locations, language packs and the attendance queue
 */
public class DataHelper extends SQLiteOpenHelper {
    // The app whose language pack getDatabaseString reads
    private static cmApp application;

    public DataHelper(cmApp app){
        super(app, "campusm.db", null, 1);
        // Overwritten by every construction; cmApp builds one helper in onCreate, so this is that
        // app.
        application = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE calendarItems (eventRef TEXT PRIMARY KEY, locCode TEXT, start INTEGER, end INTEGER, desc1 TEXT)");
        db.execSQL("CREATE TABLE locations (profileId TEXT, locRef TEXT, desc TEXT)");
        db.execSQL("CREATE TABLE languagePack (lang TEXT, english TEXT, text TEXT)");
        // One column for each field of a queued check-in
        StringBuilder queue = new StringBuilder("CREATE TABLE attendanceQueue (id INTEGER PRIMARY KEY AUTOINCREMENT");
        // getFields returns only public fields, which on AttendanceQueueItem hold all the data.
        // The columns have no declared type, so SQLite keeps whatever the insert gives.
        for(Field field : AttendanceQueueItem.class.getFields()){
            queue.append(", ").append(field.getName());
        }
        db.execSQL(queue + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    public CalendarItem getCalendarItemFromEventRef(String eventRef){
        try(Cursor c = getReadableDatabase().rawQuery("SELECT eventRef, locCode, start, end, desc1 FROM calendarItems WHERE eventRef = ?", new String[]{eventRef})){
            // No row for the ref returns null.
            if(!c.moveToFirst()){
                return null;
            }
            // A null start or end column becomes a null Date instead of epoch 0.
            return new CalendarItem(c.getString(0), c.getString(1),
                    c.isNull(2) ? null : new Date(c.getLong(2)),
                    c.isNull(3) ? null : new Date(c.getLong(3)),
                    c.getString(4));
        }
    }

    /**
     * The location's columns, or an empty map when none is stored
     */
    public HashMap<String, Object> getLocationFromLocRef(String profileId, String locRef){
        HashMap<String, Object> location = new HashMap<>();
        // String.valueOf turns a null profileId or locRef into the text "null", which matches only
        // a row stored with that text. Rows are not unique, so with duplicates the first row the
        // cursor returns wins.
        try(Cursor c = getReadableDatabase().rawQuery("SELECT * FROM locations WHERE profileId = ? AND locRef = ?", new String[]{String.valueOf(profileId), String.valueOf(locRef)})){
            if(c.moveToFirst()){
                // Every column comes back as a string keyed by its column name, so FragmentHolder
                // reads the description under "desc".
                for(int i = 0; i < c.getColumnCount(); i++){
                    location.put(c.getColumnName(i), c.getString(i));
                }
            }
        }
        return location;
    }

    /**
     * The language's pack, from English text to the text in that language
     */
    public HashMap<String, String> getLanguagePack(String lang){
        HashMap<String, String> pack = new HashMap<>();
        try(Cursor c = getReadableDatabase().rawQuery("SELECT english, text FROM languagePack WHERE lang = ?", new String[]{lang})){
            // An english key stored twice keeps the text of whichever row the cursor yields last.
            while(c.moveToNext()){
                pack.put(c.getString(0), c.getString(1));
            }
        }
        return pack;
    }

    public void addAttendanceQueueItem(AttendanceQueueItem item) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for(Field field : AttendanceQueueItem.class.getFields()){
            // Every value goes in as text: a boolean becomes "false", a double "0.0" and a null
            // field "null", so readers get strings back.
            values.put(field.getName(), String.valueOf(field.get(item)));
        }
        // insert reports a failure by returning -1 rather than throwing, and that result is not
        // checked here.
        getWritableDatabase().insert("attendanceQueue", null, values);
    }

    public static String getDatabaseString(String text){
        return translate(text, application);
    }

    public static String getATMString(String text, CalendarItem item, cmApp app){
        // The lookup uses the text with the placeholder still in it, so the pack key must contain
        // {className}. For example, "Check in to {className}" with desc1 Maths gives "Check in to
        // Maths" when no translation exists.
        return translate(text, app).replace("{className}", item.getDesc1());
    }

    private static String translate(String text, cmApp app){
        HashMap<String, String> pack = app.getLanguagePack();
        // Falls back to the input text when no pack is loaded or the key is missing. With the row
        // 'New message from' to 'Nouveau message de', that string gives the French text and any
        // other comes back unchanged.
        String translated = pack == null ? null : pack.get(text);
        return translated == null ? text : translated;
    }
}
