/*
 * Stand-in for Tapjoy's com.tapjoy.TJPlacement (an ad/offerwall service, not rebuilt here): a
 * placement's content. Once Tapjoy is connected, requestContent makes it available
 * (onRequestSuccess) and then ready (onContentReady), otherwise it fails; showContent shows the wall
 * (onContentShow) and the user closes it (onContentDismiss); shown content is used up.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private final TJPlacementListener listener;
    private boolean available;
    private boolean ready;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        Tapjoy.post(() -> {
            if (!Tapjoy.connected) {
                listener.onRequestFailure(this, new TJError("not connected"));
                return;
            }
            available = true;
            listener.onRequestSuccess(this);
            Tapjoy.post(() -> {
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
        Tapjoy.post(() -> {
            listener.onContentShow(this);
            Tapjoy.post(() -> listener.onContentDismiss(this));
        });
    }
}
