/*
 * Stand-in for AdColony's AdColonyV4VCAd (ad services are not rebuilt): a video is ready while the
 * network is connected; show plays it (started), and every attempt ends with attempt finished.
 */
package com.jirbo.adcolony;

import ads.AdNetwork;

public class AdColonyV4VCAd extends AdColonyAd {
    private AdColonyAdListener listener;

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isReady() {
        return AdNetwork.connected();
    }

    public void show() {
        boolean ready = isReady();
        AdNetwork.post(() -> {
            if (ready) {
                listener.onAdColonyAdStarted(this);
            }
            listener.onAdColonyAdAttemptFinished(this);
        });
    }
}
