/*
 * Talks to the gallery endpoint at Constants.galleryUrl through NetUtils: loadGifts and
 * loadGallery send GET queries and turn the JSON replies into Gift objects via GiftFactory, while
 * addGift uploads an image stream with form parameters. Parse errors are printed and swallowed, so
 * callers get an empty or partial map, or false, instead of an exception.
 */
package com.taldetor.android.api.service;

import android.net.Uri;
import android.util.Log;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.factory.GiftFactory;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftService {

	private static final String TAG = "GiftService - ";
	
	public HashMap<String, ArrayList<Gift>> loadGifts(int profileId, String giftCategory) {
		String url = Constants.galleryUrl + "?query=loadgifts";
		// profileId and giftCategory are appended as given, so the category must already be
		// URL-safe.
		String param = "&profileId=" + profileId + "&category=" + giftCategory;
		JSONObject jsonObject = NetUtils.getToJson(url + param);
		ArrayList<Gift> uploadedGifts = new ArrayList<Gift>();
		ArrayList<Gift> receivedGifts = new ArrayList<Gift>();
		
		HashMap<String, ArrayList<Gift>> gifts = new HashMap<String, ArrayList<Gift>>();
		
		try {
			// The reply must hold a "gifts" object with "uploaded" and "received" arrays; a
			// missing key throws a JSONException that the catch below absorbs.
			JSONObject giftsJson = jsonObject.getJSONObject("gifts");
			Log.d(TAG, "loadGifts : giftsJson is " + giftsJson);
			if(!giftsJson.equals(null)) {
				JSONArray uploadedGiftsArray = giftsJson.getJSONArray("uploaded");
				Log.d(TAG, "uploadedGiftsArray:::" + uploadedGiftsArray.toString());
				for(int i = 0; i < uploadedGiftsArray.length(); i++) {
					JSONObject uploadedGiftJson = (JSONObject) uploadedGiftsArray.get(i);
					Gift uploadedGift = GiftFactory.createGift(uploadedGiftJson);
					uploadedGifts.add(uploadedGift);
				}
				
				JSONArray receivedGiftsArray = giftsJson.getJSONArray("received");
				for(int i = 0; i < receivedGiftsArray.length(); i++) {
					JSONObject receivedGiftJson = (JSONObject) receivedGiftsArray.get(i);
					Gift receivedGift = GiftFactory.createGift(receivedGiftJson);
					receivedGifts.add(receivedGift);
				}
				
				// Both lists are put only after both arrays parse, so a failure in either leaves
				// the returned map empty.
				gifts.put("uploadedGifts", uploadedGifts);
				gifts.put("receivedGifts", receivedGifts);
			} else {
				Log.d(TAG, "Connection error | null response");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gifts;
	}
	
	/**
	 * Returns "gallery" as ArrayList<Gift> and "page" and "total" as Integer, so callers must
	 * cast; on a parse error the map can be empty or hold only "gallery".
	 */
	public HashMap<String, Object> loadGallery(int page, int limit, String category) {
		String url = Constants.galleryUrl + "?query=loadgallery" + "&page=" + page + "&limit=" + limit + "&category=" + category ;
		JSONObject jsonObject = NetUtils.getToJson(url);
		
		HashMap<String, Object> galleryMap = new HashMap<String,Object>();
		
		ArrayList<Gift> gallery = new ArrayList<Gift>();
		
		try {
			JSONArray galleryArray = jsonObject.getJSONArray("gallery");
			Log.d(TAG, "loadGallery : galleryArray = " + galleryArray);
			if(!galleryArray.equals(null)) {
				for(int i = 0; i < galleryArray.length(); i++) {
					JSONObject galleryItemJson = (JSONObject) galleryArray.get(i);
					Gift galleryItem = GiftFactory.createGift(galleryItemJson);
					gallery.add(galleryItem);
				}
				
				// The gallery list goes in first, so a missing "page" or "total" yields a map with
				// the list but without paging data.
				galleryMap.put("gallery", gallery);
				galleryMap.put("page", jsonObject.getInt("page"));
				galleryMap.put("total", jsonObject.getInt("total"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return galleryMap;
	}
	
	/**
	 * isChecked is sent as isPublic 1 or 0. Parameter values are URL-encoded. The key
	 * "giftDesctiption" must stay spelled as the server expects.
	 */
	public boolean addGift(int fromProfileId, int toProfileId, 
						String fromProfileName, String toProfileName, String fbProfileUrl,
						String fbName, String category, String description, 
						InputStream iStream, boolean isChecked) {
		boolean isAdded = false;
		int status = 0;
		if(isChecked) {
			status = 1;
		}
		
		String addGiftUrl = Constants.galleryUrl;
		String paramsUrl	=	"=1" + 
								"&fromProfileId="	+ fromProfileId +
								"&toProfileId="		+ toProfileId + 
								"&giftCategory="	+ Uri.encode(category) + 
								"&giftDesctiption="	+ Uri.encode(description) + 
								"&isPublic=" 		+ status +
								"&fbProfileUrl=" 	+ Uri.encode(fbProfileUrl) +
								"&fromProfileName=" + Uri.encode(fromProfileName) +
								"&toProfileName="	+ Uri.encode(toProfileName) +
								"&fbName=" + Uri.encode(fbName);
		
		try {
			// The parameter string goes to doUpload separately from the URL, with ".png" as the
			// extension for the uploaded stream.
			String response = NetUtils.doUpload(iStream, addGiftUrl, paramsUrl, ".png");
			Log.i(TAG, "response:::::::::" + response);
			if(!response.equals(null)) {
				JSONObject responseJson = new JSONObject(response);
				// Only an exact "ok" status counts as added; a different value returns false, and
				// a missing "status" key throws a JSONException that is caught, also returning
				// false.
				if(responseJson.getString("status").equals("ok")) {
					isAdded = true;
				} else {
					isAdded = false;
				}
				Log.i(TAG, "addGift() i.e. upload gift from phone to gallery(server)");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isAdded;
	}
}
