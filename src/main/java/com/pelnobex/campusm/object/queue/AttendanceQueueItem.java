/*
 * Immutable record of one queued check-in whose public fields also define the attendanceQueue
 * table: by reflection, DataHelper creates one column per public field and fills each column from
 * the field of the same name. Adding, renaming or removing a public field therefore changes the
 * table and the insert together. BeaconReceiverTest compares a stored row column by column in
 * field order.
 */
package com.pelnobex.campusm.object.queue;

/**
 * A check-in waiting in the attendance queue
 */
public class AttendanceQueueItem {
    public final String profileId;
    public final String personId;
    public final String orgCode;
    public final int queueType;
    /**
     * Left out of BeaconReceiverTest's comparison, so its value is not pinned by the tests.
     */
    public final long createdTime;
    public final int checkinMethod;
    public final String locCode;
    public final String deviceToken;
    public final double latitude;
    public final double longitude;
    public final String eventRef;
    public final long eventStart;
    public final long eventEnd;
    public final String eventDesc;
    public final boolean sent;
    public final boolean userInitiated;
    /**
     * For an in-window check-in, BeaconReceiverTest expects this to equal the class end, as
     * windowEnd and eventEnd do.
     */
    public final long expiryTime;
    public final int accuracy;
    public final String locationDesc;
    public final String className;
    public final long windowStart;
    public final long windowEnd;
    public final boolean failed;
    public final int retryCount;
    public final String lastError;

    /**
     * Arguments are positional and follow the field order. Several neighbouring ones share a type
     * (the long times, the two doubles, the booleans), so swapped arguments compile without error.
     */
    public AttendanceQueueItem(String profileId, String personId, String orgCode,
                               int queueType, long createdTime, int checkinMethod, String locCode, String deviceToken,
                               double latitude, double longitude,
                               String eventRef, long eventStart, long eventEnd, String eventDesc,
                               boolean sent, boolean userInitiated, long expiryTime, int accuracy,
                               String locationDesc, String className,
                               long windowStart, long windowEnd, boolean failed, int retryCount, String lastError){
        this.profileId = profileId;
        this.personId = personId;
        this.orgCode = orgCode;
        this.queueType = queueType;
        this.createdTime = createdTime;
        this.checkinMethod = checkinMethod;
        this.locCode = locCode;
        this.deviceToken = deviceToken;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventRef = eventRef;
        this.eventStart = eventStart;
        this.eventEnd = eventEnd;
        this.eventDesc = eventDesc;
        this.sent = sent;
        this.userInitiated = userInitiated;
        this.expiryTime = expiryTime;
        this.accuracy = accuracy;
        this.locationDesc = locationDesc;
        this.className = className;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.failed = failed;
        this.retryCount = retryCount;
        this.lastError = lastError;
    }
}
