/*
 * Checks where the app lands at startup on a simulated Phone. With nothing stored it opens
 * EnterActivity showing its entry label. After startAs with a stored user it opens MainActivity
 * with HomeFragment on top.
 */
package com.bravenex.bravenex;

import org.junit.Test;

import standin.device.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: launch and route. */
public class LaunchTest extends AppTest {

    @Test
    public void withNothingStoredTheAppOpensTheEnterScreen() {
        Phone phone = new Phone().start();
        assertEquals("EnterActivity", phone.activity().getClass().getSimpleName());
        assertTrue(phone.texts().contains("ورود"));
    }

    @Test
    public void withAStoredTokenTheAppOpensMainWithFiveTabs() {
        Phone phone = startAs(user("ali"));
        assertEquals("MainActivity", phone.activity().getClass().getSimpleName());
        // The main navigation is a TabLayout, and the tab count must be exactly five.
        assertEquals(5, ((android.support.design.widget.TabLayout) phone.find("tl_main_navigation")).getTabCount());
        assertEquals("HomeFragment", phone.topFragment());
    }
}
