/*
 * Connects native game code to AWS for friend pairing. Each Lambda-backed *Native method fills a
 * request object, invokes a function through a proxy built from UserDataInterface inside an
 * AsyncTask, and reports back through a matching native callback. Calls must come after the
 * constructor has stored the activity and initCognito has built the Lambda factory and DynamoDB
 * client, which are held in static fields. debugMode 1 picks the Dev binding of each function,
 * which has no qualifier; any other value picks the qualified one. checkPairingStatusNative and
 * deletePairingDataNative skip Lambda and use the HCPairing table directly through DynamoDBMapper,
 * on the calling thread.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AwsForPairingManager
{
    private static String logTag = "AwsForPairingManager";
    /**
     * Set by the constructor and read by initCognito as the credentials context; being static, the
     * last constructed instance's activity is the one used.
     */
    private static Activity activity;
    /**
     * Created by initCognito; every Lambda-backed method builds its UserDataInterface proxy from
     * this, so it stays null until initCognito has run.
     */
    private static LambdaInvokerFactory lambdaInvokerFactory;
    /**
     * Also created by initCognito and shared by the direct HCPairing table calls further down.
     */
    private static AmazonDynamoDBClient dynamoDbClient;

    /**
     * Implemented in native code. Success callbacks in this class are called from onPostExecute on
     * the main thread, and failure callbacks are called from doInBackground on the worker thread.
     */
    private static native void didRegisterUserData();
    private static native void didRegisterUserDataFailed();

    private static native void didGetPairingId(String pairId);
    private static native void didGetPairingIdFailed();

    // プレイヤーの狩クッデータが帰ってきたとき
    private static native void didGetMyUserData(String userData);
    private static native void didGetMyUserDataFailed();

    private static native void didGetPairingUserData(String pairUserData);
    /**
     * Receives the errorMessage text parsed from the function's error details; the Exception
     * variant below covers every other failure.
     */
    private static native void didGetPairingUserDataFailed(String errorCode);
    private static native void didGetPairingUserDataException();

    private static native void didGetFriendList(String friendList);
    private static native void didGetFriendListFailed();

    private static native void didUpdateUserData(String updateUserData);
    private static native void didUpdateUserDataFailed(String errorCode);
    private static native void didUpdateUserDataException();

    /**
     * status is true only when the pairing row has IsUsed 1, and pairUserName is then that row's
     * PairUserName; otherwise the name is empty.
     */
    private static native void didCheckPairingStatus(boolean status, String pairUserName);
    private static native void didRemoveFriend();
    private static native void didRemoveFriendFailed();



    /**
     * Only stores the activity in the shared static field; no AWS client exists until initCognito
     * is called.
     */
    public AwsForPairingManager(Activity activity)
    {
        this.activity = activity;
    }

    public static void initCognito(String cognitoId) {

        // Cognito identity pool credentials, cached on the device, are shared by the Lambda
        // factory and the DynamoDB client so both act as the same identity.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(activity, cognitoId, Regions.AP_NORTHEAST_1);
        lambdaInvokerFactory = new LambdaInvokerFactory(activity.getApplicationContext(), Regions.AP_NORTHEAST_1, credentialsProvider);
        dynamoDbClient = new AmazonDynamoDBClient(credentialsProvider);
        // The client is pointed at the same Tokyo region as the pool and the functions; without
        // this it would use the SDK's default endpoint.
        dynamoDbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
    }

    /**
     * Registers the user with the register function; ItemId1 and ItemId2 are left at 0 in the
     * request, and on success the function's reply is dropped and only didRegisterUserData fires.
     */
    public static void registerUserDataNative(final String userId, final String name, final int debugMode)
    {
        // A new proxy is built on every call; it routes each interface method to the function
        // named in that method's annotation.
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.UserData requestInput = new AwsForPairingManager.UserDataInterface.UserData();
        requestInput.UserId = userId;
        requestInput.DebugMode = debugMode;
        requestInput.Name = name;

        // The blocking invoke runs in doInBackground, off the main thread; the anonymous task
        // captures api and debugMode from the enclosing call.
        new AsyncTask<AwsForPairingManager.UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        // debugMode 1 chooses the Dev binding with no qualifier; for example, 0 or
                        // 2 both fall to the qualified production binding.
                        return api.HCRegisterUserForHunterGroupDev(params[0]);
                    } else {
                        return api.HCRegisterUserForHunterGroup(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke HCRegisterUserForHunterGroup", lfe);
                    // The failure is reported here on the worker thread, and null is returned so
                    // that onPostExecute sends no success callback as well.
                    didRegisterUserDataFailed();
                    return null;
                } catch (Exception lfe) {
                    didRegisterUserDataFailed();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Null means the failure callback already ran. A null reply from the function
                // itself also ends here, and then neither callback fires.
                if (result == null) {
                    return;
                }

                didRegisterUserData();
            }
        }.execute(requestInput);
    }

    /**
     * Asks CreatePairingId for a new pairing id and passes the function's string reply unchanged
     * to didGetPairingId.
     */
    public static void getPairingIdNative(final String userId, final String name, final int debugMode) {
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.UserData requestInput = new AwsForPairingManager.UserDataInterface.UserData();
        requestInput.UserId = userId;
        requestInput.Name = name;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.CreatePairingIdDev(params[0]);
                    } else {
                        return api.CreatePairingId(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke getPairingIdNative", lfe);
                    didGetPairingIdFailed();
                    return null;
                } catch (Exception e) {
                    didGetPairingIdFailed();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didGetPairingId(result);
            }

        }.execute(requestInput);
    }

    /**
     * Fetches the player's stored data with only UserId and DebugMode set; the reply string goes
     * to didGetMyUserData as it is.
     */
    public static void getMyUserDataNative(final String userId, final int debugMode) {
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.UserData requestInput = new AwsForPairingManager.UserDataInterface.UserData();
        requestInput.UserId = userId;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.HCGetUserDataDev(params[0]);
                    } else {
                        return api.HCGetUserData(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke getPairingIdNative", lfe);
                    didGetMyUserDataFailed();
                    return null;
                } catch (Exception e) {
                    didGetMyUserDataFailed();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didGetMyUserData(result);
            }

        }.execute(requestInput);
    }

    /**
     * Looks up the partner for a pairing id through FindPairUserId, sending the id as a string in
     * PairingData. Outcomes split three ways: a function error with a readable message, any other
     * failure, or success with the reply string.
     */
    public static void getPairingUserDataNative(final String pairId, final String userId, final String userName, final int debugMode) {
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.PairingData requestInput = new AwsForPairingManager.UserDataInterface.PairingData();
        requestInput.PairId = pairId;
        requestInput.UserId = userId;
        requestInput.Name = userName;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.PairingData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.PairingData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.FindPairUserIdDev(params[0]);
                    } else {
                        return api.FindPairUserId(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    try {
                        // The function's error details are parsed as JSON, and its errorMessage
                        // string is passed on so native code can tell error kinds apart by that
                        // text.
                        JSONObject jsonObject = new JSONObject(lfe.getDetails());
                        didGetPairingUserDataFailed(jsonObject.getString("errorMessage"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        didGetPairingUserDataException();
                    }
                    return null;
                } catch (AmazonServiceException ase) {
                    didGetPairingUserDataException();
                    return null;
                } catch (AmazonClientException ace) {
                    didGetPairingUserDataException();
                    return null;
                } catch (Exception e) {
                    didGetPairingUserDataException();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didGetPairingUserData(result);
            }

        }.execute(requestInput);
    }

    /**
     * Reads the friend list for userId. The reply is passed on as one string, with its format set
     * by the function and read by the native side.
     */
    public static void getFriendListNative(final String userId, final int debugMode) {
        Log.d(logTag, "call getFriendListNativeだよ");
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.UserData requestInput = new AwsForPairingManager.UserDataInterface.UserData();
        requestInput.UserId = userId;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.HCListFriendDev(params[0]);
                    } else {
                        return api.HCListFriend(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    Log.e(logTag, "Failed to invoke getFriendListNative", lfe);
                    didGetFriendListFailed();
                    return null;
                } catch (Exception e) {
                    Log.e(logTag, "Failed to invoke getFriendListNative with unknown exception", e);
                    didGetFriendListFailed();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didGetFriendList(result);
            }

        }.execute(requestInput);
    }

    /**
     * Sends the name and two item ids for userId. Errors are reported the same three ways as in
     * getPairingUserDataNative, through the update callbacks.
     */
    public static void updateUserDataNative(final String userId, final String userName, final int itemId1, final int itemId2, final int debugMode) {
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.UserData requestInput = new AwsForPairingManager.UserDataInterface.UserData();
        requestInput.UserId = userId;
        requestInput.Name = userName;
        requestInput.ItemId1 = itemId1;
        requestInput.ItemId2 = itemId2;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.UserData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.UserData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.HCUpdateUserDataDev(params[0]);
                    } else {
                        return api.HCUpdateUserData(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    try {
                        JSONObject jsonObject = new JSONObject(lfe.getDetails());
                        // For example, details of {"errorMessage":"X"} lead to
                        // didUpdateUserDataFailed("X").
                        didUpdateUserDataFailed(jsonObject.getString("errorMessage"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        didUpdateUserDataException();
                    }
                    return null;
                } catch (AmazonServiceException ase) {
                    didUpdateUserDataException();
                    return null;
                } catch (AmazonClientException ace) {
                    didUpdateUserDataException();
                    return null;
                } catch (Exception e) {
                    didUpdateUserDataException();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didUpdateUserData(result);
            }

        }.execute(requestInput);
    }

    /**
     * Bindings read by LambdaInvokerFactory.build. Each method names one function, and the
     * qualified methods pin a published version or alias while the Dev twins call the function
     * with no qualifier.
     */
    public interface UserDataInterface {
        /**
         * Request payload serialized to JSON by the invoker. The field names become the keys the
         * function sees, so renaming a field changes the request, and an int that is never set
         * goes as 0.
         */
        class UserData {
            String UserId;
            String Name;
            int ItemId1;
            int ItemId2;
            int DebugMode;
        }
        /**
         * Payload for calls keyed by a pairing id. PairId is a String here, while the HCPairing
         * table below keys on an int.
         */
        class PairingData {
            String PairId;
            String UserId;
            String Name;
            int DebugMode;
        }

        /**
         * The qualifier selects which published version or alias runs; the Dev binding that
         * follows omits it.
         */
        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCRegisterUserForHunterGroup", qualifier = "PROD_V1_3_1")
        String HCRegisterUserForHunterGroup(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCRegisterUserForHunterGroup")
        String HCRegisterUserForHunterGroupDev(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:CreatePairingId", qualifier = "PROD_V1_3_1")
        String CreatePairingId(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:CreatePairingId")
        String CreatePairingIdDev(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCGetUserData", qualifier = "PROD_V1_3_1")
        String HCGetUserData(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCGetUserData")
        String HCGetUserDataDev(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:FindPairUserId", qualifier = "PROD_V1_3_1")
        String FindPairUserId(PairingData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:FindPairUserId")
        String FindPairUserIdDev(PairingData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCListFriend", qualifier = "PROD_V1_3_1")
        String HCListFriend(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCListFriend")
        String HCListFriendDev(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCUpdateUserData", qualifier = "PROD_V1_3_1")
        String HCUpdateUserData(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCUpdateUserData")
        String HCUpdateUserDataDev(UserData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCRemoveFriend", qualifier = "PROD_V1_3_1")
        String HCRemoveFriend(PairingData input);

        @LambdaFunction(functionName = "arn:aws:lambda:ap-northeast-1:123456789012:function:HCRemoveFriend")
        String HCRemoveFriendDev(PairingData input);
    }

    /**
     * Row of the HCPairing table as read by DynamoDBMapper. The mapper uses the annotated getters
     * with their setters, and the implicit public no-argument constructor to build loaded items.
     */
    @DynamoDBTable(tableName = "HCPairing")
    public static class HCPairing {
        private int PairId;
        /**
         * checkPairingStatusNative reports only the value 1 as paired.
         */
        private int IsUsed;
        private String PairUserName;

        // テーブルのプライマリキ
        @DynamoDBHashKey(attributeName = "PairId")
        public int getPairId() { return PairId; }
        public void setPairId(final int PairId) { this.PairId = PairId; }

        @DynamoDBAttribute(attributeName = "IsUsed")
        public int getIsUsed() { return IsUsed; }
        public void setIsUsed(final int IsUsed) { this.IsUsed = IsUsed; }

        @DynamoDBAttribute(attributeName = "PairUserName")
        public String getPairUserName() { return PairUserName; }
        public void setPairUserName(final String PairUserName) { this.PairUserName = PairUserName; }
    }

    // ペアリングが終了しているかを監視するメソッド
    public static void checkPairingStatusNative(int pairId, int debugMode) {
        // Runs synchronously on the caller's thread, and the result leaves through
        // didCheckPairingStatus rather than a return value.
        DynamoDBMapper mapper = new DynamoDBMapper(AwsForPairingManager.dynamoDbClient);
        HCPairing hcPairing;
        try {
            // load returns null when no row has this hash key, which is handled the same way as a
            // failed load.
            hcPairing = mapper.load(HCPairing.class, pairId);
        } catch (AmazonClientException ace) {
            // 取得できなければ未完了として返す
            Log.e(logTag, "Failed to load HCPairing", ace);
            hcPairing = null;
        }
        if(hcPairing == null) {
            didCheckPairingStatus(false, "");
        }else {
            // For example, IsUsed 1 reports true with the stored PairUserName, while IsUsed 0 or 2
            // reports false with an empty name.
            if(hcPairing.getIsUsed() == 1) {
                didCheckPairingStatus(true, hcPairing.getPairUserName());
            }else {
                didCheckPairingStatus(false, "");
            }
        }
    }

    // HCPairingテーブルのデータ削除
    public static void deletePairingDataNative(int pairId, int debugMode) {

        // Synchronous like the status check; a failure is only logged, and no callback tells the
        // native side about the result either way.
        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDbClient);
        AwsForPairingManager.HCPairing delete_item = new AwsForPairingManager.HCPairing();
        // Only the hash key is set, which is all that delete needs to find the row.
        delete_item.setPairId(pairId);

        try {
            mapper.delete(delete_item);
        } catch (AmazonClientException ace) {
            Log.e(logTag, "Failed to delete HCPairing", ace);
        }

    }

    // 友達を削除する
    public static void removeFriendNative(final String userId, final String pairId, final int debugMode) {
        // Removes a friend through HCRemoveFriend; Name is never set and stays null in the
        // request, and on success only didRemoveFriend fires, without the reply.
        final AwsForPairingManager.UserDataInterface api = lambdaInvokerFactory.build(AwsForPairingManager.UserDataInterface.class);

        final AwsForPairingManager.UserDataInterface.PairingData requestInput = new AwsForPairingManager.UserDataInterface.PairingData();
        requestInput.UserId = userId;
        requestInput.PairId = pairId;
        requestInput.DebugMode = debugMode;

        new AsyncTask<AwsForPairingManager.UserDataInterface.PairingData, Void, String>() {
            @Override
            protected String doInBackground(UserDataInterface.PairingData... params) {
                try {
                    // The Lambda function invocation results in a network call.
                    // Make sure it is not called from the main thread.
                    if(debugMode == 1) {
                        return api.HCRemoveFriendDev(params[0]);
                    } else {
                        return api.HCRemoveFriend(params[0]);
                    }
                } catch (LambdaFunctionException lfe) {
                    // Unlike the update and pairing lookups, error details are not parsed here;
                    // every failure maps to didRemoveFriendFailed.
                    didRemoveFriendFailed();
                    return null;
                } catch (Exception e) {
                    didRemoveFriendFailed();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                didRemoveFriend();
            }

        }.execute(requestInput);
    }

}
