/*
 * Tests Facebook sign-in and connect, profile updates, user details, search and following, with
 * each request sent through a shared Api.Observer whose call() waits for its reply. Devices are
 * told apart by Wi-Fi MAC. playAs restarts the library as another device with its stored
 * preferences cleared, while the server keeps its records. other writes players straight into
 * ApiServer, and post submits scores through an observer of its own. Each test starts from a reset
 * server as device "me" and must end with no failure reported to the shared observer.
 */
package com.taldetor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.taldetor.android.api.controller.FindUserController;
import com.taldetor.android.api.controller.FollowshipRequestController;
import com.taldetor.android.api.controller.FriendsController;
import com.taldetor.android.api.controller.RequestController;
import com.taldetor.android.api.controller.ScoreController;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.controller.UserDetailsController;
import com.taldetor.android.api.controller.UserFBConnectController;
import com.taldetor.android.api.controller.UserFBauthController;
import com.taldetor.android.api.controller.UserPublicProfileController;
import com.taldetor.android.api.controller.UserRegisterController;
import com.taldetor.android.api.controller.UserUpdateRequestController;
import com.taldetor.android.api.model.ImageType;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ApiServer;
import standin.ApiSocialActions;

/** Facebook sign-in, profile updates, details, search and following against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialControllersTest {

    private final Api.Observer o = new Api.Observer();

    @Before
    public void freshServer() throws Exception {
        Api.init();
        playAs("me");
    }

    @After
    public void noFailures() {
        assertEquals(0, o.failed);
    }

    /**
     * Starts the library afresh as another device (Wi-Fi MAC "mac" gives device id "mac-0"), with
     * nothing kept (JsonPersister's preferences cleared).
     */
    static void playAs(String mac) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Both the MAC and the cleared preferences must be in place before Api.init starts the
        // library on this app.
        shadowOf(wifi).setMacAddress(mac);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // commit() writes synchronously, so the preferences are already empty when init runs.
        app.getSharedPreferences("json_persister", Context.MODE_PRIVATE).edit().clear().commit();
        // Calls Api.init(app) rather than Api.init(), so the server is not reset and the users of
        // other devices remain.
        Api.init(app);
    }

    /**
     * A registered player the server knows (login name, email name@example.com, then the given
     * keys and values) on device "name-0".
     */
    static User other(String name, String... keysAndValues) throws Exception {
        // Edits ApiServer's user record of device name-0 while holding the ApiServer class lock,
        // then returns it as a library User built from ApiServer.shown.
        synchronized (ApiServer.class) {
            JSONObject user = ApiServer.user(name + "-0").put("state", "registered").put("login", name)
                    .put("email", name + "@example.com");
            // Reads the extra arguments as key-value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException on the last key. They are put after the defaults, so
            // other("gone", "state", "suspended") overrides the registered state.
            for (int i = 0; i < keysAndValues.length; i += 2) user.put(keysAndValues[i], keysAndValues[i + 1]);
            return new User(ApiServer.shown(user));
        }
    }

    /**
     * The session user changes with playAs, so tests keep a reference taken before switching
     * devices.
     */
    static User me() {
        return Taldetor.getSession().getUser();
    }

    /** Submits a score of the session user and waits for the answer. */
    static void post(int mode, int level, int result) throws Exception {
        Score score = new Score();
        score.setAppMode(mode);
        score.setLevel(level);
        score.setResult(result);
        // A separate observer keeps these replies out of the test's counts, so a failed post is
        // not seen by the @After check.
        Api.Observer observer = new Api.Observer();
        observer.call(() -> new ScoreController(observer).submitScore(score));
    }

    /**
     * Makes a new controller for each call and returns it, so the caller reads the status flags of
     * that one request.
     */
    private FollowshipRequestController follow(User user, boolean follow) throws Exception {
        FollowshipRequestController f = new FollowshipRequestController(Taldetor.getSession(), o);
        o.call(() -> {
            if (follow) f.follow(user);
            else f.unfollow(user);
        });
        return f;
    }

    private static List<String> logins(List<User> users) {
        List<String> logins = new ArrayList<String>();
        for (User user : users) logins.add(user.getLogin());
        return logins;
    }

    /**
     * The first fbAuth, from a device with no Facebook user, creates a registered user and signs
     * the session in as it. The same Facebook id from another device then signs in as that same
     * user id.
     */
    @Test
    public void fbAuthMakesAFacebookUserThatAnotherDeviceSignsInAs() throws Exception {
        UserFBauthController auth = new UserFBauthController(o);
        o.call(() -> auth.fbAuth("fb-ann", "Ann Bird", "ann@example.com", "http://fb.example/ann", "t1"));
        assertTrue(auth.isFbAuthSuccessNewUserCreated());
        User ann = me();
        assertTrue(ann.isRegistered());
        assertEquals("ann", ann.getLogin());
        assertEquals("Ann Bird", ann.getName());
        assertEquals("fb-ann", ann.getFbId());

        // Switches to a device with nothing stored, and the second fbAuth sends the same Facebook
        // id with a new token.
        playAs("tablet");
        UserFBauthController again = new UserFBauthController(o);
        o.call(() -> again.fbAuth("fb-ann", "Ann Bird", "ann@example.com", "http://fb.example/ann", "t2"));
        assertTrue(again.isFbAuthSuccess() && again.isFbAuthSuccessFbUserExists());
        assertEquals(ann.getId(), me().getId());
        assertEquals("ann", me().getLogin());
    }

    @Test
    public void fbAuthWithoutAKnownUserOrEmailFailsThenLinksTheUserOfTheEmail() throws Exception {
        User bob = other("bob");
        UserFBauthController auth = new UserFBauthController(o);
        // An unknown Facebook id with an empty email finds no user, so the call fails and no
        // Facebook id is set on the session user.
        o.call(() -> auth.fbAuth("fb-x", "X", "", "", "t"));
        assertTrue(auth.isFbAuthFailNoUser());
        assertFalse(auth.isFbAuthSuccess());
        assertNull(me().getFbId());

        // This time the email matches bob's record, so the Facebook id is linked to bob and the
        // session becomes bob.
        o.call(() -> auth.fbAuth("fb-bob", "Bob", "bob@example.com", "", "t"));
        assertTrue(auth.isFbAuthSuccessTaldetorUserExists());
        assertEquals(bob.getId(), me().getId());
        assertEquals("fb-bob", me().getFbId());
    }

    @Test
    public void fbConnectThenDisconnect() throws Exception {
        UserFBConnectController fb = new UserFBConnectController(o);
        o.call(() -> fb.fbConnect("fb-me", "Me", "me@example.com", "http://fb.example/me", "t"));
        assertTrue(fb.isConnectSuccess());
        assertEquals("fb-me", me().getFbId());
        assertEquals("http://fb.example/me", me().getFbProfileUrl());

        // After a disconnect the Facebook id reads as an empty string, not null as it does before
        // any connect.
        o.call(fb::fbDisconnect);
        assertTrue(fb.isDisconnectSuccess());
        assertEquals("", me().getFbId());
    }

    @Test
    public void fbConnectToAnotherUsersAccountAndDisconnectWithoutOneFail() throws Exception {
        playAs("bob");
        UserFBConnectController bobs = new UserFBConnectController(o);
        o.call(() -> bobs.fbConnect("fb-bob", "Bob", "", "", "t"));
        playAs("me");
        UserFBConnectController fb = new UserFBConnectController(o);
        // fb-bob is already connected to bob's user, so this connect fails. isDisconnectFail stays
        // false because only a connect was attempted.
        o.call(() -> fb.fbConnect("fb-bob", "Me", "", "", "t"));
        assertTrue(fb.isConnectFail());
        assertFalse(fb.isDisconnectFail());
        assertNull(me().getFbId());

        // The session user has no Facebook id, so this disconnect fails.
        o.call(fb::fbDisconnect);
        assertTrue(fb.isDisconnectFail());
    }

    /**
     * Registers the session user with password "secret1" and returns an update controller for that
     * session.
     */
    private UserUpdateRequestController registered() throws Exception {
        UserRegisterController register = new UserRegisterController(o);
        o.call(() -> register.registerUser("secret1", "secret1", "me@example.com"));
        return new UserUpdateRequestController(Taldetor.getSession(), o);
    }

    @Test
    public void updatesChangeTheLoginEmailPasswordNameAndAvatarUrl() throws Exception {
        UserUpdateRequestController up = registered();
        o.call(() -> up.updateLoginname("birdie"));
        assertTrue(up.isLoginnameUpdateSuccess());
        o.call(() -> up.updateEmail("birdie@example.com", "secret1"));
        assertTrue(up.isEmailUpdateSuccess());
        o.call(() -> up.updatePassword("secret1", "secret2", "secret2"));
        assertTrue(up.isPasswordChangeSuccess());
        o.call(() -> up.updateUserName("Birdie Bird"));
        assertTrue(up.isNameUpdateSuccess());
        o.call(() -> up.updateAvatarUrl("http://img.example/birdie.png"));
        assertTrue(up.isAvatarUrlUpdateSuccess());
        assertEquals(Arrays.asList("birdie", "birdie@example.com", "Birdie Bird", "http://img.example/birdie.png"),
                Arrays.asList(me().getLogin(), me().getEmail(), me().getName(), me().getAvatar()));

        // The password is now "secret2", so giving "secret1" makes this email change fail on the
        // password check.
        o.call(() -> up.updateEmail("other@example.com", "secret1"));
        assertTrue(up.isEmailUpdateFailPasswordNotMatch());
    }

    @Test
    public void updatesOfAnUnregisteredUserFail() throws Exception {
        // A fresh session user has never registered, so each update below fails as not registered.
        UserUpdateRequestController up = new UserUpdateRequestController(Taldetor.getSession(), o);
        o.call(() -> up.updateLoginname("birdie"));
        assertTrue(up.isLoginnameUpdateFailNotRegistered());
        o.call(() -> up.updateEmail("birdie@example.com", "secret1"));
        assertTrue(up.isEmailUpdateFailNotRegistered());
        o.call(() -> up.updatePassword("secret1", "secret2", "secret2"));
        assertTrue(up.isPasswordChangeFailNotRegistered());
        o.call(() -> up.updateUserName("Birdie"));
        assertTrue(up.isNameUpdateFailNotRegistered());
        o.call(() -> up.updateAvatarUrl("http://img.example/birdie.png"));
        assertTrue(up.isAvatarUrlUpdateFailNotRegistered());
        assertNull(me().getAvatar());
    }

    @Test
    public void updatesOfTakenValuesOrWithWrongPasswordsFail() throws Exception {
        // "taken3" exists as well, so the suggestions for "taken" skip it: taken2, taken4, taken5.
        other("taken");
        other("taken3");
        UserUpdateRequestController up = registered();
        o.call(() -> up.updateLoginname("taken"));
        assertTrue(up.isLoginnameUpdateFailNotUnique());
        assertEquals(Arrays.asList("taken2", "taken4", "taken5"), up.getSuggestedLogins());
        assertEquals("me", me().getLogin());
        o.call(() -> up.updateEmail("taken@example.com", "secret1"));
        assertTrue(up.isEmailUpdateFailNotUnique());
        o.call(() -> up.updatePassword("wrong", "secret2", "secret2"));
        assertTrue(up.isPasswordChangeFailCurrentPasswordWrong());
        o.call(() -> up.updatePassword("secret1", "secret2", "secret3"));
        assertTrue(up.isPasswordChangeFailNewAndConfirmNotMatch());
        // The current password is right and the new one matches its confirmation, so only the
        // format of "short" can fail here.
        o.call(() -> up.updatePassword("secret1", "short", "short"));
        assertTrue(up.isPasswordChangeFailFormatNotValid());
        // A successful change leaves no suggestions from the earlier failure.
        o.call(() -> up.updateLoginname("free"));
        assertTrue(up.getSuggestedLogins().isEmpty());
    }

    @Test
    public void aFailedAvatarUploadIsReportedOnTheUiThread() throws Exception {
        List<Thread> told = new ArrayList<Thread>();
        // Records the thread of each failure callback as well as counting it, so the test can
        // check where the report ran.
        Api.Observer upload = new Api.Observer() {
            @Override
            public void requestControllerDidFail(RequestController c, Exception e) {
                super.requestControllerDidFail(c, e);
                told.add(Thread.currentThread());
            }
        };
        UserUpdateRequestController up = new UserUpdateRequestController(Taldetor.getSession(), upload);
        // updateAvatar takes an Activity, so a Robolectric one is built and set up.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        upload.call(() -> up.updateAvatar(screen, new File("no-such-avatar.png"), ImageType.png));
        // There must be exactly one failure report, on the main looper's thread. The shared
        // observer o saw none, so the @After check still passes.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), told);
    }

    @Test
    public void userDetailsCountFollowsBothWaysAndListTheAppsPlayed() throws Exception {
        User bob = other("bob");
        // Taken before playAs("bob"), after which me() returns bob.
        User mine = me();
        follow(bob, true);
        playAs("bob");
        follow(mine, true);
        // Bob follows me and sue and posts a score in this app, so he is following two, followed
        // by one (me), and has played this app.
        follow(other("sue"), true);
        post(0, 1, 100);
        playAs("me");

        UserDetailsController details = new UserDetailsController(o);
        o.call(() -> details.loadUserDetails(bob));
        assertTrue(details.isUserAppsSuccess());
        assertEquals(2, details.getFollowing());
        assertEquals(1, details.getFollowers());
        assertTrue(details.isFollowsYou() && details.isYouFollow());
        assertEquals(Taldetor.getSession().getApp().getUid(), details.getApps().get(0).getUid());

        // An id of -1 matches no user. The call is answered but unsuccessful, and the counts, the
        // app list and both flags come back as zero, empty and false.
        User stranger = new User();
        stranger.setId(-1);
        o.call(() -> details.loadUserDetails(stranger));
        assertFalse(details.isUserAppsSuccess());
        assertEquals(0, details.getFollowing() + details.getFollowers() + details.getApps().size());
        assertFalse(details.isFollowsYou() || details.isYouFollow());
    }

    @Test
    public void loadUserProfileIsAnswered() throws Exception {
        int bob = other("bob").getId();
        UserPublicProfileController profile = new UserPublicProfileController(o);
        o.call(() -> profile.loadUserProfile(bob));
        assertEquals(1, o.received);
    }

    @Test
    public void loadUserProfileAsksForThatUser() throws Exception {
        int bob = other("bob").getId();
        List<Object> asked = new ArrayList<Object>();
        // Replaces the server's details action with one that records the other_user id of each
        // request and replies 200 with no body.
        ApiServer.action("/service/user/*/details", call -> {
            asked.add(call.data.getJSONObject("other_user").get("id"));
            return ApiServer.reply(200, null);
        });
        try {
            UserPublicProfileController profile = new UserPublicProfileController(o);
            o.call(() -> profile.loadUserProfile(bob));
        } finally {
            // Restores the social actions in finally, so the replacement does not outlive this
            // test even if the call throws.
            ApiSocialActions.register();
        }
        assertEquals(Arrays.asList(bob), asked);
    }

    @Test
    public void findUsersByTextUpToTheLimitAndByFacebookIds() throws Exception {
        User robin = other("robin", "fb_id", "fb-robin");
        other("Rob", "fb_id", "fb-rob");
        FindUserController find = new FindUserController(o);
        // "rob" matches both "robin" and "Rob", so this search ignores case.
        o.call(() -> find.fetchUser("rob"));
        assertTrue(find.isFindUserSuccess());
        assertEquals(Arrays.asList("robin", "Rob"), logins(find.getFriends()));

        // Eleven more "bird" players are too many for one search, so it fails rather than
        // returning them.
        for (int i = 0; i < 11; i++) other("bird" + i);
        o.call(() -> find.fetchUser("bird"));
        assertTrue(find.isFindUserFailTooManyResults());
        assertFalse(find.isFindUserSuccess());

        ArrayList<String> fbIds = new ArrayList<String>(Arrays.asList("fb-robin", "fb-none", "fb-rob"));
        // fb-none belongs to no one and is left out. With the flag set to true, robin drops out
        // once me follows him.
        o.call(() -> find.findUsersByFbIds(fbIds, false));
        assertEquals(Arrays.asList("robin", "Rob"), logins(find.getFriends()));
        follow(robin, true);
        o.call(() -> find.findUsersByFbIds(fbIds, true));
        assertEquals(Arrays.asList("Rob"), logins(find.getFriends()));
    }

    @Test
    public void followAndUnfollowShowInTheFriendLists() throws Exception {
        User mine = me();
        User bob = other("bob");
        User sue = other("sue");
        // Me follows bob and sue, and bob follows me back, so the following list is bob and sue
        // and the follower list is bob.
        assertTrue(follow(bob, true).isRequestSuccess());
        assertTrue(follow(sue, true).isRequestSuccess());
        playAs("bob");
        follow(mine, true);
        playAs("me");

        FriendsController friends = new FriendsController(o);
        o.call(friends::listFriends);
        assertTrue(friends.isListFriendsSuccess());
        assertEquals(Arrays.asList("bob", "sue"), logins(friends.getFollowings()));
        assertEquals(Arrays.asList("bob"), logins(friends.getFollowers()));

        // After sue is unfollowed, only bob remains followed.
        assertTrue(follow(sue, false).isRequestSuccess());
        o.call(friends::listFriends);
        assertEquals(Arrays.asList("bob"), logins(friends.getFollowings()));
    }

    @Test
    public void followFailsForSuspendedUsersOneselfAndUsersFollowedAlready() throws Exception {
        // Following a suspended player or oneself is not permitted. A second follow reports the
        // existing friendship, and a second unfollow, with nothing left to undo, is refused.
        User bob = other("bob");
        User gone = other("gone", "state", "suspended");
        assertTrue(follow(gone, true).isRequestFailNotPermitted());
        assertTrue(follow(me(), true).isRequestFailCannotAddSelf());
        follow(bob, true);
        assertTrue(follow(bob, true).isRequestFailAlreadyFriend());
        assertTrue(follow(bob, false).isRequestSuccess());
        assertTrue(follow(bob, false).isRequestFailNotPermitted());
    }
}
