package com.taldetor.android.api.controller;

import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.service.GiftService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GiftController {

    private static final String TAG = "GiftController - ";

    private GiftService giftService = new GiftService();

    /**
     * Loads the gifts of a profile.
     * @param profileId - profile id
     * @param giftCategory - gift category
     * @return gifts grouped by key
     * */
    public HashMap<String, ArrayList<Gift>> loadGifts(int profileId, String giftCategory) {
        return giftService.loadGifts(profileId, giftCategory);
    }

    /**
    *
    * @param page - page
    * @param limit - limit
    * @param category - category
    * @return HashMap with gallery data
    */
   public HashMap<String, Object> loadGallery(int page, int limit, String category) {
       return giftService.loadGallery(page, limit, category);
   }


   /**
    * This method adds an image to the gift gallery
    * @return result reported by the gift service
    */
   public boolean addGift(int fromProfileId, int toProfileId, String fromProfileName, String toProfileName, String fbProfileUrl, String fbName, String category, String description, InputStream  iStream, boolean isChecked) {
       return giftService.addGift(fromProfileId,  toProfileId, fromProfileName,  toProfileName,  fbProfileUrl,  fbName,  category,  description,  iStream, isChecked);
   }
}
