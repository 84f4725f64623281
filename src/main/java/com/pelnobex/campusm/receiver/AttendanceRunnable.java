/*
 * Runnable that writes one check-in to the attendanceQueue table through the app's DataHelper, so
 * the database insert can run off the thread that built the item.
 */
package com.pelnobex.campusm.receiver;

import android.content.Context;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

/**
 * Stores a check-in in the attendance queue, off the main thread
 */
public class AttendanceRunnable implements Runnable {
    private final Context context;
    private final AttendanceQueueItem item;

    public AttendanceRunnable(BeaconReceiver receiver, Context context, AttendanceQueueItem item){
        this.context = context;
        this.item = item;
    }

    @Override
    public void run(){
        // Any failure, including the reflection error addAttendanceQueueItem declares, is logged
        // and swallowed; the item is then not queued and the caller is not told.
        try{
            ((cmApp)context.getApplicationContext()).dh.addAttendanceQueueItem(item);
        } catch(Exception e){
            Dbg.e("AttendanceRunnable : run : ", ""+e);
        }
    }
}
