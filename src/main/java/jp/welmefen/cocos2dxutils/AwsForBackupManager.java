/*
 * Records and queries backup IDs for an Android app in AWS, and reports the results of remote
 * backup calls to native code. The constructor stores the Activity in a static field, and
 * initCognito then builds the shared Lambda factory and DynamoDB client from one Cognito
 * credentials provider. Both steps must run, in that order, before any other method is called.
 * registerBackupId and checkBackupIdExist talk to the HCBackup DynamoDB table directly on the
 * calling thread. The other request methods invoke a Lambda function on an AsyncTask and pass the
 * string it returns, or a failure, to a matching native callback on the UI thread.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AwsForBackupManager {
    /**
     * Shared by every static method as the Context for version lookups and credentials; it stays
     * null until an instance is constructed.
     */
    private static Activity activity;
    private static String logTag = "AwsForBackupManager";
    /**
     * Both clients stay null until initCognito runs; the Lambda methods then dereference the
     * factory on the caller's thread, outside any try block.
     */
    private static LambdaInvokerFactory lambdaInvokerFactory;
    private static AmazonDynamoDBClient dynamoDbClient;

    /**
     * Each new instance overwrites the static Activity, so the most recently constructed instance
     * decides the Context that all later calls use.
     */
    public AwsForBackupManager(Activity activity_) {
        activity = activity_;
    }

    /**
     * Builds the credentials provider, the Lambda factory and the DynamoDB client, all in the
     * ap-northeast-1 region; calling it again replaces both clients.
     */
    public static void initCognito(String identityPoolId) {

        // Reads the static activity, so the constructor must already have run or this throws
        // NullPointerException.
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                activity,
                identityPoolId, // Identity pool ID
                Regions.AP_NORTHEAST_1 // Region
        );

        // Create LambdaInvokerFactory, to be used to instantiate the Lambda proxy.
        AwsForBackupManager.lambdaInvokerFactory = new LambdaInvokerFactory(
                activity.getApplicationContext(),
                Regions.AP_NORTHEAST_1,
                cognitoProvider);

        // The client does not take its region from the provider, so the region is set explicitly
        // on the next line.
        AwsForBackupManager.dynamoDbClient = new AmazonDynamoDBClient(cognitoProvider);
        AwsForBackupManager.dynamoDbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
    }

    /**
     * Writes one HCBackup row keyed by the given ID. Any Throwable, including the
     * NullPointerException raised when initCognito has not run, is only logged, so the caller gets
     * no signal of failure.
     */
    public static void registerBackupId(String BackupId) {
        try {
            Log.d(logTag, "registerBackupId: " + BackupId);
            // BackupIdを登録する
            DynamoDBMapper dynamoDBMapper = new DynamoDBMapper(dynamoDbClient);

            HCBackup hcBackup = new HCBackup();
            hcBackup.setBackupId(BackupId);
            hcBackup.setAppVersion(AwsForBackupManager.getVersionName(activity.getApplicationContext()));
            // CreatedAt and UpdatedAt come from two separate clock reads, so they can differ by
            // one second if the calls straddle a second boundary.
            hcBackup.setCreatedAt(AwsForBackupManager.getCurrentTime());
            hcBackup.setUpdatedAt(AwsForBackupManager.getCurrentTime());
            hcBackup.setOSType("Android");
            // BackupId is the table's hash key, so saving an ID that already exists writes over
            // that row instead of adding a second one.
            dynamoDBMapper.save(hcBackup);
            Log.d(logTag, "registerBackupId finish");

        } catch (Throwable th) {
            Log.d(logTag, "registerBackupId throw exception: " + th);
        }
    }

    /**
     * Runs a blocking DynamoDB lookup on the calling thread and returns true only when a row with
     * a non-null BackupId comes back. A missing row, a null key and any thrown error all return
     * false, so false cannot tell "absent" apart from "lookup failed".
     */
    public static boolean checkBackupIdExist(String backupId) {
        boolean isExist = false;
        try {
            Log.d(logTag, "checkBackupIdExist key:" + backupId);

            // DynamoDBからIDを検索する
            DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);
            // The mapper returns null when no row has this hash key.
            HCBackup item = mapper.load(HCBackup.class, backupId);

            if (item != null) {
                if (item.getBackupId() != null) {
                    isExist = true;
                    Log.d(logTag, "checkDeviceIDExist ID is already registered");
                } else {
                    Log.d(logTag, "checkDeviceIDExist ID is not registered");
                }
            } else {
                Log.d(logTag, "checkDeviceIDExist ID is not registered");
            }
        } catch (Throwable th) {
            Log.d(logTag, "checkDeviceIDExist throw exception: " + th);
        }
        return isExist;
    }

    // GetBackupURLリクエスト (Lambda) をする。
    public static void backupStart(String backupId) {


        Log.d(logTag, "backupStart");
        // A new proxy is built on every call; this and the UserData setup run on the caller's
        // thread before the task starts.
        final UserDataInterface userDataInterface = lambdaInvokerFactory.build(UserDataInterface.class);
        final UserDataInterface.UserData userData = new UserDataInterface.UserData();
        userData.backupId = backupId;
        userData.appVersion = AwsForBackupManager.getVersionName(activity.getApplicationContext());
        userData.osType = "Android";

        // doInBackground makes the blocking Lambda call on a worker thread. onPostExecute then
        // runs on the UI thread and picks the success or failure native callback.
        new AsyncTask<UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                String res = null;
                // invoke the Lambda function. In case it fails, it will throw a
                // LambdaFunctionException.
                try {
                    // The proxy serializes the UserData to JSON, invokes the function bound to
                    // this method, and turns the response into a String.
                    res = userDataInterface.HCBackup(params[0]);
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCBackup LambdaFunctionException: ", lfe);
                    // Returning null is the only failure signal, so onPostExecute cannot tell a
                    // thrown exception from a function that itself returned null.
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke HCBackup Exceptin:", e);
                    return null;
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(logTag, "HCBackup onPostExcecute: " + result);
                // A null result, from either catch branch or from the function itself, goes to the
                // failure callback. Any non-null string, even an empty one, counts as success.
                if (result == null) {
                    AwsForBackupManager.didFailedToGetBackupURL();
                } else {
                    AwsForBackupManager.didGetBackupURL(result);
                }
            }
        }.execute(userData);
    }

    /**
     * Follows the same pattern as backupStart, but calls the restore function and its own pair of
     * callbacks.
     */
    public static void getBackupRestoreURL(String restoreId) {

        Log.d(logTag, "getBackupRestoreURL start");
        final UserDataInterface userDataInterface = lambdaInvokerFactory.build(UserDataInterface.class);
        final UserDataInterface.UserData userData = new UserDataInterface.UserData();
        // The restore ID is sent in the backupId field, because UserData has no separate field for
        // it.
        userData.backupId = restoreId;
        userData.appVersion = AwsForBackupManager.getVersionName(activity.getApplicationContext());
        userData.osType = "Android";

        new AsyncTask<UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                String res = null;
                // invoke the Lambda function. In case it fails, it will throw a
                // LambdaFunctionException.
                try {
                    res = userDataInterface.HCBackupRestore(params[0]);
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCBackupRestore LambdaFunctionException:", lfe);
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke HCBackupRestore Exception:", e);
                    return null;
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(logTag, "HCBackupRestore onPostExecute result: " + result);

                if (result == null) {
                    AwsForBackupManager.didFailedGetBackupRestoreURL();
                } else {
                    AwsForBackupManager.didGetBackupRestoreURL(result);
                }
            }
        }.execute(userData);
    }

    /**
     * Returns the installed package's versionName, or "" if the package cannot be found. A package
     * with no versionName yields null instead of "".
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Formats the current time as, for example, 15:07:09 for 3:07:09 PM, because HH is the 24-hour
     * hour. It uses the device's default time zone and locale, so two devices can store different
     * strings for the same instant.
     */
    public static String getCurrentTime() {
        Date date = new Date();
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String time = simpleDateFormat.format(date);
        return time;
    }

    /**
     * Only backupId and password are filled in; appVersion and osType stay null in the request.
     */
    public static void registerPassword(String backupId, String password) {
        Log.d(logTag, "registerPassword");
        final UserDataInterface userDataInterface = lambdaInvokerFactory.build(UserDataInterface.class);
        final UserDataInterface.UserData userData = new UserDataInterface.UserData();
        userData.backupId = backupId;
        userData.password = password;

        new AsyncTask<UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                String res = null;
                // invoke the Lambda function. In case it fails, it will throw a
                // LambdaFunctionException.
                try {
                    res = userDataInterface.HCBackupRegisterPassword(params[0]);
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCBackupRegisterPassword LambdaFunctionException: ", lfe);
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke HCBackupRegisterPassword Exceptin:", e);
                    return null;
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(logTag, "HCBackupRegisterPassword onPostExcecute: " + result);
                if (result == null) {
                    AwsForBackupManager.didFailedRegisterPassword();
                } else {
                    // On success the returned string is discarded; the native side only learns
                    // that the call completed.
                    AwsForBackupManager.didRegisterPassword();
                }
            }
        }.execute(userData);
    }

    /**
     * Unlike checkBackupIdExist, this asks a Lambda function instead of reading DynamoDB, runs
     * asynchronously, and returns nothing. The answer string arrives through
     * didCheckBackupIdExist.
     */
    public static void checkBackupIdForAwsExist(String backupId) {
        Log.d(logTag, "registerPassword");
        final UserDataInterface userDataInterface = lambdaInvokerFactory.build(UserDataInterface.class);
        final UserDataInterface.UserData userData = new UserDataInterface.UserData();
        userData.backupId = backupId;

        new AsyncTask<UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                String res = null;
                // invoke the Lambda function. In case it fails, it will throw a
                // LambdaFunctionException.
                try {
                    res = userDataInterface.HCBackupIdCheck(params[0]);
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCBackupIdCheck LambdaFunctionException: ", lfe);
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke HCBackupIdCheck Exceptin:", e);
                    return null;
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(logTag, "HCBackupIdCheck onPostExcecute: " + result);
                if (result == null) {
                    AwsForBackupManager.didFailedCheckBackupIdExist();
                } else {
                    // The function's raw string is handed to native code unparsed, so its meaning
                    // is decided by the function and the native handler.
                    AwsForBackupManager.didCheckBackupIdExist(result);
                }
            }
        }.execute(userData);
    }

    /**
     * Sends the ID and password together. The comparison happens in the Lambda function, and its
     * string reply reaches didCheckBackupIdAndPassword.
     */
    public static void checkBackupIdAndPasswordMatch(String backupId, String password) {
        Log.d(logTag, "registerPassword");
        final UserDataInterface userDataInterface = lambdaInvokerFactory.build(UserDataInterface.class);
        final UserDataInterface.UserData userData = new UserDataInterface.UserData();
        userData.backupId = backupId;
        userData.password = password;

        new AsyncTask<UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                String res = null;
                // invoke the Lambda function. In case it fails, it will throw a
                // LambdaFunctionException.
                try {
                    res = userDataInterface.HCBackupIdAndPasswordCheck(params[0]);
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCBackupIdAndPasswordCheckHCBackupIdAndPasswordCheck LambdaFunctionException: ", lfe);
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke HCBackupIdAndPasswordCheck Exceptin:", e);
                    return null;
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(logTag, "HCBackupIdAndPasswordCheck onPostExcecute: " + result);
                if (result == null) {
                    AwsForBackupManager.didFailedCheckBackupIdAndPassword();
                } else {
                    AwsForBackupManager.didCheckBackupIdAndPassword(result);
                }
            }
        }.execute(userData);
    }

    /**
     * These callbacks are implemented in native code through JNI, and the AsyncTasks call them on
     * the UI thread. Each request method has one success and one failure callback, and exactly one
     * of the pair is called per request.
     */
    private static native void didGetBackupURL(String str);

    private static native void didFailedToGetBackupURL();

    private static native void didGetBackupRestoreURL(String str);

    private static native void didFailedGetBackupRestoreURL();

    private static native void didRegisterPassword();

    private static native void didFailedRegisterPassword();

    private static native void didCheckBackupIdExist(String str);

    private static native void didFailedCheckBackupIdExist();

    private static native void didCheckBackupIdAndPassword(String str);

    private static native void didFailedCheckBackupIdAndPassword();

    /**
     * LambdaInvokerFactory.build turns each annotated method into a call to the named function. A
     * method without a qualifier calls the function's unqualified version, and one with a
     * qualifier calls that specific version or alias. The request methods above use only the
     * qualified variants.
     */
    public interface UserDataInterface {
        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackup")
        String HCBackupDev(UserData userData_);

        /**
         * The qualifier string must match a version or alias that exists on the function, or the
         * invoke fails and the request reports failure.
         */
        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackup", qualifier = "PROD_V2_4_2")
        String HCBackup(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupRestore")
        String HCBackupRestoreDev(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupRestore", qualifier = "PROD_V2_4_2")
        String HCBackupRestore(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupRegisterPassword")
        String HCBackupRegisterPasswordDev(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupRegisterPassword", qualifier = "PROD_V2_4_2")
        String HCBackupRegisterPassword(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupIdCheck")
        String HCBackupIdCheckDev(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupIdCheck", qualifier = "PROD_V2_4_2")
        String HCBackupIdCheck(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupIdAndPasswordCheck")
        String HCBackupIdAndPasswordCheckDev(UserData userData_);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:000000000000:function:HCBackupIdAndPasswordCheck", qualifier = "PROD_V2_4_2")
        String HCBackupIdAndPasswordCheck(UserData userData_);


        /**
         * The request payload. Its field names become the JSON keys the function receives, and
         * each request method fills only the fields it needs.
         */
        class UserData {
            String backupId;
            String appVersion;
            String osType;
            String password;
        }
    }

    /**
     * Mapped to the HCBackup table. The mapper builds it through the implicit no-argument
     * constructor, and it reads and writes attributes through the annotated getters and their
     * matching setters.
     */
    @DynamoDBTable(tableName = "HCBackup")
    public static class HCBackup {

        private String BackupId;
        private String AppVersion;
        private String CreatedAt;
        private String UpdatedAt;
        private String OSType;

        /**
         * The hash key doubles as the table's primary key, so load and save find a row by this
         * value alone.
         */
        @DynamoDBHashKey(attributeName = "BackupId")
        public String getBackupId() {
            return BackupId;
        }

        /**
         * Setters carry no annotations; the mapper pairs each one with its annotated getter by
         * bean naming, so renaming either side breaks the mapping.
         */
        public void setBackupId(String backupId) {
            this.BackupId = backupId;
        }

        @DynamoDBAttribute(attributeName = "AppVersion")
        public String getAppVersion() {
            return AppVersion;
        }

        public void setAppVersion(String appVersion) {
            this.AppVersion = appVersion;
        }

        @DynamoDBAttribute(attributeName = "CreatedAt")
        public String getCreatedAt() {
            return this.CreatedAt;
        }

        public void setCreatedAt(String createAt) {
            this.CreatedAt = createAt;
        }

        @DynamoDBAttribute(attributeName = "UpdatedAt")
        public String getUpdatedAt() {
            return this.UpdatedAt;
        }

        public void setUpdatedAt(String updateAt) {
            this.UpdatedAt = updateAt;
        }

        @DynamoDBAttribute(attributeName = "OSType")
        public String getOSType() {
            return this.OSType;
        }

        public void setOSType(String oSType) {
            this.OSType = oSType;
        }
    }
}
