package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play Games (play-services-games, not served here). Its clients keep each
 * account's unlocked achievements and best scores on the device, in the preferences file
 * "games:" + the account's e-mail, and open the games' screens only while that account is signed in.
 */
public final class Games {

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    static SharedPreferences store(Activity activity, GoogleSignInAccount account) {
        return activity.getSharedPreferences("games:" + account.getEmail(), Activity.MODE_PRIVATE);
    }

    static Task<Intent> screen(Activity activity, GoogleSignInAccount account, String action) {
        return account.equals(GoogleSignIn.getLastSignedInAccount(activity)) ? Tasks.forResult(new Intent(action))
                : Tasks.<Intent>forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
