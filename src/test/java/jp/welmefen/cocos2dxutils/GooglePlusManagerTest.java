/*
 * Drives the Play Games sign-in manager through the game activity and checks what it tells the
 * native side and what it stores. Most sign-ins go through signIn, which fires the sign-in call,
 * answers the started screen with the device's default account, and waits for the native
 * completion. Results are read back from the native-call log, from the activity's started screens
 * and from the per-account preferences that player() returns. Each test calls start() before any
 * manager call, and the callback id appears in the native message so a test can tell which request
 * was answered.
 */
package jp.welmefen.cocos2dxutils;

import static jp.welmefen.cocos2dxutils.ImageUtilsTest.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import jp.welmefen.huntcook.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GooglePlusManagerTest extends GameTest {

    /**
     * Takes the next screen started for a result off the activity's queue and fails unless it
     * carries the given request code; a second call looks at the screen after it.
     */
    IntentForResult screen(int requestCode) {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        return screen;
    }

    /** Signs in through the sign-in screen, which answers with the device's account. */
    void signIn(int callbackId) {
        GooglePlusManager.googlePlayGameServicesSignIn(callbackId, "onSignedIn");
        // The sign-in screen is expected under request code 9001; the reply puts the default
        // account in the "account" extra.
        shadowOf(activity).receiveResult(screen(9001).intent, Activity.RESULT_OK,
                new Intent().putExtra("account", GoogleSignInAccount.createDefault()));
        // A first argument of 0 marks a successful sign-in; the failure cases below expect -1 with
        // the same kind of id.
        awaitNative("googlePlayGameServicesSignInCompleted(0, " + callbackId + ")");
    }

    /** What Play Games keeps for the account on this device. */
    SharedPreferences player() {
        // The store is named "games:" plus the default account's e-mail; the tests read
        // achievements from it as booleans and leaderboard scores as longs.
        return app.getSharedPreferences("games:" + GoogleSignInAccount.createDefault().getEmail(), 0);
    }

    @Test
    public void signsInSilentlyOnlyWithARememberedAccount() {
        start();
        GooglePlusManager.googlePlayGameServicesTrySigningInSilently(4, "onSignedIn");
        // Nothing is remembered yet, so the silent attempt fails with -1 for id 4.
        awaitNative("googlePlayGameServicesSignInCompleted(-1, 4)");
        signIn(3);
        // start() builds a new activity, and the silent sign-in that follows succeeds only because
        // signIn(3) left the account behind.
        start(); // the game again: the account is remembered
        GooglePlusManager.googlePlayGameServicesTrySigningInSilently(5, "onSignedIn");
        awaitNative("googlePlayGameServicesSignInCompleted(0, 5)");
        GooglePlusManager.unlockAchievement("first_hunt");
        // An achievement unlocked after the silent sign-in lands in the account's store, which
        // shows the connection is live.
        assertTrue(player().getBoolean("first_hunt", false));
    }

    @Test
    public void signsInThroughTheSignInScreenOrReportsTheCancel() {
        start();
        signIn(6);
        assertTrue(GooglePlusManager.googlePlayGameServicesIsSignedIn());
        // googlePlusSignIn keeps the last callback id
        GooglePlusManager.googlePlusSignIn(8, "onSignedIn");
        shadowOf(activity).receiveResult(screen(9001).intent, Activity.RESULT_CANCELED, null);
        awaitNative("googlePlayGameServicesSignInCompleted(-1, 6)");
        // Besides the native callback, the cancel shows a dialog whose text is exactly the message
        // of an ApiException built from Status.RESULT_CANCELED.
        awaitDialog(new ApiException(Status.RESULT_CANCELED).getMessage());
    }

    @Test
    public void signsOutOnlyWhenSignedIn() {
        start();
        assertFalse(GooglePlusManager.googlePlayGameServicesIsSignedIn());
        // A sign-out while never signed in must not reach the native side: the next assertion
        // finds only the completion from signIn(7).
        GooglePlusManager.googlePlayGameServicesSignOut();
        signIn(7);
        assertEquals("[googlePlayGameServicesSignInCompleted(0, 7)]", nativeCalls("googlePlay").toString());
        GooglePlusManager.googlePlayGameServicesSignOut();
        // Sign-out is reported as a failed sign-in, -1, carrying the id 7 of the last sign-in.
        awaitNative("googlePlayGameServicesSignInCompleted(-1, 7)");
        assertFalse(GooglePlusManager.googlePlayGameServicesIsSignedIn());
        GooglePlusManager.googlePlayGameServicesUpdateLeaderboard("high_score", 120);
        // A score sent after sign-out must leave the store without the key.
        assertFalse(player().contains("high_score"));
    }

    @Test
    public void submitsScoresAndUnlocksOnlyWhenConnected() {
        start();
        GooglePlusManager.googlePlayGameServicesTrySigningInSilently(1, "onSignedIn");
        awaitNative("googlePlayGameServicesSignInCompleted(-1, 1)");
        GooglePlusManager.googlePlayGameServicesUpdateLeaderboard("high_score", 50);
        GooglePlusManager.unlockAchievement("first_hunt");
        // Both calls came after the silent attempt failed, so the store holds nothing at all.
        assertTrue(player().getAll().isEmpty());
        signIn(2);
        GooglePlusManager.googlePlayGameServicesUpdateLeaderboard("high_score", 120);
        GooglePlusManager.unlockAchievement("first_hunt");
        assertEquals(120, player().getLong("high_score", 0));
        assertTrue(player().getBoolean("first_hunt", false));
    }

    @Test
    public void showsLeaderboardsAndAchievementsOrTheFailure() {
        start();
        signIn(2);
        GooglePlusManager.googlePlayGameServicesShowLeaderboards();
        // Opening a screen is asynchronous, so the test waits until one is queued before screen()
        // takes it; leaderboards and achievements both use request code 5001.
        await("leaderboards", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", screen(5001).intent.getAction());
        GooglePlusManager.onShowAchievementsRequested();
        await("achievements", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen(5001).intent.getAction());
        // signed out before the sign-out reaches the game: the screen's Task fails
        GooglePlusManager.googlePlayGameServicesSignOut();
        GooglePlusManager.googlePlayGameServicesShowLeaderboards();
        ApiException signedOut = new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        // The expected text fills the status_exception_error format with the error body, the
        // status code and the exception, as the manager shows it when the screen's Task fails.
        awaitDialog(app.getString(R.string.status_exception_error, app.getString(R.string.error_body),
                CommonStatusCodes.SIGN_IN_REQUIRED, signedOut));
    }
}
