/*
 * Robolectric tests of the user controllers and of the update screen. These run against ApiServer,
 * which the tests shape per case by editing its JSON records before calling. Each test starts the
 * library in @Before and keeps that session. Work goes through observer.call, and the test then
 * reads the observer's received and failure fields or the controller's flags. Several cases need
 * the device user to be signed in first, which the signIn helper does. The last test checks User
 * equality directly on JSON-built models.
 */
package com.taldetor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.taldetor.android.activity.UpdateAvailableActivity;
import com.taldetor.android.api.controller.AppExtController;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.controller.UserController;
import com.taldetor.android.api.controller.UserRegisterController;
import com.taldetor.android.api.model.User;
import com.taldetor.android.util.JsonPersister;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserControllersTest {

    /**
     * One observer is shared by every call in a test, so received keeps counting across calls.
     */
    private final Api.Observer observer = new Api.Observer();
    private Taldetor session;

    @Before
    public void startLibrary() throws Exception {
        Api.init();
        session = Taldetor.getSession();
    }

    @Test
    public void loadUserSignsTheDeviceUserIn() throws Exception {
        UserController controller = new UserController(observer);
        observer.call(controller::loadUser);

        assertEquals(1, observer.received);
        assertTrue(session.isAuthenticated());
        // The signed-in user is the one ApiServer keeps under this device id, with state "device".
        String deviceId = session.getDevice().getDeviceId();
        assertEquals(deviceId, controller.getUser().getDeviceId());
        assertEquals("device", ApiServer.findUser("device_id", deviceId).getString("state"));
    }

    @Test
    public void aFailedSignInFailsTheWaitingRequest() throws Exception {
        // Points the library at a server path that does not answer. After the restart the sign-in
        // fails: nothing is delivered, a failure is recorded, and the session is FAILED.
        System.setProperty("taldetor.serverUrl", "http://api.example/api/elsewhere.php");
        Api.init(RuntimeEnvironment.getApplication());
        standin.StandIn.start();
        UserController controller = new UserController(observer);
        observer.call(controller::loadUser);

        assertEquals(0, observer.received);
        assertNotNull(observer.failure);
        assertEquals(Taldetor.State.FAILED, Taldetor.getSession().getState());
    }

    @Test
    public void registerMakesTheServersUserTheSessionUserAndKeepsIt() throws Exception {
        UserRegisterController controller = new UserRegisterController(observer);
        observer.call(() -> controller.registerUser("secret1", "secret1", "ann@example.com"));

        assertTrue(controller.isAccepted());
        User user = session.getUser();
        assertTrue(user.isRegistered());
        assertEquals("ann", user.getLogin());
        assertEquals("ann@example.com", user.getEmail());
        // Registration also persists the user under the key si_user, and the stored JSON carries
        // the same id.
        JSONObject kept = new JsonPersister().getJsonObjForKey(session.getAndroidContext(), "si_user", null);
        assertEquals(user.getId().intValue(), kept.getInt("id"));
    }

    @Test
    public void registerFailuresFollowTheServersCodes() throws Exception {
        // A second device already owns this email, which sets up the "email already exists" case
        // below.
        ApiServer.user("another-device").put("state", "registered").put("email", "bob@example.com");
        UserRegisterController c = new UserRegisterController(observer);

        // Each call trips one server rule in turn: passwords that differ, a short password, a
        // malformed email, then the taken email. None of them registers the session user.
        observer.call(() -> c.registerUser("secret1", "secret2", "ann@example.com"));
        assertTrue(c.isPasswordsMatchInvalid());
        observer.call(() -> c.registerUser("abc", "abc", "ann@example.com"));
        assertTrue(c.isPasswordLengthInvalid());
        observer.call(() -> c.registerUser("secret1", "secret1", "ann.example.com"));
        assertTrue(c.isEmailFormatInvalid());
        observer.call(() -> c.registerUser("secret1", "secret1", "bob@example.com"));
        assertTrue(c.isRegisterFailEmailAlreadyExist());
        assertFalse(c.isAccepted());
        assertFalse(session.getUser().isRegistered());

        // Registering twice with the same details is accepted both times.
        observer.call(() -> c.registerUser("secret1", "secret1", "ann@example.com"));
        observer.call(() -> c.registerUser("secret1", "secret1", "ann@example.com"));
        assertTrue(c.isAccepted());
        // Trying a different email after registering reports a problem with the user and leaves
        // the stored email as it was.
        observer.call(() -> c.registerUser("secret1", "secret1", "ann2@example.com"));
        assertTrue(c.isProblemWithUser());
        assertEquals("ann@example.com", session.getUser().getEmail());
    }

    @Test
    public void theAppsExtDataShowsTheUpdateDialogUntilThePlayerContinues() throws Exception {
        // The dialog's title comes from the app's name on the server, and its text comes from
        // app_ext's message.
        JSONObject app = ApiServer.app(session.getApp().getUid()).put("name", "Birds Puzzle");
        app.getJSONObject("app_ext").put("message", "New levels!").put("market_query", "pname:birds");
        signIn();
        observer.call(new AppExtController(observer)::pullAppExtData);
        assertEquals("New levels!", session.getAppExt().getMessage());
        assertFalse(session.getAppExt().getForceUpdate());

        UpdateAvailableActivity screen = Robolectric.buildActivity(UpdateAvailableActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Birds Puzzle", shadowOf(dialog).getTitle().toString());
        assertEquals("New levels!", shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        // The negative button lets the player continue. Api.await polls until the screen finishes,
        // because this happens after the click rather than during it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Api.await(screen::isFinishing);
    }

    @Test
    public void aForcedUpdateMustBeTakenAndTheScreenNeedsASignedInSession() throws Exception {
        // A forced update with an empty message. Before anyone signs in, the update screen
        // finishes at once.
        ApiServer.app(session.getApp().getUid()).getJSONObject("app_ext").put("force_update", true)
                .put("message", "").put("market_query", "pname:birds");
        observer.call(new AppExtController(observer)::pullAppExtData);
        assertTrue(Robolectric.buildActivity(UpdateAvailableActivity.class).setup().get().isFinishing());

        signIn();
        UpdateAvailableActivity screen = Robolectric.buildActivity(UpdateAvailableActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty message, the dialog shows the "Update Available" text. The negative button
        // is hidden, so the only way on is the market.
        assertEquals("Update Available", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Api.await(screen::isFinishing);
        Intent market = shadowOf(screen).getNextStartedActivity();
        // The positive button opens a market search built from market_query.
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://search?q=pname:birds"));

        // Without any session, the screen finishes straight away.
        Taldetor.setSession(null);
        assertTrue(Robolectric.buildActivity(UpdateAvailableActivity.class).setup().get().isFinishing());
    }

    @Test
    public void equalUsersFindEachOtherInAHashSet() throws Exception {
        User ann = new User(new JSONObject().put("id", 7).put("login", "ann"));
        User renamed = new User(new JSONObject().put("id", 7).put("login", "annie"));
        User bob = new User(new JSONObject().put("login", "Bob"));
        User sameBob = new User(new JSONObject().put("login", "bob"));
        // containsAll needs matching equals and hashCode. Users with the same id match even with
        // different logins, and users without an id match by login regardless of case.
        assertTrue(new HashSet<User>(Arrays.asList(ann, bob)).containsAll(Arrays.asList(renamed, sameBob)));
    }

    private void signIn() throws Exception {
        Api.Observer signedIn = new Api.Observer();
        signedIn.call(new UserController(signedIn)::loadUser);
        assertTrue(session.isAuthenticated());
    }
}
