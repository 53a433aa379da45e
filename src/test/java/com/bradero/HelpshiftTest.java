/*
 * Checks how GameActivity drives Helpshift: installing it and reading the unread count, logging a
 * user in, opening FAQs with custom fields, and registering a push token. Each test gets a freshly
 * started activity, and the results are read back from Helpshift's static fields.
 */
package com.bradero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
    }

    @Test
    public void initInstallsAndReadsTheUnreadCount() {
        Helpshift.unreadCount = 3;
        activity.initHelpshift();

        assertEquals("HELPSHIFT_PLATFORM_ID", Helpshift.platformId);
        // The count reported at init is kept, and staticRequestHelpshiftUnreadMessagesCount
        // fetches it again, so the getter moves from 3 to 5.
        assertEquals(3, GameActivity.staticGetHelpshiftUnreadMessagesCount());
        Helpshift.unreadCount = 5;
        GameActivity.staticRequestHelpshiftUnreadMessagesCount();
        assertEquals(5, GameActivity.staticGetHelpshiftUnreadMessagesCount());
    }

    @Test
    public void loginOnlyOnceInstalled() {
        GameActivity.staticLoginHelpshift("player-9");
        // Before initHelpshift, login is dropped and no user is set.
        assertNull(Helpshift.user);

        activity.initHelpshift();
        GameActivity.staticLoginHelpshift("player-9");
        assertEquals("player-9", Helpshift.user.get("userId"));
        // The email is the user id with @no-reply.com appended.
        assertEquals("player-9@no-reply.com", Helpshift.user.get("userEmail"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faqsOpenWithCustomFieldsMetadataAndTimestamp() {
        HashMap<String, Object> values = new HashMap<>();
        values.put("install_date", "2026-01-02");
        values.put("level", 12);
        values.put("name", "Dr. Ann");
        // A null value checks that such an entry is left out of the custom fields.
        values.put("empty", null);

        GameActivity.staticOpenHelpshift("faq", values);

        Map<String, Map<String, String>> cifs = (Map<String, Map<String, String>>) Helpshift.faqConfig.get("cifs");
        Map<String, String> metadata = (Map<String, String>) Helpshift.faqConfig.get("customMetadata");
        // Field types follow the value: install_date becomes date, the Integer 12 becomes number
        // with the string value 12, and name becomes singleline.
        assertEquals("date", cifs.get("install_date").get("type"));
        assertEquals("number", cifs.get("level").get("type"));
        assertEquals("12", cifs.get("level").get("value"));
        assertEquals("singleline", cifs.get("name").get("type"));
        assertFalse(cifs.containsKey("empty"));
        // One timestamp is added as a custom field, as metadata and as a tag pair, and all three
        // must carry the same value.
        String timestamp = cifs.get("timestamp").get("value");
        assertEquals(timestamp, metadata.get("timestamp"));
        assertEquals("Dr. Ann", metadata.get("name"));
        assertEquals(4, metadata.size());
        assertArrayEquals(new String[] {"timestamp", timestamp}, (String[]) Helpshift.faqConfig.get("tags"));
    }

    @Test
    public void pushTokenInstallsHelpshiftAndRegisters() {
        activity.setHelpshiftPushToken("push-1");
        assertEquals("HELPSHIFT_PLATFORM_ID", Helpshift.platformId);
        assertEquals("push-1", Helpshift.pushToken);
    }
}
