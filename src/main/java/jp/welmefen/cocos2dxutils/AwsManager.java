/*
 * Keeps a per-device backup flag in the HuntCook DynamoDB table, keyed by the given id.
 * Construction gets the identity pool id from native code and builds the DynamoDB client that
 * every table method uses, so an instance must exist before any of them run. registerDeviceIDToDDB
 * writes a full row, changeBackupFlag rewrites only the flag, version and update time, and
 * checkDeviceIDExist and checkBackupFlag read the row back. The table methods run synchronously
 * and let SDK exceptions reach the caller.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AwsManager {

    private static String logTag = "AwsManager";
    private static Activity activity;
    private static AmazonDynamoDBClient dynamoDbClient;
    /**
     * Returned by checkBackupFlag when the flag is nonzero or the row is missing; inactiveValue is
     * returned when IsActive is 0.
     */
    public static int activeValue = 0;
    public static int inactiveValue = 99;

    public static native String getPoolId();

    private static AwsManager instance;

    /**
     * getPoolId is native, so its library must already be loaded. The activity is assigned before
     * initCognito because the credentials provider takes it as its context.
     */
    public AwsManager(Activity activity) {
        instance = this;
        this.activity = activity;
        String poolId = getPoolId();
        Log.d(logTag, "poolId is :" + poolId);
        initCognito(poolId);
    }

    /**
     * Public, so calling it again replaces the shared client with one for a different pool id.
     */
    public static void initCognito(String cognitoId) {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                activity, cognitoId, Regions.AP_NORTHEAST_1);
        dynamoDbClient = new AmazonDynamoDBClient(credentialsProvider);
        dynamoDbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
    }

    @DynamoDBTable(tableName = "HuntCook")
    public static class BackupFlag {
        private String UserId;
        /**
         * Defaults to 1, so an item built without setIsActive is saved as active.
         */
        private int IsActive = 1;
        private String AppVersion;
        private String CreatedAt;
        private String UpdatedAt;

        @DynamoDBHashKey(attributeName = "UserId")
        public String getUserId() {
            return UserId;
        }

        public void setUserId(final String UserId) {
            this.UserId = UserId;
        }

        @DynamoDBAttribute(attributeName = "IsActive")
        public int getIsActive() {
            return IsActive;
        }

        public void setIsActive(final int IsActive) {
            this.IsActive = IsActive;
        }

        @DynamoDBAttribute(attributeName = "AppVersion")
        public String getAppVersion() {
            return AppVersion;
        }

        public void setAppVersion(final String version) {
            this.AppVersion = version;
        }

        @DynamoDBAttribute(attributeName = "CreatedAt")
        public String getCreatedAt() {
            return CreatedAt;
        }

        public void setCreatedAt(final String CreatedAt) {
            this.CreatedAt = CreatedAt;
        }

        @DynamoDBAttribute(attributeName = "UpdatedAt")
        public String getUpdatedAt() {
            return UpdatedAt;
        }

        public void setUpdatedAt(final String UpdatedAt) {
            this.UpdatedAt = UpdatedAt;
        }
    }

    // DynamoDBにDeviceIDを登録する
    public static void registerDeviceIDToDDB(String key) {
        // Saves with the mapper's default behaviour, writing every mapped attribute over any row
        // with the same key. CreatedAt and UpdatedAt come from two separate clock reads, so they
        // can differ by a second.
        Log.d(logTag, "registerDeviceIDToDDB key:" + key);
        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);

        AwsManager.BackupFlag new_item = new AwsManager.BackupFlag();
        new_item.setUserId(key);
        new_item.setIsActive(1);
        new_item.setAppVersion(getVersionName(activity.getApplicationContext()));
        new_item.setCreatedAt(getCurrentTime());
        new_item.setUpdatedAt(getCurrentTime());

        mapper.save(new_item);
    }

    // DynamoDBにDeviceIDがあるか確認する
    public static boolean checkDeviceIDExist(String key) {
        Log.d(logTag, "checkDeviceIDExist key:" + key);
        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);
        AwsManager.BackupFlag new_item = mapper.load(AwsManager.BackupFlag.class, key);
        // True only when a row loaded and carries a UserId.
        return !(new_item == null || new_item.getUserId() == null);
    }

    // DynamoDBのバックアップフラグを確認する
    public static int checkBackupFlag(String key) {
        Log.d(logTag, "checkBackupFlag key:" + key);
        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);
        AwsManager.BackupFlag new_item = mapper.load(AwsManager.BackupFlag.class, key);
        // A missing row returns activeValue, the same result as an active flag.
        if(new_item == null || new_item.getUserId() == null) {
            Log.d(logTag, "checkBackupFlag check ignored isActive: true");
            return activeValue;
        }
        // For example, IsActive 0 gives inactiveValue 99, while 1 or any other nonzero value gives
        // activeValue 0.
        boolean isActive = new_item.getIsActive() != 0;
        Log.d(logTag, "checkBackupFlag isActive: " + isActive);
        return isActive ? activeValue : inactiveValue;
    }

    // フラグを書き換えるメソッド
    public static void changeBackupFlag(String key, boolean flag) {
        Log.d(logTag, "changeBackupFlag key:" + key);
        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);

        AwsManager.BackupFlag new_item = new AwsManager.BackupFlag();
        // true is stored as 1 and false as 0. CreatedAt is left unset on this save, and the
        // stored one is kept, as null attributes are skipped.
        new_item.setIsActive((flag ? 1 : 0));
        new_item.setUserId(key);
        new_item.setAppVersion(getVersionName(activity.getApplicationContext()));
        new_item.setUpdatedAt(getCurrentTime());
        mapper.save(new_item, new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE_SKIP_NULL_ATTRIBUTES));
    }

    // アプリのバージョンを返す
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Stays empty when the package can't be found, so the caller gets "" rather than an
        // exception.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // 現在時刻を返す
    public static String getCurrentTime() {
        Date date = new Date();
        // Uses the device's default time zone and locale, with zero-padded fields, a 24-hour clock
        // and second precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

}
