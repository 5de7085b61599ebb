package com.taldetor.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Share screen for the picture in the Intent's data (a file): save it to the external storage
 * under "subFolderName", upload it into the gallery named "appGalleryName", or send it with
 * "subject" and "body" (offered when "showContactIcon" is set). The Facebook and Flickr extras
 * are not used: those sign-in services are not part of this screen.
 */
public class SaveExportActivity extends Activity {

	private static final String TAG = "SaveExportActivity - ";

	/** Folder on the external storage that the game's own folders are under. */
	private static final String ROOT_DIR = "PlayGameSite/";

	private static final int TARGET_SAVE = 0;
	private static final int TARGET_GALLERY = 1;
	private static final int TARGET_SEND = 2;

	private final ArrayList<Integer> targets = new ArrayList<Integer>();

	private File picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_export_main_layout);
		picture = new File(getIntent().getData().getPath());

		ArrayList<String> labels = new ArrayList<String>();
		targets.add(TARGET_SAVE);
		labels.add(getString(R.string.sin_share_save_to_sd_card_title));
		targets.add(TARGET_GALLERY);
		labels.add(getIntent().getStringExtra("appGalleryName"));
		if (getIntent().getBooleanExtra("showContactIcon", false)) {
			targets.add(TARGET_SEND);
			labels.add(getString(R.string.title_contacts_share));
		}

		ListView list = (ListView) findViewById(R.id.export_list_view);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.save_export_adapter_category_item_layout, R.id.export_category_item_text, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (targets.get(position)) {
				case TARGET_SAVE:
					showSaveDialog();
					break;
				case TARGET_GALLERY:
					uploadToGallery();
					break;
				case TARGET_SEND:
					Utils.sendEmailWithAttachment(SaveExportActivity.this, getString(R.string.title_contacts_share), null,
							getIntent().getStringExtra("subject"), getIntent().getStringExtra("body"), getIntent().getData());
					break;
				}
			}
		});
	}

	/**
	 * Asks for the file name and the folder (the picture's name and "subFolderName" to start with),
	 * then copies the picture there.
	 */
	private void showSaveDialog() {
		final View view = getLayoutInflater().inflate(R.layout.save_export_to_sd_card_layout, null);
		final EditText fileName = (EditText) view.findViewById(R.id.save_export_filename);
		final EditText folder = (EditText) view.findViewById(R.id.save_export_packagename);
		fileName.setText(picture.getName());
		folder.setText(getIntent().getStringExtra("subFolderName"));

		new AlertDialog.Builder(this)
				.setTitle(R.string.sin_share_save_to_sd_card_title)
				.setView(view)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save(folder.getText().toString(), fileName.getText().toString());
					}
				})
				.show();
	}

	private void save(String folder, String fileName) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Utils.showToastShort(this, R.string.sin_share_sdcard_notavailable);
			return;
		}
		try {
			File target = FileUtils.getFileFromSdCard(ROOT_DIR + folder, fileName);
			Utils.copyInputStream(new FileInputStream(picture), new FileOutputStream(target));
			Utils.showToastShort(this, getString(R.string.sin_share_saved_in, target.getAbsolutePath()));
		} catch (IOException e) {
			L.w(TAG + "save failed ", e);
			Utils.showToastShort(this, R.string.sin_share_sdcard_notavailable);
		}
	}

	/**
	 * Uploads the picture on a background thread as a public gift from the player's profile name,
	 * in the gallery's category, and tells the player how it went.
	 */
	private void uploadToGallery() {
		final String gallery = getIntent().getStringExtra("appGalleryName");
		final String description = getIntent().getStringExtra("subject");
		new Thread() {
			@Override
			public void run() {
				boolean added = false;
				try {
					added = new GiftController().addGift(0, 0, SinPreferenceManager.accountName, "", "", "",
							gallery, description, new FileInputStream(picture), true);
				} catch (IOException e) {
					L.w(TAG + "upload failed ", e);
				}
				final int message = added ? R.string.sin_share_upload_into_gallery_success : R.string.sin_share_upload_into_gallery_failed;
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToastShort(SaveExportActivity.this, message);
					}
				});
			}
		}.start();
	}
}
