package com.bravenex.bravenex;

import com.bravenex.bravenex.main.fragments.ExploreFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.NotificationListFragment;
import com.bravenex.bravenex.models.LoginInfo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.UUID;

import standin.device.Phone;
import standin.server.State;
import standin.server.StubServer;

import static org.junit.Assert.assertTrue;

/** Base of the job tests: the server stand-in in this JVM, the phone, and users made on the server. */
@RunWith(AppRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @BeforeClass
    public static void server() {
        assertTrue(StubServer.start());
    }

    /** Each test is a fresh install: Robolectric keeps the app's statics and stored preferences between tests of a class. */
    @Before
    public void freshInstall() throws Exception {
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        MyApplication.setLoginInfo(new LoginInfo());
        MyApplication.getContext().getSharedPreferences("AccessToken", 0).edit().clear().commit();
        HomeFragment.profileFragmentInstance = HomeFragment.searchFragmentInstance = HomeFragment.homeFragmentInstance = null;
        NotificationListFragment.instance = null;
        ExploreFragment.instance = null;
        State.ads.clear(); // the server shows the ads a test gives it, none left by an earlier test
    }

    /** A user the server knows, with the password "secret". */
    protected static State.User user(String name) {
        State.User u = new State.User();
        u.id = State.next();
        u.username = name + u.id;
        u.mobile = "0912" + (1000000 + u.id);
        u.password = "secret";
        State.users.put(u.id, u);
        return u;
    }

    /** A post of u's on the server (0 audio, 1 image, 2 video), the newest of all. */
    protected static State.Post post(State.User u, int type, String caption) {
        State.Post p = new State.Post();
        p.id = State.next();
        p.userId = p.ownerUserId = u.id;
        p.type = type;
        p.caption = caption;
        p.image = "https://media-host.example/posts/0/cover.png";
        State.posts.add(p);
        return p;
    }

    /** Stores the user's login as the app does after logging in, then starts the app. */
    protected static Phone startAs(State.User u) {
        String token = UUID.randomUUID().toString();
        State.tokens.put(token, u.id);
        MyApplication.setLoginInfo(new Gson().fromJson("{token:'" + token + "',id:" + u.id + ",username:'" + u.username + "'}", LoginInfo.class));
        return new Phone().start();
    }

    protected static void steps(Phone phone, String... lines) throws Exception {
        for (String line : lines) phone.step(line);
    }
}
