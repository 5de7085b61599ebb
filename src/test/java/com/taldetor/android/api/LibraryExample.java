package com.taldetor.android.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldetor.android.api.controller.RequestController;
import com.taldetor.android.api.controller.RequestControllerObserver;
import com.taldetor.android.api.controller.TaldetorManager;
import com.taldetor.android.api.controller.UserRegisterController;
import com.taldetor.android.api.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The README's example of the library: init, then one controller call against the API stand-in,
 * printing its result. Run with: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void registerAPlayer() throws Exception {
        StandIn.start(); // the API stand-in; sets taldetor.serverUrl to reach it
        new TaldetorManager().init(RuntimeEnvironment.getApplication(), "birds", "");

        final boolean[] told = {false};
        UserRegisterController register = new UserRegisterController(new RequestControllerObserver() {
            @Override
            public void requestControllerDidReceiveResponse(RequestController controller) {
                UserRegisterController c = (UserRegisterController) controller;
                User user = c.getUser();
                System.out.println("accepted: " + c.isAccepted() + ", user #" + user.getId() + " "
                        + user.getLogin() + " <" + user.getEmail() + "> " + user.getState());
                told[0] = true;
            }

            @Override
            public void requestControllerDidFail(RequestController controller, Exception e) {
                System.out.println("failed: " + e);
                told[0] = true;
            }
        });
        register.registerUser("secret1", "secret1", "ann@example.com");

        // Replies come back on the main looper: run it until the observer has been told.
        for (int i = 0; i < 500 && !told[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
