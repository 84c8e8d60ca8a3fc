package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Google sign-in service (play-services-auth's GoogleSignIn), which is not rebuilt
 * here. The signed-in account is kept on the device (the app's preferences) until sign-out. The
 * sign-in screen answers with the chosen account as the extra "account", or with none when the
 * player cancelled.
 */
public final class GoogleSignIn {
    private static Context device;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        device = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : data.<GoogleSignInAccount>getParcelableExtra("account");
        if (account == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        Parcel parcel = Parcel.obtain();
        account.writeToParcel(parcel, 0);
        store(device).edit().putString("account", Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        parcel.recycle();
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String saved = store(context).getString("account", null);
        if (saved == null) {
            return null;
        }
        byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return account;
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
