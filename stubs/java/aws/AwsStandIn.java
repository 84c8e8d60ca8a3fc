/*
 * Stand-in for the AWS services that the game reaches (not rebuilt here): one HTTPS server on the
 * address that stubs/aws/regions.xml gives the SDK for cognito-identity, dynamodb and lambda, with
 * the self-signed certificate stubs/aws/standin.p12 (the JVM's key and trust store, see the pom).
 * Cognito Identity: GetId and GetCredentialsForIdentity hand out an identity and made-up keys.
 * DynamoDB: UpdateItem, PutItem, GetItem and DeleteItem on tables kept in memory.
 * Lambda Invoke: the game's server functions, each a plain stand-in doing what its name says over
 * the same tables; a qualifier (the PROD aliases against the Dev calls) reaches the same code.
 */
package aws;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * Unlike AWS, no request's signature or credentials are checked: handle never reads the
 * Authorization header, so any caller, signed or not, is served.
 */
public final class AwsStandIn {
    /** Each table's hash key; HCUser and HCFriend are the game server's own. */
    private static final Map<String, String> KEYS = Map.of("HuntCook", "UserId", "HCBackup", "BackupId",
            "HCPairing", "PairId", "HCUser", "UserId", "HCFriend", "Id");
    /** Table name, then hash key value, then the item in DynamoDB's form ({"S": ".."}, {"N": ".."}). */
    private static final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private static int lastPairId = 100000;
    private static HttpsServer server;

    /** Starts the server once; the requests are served one at a time. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        URI address = URI.create("https://" + Region.getRegion(Regions.AP_NORTHEAST_1).getServiceEndpoint("lambda"));
        try {
            server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", AwsStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        int status = 200;
        JsonElement out;
        try {
            JsonObject in = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (target == null) {
                // Lambda: /2015-03-31/functions/{name or ARN}/invocations
                String function = exchange.getRequestURI().getPath().replaceAll(".*[/:]([^/:]+)/invocations$", "$1");
                out = new JsonPrimitive(lambda(function, in, exchange.getRequestHeaders().getFirst("Host")));
            } else {
                out = operation(target.substring(target.indexOf('.') + 1), in);
            }
        } catch (FunctionError e) {
            exchange.getResponseHeaders().add("X-Amz-Function-Error", "Handled");
            out = plain("errorMessage", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = plain("__type", "ValidationException");
            out.getAsJsonObject().addProperty("message", e.toString());
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Cognito Identity and DynamoDB, by the operation named in X-Amz-Target. */
    private static JsonObject operation(String operation, JsonObject in) {
        JsonObject out = new JsonObject();
        // A table name not seen before is created empty by rows, where DynamoDB answers
        // ResourceNotFoundException for a table that does not exist.
        Map<String, JsonObject> rows = in.has("TableName") ? rows(in.get("TableName").getAsString()) : null;
        // Only the Key's first attribute is read, so a range key, which DynamoDB would match as
        // well, is ignored.
        String key = in.has("Key") ? value(in.getAsJsonObject("Key").entrySet().iterator().next().getValue()) : null;
        switch (operation) {
            // IdentityPoolId and Logins are not read, so each call gives a new identity, where
            // Cognito gives the same identity again for the same login and rejects an unknown
            // pool.
            case "GetId":
                out.addProperty("IdentityId", "ap-northeast-1:" + UUID.randomUUID());
                return out;
            case "GetCredentialsForIdentity":
                JsonObject credentials = plain("AccessKeyId", "STANDIN" + UUID.randomUUID());
                credentials.addProperty("SecretKey", UUID.randomUUID().toString());
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                out.add("IdentityId", in.get("IdentityId"));
                out.add("Credentials", credentials);
                return out;
            case "GetItem":
                if (rows.containsKey(key)) {
                    out.add("Item", rows.get(key));
                }
                return out;
            case "PutItem":
                // Any ConditionExpression or Expected clause is ignored, so the put always
                // replaces the item, unlike DynamoDB.
                put(in.get("TableName").getAsString(), in.getAsJsonObject("Item"));
                return out;
            case "DeleteItem":
                rows.remove(key);
                return out;
            case "UpdateItem":
                JsonObject item = rows.get(key);
                if (item == null) {
                    item = in.getAsJsonObject("Key");
                    rows.put(key, item);
                }
                // Only the older AttributeUpdates form is read, not UpdateExpression. Any action
                // other than DELETE, ADD included, sets the attribute to Value instead of adding
                // to it, and DELETE drops the whole attribute even when Value lists set elements,
                // where DynamoDB removes just those elements.
                for (Map.Entry<String, JsonElement> update : in.getAsJsonObject("AttributeUpdates").entrySet()) {
                    JsonObject change = update.getValue().getAsJsonObject();
                    if ("DELETE".equals(change.get("Action").getAsString())) {
                        item.remove(update.getKey());
                    } else {
                        item.add(update.getKey(), change.get("Value"));
                    }
                }
                // The whole updated item is returned whatever ReturnValues asks, where DynamoDB
                // returns no Attributes unless ReturnValues is set.
                out.add("Attributes", item);
                return out;
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    /** The game's server: each function answers a string, or fails with a FunctionError. */
    private static String lambda(String function, JsonObject in, String host) {
        String userId = text(in, "UserId");
        String backupId = text(in, "backupId");
        JsonObject backup = rows("HCBackup").get(backupId);
        switch (function) {
            case "HCBackupRestore":
                if (backup == null) {
                    throw new FunctionError("BackupIdNotFound");
                }
                // the same URL as HCBackup's
            case "HCBackup":
                return "https://" + host + "/backups/" + backupId;
            case "HCBackupRegisterPassword":
                if (backup == null) {
                    throw new FunctionError("BackupIdNotFound");
                }
                backup.add("Password", attribute("S", text(in, "password")));
                return "OK";
            case "HCBackupIdCheck":
                return String.valueOf(backup != null);
            case "HCBackupIdAndPasswordCheck":
                return String.valueOf(backup != null && backup.has("Password")
                        && value(backup.get("Password")).equals(text(in, "password")));
            case "HCRegisterUserForHunterGroup":
                put("HCUser", item("UserId", attribute("S", userId), "Name", attribute("S", text(in, "Name")),
                        "ItemId1", attribute("N", 0), "ItemId2", attribute("N", 0)));
                return "OK";
            case "CreatePairingId":
                int pairId = ++lastPairId;
                put("HCPairing", item("PairId", attribute("N", pairId), "IsUsed", attribute("N", 0),
                        "UserId", attribute("S", userId)));
                return String.valueOf(pairId);
            case "HCGetUserData":
                return plain(user(userId)).toString();
            case "FindPairUserId":
                JsonObject pairing = rows("HCPairing").get(text(in, "PairId"));
                if (pairing == null || value(pairing.get("IsUsed")).equals("1")) {
                    throw new FunctionError(pairing == null ? "PairIdNotFound" : "PairIdAlreadyUsed");
                }
                String partner = value(pairing.get("UserId"));
                pairing.add("IsUsed", attribute("N", 1));
                pairing.add("PairUserName", attribute("S", text(in, "Name")));
                befriend(userId, partner);
                befriend(partner, userId);
                return plain(user(partner)).toString();
            case "HCListFriend":
                JsonArray friends = new JsonArray();
                for (JsonObject friend : rows("HCFriend").values()) {
                    if (value(friend.get("UserId")).equals(userId)) {
                        friends.add(plain(user(value(friend.get("FriendId")))));
                    }
                }
                return friends.toString();
            case "HCUpdateUserData":
                JsonObject user = user(userId);
                user.add("Name", attribute("S", text(in, "Name")));
                user.add("ItemId1", attribute("N", in.get("ItemId1").getAsInt()));
                user.add("ItemId2", attribute("N", in.get("ItemId2").getAsInt()));
                return plain(user).toString();
            case "HCRemoveFriend":
                rows("HCFriend").remove(userId + "/" + text(in, "PairId"));
                rows("HCFriend").remove(text(in, "PairId") + "/" + userId);
                return "OK";
            default:
                // An unknown function name ends as status 400 with ValidationException in handle,
                // where Lambda answers 404 ResourceNotFoundException.
                throw new IllegalArgumentException("unknown function " + function);
        }
    }

    private static final class FunctionError extends RuntimeException {
        FunctionError(String message) {
            super(message);
        }
    }

    private static Map<String, JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, name -> new HashMap<>());
    }

