package com.google.android.gms.games;

import android.view.View;

/** Stand-in for Play Games' games client (play-services-games): no pop-ups are drawn here. */
public class GamesClient {

    public void setViewForPopups(View view) {
    }
}
