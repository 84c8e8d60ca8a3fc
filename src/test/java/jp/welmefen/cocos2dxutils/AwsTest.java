/*
 * Exercises the three AWS managers the way native code calls them, with results read back from
 * nativeCalls, logs and a direct DynamoDB mapper. AwsManager stores device ids and a backup flag;
 * AwsForBackupManager registers backup ids, answers backup and restore URLs and checks passwords;
 * AwsForPairingManager pairs two users through a numeric pair id and manages their friend list.
 * The last test stops AwsStandIn and restarts it in a finally block, so the failure reports cannot
 * leave the server down for other tests.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import aws.AwsStandIn;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The three AWS managers against the stand-in server (stubs/java/aws), as the game calls them. */
public class AwsTest extends GameTest {
    /**
     * Identity pool id given to both initCognito calls.
     */
    static final String POOL = "ap-northeast-1:00000000-0000-0000-0000-000000000000";
    /**
     * Prefix of every backup URL the server answers; the expected URL is this plus the backup id.
     */
    static final String URL = "https://127.0.0.1:40443/backups/";

    /**
     * The most recent native call; throws if none has been recorded.
     */
    static String lastNative() {
        List<String> calls = nativeCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Builds the user JSON with keys in the order native code receives them, e.g.
     * user("user-b","Bob",0,0).
     */
    static String user(String id, String name, int item1, int item2) {
        return "{\"UserId\":\"" + id + "\",\"Name\":\"" + name + "\",\"ItemId1\":" + item1 + ",\"ItemId2\":" + item2 + "}";
    }

    @Test
    public void awsManagerRegistersDevicesAndKeepsTheBackupFlag() {
        start();
        AwsManager.registerDeviceIDToDDB("device-1");
        assertTrue(AwsManager.checkDeviceIDExist("device-1"));
        assertFalse(AwsManager.checkDeviceIDExist("device-unknown"));
        // changing the flag keeps the record's creation time
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("key", "secret"));
        client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        DynamoDBMapper mapper = new DynamoDBMapper(client);
        String createdAt = mapper.load(AwsManager.BackupFlag.class, "device-1").getCreatedAt();
        assertNotNull(createdAt);
        AwsManager.changeBackupFlag("device-1", false);
        assertEquals(createdAt, mapper.load(AwsManager.BackupFlag.class, "device-1").getCreatedAt());

        // A device with no record reads as active.
        assertEquals(AwsManager.activeValue, AwsManager.checkBackupFlag("device-2"));
        AwsManager.changeBackupFlag("device-2", false);
        assertEquals(AwsManager.inactiveValue, AwsManager.checkBackupFlag("device-2"));
        AwsManager.changeBackupFlag("device-2", true);
        assertEquals(AwsManager.activeValue, AwsManager.checkBackupFlag("device-2"));
    }

    @Test
    public void backupRegistersTheIdAndTheServerAnswersForIt() {
        start();
        AwsForBackupManager.initCognito(POOL);
        AwsForBackupManager.registerBackupId("backup-1");
        assertTrue(AwsForBackupManager.checkBackupIdExist("backup-1"));
        assertFalse(AwsForBackupManager.checkBackupIdExist("backup-unknown"));

        AwsForBackupManager.backupStart("backup-1");
        // Backing up backup-1 answers with URL plus "backup-1".
        awaitNative("didGetBackupURL(" + URL + "backup-1)");
        AwsForBackupManager.getBackupRestoreURL("backup-1");
        awaitNative("didGetBackupRestoreURL(" + URL + "backup-1)");
        AwsForBackupManager.getBackupRestoreURL("backup-unknown");
        awaitNative("didFailedGetBackupRestoreURL()");

        AwsForBackupManager.registerPassword("backup-1", "secret");
        awaitNative("didRegisterPassword()");
        AwsForBackupManager.checkBackupIdForAwsExist("backup-1");
        awaitNative("didCheckBackupIdExist(true)");
        AwsForBackupManager.checkBackupIdForAwsExist("backup-unknown");
        awaitNative("didCheckBackupIdExist(false)");
        AwsForBackupManager.checkBackupIdAndPasswordMatch("backup-1", "secret");
        awaitNative("didCheckBackupIdAndPassword(true)");
        AwsForBackupManager.checkBackupIdAndPasswordMatch("backup-1", "wrong");
        awaitNative("didCheckBackupIdAndPassword(false)");
    }

