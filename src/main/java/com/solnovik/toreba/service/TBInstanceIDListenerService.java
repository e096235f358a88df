/*
 * Receives Firebase instance-ID token refreshes and leaves their handling wholly to the
 * superclass.
 */
package com.solnovik.toreba.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class TBInstanceIDListenerService extends FirebaseInstanceIdService{
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
