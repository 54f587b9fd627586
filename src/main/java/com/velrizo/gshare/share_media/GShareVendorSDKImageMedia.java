/*
 * A share item holding one bitmap, set once in the constructor and only read afterwards.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKImageMedia extends GShareBaseMedia {
	private final Bitmap m_image;

	public GShareVendorSDKImageMedia(Bitmap image) {
		m_image = image;
	}

	public Bitmap getImage() {
		return m_image;
	}
}
