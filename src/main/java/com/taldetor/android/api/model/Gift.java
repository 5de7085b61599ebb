/*
 * Holds one gallery gift as values fixed by the constructor. GiftFactory supplies them with the
 * image name already joined to Constants.giftUrl, so imageUrl is a full address, and optional
 * fields missing from the JSON arrive as "" or 0.
 */
package com.taldetor.android.api.model;

/**
 * An image in the gift gallery, sent from one profile to another (see GiftFactory for the JSON).
 */
public class Gift {

	private final int id;

	private final String imageUrl;

	private final String category;

	private final String description;

	private final int fromProfileId;

	private final String fromProfileName;

	private final int toProfileId;

	private final String toProfileName;

	/**
	 * Argument order matters: category, description and the two names are all Strings, so swapping
	 * any two of them compiles without complaint.
	 */
	public Gift(int id, String imageUrl, String category, String description, int fromProfileId,
			String fromProfileName, int toProfileId, String toProfileName) {
		this.id = id;
		this.imageUrl = imageUrl;
		this.category = category;
		this.description = description;
		this.fromProfileId = fromProfileId;
		this.fromProfileName = fromProfileName;
		this.toProfileId = toProfileId;
		this.toProfileName = toProfileName;
	}

	public int getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public int getFromProfileId() {
		return fromProfileId;
	}

	public String getFromProfileName() {
		return fromProfileName;
	}

	public int getToProfileId() {
		return toProfileId;
	}

	public String getToProfileName() {
		return toProfileName;
	}
}