    @Test
    public void twoUsersPairBecomeFriendsAndPart() {
        start();
        AwsForPairingManager.initCognito(POOL);
        AwsForPairingManager.registerUserDataNative("user-a", "Alice", 0);
        AwsForPairingManager.registerUserDataNative("user-b", "Bob", 0);
        // Each registration reports once, so two identical calls mean both users are stored.
        await("both registered", () -> Collections.frequency(nativeCalls(), "didRegisterUserData()") == 2);

        AwsForPairingManager.getPairingIdNative("user-a", "Alice", 0);
        await("pairing id", () -> lastNative().startsWith("didGetPairingId("));
        // The id is taken by stripping non-digits, so "didGetPairingId(123456)" gives 123456.
        int pairId = Integer.parseInt(lastNative().replaceAll("\\D", ""));
        AwsForPairingManager.checkPairingStatusNative(pairId, 0);
        // Before anyone uses the id, the status is false with an empty partner name.
        assertEquals("didCheckPairingStatus(false, )", lastNative());

        AwsForPairingManager.getPairingUserDataNative(String.valueOf(pairId), "user-b", "Bob", 0);
        // The second user receives the first user's data, and the first then sees the pairing with
        // Bob's name.
        awaitNative("didGetPairingUserData(" + user("user-a", "Alice", 0, 0) + ")");
        AwsForPairingManager.checkPairingStatusNative(pairId, 0);
        assertEquals("didCheckPairingStatus(true, Bob)", lastNative());
        // a used id, an unknown one
        AwsForPairingManager.getPairingUserDataNative(String.valueOf(pairId), "user-c", "Carol", 0);
        awaitNative("didGetPairingUserDataFailed(PairIdAlreadyUsed)");
        // "1" was never issued, so it is not found.
        AwsForPairingManager.getPairingUserDataNative("1", "user-c", "Carol", 0);
        awaitNative("didGetPairingUserDataFailed(PairIdNotFound)");

        AwsForPairingManager.updateUserDataNative("user-b", "Bobby", 3, 4, 0);
        awaitNative("didUpdateUserData(" + user("user-b", "Bobby", 3, 4) + ")");
        AwsForPairingManager.updateUserDataNative("user-unknown", "X", 1, 1, 0);
        awaitNative("didUpdateUserDataFailed(UserNotFound)");
        AwsForPairingManager.getMyUserDataNative("user-b", 1); // the Dev function
        awaitNative("didGetMyUserData(" + user("user-b", "Bobby", 3, 4) + ")");
        AwsForPairingManager.getFriendListNative("user-a", 0);
        // Pairing made each user the other's friend, so user-a's list holds Bobby with the updated
        // items.
        awaitNative("didGetFriendList([" + user("user-b", "Bobby", 3, 4) + "])");

        AwsForPairingManager.removeFriendNative("user-a", "user-b", 0);
        awaitNative("didRemoveFriend()");
        AwsForPairingManager.getFriendListNative("user-b", 0);
        // Removing from user-a's side also empties user-b's list.
        awaitNative("didGetFriendList([])");
        AwsForPairingManager.deletePairingDataNative(pairId, 0);
        AwsForPairingManager.checkPairingStatusNative(pairId, 0);
        // After the pairing data is deleted, the status reads as unpaired again.
        assertEquals("didCheckPairingStatus(false, )", lastNative());
    }

    @Test
    public void withTheServerDownEachCallReportsItsFailureOnce() {
        start();
        AwsForPairingManager.initCognito(POOL);
        AwsForBackupManager.initCognito(POOL);
        AwsStandIn.stop();
        try {
            AwsForPairingManager.getFriendListNative("user-d", 0);
            awaitNative("didGetFriendListFailed()");
            AwsForPairingManager.checkPairingStatusNative(100001, 0);
            assertEquals("didCheckPairingStatus(false, )", lastNative());
            // No native result is checked for this delete.
            AwsForPairingManager.deletePairingDataNative(100001, 0);

            AwsForBackupManager.backupStart("backup-d");
            AwsForBackupManager.getBackupRestoreURL("backup-d");
            AwsForBackupManager.registerPassword("backup-d", "secret");
            AwsForBackupManager.checkBackupIdForAwsExist("backup-d");
            AwsForBackupManager.checkBackupIdAndPasswordMatch("backup-d", "secret");
            await("five results", () -> ShadowLog.getLogsForTag("AwsForBackupManager").stream()
                    .filter(item -> item.msg.matches("HC\\w+ onPost.*: null")).count() == 5);
            // Each backup call reports exactly one failure, in the order the calls were made.
            assertEquals("[didFailedToGetBackupURL(), didFailedGetBackupRestoreURL(), didFailedRegisterPassword(), "
                    + "didFailedCheckBackupIdExist(), didFailedCheckBackupIdAndPassword()]", nativeCalls("didFailed").toString());
        } finally {
            AwsStandIn.start();
        }
    }
}
