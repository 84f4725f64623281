/*
 * Trampoline activity for a push message. If the intent asks for it, it reloads app state, then
 * forwards a copy of its own intent to FragmentHolder and closes itself. runStartupMEP reloads the
 * saved state and the language pack, runStartupMEP_MenusOnly reloads the state only, and with
 * neither flag nothing is reloaded. The forward happens after the reload, so FragmentHolder
 * already sees the fresh profileId when it looks up a location.
 */
package com.pelnobex.campusm.FCM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/**
 * Opened by a push message or its notification: refreshes what the message asks for, then hands
 * the message on to FragmentHolder
 */
public class FCMNotificationBroker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        cmApp app = (cmApp)getApplication();
        // runStartupMEP is checked first, so when both extras are true the full reload wins and
        // the menus-only branch is skipped.
        if(getIntent().getBooleanExtra("runStartupMEP", false)){
            app.loadState();
            app.switchLanguagePack();
        } else if(getIntent().getBooleanExtra("runStartupMEP_MenusOnly", false)){
            app.loadState();
        }
        // The intent's action and extras (_data, category, action) go along
        startActivity(new Intent(getIntent()).setClass(this, FragmentHolder.class));
        // Finishing right after the forward leaves no broker screen in the back stack;
        // CampusmMessagingServiceTest checks isFinishing.
        finish();
    }
}
