/*
 * Stand-in for Tapjoy's com.tapjoy.TJPlacement (an ad/offerwall service, not rebuilt here): a
 * placement's content. Once Tapjoy is connected, requestContent makes it available
 * (onRequestSuccess) and then ready (onContentReady), otherwise it fails; showContent shows the wall
 * (onContentShow) and the user closes it (onContentDismiss); shown content is used up.
 */
package com.tapjoy;

import android.content.Context;

import ads.AdNetwork;

public class TJPlacement {
    private final TJPlacementListener listener;
    private boolean available;
    private boolean ready;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        AdNetwork.post(() -> {
            if (!Tapjoy.connected) {
                listener.onRequestFailure(this, new TJError("not connected"));
                return;
            }
            available = true;
            listener.onRequestSuccess(this);
            AdNetwork.post(() -> {
                ready = true;
                listener.onContentReady(this);
            });
        });
    }

    public boolean isContentAvailable() {
        return available;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        available = ready = false;
        AdNetwork.post(() -> {
            listener.onContentShow(this);
            AdNetwork.post(() -> listener.onContentDismiss(this));
        });
    }
}
