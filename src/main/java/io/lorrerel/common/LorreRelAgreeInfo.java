package io.lorrerel.common;

/**
 * What the user chose in the agreement dialog. Terms and privacy are always agreed once it is confirmed;
 * push and night push are the optional choices.
 */
public class LorreRelAgreeInfo {

    /**
     * Only the optional choices are kept; the required ones need no field, because confirm cannot
     * run without them.
     */
    private boolean agreePush;
    private boolean agreeNight;

    public LorreRelAgreeInfo(boolean _agreePush, boolean _agreeNight) {
        agreePush = _agreePush;
        agreeNight = _agreeNight;
    }

    public boolean isAgreePush() {
        return agreePush;
    }

    public boolean isAgreeNight() {
        return agreeNight;
    }
}
