/*
 * Stand-in for the game's native code (libMyGame.so, the cocos2d-x C++ side, which is not rebuilt
 * here). It implements every `native` method that the Java side declares; each one only logs its
 * name and arguments, as "name(arg, arg)", through android.util.Log.i under the tag "NativeGame",
 * so that runs and tests can read what the game received. getPoolId answers the Cognito identity
 * pool id that the game hands to AwsManager.
 */
#include <jni.h>
#include <stdio.h>

#define TAG "NativeGame"
#define POOL_ID "ap-northeast-1:00000000-0000-0000-0000-000000000000"

static void say(JNIEnv *env, const char *name, const char *args)
{
    char msg[8192];
    jclass log;
    jmethodID info;
    jstring tag, text;

    snprintf(msg, sizeof msg, "%s(%s)", name, args);
    /* FindClass uses the loader of the class that declares the running native method. */
    log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) return;
    tag = (*env)->NewStringUTF(env, TAG);
    text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as C text, or "null". */
static void text(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *chars;

    if (s == NULL) {
        snprintf(out, size, "null");
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_jp_welmefen_cocos2dxutils_##cls##_##name
#define VOID(cls, name) FN(cls, name)(JNIEnv *env, jobject self) { say(env, #name, ""); }
#define STR(cls, name) FN(cls, name)(JNIEnv *env, jobject self, jstring a) \
    { char t[8000]; text(env, a, t, sizeof t); say(env, #name, t); }
#define INT(cls, name) FN(cls, name)(JNIEnv *env, jobject self, jint a) \
    { char t[16]; snprintf(t, sizeof t, "%d", (int) a); say(env, #name, t); }
#define BOOL(cls, name) FN(cls, name)(JNIEnv *env, jobject self, jboolean a) \
    { say(env, #name, a ? "true" : "false"); }

INT(SNSShare, shareCallback)
VOID(SNSShare, ioError)

VOID(AdmobManager, rewardAdCompleted)
VOID(AdmobManager, rewardAdError)
VOID(AdmobManager, rewardAdClosed)

INT(TapjoyManager, earnCurrency)
BOOL(TapjoyManager, setDidConnected)
VOID(TapjoyManager, didLoad)
VOID(TapjoyManager, wallClosed)

BOOL(PurchaseManager, purchaseCallback)
STR(PurchaseManager, restoreCallback)
VOID(PurchaseManager, purchaseFailedCallback)
STR(PurchaseManager, purchaseCallbackFromAdmob)

FN(PurchaseManager, getPriceCallback)(JNIEnv *env, jobject self, jstring product, jstring localePrice, jfloat price)
{
    char p[256], l[256], t[600];

    text(env, product, p, sizeof p);
    text(env, localePrice, l, sizeof l);
    snprintf(t, sizeof t, "%s, %s, %.2f", p, l, (double) price);
    say(env, "getPriceCallback", t);
}

FN(GooglePlusManager, googlePlayGameServicesSignInCompleted)(JNIEnv *env, jobject self, jint status, jint callbackId)
{
    char t[32];

    snprintf(t, sizeof t, "%d, %d", (int) status, (int) callbackId);
    say(env, "googlePlayGameServicesSignInCompleted", t);
}

JNIEXPORT jstring JNICALL Java_jp_welmefen_cocos2dxutils_AwsManager_getPoolId(JNIEnv *env, jobject self)
{
    say(env, "getPoolId", "");
    return (*env)->NewStringUTF(env, POOL_ID);
}

STR(AwsForBackupManager, didGetBackupURL)
VOID(AwsForBackupManager, didFailedToGetBackupURL)
STR(AwsForBackupManager, didGetBackupRestoreURL)
VOID(AwsForBackupManager, didFailedGetBackupRestoreURL)
VOID(AwsForBackupManager, didRegisterPassword)
VOID(AwsForBackupManager, didFailedRegisterPassword)
STR(AwsForBackupManager, didCheckBackupIdExist)
VOID(AwsForBackupManager, didFailedCheckBackupIdExist)
STR(AwsForBackupManager, didCheckBackupIdAndPassword)
VOID(AwsForBackupManager, didFailedCheckBackupIdAndPassword)

VOID(AwsForPairingManager, didRegisterUserData)
VOID(AwsForPairingManager, didRegisterUserDataFailed)
STR(AwsForPairingManager, didGetPairingId)
VOID(AwsForPairingManager, didGetPairingIdFailed)
STR(AwsForPairingManager, didGetMyUserData)
VOID(AwsForPairingManager, didGetMyUserDataFailed)
STR(AwsForPairingManager, didGetPairingUserData)
STR(AwsForPairingManager, didGetPairingUserDataFailed)
VOID(AwsForPairingManager, didGetPairingUserDataException)
STR(AwsForPairingManager, didGetFriendList)
VOID(AwsForPairingManager, didGetFriendListFailed)
STR(AwsForPairingManager, didUpdateUserData)
STR(AwsForPairingManager, didUpdateUserDataFailed)
VOID(AwsForPairingManager, didUpdateUserDataException)
VOID(AwsForPairingManager, didRemoveFriend)
VOID(AwsForPairingManager, didRemoveFriendFailed)

FN(AwsForPairingManager, didCheckPairingStatus)(JNIEnv *env, jobject self, jboolean status, jstring pairUserName)
{
    char n[512], t[600];

    text(env, pairUserName, n, sizeof n);
    snprintf(t, sizeof t, "%s, %s", status ? "true" : "false", n);
    say(env, "didCheckPairingStatus", t);
}