    private static void put(String table, JsonObject item) {
        rows(table).put(value(item.get(KEYS.get(table))), item);
    }

    private static JsonObject user(String userId) {
        JsonObject user = rows("HCUser").get(userId);
        if (user == null) {
            throw new FunctionError("UserNotFound");
        }
        return user;
    }

    private static void befriend(String userId, String friendId) {
        put("HCFriend", item("Id", attribute("S", userId + "/" + friendId), "UserId", attribute("S", userId),
                "FriendId", attribute("S", friendId)));
    }

    private static JsonObject item(Object... namesAndAttributes) {
        JsonObject item = new JsonObject();
        for (int i = 0; i < namesAndAttributes.length; i += 2) {
            item.add((String) namesAndAttributes[i], (JsonElement) namesAndAttributes[i + 1]);
        }
        return item;
    }

    private static JsonObject attribute(String type, Object value) {
        return plain(type, String.valueOf(value));
    }

    /** An attribute's value: {"S": "x"} gives "x", {"N": "1"} gives "1". */
    private static String value(JsonElement attribute) {
        return attribute.getAsJsonObject().entrySet().iterator().next().getValue().getAsString();
    }

    private static String text(JsonObject in, String field) {
        return in.has(field) ? in.get(field).getAsString() : null;
    }

    private static JsonObject plain(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    /** An item as plain JSON: {"Name": {"S": "Al"}, "ItemId1": {"N": "3"}} gives {"Name": "Al", "ItemId1": 3}. */
    private static JsonObject plain(JsonObject item) {
        JsonObject plain = new JsonObject();
        for (Map.Entry<String, JsonElement> attribute : item.entrySet()) {
            JsonObject typed = attribute.getValue().getAsJsonObject();
            plain.add(attribute.getKey(), typed.has("N") ? new JsonPrimitive(typed.get("N").getAsBigDecimal()) : typed.get("S"));
        }
        return plain;
    }
}
