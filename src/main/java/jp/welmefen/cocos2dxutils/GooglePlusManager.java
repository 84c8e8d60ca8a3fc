/*
 * Connects the game to Google sign-in and Play Games achievements and leaderboards, and reports
 * each sign-in outcome to native code. The constructor stores the Cocos2dx activity and builds the
 * sign-in client, and every static method relies on both. Sign-in runs either silently, through a
 * task listener, or interactively, with its result coming back through onActivityResult under
 * request code 9001. Both paths end in onConnected or onDisconnected, which create or clear the
 * shared achievement and leaderboard clients and pass a status plus the stored callbackId to
 * googlePlayGameServicesSignInCompleted. Score, unlock and display calls do nothing while those
 * clients are null.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import jp.welmefen.huntcook.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlusManager {
    /**
     * Status codes sent to native code: SUCCESS (0) once the game clients exist, and
     * ERROR_CANCELLED (-1) for any failed sign-in or for a sign-out.
     */
    private final class GooglePlayGameServicesSignInStatus {
        static final int SUCCESS = 0;
        static final int ERROR_CANCELLED = -1;
    }

    private static Activity activity;
    private static GoogleSignInClient signInClient;
    private static AchievementsClient achievementsClient;
    private static LeaderboardsClient leaderboardsClient;
    /**
     * Id from the latest sign-in call, read by both onConnected and onDisconnected. A newer call
     * overwrites it before an older result arrives, and sign-out reports with whatever id is still
     * stored.
     */
    private static int callbackId;

    /**
     * Sets static state, so it must run before any static method is called.
     */
    public GooglePlusManager() {

        activity = (Activity) Cocos2dxActivity.getContext();

        signInClient = GoogleSignIn.getClient(
                activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Other request codes are ignored, including 5001 from the leaderboard and achievement
        // screens.
        if (requestCode == 9001) {

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // getResult(ApiException.class) rethrows a failed sign-in as ApiException, so
                // every failure ends up in the catch block.
                onConnected(task.getResult(ApiException.class));
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                // Falls back to the generic error_body text when the exception has no message.
                if (message == null || message.isEmpty()) {
                    message = activity.getString(R.string.error_body);
                }

                // Clears the clients and reports ERROR_CANCELLED to native code before the dialog
                // is shown.
                onDisconnected();

                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    public static void googlePlayGameServicesTrySigningInSilently(int _callbackId, final String onCompletedSelector) {
        Log.d("GooglePlusManager", String.format("JavaSide#googlePlayGameServicesTrySigningInSilently()"));
        Log.d("GooglePlusManager", "signInSilently()");

        // Set before the listener is attached, as it may fire on the main thread at once.
        callbackId = _callbackId;
        // Binding the listener to the activity scopes it to the activity's lifecycle.
        signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    Log.d("GooglePlusManager", "signInSilently(): success");
                    onConnected(task.getResult());
                } else {
                    Log.d("GooglePlusManager", "signInSilently(): failure", task.getException());
                    onDisconnected();
                }
            }
        });
    }

    public static void googlePlayGameServicesSignIn(int _callbackId, final String onCompletedSelector){
        Log.d("GooglePlusManager", String.format("googlePlayGameServicesSignIn()"));
        Log.d("GooglePlusManager", "onCompletedSelector=" + onCompletedSelector);

        // Stored so that onConnected or onDisconnected can report against this id once
        // onActivityResult receives code 9001.
        callbackId = _callbackId;

        activity.startActivityForResult(signInClient.getSignInIntent(), 9001);
    }

    public static void googlePlayGameServicesSignOut() {
        Log.d("GooglePlusManager", String.format("googlePlayGameServicesSignOut()"));

        // With no cached account it returns without calling native code, so no ERROR_CANCELLED is
        // sent.
        if (!isSignedIn()) {
            Log.w("GooglePlusManager", "signOut() called, but was not signed in!");
            return;
        }

        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                boolean successful = task.isSuccessful();
                Log.d("GooglePlusManager", "signOut(): " + (successful ? "success" : "failed"));

                // Runs whether or not sign-out succeeded, so the clients are always cleared and
                // native code receives ERROR_CANCELLED.
                onDisconnected();
            }
        });
    }

    public static boolean googlePlayGameServicesIsSignedIn() {

        // Reads the account cached by GoogleSignIn rather than the client fields, so it can return
        // true while leaderboardsClient is still null, for example before silent sign-in
        // completes.
        boolean isSinedIn = GoogleSignIn.getLastSignedInAccount(activity) != null;
        Log.d("GooglePlusManager", String.format("googlePlayGameServicesIsSignedIn(): " + isSinedIn));

        return isSinedIn;
    }

    public static void googlePlayGameServicesUpdateLeaderboard(
            String leaderboardId, int score) {
        Log.d("GooglePlusManager", String.format("googlePlayGameServicesUpdateLeaderboard() - {\n\tleaderboardId : %s\n\tscore : %d\n}", leaderboardId, score));

        // When not connected, the score is dropped without any message.
        if (leaderboardsClient != null) {
            leaderboardsClient.submitScore(leaderboardId, score);
        }
    }

    public static void googlePlayGameServicesShowLeaderboards() {
        Log.d("GooglePlusManager", String.format("JavaSide#googlePlayGameServicesShowLeaderboards()"));

        if (leaderboardsClient != null) {
            // The intent is fetched asynchronously and launched with code 5001, which
            // onActivityResult ignores. A failure shows an error dialog.
            leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 5001);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleException(e, activity.getString(R.string.error_body));
                        }
                    });
        }
    }

    public static void onShowAchievementsRequested() {
        if (achievementsClient != null) {
            // Same flow as the leaderboard screen: launch with code 5001 on success, show an error
            // dialog on failure.
            achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 5001);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleException(e, activity.getString(R.string.error_body));
                        }
                    });
        }
    }

    public static void unlockAchievement(String achievementId) {
        if (achievementsClient != null) {
            achievementsClient.unlock(achievementId);
        }
    }

    /**
     * Same as googlePlayGameServicesIsSignedIn, cached account only.
     */
    public static boolean isSignedIn(){
        return googlePlayGameServicesIsSignedIn();
    }

    public static void googlePlusSignIn(int _callbackId, final String onCompletedSelector) {

        Log.d("GooglePlusManager", String.format("googlePlusSignIn()"));
        Log.d("GooglePlusManager", "onCompletedSelector=" + onCompletedSelector);

        // Starts the same 9001 flow but leaves callbackId as it was, so the result is reported
        // under the id from an earlier call.
        activity.startActivityForResult(signInClient.getSignInIntent(), 9001);
    }

    private static void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d("GooglePlusManager", "onConnected(): connected to Google APIs");

        // Both clients are created before the native callback runs, so native code can use them as
        // soon as it hears SUCCESS.
        achievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
        leaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount);

        googlePlayGameServicesSignInCompleted(GooglePlayGameServicesSignInStatus.SUCCESS, callbackId);

        // Attaches Play Games popups to the activity's content view.
        Games.getGamesClient(activity, googleSignInAccount)
                .setViewForPopups(activity.findViewById(android.R.id.content));
    }

    private static void onDisconnected() {
        Log.d("GooglePlusManager", "onDisconnected()");

        achievementsClient = null;
        leaderboardsClient = null;

        googlePlayGameServicesSignInCompleted(GooglePlayGameServicesSignInStatus.ERROR_CANCELLED, callbackId);
    }

    private static void handleException(Exception e, String details) {
        // Stays 0 unless the exception is an ApiException that carries a status code.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // Formats the status_exception_error resource with the details text, the status and the
        // exception.
        String message = activity.getString(
                R.string.status_exception_error,
                details,
                status,
                e);

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Declared native, so it is implemented outside Java through JNI.
     */
    private static native void googlePlayGameServicesSignInCompleted(int googlePlayGameServicesSignInStatus,
                                                                        int _callbackId);
}
