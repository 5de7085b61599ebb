/*
 * Tests GiftController's synchronous calls. addGift uploads a picture with its fields and reports
 * success as a boolean, and loadGifts and loadGallery read back what was stored. Each test adds
 * gifts through the add helper and then checks them through a load call, so a passing read also
 * proves the upload. Only StandIn.start() runs before each test, with no reset, and each test
 * keeps to its own profile ids and category.
 */
package com.taldetor.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.api.model.Gift;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GiftController's calls against the gallery stand-in (stubs/standin/GalleryServer). */
@RunWith(RobolectricTestRunner.class)
public class GiftControllerTest {

    private final GiftController gifts = new GiftController();

    @Before
    public void startStandIn() throws Exception {
        standin.StandIn.start();
    }

    /**
     * Builds the sender and receiver names from the ids, so add(101, 102, ...) sends "from101" and
     * "to102", and passes empty strings for the two remaining text fields.
     */
    private boolean add(int from, int to, String category, String description, byte[] picture, boolean isPublic) {
        return gifts.addGift(from, to, "from" + from, "to" + to, "", "", category, description,
                new ByteArrayInputStream(picture), isPublic);
    }

    @Test
    public void addGiftUploadsThePictureWithItsFields() throws Exception {
        // The bytes include 0xff and a CR LF pair, so the byte-for-byte check below fails if the
        // picture is altered as text on the way.
        byte[] picture = {1, 2, 3, (byte) 0xff, 13, 10};
        assertTrue(add(101, 102, "add", "a bird", picture, true));

        Gift gift = gifts.loadGifts(101, "add").get("uploadedGifts").get(0);
        assertEquals("add", gift.getCategory());
        assertEquals("a bird", gift.getDescription());
        assertEquals(101, gift.getFromProfileId());
        assertEquals("from101", gift.getFromProfileName());
        assertEquals(102, gift.getToProfileId());
        assertEquals("to102", gift.getToProfileName());
        // Fetches the stored picture through the gift's image URL and compares every byte with
        // what was sent.
        assertArrayEquals(picture, new URL(gift.getImageUrl()).openStream().readAllBytes());
    }

    @Test
    public void addGiftSendsAmpersandsSpacesAndPercentSignsAsTyped() {
        // An ampersand and a percent sign must come back exactly as typed, so any encoding applied
        // on the way out has to be undone on the way back.
        assertTrue(gifts.addGift(501, 502, "Ann & Bob", "Sue", "", "", "amp", "birds & bees, 100%",
                new ByteArrayInputStream(new byte[] {1}), true));
        Gift gift = gifts.loadGifts(501, "amp").get("uploadedGifts").get(0);
        assertEquals("birds & bees, 100%", gift.getDescription());
        assertEquals("Ann & Bob", gift.getFromProfileName());
    }

    @Test
    public void loadGiftsSplitsSentFromReceivedInTheCategory() {
        add(201, 202, "gifts", "sent", new byte[] {1}, false);
        add(203, 201, "gifts", "received", new byte[] {1}, false);
        // The third gift is in another category, so profile 201 sees only the first two in
        // "gifts": one as sent and one as received from 203.
        add(201, 202, "other", "elsewhere", new byte[] {1}, false);

        HashMap<String, ArrayList<Gift>> mine = gifts.loadGifts(201, "gifts");
        assertEquals(1, mine.get("uploadedGifts").size());
        assertEquals("sent", mine.get("uploadedGifts").get(0).getDescription());
        assertEquals(1, mine.get("receivedGifts").size());
        assertEquals("received", mine.get("receivedGifts").get(0).getDescription());
    }

    @Test
    public void loadGalleryPagesThePublicGiftsNewestFirst() {
        add(301, 0, "gallery", "one", new byte[] {1}, true);
        add(301, 0, "gallery", "private", new byte[] {1}, false);
        add(301, 0, "gallery", "two", new byte[] {1}, true);
        add(301, 0, "gallery", "three", new byte[] {1}, true);

        // Three of the four gifts are public, so total is 3. Newest first they run three, two,
        // one, and at two a page the second page holds just "one".
        HashMap<String, Object> second = gifts.loadGallery(2, 2, "gallery");
        assertEquals(2, second.get("page"));
        assertEquals(3, second.get("total"));
        ArrayList<Gift> items = (ArrayList<Gift>) second.get("gallery");
        assertEquals(1, items.size());
        assertEquals("one", items.get(0).getDescription());
    }

    @Test
    public void addGiftIsFalseWhenTheReplyIsNotOk() {
        // An empty picture makes addGift return false, and the load that follows shows nothing was
        // stored for profile 401.
        assertFalse(add(401, 402, "empty", "no picture", new byte[0], true));
        assertTrue(gifts.loadGifts(401, "empty").get("uploadedGifts").isEmpty());
    }
}
