/*
 * Immutable holder for one calendarItems row as DataHelper.getCalendarItemFromEventRef reads it:
 * the event reference, location code, start and end times and the class name. start and end are
 * null when the stored column is null, so callers must check them before comparing times.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

/**
 * A calendar entry: a class with its location and times
 */
public class CalendarItem {
    private final String eventRef;
    private final String locCode;
    private final Date start;
    private final Date end;
    // The class name
    private final String desc1;

    public CalendarItem(String eventRef, String locCode, Date start, Date end, String desc1){
        this.eventRef = eventRef;
        this.locCode = locCode;
        this.start = start;
        this.end = end;
        this.desc1 = desc1;
    }

    public String getEventRef(){
        return eventRef;
    }

    public String getLocCode(){
        return locCode;
    }

    public Date getStart(){
        return start;
    }

    public Date getEnd(){
        return end;
    }

    public String getDesc1(){
        return desc1;
    }
}
