package com.bravenex.bravenex;

import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.LoginInfo;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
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
public abstract class AppTest {

    @BeforeClass
    public static void server() {
        assertTrue(StubServer.start());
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

    /** Stores the user's login as the app does after logging in, then starts the app. */
    protected static Phone startAs(State.User u) {
        String token = UUID.randomUUID().toString();
        State.tokens.put(token, u.id);
        // A new process: no tab roots kept from an earlier test (the sandbox keeps static fields).
        HomeFragment.profileFragmentInstance = HomeFragment.searchFragmentInstance = HomeFragment.homeFragmentInstance = null;
        MyApplication.setLoginInfo(new Gson().fromJson("{token:'" + token + "',id:" + u.id + ",username:'" + u.username + "'}", LoginInfo.class));
        return new Phone().start();
    }

    protected static void steps(Phone phone, String... lines) throws Exception {
        for (String line : lines) phone.step(line);
    }
}
