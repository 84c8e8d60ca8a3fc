package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/** Stand-in for Play Games' leaderboards client (play-services-games), see Games. */
public class LeaderboardsClient {
    private final Activity activity;
    private final GoogleSignInAccount account;

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.screen(activity, account, "com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    /** Keeps the account's best score. */
    public void submitScore(String leaderboardId, long score) {
        SharedPreferences scores = Games.store(activity, account);
        // Here a higher score always wins, while Play Games follows each leaderboard's own sort
        // order, where lower can be best.
        if (score > scores.getLong(leaderboardId, Long.MIN_VALUE)) {
            scores.edit().putLong(leaderboardId, score).apply();
        }
    }
}
