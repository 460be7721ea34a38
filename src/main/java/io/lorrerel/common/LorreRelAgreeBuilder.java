package io.lorrerel.common;

/**
 * Options of the agreement dialog. The default gives the usual dialog: terms, privacy, push and night push.
 */
public class LorreRelAgreeBuilder {

    /**
     * Both default to true. False only hides the checkbox, which then reports unchecked in
     * LorreRelAgreeInfo.
     */
    private boolean showPush = true;
    private boolean showNightPush = true;

    public LorreRelAgreeBuilder setShowPush(boolean _show) {
        showPush = _show;
        return this;
    }

    public LorreRelAgreeBuilder setShowNightPush(boolean _show) {
        showNightPush = _show;
        return this;
    }

    public boolean isShowPush() {
        return showPush;
    }

    public boolean isShowNightPush() {
        return showNightPush;
    }
}
