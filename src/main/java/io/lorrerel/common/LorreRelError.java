/*
 * Holds an error code and message passed to listeners, with code constants grouped by range: 0 to
 * 6 for general errors, the 3000s for network, the 4000s for server and the 5000s for purchases.
 */
package io.lorrerel.common;

import org.json.JSONException;
import org.json.JSONObject;

public class LorreRelError {

    public static final int CODE_UNKNOWN_ERROR = 0;
    public static final int CODE_NOT_INITALIZE = 1;
    public static final int CODE_INVAILD_PARAM = 2;
    public static final int CODE_MEMBERID_IS_EMPTY = 3;
    public static final int CODE_NOT_SIGNIN = 4;
    public static final int CODE_SOCIAL_INFO_NULL = 5;
    public static final int CODE_USERNAME_IS_EMPTY = 6;

    /**
     * Network
     */
    public static final int CODE_NETWORK_MODULE_NOT_INIT = 3000;
    public static final int CODE_NETWORK_ERROR = 3001;

    /**
     * Server
     */
    public static final int CODE_SERVER_ERROR = 4000;
    public static final int CODE_SERVER_HTTP_ERROR = 4001;
    public static final int CODE_SERVER_NETWORK_ERROR = 4002;
    public static final int CODE_SERVER_PARSING_ERROR = 4003;

    /**
     * Purchase
     */
    public static final int CODE_PURCHASE_UNKNOWN_ERROR = 5000;
    public static final int CODE_PURCHASE_PRODUCTID_EMPTY = 5001;
    public static final int CODE_PURCHASE_PRODUCTID_WRONG = 5002;
    public static final int CODE_PURCHASE_CONSUME_ERROR = 5003;
    public static final int CODE_PURCHASE_PARSING_ERROR = 5004;
    public static final int CODE_PURCHASE_NOT_READY = 5005;

    /**
     * Package-private, so other classes in this package can read or change these fields directly.
     */
    int code;
    String message;

    public LorreRelError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Serializes to {"code":..., "message":...}; a null message leaves the "message" key out,
     * because org.json's put removes a key given null. A JSONException is logged, and whatever was
     * already put is returned.
     */
    public String toJSONString() {
        JSONObject result = new JSONObject();

        try {
            result.put("code", this.code);
            result.put("message", this.message);

        } catch (JSONException e) {
            LorreRelLog.e("userinfo toJSONString fail!", e);
        }

        return result.toString();
    }

    @Override
    public String toString() {
        // The message is wrapped in single quotes, for example LorreRelError{code=5003,
        // message='x'}.
        return "LorreRelError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
