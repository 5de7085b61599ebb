package com.taldetor.android.api.model;

/**
 * Image format of an uploaded file; the name is used as the file extension and MIME subtype.
 */
public enum ImageType {
	png, jpg
}
