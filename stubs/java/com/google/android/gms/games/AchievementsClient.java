package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/** Stand-in for Play Games' achievements client (play-services-games), see Games. */
public class AchievementsClient {
    private final Activity activity;
    private final GoogleSignInAccount account;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.screen(activity, account, "com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /**
     * Records the unlock even after sign-out, unlike Play Games, which needs a signed-in account.
     */
    public void unlock(String id) {
        Games.store(activity, account).edit().putBoolean(id, true).apply();
    }
}
