package io.lorrerel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Lanbevio.MemoryCallback.MemoryLowCallback;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelAppStatusListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelPurchaseInfo;
import io.lorrerel.common.LorreRelPurchaseListener;

/**
 * How a game joins the SDK: the host app's part, and what its listeners heard.
 */
public class ExampleActivity extends Activity {

    public LorreRelAppStatus appStatus;
    public LorreRelPurchaseInfo purchased;
    public LorreRelError purchaseError;
    public boolean purchaseCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LorreRel.getInstance().setup(getApplicationContext(), new LorreRelAppStatusListener() {
            @Override
            public void onMainternance(LorreRelAppStatus status) {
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
                purchased = info;
            }

            @Override
            public void onFailure(LorreRelError error) {
                purchaseError = error;
            }

            @Override
            public void onCancel() {
                purchaseCancelled = true;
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
        LorreRelChannel.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        MemoryLowCallback.UnSubscribe(this);
        LorreRel.getInstance().onDestroy();
        super.onDestroy();
    }
}
