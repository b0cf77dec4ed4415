/*
 * Unit tests of the text helpers that split gateway replies into fields, buddy entries and
 * authorization requests.
 */
package com.telrovik.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** How the proxy reads the gateway's replies (sign-in and contact list). */
public class TokenizingUtilsTest {

    /**
     * A sign-in reply of ampersand-separated key=value pairs whose values include colons and a
     * plus.
     */
    private static final String REG_KEY = "status=good&key=S1&baseurl=http://127.0.0.1:8080&dial=+15550100&ver=2.0";
    /**
     * A contact-list reply: three plain fields, two numbered buddy entries (one with a display
     * name, one without) and an authorization request.
     */
    private static final String BUDDIES = "status=3&fg=2&pstnbalance=1250&102=alice.smith:Alice%20Smith:ONLINE"
            + "&103=bob.jones:AWAY&auth=9001:carol.white:Carol%20White:Please:add%20me";

    @Test
    public void fieldsAreReadToTheNextAmpersandAndOnlyAfterOne() {
        // Values run to the next ampersand and may hold colons and a plus.
        assertEquals("good", TokenizingUtils.ExtractSingleField(REG_KEY, "status="));
        assertEquals("S1", TokenizingUtils.ExtractSingleField(REG_KEY, "key="));
        assertEquals("http://127.0.0.1:8080", TokenizingUtils.ExtractSingleField(REG_KEY, "baseurl="));
        assertEquals("+15550100", TokenizingUtils.ExtractSingleField(REG_KEY, "dial="));
        // url= occurs inside baseurl= but is not matched there, and an absent key yields null; a
        // null reply yields an empty string instead.
        assertNull(TokenizingUtils.ExtractSingleField(REG_KEY, "url="));
        assertNull(TokenizingUtils.ExtractSingleField(REG_KEY, "pushurl="));
        assertEquals("", TokenizingUtils.ExtractSingleField(null, "key="));
    }

    @Test
    public void buddyAndAuthorizationEntriesAreSplitAtTheirColons() {
        // Split on the ampersand, tokens 0 to 2 are the plain fields, 3 and 4 the buddies and 5
        // the authorization request.
        String[] tokens = (String[]) TokenizingUtils.ExtractFieldByToken(BUDDIES, "&").toArray(new String[0]);
        // Plain fields and the auth entry give null as buddies; a buddy with no display name gets
        // its account name in that slot.
        assertNull(TokenizingUtils.ExtractSingleBuddy(tokens[0]));
        assertArrayEquals(new String[] {"102", "alice.smith", "Alice%20Smith", "ONLINE"}, TokenizingUtils.ExtractSingleBuddy(tokens[3]));
        assertArrayEquals(new String[] {"103", "bob.jones", "bob.jones", "AWAY"}, TokenizingUtils.ExtractSingleBuddy(tokens[4]));
        assertNull(TokenizingUtils.ExtractSingleBuddy(tokens[5]));
        // The separator may be more than one character.
        assertEquals(Arrays.asList("alice.smith", "bob.jones"), TokenizingUtils.ExtractFieldByToken("alice.smith, bob.jones", ", "));
        assertEquals(Arrays.asList("9001:carol.white:Carol%20White:Please:add%20me"),
                TokenizingUtils.ExtractTokensOnly(BUDDIES, "&auth="));
        // Only the first three colons split, so the request's own text keeps its colon.
        assertArrayEquals(new String[] {"9001", "carol.white", "Carol%20White", "Please:add%20me"},
                TokenizingUtils.ExtractSingleAuthRequest("9001:carol.white:Carol%20White:Please:add%20me"));
    }

    @Test
    public void subRecordKeysAreReadToTheNextSemicolon() {
        // Sub-record values end at a semicolon.
        String message = "message=roomid:5001;body:Hi;from:alice.smith;sent:1700000100;evtid:7";
        assertEquals("5001", TokenizingUtils.ExtractSingleField(message, "roomid:", ";"));
        assertEquals("alice.smith", TokenizingUtils.ExtractSingleField(message, "from:", ";"));
        assertEquals("7", TokenizingUtils.ExtractSingleField(message, "evtid:", ";"));
        // A key matches only at the start or after a semicolon: id: skips roomid: and paid: and
        // finds the later id: field.
        assertEquals("7", TokenizingUtils.ExtractSingleField("roomid:5001;body:Hi;id:7", "id:", ";"));
        assertEquals("2", TokenizingUtils.ExtractSingleField("paid:1;id:2", "id:", ";"));
    }
}
