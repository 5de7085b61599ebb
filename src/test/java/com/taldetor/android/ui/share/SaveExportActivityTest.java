/*
 * Tests each target of the share screen as a player reaches it from the puzzle screen's Like
 * button. The @Before method builds the share screen from the intent the button started and keeps
 * the picture file that the intent's data names. Each test taps a list row by its label and checks
 * the result: a toast and a byte-equal copy on external storage, a new gallery entry holding the
 * same bytes, or a send intent inside a chooser.
 */
package com.taldetor.android.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.Screens;
import com.taldetor.android.api.Api;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.puzzle.PuzzleActivity;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The puzzle screen's Like button opens the share screen; each of its targets, as a player uses it. */
@RunWith(RobolectricTestRunner.class)
public class SaveExportActivityTest {

    /**
     * Built fresh for each test by openFromLikeButton().
     */
    private SaveExportActivity share;
    /**
     * The file behind the intent's data, used as the expected bytes.
     */
    private File picture;

    @Before
    public void openFromLikeButton() throws Exception {
        standin.StandIn.start();
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        puzzle.findViewById(R.id.button_iLike_view).performClick();
        Intent next = shadowOf(puzzle).getNextStartedActivity();
        share = Robolectric.buildActivity(SaveExportActivity.class, next).setup().get();
        // The path is read from the same intent the share screen received, so it names the picture
        // being shared.
        picture = new File(next.getData().getPath());
    }

    private void tap(String label) {
        ListView list = (ListView) share.findViewById(R.id.export_list_view);
        // Finds the row by its shown text and clicks it at that row's own list position, as a tap
        // would.
        View row = Screens.withText(share, label);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private void confirmSave() {
        tap(share.getString(R.string.sin_share_save_to_sd_card_title));
        // The save only runs after Yes in the confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the save, so the toast exists before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveCopiesThePictureUnderTheSubFolder() throws Exception {
        // With storage removed, the save stops with the not-available toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        confirmSave();
        assertEquals(share.getString(R.string.sin_share_sdcard_notavailable), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        confirmSave();
        // The expected copy sits under PlayGameSite and the image_dir folder, keeping the
        // picture's file name.
        File saved = new File(Environment.getExternalStorageDirectory(),
                "PlayGameSite/" + share.getString(R.string.image_dir) + "/" + picture.getName());
        assertEquals(share.getString(R.string.sin_share_saved_in, saved.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void uploadPutsThePictureIntoTheAppGallery() throws Exception {
        String gallery = share.getString(R.string.gallery_name);
        tap(gallery);
        // The upload answers later, so the test waits until some toast shows.
        Api.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(share.getString(R.string.sin_share_upload_into_gallery_success), ShadowToast.getTextOfLatestToast());

        // GiftService puts the category into the address as given: the caller encodes it.
        HashMap<String, Object> page = new GiftController().loadGallery(1, 1, URLEncoder.encode(gallery, "UTF-8"));
        // Page 1 with a page size of 1 gives a single entry from the gallery's own category.
        Gift newest = ((ArrayList<Gift>) page.get("gallery")).get(0);
        assertEquals(share.getString(R.string.app_name), newest.getDescription());
        // The image URL's bytes must equal the shared file's, so the upload carried the picture
        // unchanged.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), new URL(newest.getImageUrl()).openStream().readAllBytes());
    }

    @Test
    public void sendOffersThePictureWithSubjectAndBody() {
        tap(share.getString(R.string.title_contacts_share));
        // The send intent is wrapped in a chooser under EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(PuzzleActivity.getEmailBody(share), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only the presence of a MIME type is checked, not its value.
        assertNotNull(send.getType());
    }
}
