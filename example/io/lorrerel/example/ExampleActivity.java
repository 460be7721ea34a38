/*
 * Wires the SDK into the activity's lifecycle. onCreate sets up LorreRel with an app status
 * listener and a purchase listener, and only then sets up the login channels, which need LorreRel
 * to be set up first and the activity itself. Later lifecycle callbacks forward to LorreRel. Each
 * activity result goes to both LorreRel and the channel dispatcher, so billing results and login
 * results each reach their owner. onDestroy unsubscribes the memory callback and calls LorreRel's
 * onDestroy before the activity itself is destroyed.
 */
package io.lorrerel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.Lanbevio.MemoryCallback.MemoryLowCallback;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelAppStatusListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelPurchaseInfo;
import io.lorrerel.common.LorreRelPurchaseListener;

/**
 * How a game joins the SDK: the host app's part. appStatus keeps what setup's status listener heard.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "Example";

    public LorreRelAppStatus appStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LorreRel.getInstance().setup(getApplicationContext(), new LorreRelAppStatusListener() {
            @Override
            public void onMainternance(LorreRelAppStatus status) {
                // Maintenance and update notices both land in this one field, so a later notice
                // replaces an earlier one; getType tells the two apart.
                appStatus = status;
            }

            @Override
            public void onNeedUpdate(LorreRelAppStatus status) {
                appStatus = status;
            }
        });

        LorreRel.getInstance().setPurchaseListener(new LorreRelPurchaseListener() {
            @Override
            public void onSuccess(LorreRelPurchaseInfo info) {
                Log.i(TAG, "purchased - " + info);
            }

            @Override
            public void onFailure(LorreRelError error) {
                Log.w(TAG, "purchase failed - " + error);
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "purchase cancelled");
            }
        });

        LorreRelChannel.getInstance().setup(this);

        MemoryLowCallback.Subscribe(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LorreRel.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LorreRel.getInstance().onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LorreRel.getInstance().onActivityResult(requestCode, resultCode, data);
        // LorreRel sees the result first; the channel dispatcher then offers it to each login
        // channel in turn.
        LorreRelChannel.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Undoes the subscription made at the end of onCreate, before the SDK's own teardown.
        MemoryLowCallback.UnSubscribe(this);
        LorreRel.getInstance().onDestroy();
        super.onDestroy();
    }
}
