package com.taldetor.android.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.taldetor.android.R;
import com.taldetor.android.api.controller.RequestController;
import com.taldetor.android.api.controller.RequestControllerObserver;
import com.taldetor.android.api.controller.TaldetorManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.StandIn;

/** Test helper: the library started against a fresh API stand-in, and waiting for its replies. */
public final class Api {

    private Api() {
    }

    /** A fresh stand-in (no users, no apps) and the library started as the app starts it. */
    public static TaldetorManager init() throws Exception {
        StandIn.start();
        ApiServer.reset();
        return init(RuntimeEnvironment.getApplication());
    }

    public static TaldetorManager init(Context context) {
        TaldetorManager manager = new TaldetorManager();
        manager.init(context, context.getString(R.string.app_name_short), "");
        return manager;
    }

    /** Idles the main looper until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("no reply within 5 s");
    }

    /** Counts what a controller reports; call() runs a controller call and waits for its report. */
    public static class Observer implements RequestControllerObserver {
        public int received;
        public int failed;
        public Exception failure;

        @Override
        public void requestControllerDidFail(RequestController requestController, Exception exception) {
            failed++;
            failure = exception;
        }

        @Override
        public void requestControllerDidReceiveResponse(RequestController requestController) {
            received++;
        }

        public void call(Runnable controllerCall) throws InterruptedException {
            final int before = received + failed;
            controllerCall.run();
            await(() -> received + failed > before);
        }
    }
}
