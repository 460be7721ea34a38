/*
 * Holds one instance of each social login channel, keyed by channel type, and routes login,
 * logout, member deletion and activity results through them and through LorreRel. A login first
 * signs in with the channel, then reads that channel's local user, then links its id and token in
 * LorreRel under the channel's lower-case name. Guest login goes straight to LorreRel. Logout and
 * deletion run on LorreRel first and only then touch the channel matching LorreRel's current
 * channel name. setup must run before login or onActivityResult, since the map is empty until
 * then.
 */
package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;

import java.util.EnumMap;
import java.util.Map;

import io.lorrerel.channel.google.signin.LorreRelGoogleSignin;
import io.lorrerel.channel.naver.LorreRelNaver;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

/**
 * Creates the login channels and signs the member in through them. LorreRel must be set up first.
 */
public class LorreRelChannel {

    // singleton
    private final static LorreRelChannel ourInstance = new LorreRelChannel();

    public static LorreRelChannel getInstance() {
        return ourInstance;
    }

    /**
     * EnumMap iterates in enum order, so setup initialises the channels, and onActivityResult
     * offers results to them, GOOGLE first and NAVER second.
     */
    private final Map<LorreRelChannelType, LorreRelChannelInterface> channels = new EnumMap<>(LorreRelChannelType.class);

    private LorreRelChannel() {
    }

    public void setup(Activity _activity) {

        LorreRelLog.d("setup");

        // Calling setup again replaces both channel objects with new ones and initialises them
        // again.
        channels.put(LorreRelChannelType.GOOGLE, new LorreRelGoogleSignin());
        channels.put(LorreRelChannelType.NAVER, new LorreRelNaver());

        for (LorreRelChannelInterface channel : channels.values()) {
            channel.doInit(_activity);
        }
    }

    public void login(final Activity _activity, final LorreRelChannelType _type, final LorreRelChannelListener _listener) {

        LorreRelLog.v("login - " + _type);

        // This name, for example "google" for GOOGLE, is what LorreRel stores and what
        // loggedInChannel later matches against.
        final String channelName = _type.name().toLowerCase();
        // Adapts LorreRel's member callbacks to the caller's listener, so the caller receives the
        // member id on success; this path never reports a cancel.
        final LorreRelListener<String> memberListener = new LorreRelListener<String>() {
            @Override
            public void onSuccess(String _memberId) {
                _listener.onSuccess(_memberId);
            }

            @Override
            public void onFailure(LorreRelError _error) {
                _listener.onFailure(_error);
            }
        };

        if (_type == LorreRelChannelType.GUEST) {
            LorreRel.getInstance().doGuest(_activity, channelName, memberListener);
            return;
        }

        final LorreRelChannelInterface channel = channels.get(_type);
        // The request code is the ordinal plus 39720: GOOGLE (ordinal 1) uses 39721 and NAVER
        // (ordinal 2) uses 39722, which keeps their results apart.
        channel.doLogin(_activity, _type.ordinal() + 39720, new LorreRelChannelListener() {
            @Override
            public void onSuccess(String result) {
                // The login's own result string is not used; the id and token for linking come
                // from the channel's local user instead.
                channel.doLocalUser(_activity, new LorreRelListener<LorreRelUserInfo>() {
                    @Override
                    public void onSuccess(LorreRelUserInfo _user) {
                        LorreRel.getInstance().doLinkingByUser(_activity, _user.getId(), _user.getToken(), channelName, memberListener);
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        _listener.onFailure(_error);
                    }
                });
            }

            @Override
            public void onCancel() {
                _listener.onCancel();
            }

            @Override
            public void onFailure(LorreRelError _error) {
                _listener.onFailure(_error);
            }
        });
    }

    public void onActivityResult(Activity _activity, int requestCode, int resultCode, Intent data) {

        for (LorreRelChannelInterface channel : channels.values()) {
            // The first channel that claims the result ends the loop, so later channels never see
            // it.
            if (channel.doActivityResult(_activity, requestCode, resultCode, data)) {
                return;
            }
        }
    }

    public void logout(final Activity _activity, final LorreRelCommonListener _listener) {

        // Looked up before LorreRel's logout runs, from the channel name LorreRel holds at this
        // moment.
        final LorreRelChannelInterface channel = loggedInChannel();

        LorreRel.getInstance().doLogout(LorreRel.getInstance().getChannel(), new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                // A guest, or a user with no matching channel object, needs only the LorreRel
                // logout.
                if (channel == null) {
                    _listener.onSuccess();
                    return;
                }

                channel.doLogout(_activity, new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        _listener.onSuccess();
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        _listener.onFailure(_error);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError _error) {
                _listener.onFailure(_error);
            }
        });
    }

    public void deleteMember(final Activity _activity, final LorreRelCommonListener _listener) {

        final LorreRelChannelInterface channel = loggedInChannel();

        LorreRel.getInstance().doDeleteMember(LorreRel.getInstance().getChannel(), new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                if (channel != null) {
                    // The channel's unregister is started and not awaited; success is reported
                    // right after it.
                    channel.doUnregister(_activity);
                }
                _listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError _error) {
                _listener.onFailure(_error);
            }
        });
    }

    public boolean isLoggedIn(Activity _activity) {

        LorreRelChannelInterface channel = loggedInChannel();

        // LorreRel's channel name and the channel's own session must both hold. A guest is never
        // reported as logged in here.
        return channel != null && channel.doValidLogin(_activity);
    }

    // The channel object of LorreRel's login channel; null for guest or when nobody is signed in.
    private LorreRelChannelInterface loggedInChannel() {

        // Compares each type's lower-case name with LorreRel's channel. "guest" matches GUEST,
        // which has no entry in the map, so get returns null.
        for (LorreRelChannelType type : LorreRelChannelType.values()) {
            if (type.name().toLowerCase().equals(LorreRel.getInstance().getChannel())) {
                return channels.get(type);
            }
        }

        return null;
    }
}
