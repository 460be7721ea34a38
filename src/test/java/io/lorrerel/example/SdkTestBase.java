/*
 * Gives every test a running game server on PORT and an ExampleActivity that is created, started
 * and resumed. Each test waits until the SDK reports ready, and afterwards the activity is torn
 * down and the server stopped. await idles the main looper on every poll, so work posted to it
 * runs while a test waits. Heard routes its own waiting through the same loop.
 */
package io.lorrerel.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelNetworkListener;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in game server and the example activity, which sets the SDK up against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final int PORT = 39180;

    protected GameServer server;
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity activity;

    @Before
    public void startSdk() throws Exception {
        server = GameServer.start(PORT);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        await(() -> LorreRel.getInstance().isReady());
    }

    @After
    public void stopSdk() {
        // Takes the activity back down through pause, stop and destroy before the server goes
        // away.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before testing, so even a condition that is already true gets one looper pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads time to work between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in as a guest and gives the member id. */
    protected String guestLogin() {
        Heard<String> heard = new Heard<>();
        LorreRel.getInstance().doGuest(activity, "guest", heard);
        // Waits until the guest sign-in answers. On failure the returned value is null.
        return heard.await().value;
    }

    /** Whatever a listener heard. */
    protected static class Heard<T> implements LorreRelListener<T>, LorreRelNetworkListener<T>, LorreRelCommonListener {
        public T value;
        public LorreRelError error;
        public boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFailure(LorreRelError e) {
            error = e;
            done = true;
        }

        public Heard<T> await() {
            SdkTestBase.await(() -> done);
            return this;
        }
    }
}
