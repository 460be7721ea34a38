/*
 * Holds one server notice about the app: either maintenance with a message and a URL, or a needed
 * update with version names, version codes and a force flag. Each constructor fixes the type and
 * fills only its own fields. The rest keep their defaults: empty strings, -1 codes and false.
 * getResultPayload, which toString also uses, turns every field into one JSON string with the type
 * in lower case.
 */
package io.lorrerel.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A maintenance or an update that the server announces for the app.
 */
public class LorreRelAppStatus {

    public enum TYPE {
        MAINTENANCE, NEEDUPDATE
    }

    private final TYPE type;
    private final String message;
    private String url = "";
    private String currentAppVersion = "";
    private String updateAppVersion = "";
    /**
     * -1 marks a version code that a maintenance notice never sets.
     */
    private int currentAppVersionCode = -1;
    private int updateAppVersionCode = -1;
    private boolean isForce = false;

    public LorreRelAppStatus(String message, String url) {
        this.type = TYPE.MAINTENANCE;
        this.message = message;
        this.url = url;
    }

    public LorreRelAppStatus(String message, String currentAppVersion, String updateAppVersion, int currentAppVersionCode, int updateAppVersionCode, boolean isForce) {
        this.type = TYPE.NEEDUPDATE;
        this.message = message;
        this.currentAppVersion = currentAppVersion;
        this.updateAppVersion = updateAppVersion;
        this.currentAppVersionCode = currentAppVersionCode;
        this.updateAppVersionCode = updateAppVersionCode;
        this.isForce = isForce;
    }

    public TYPE getType() { return type; }
    public String getMessage() { return message; }
    public String getUrl() { return url; }
    public String getCurrentAppVersion() { return currentAppVersion; }
    public String getUpdateAppVersion() { return updateAppVersion; }
    public int getCurrentAppVersionCode() { return currentAppVersionCode; }
    public int getUpdateAppVersionCode() { return updateAppVersionCode; }
    public boolean isForce() { return isForce; }

    public String getResultPayload() {
        JSONObject result = new JSONObject();

        try {
            // Gives "maintenance" or "needupdate".
            result.put("type", type.name().toLowerCase());
            result.put("message", message);
            result.put("url", url);
            result.put("currentAppVersion", currentAppVersion);
            result.put("updateAppVersion", updateAppVersion);
            result.put("currentAppVersionCode", currentAppVersionCode);
            result.put("updateAppVersionCode", updateAppVersionCode);
            result.put("isForce", isForce);
        } catch (JSONException e) {
            // On an error the JSON keeps the fields added so far and is still returned.
            LorreRelLog.e("getResultPayload error", e);
        }

        // A maintenance notice comes out with empty version names, -1 for both codes and isForce
        // false.
        return result.toString();
    }

    @Override
    public String toString() {
        return getResultPayload();
    }
}
