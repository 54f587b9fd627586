/*
 * A share item for a music link: title, description, music address and thumbnail bitmap. All four
 * are set once in the constructor and read through getters, and none of them is checked, so any
 * may be null.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKMusicMedia extends GShareBaseMedia {
	private final String m_title;
	private final String m_description;
	private final String m_musicUrl;
	private final Bitmap m_thumb;

	public GShareVendorSDKMusicMedia(String title, String description, String musicUrl, Bitmap thumb) {
		m_title = title;
		m_description = description;
		m_musicUrl = musicUrl;
		m_thumb = thumb;
	}

	public String getTitle() {
		return m_title;
	}

	public String getDescription() {
		return m_description;
	}

	public String getMusicUrl() {
		return m_musicUrl;
	}

	public Bitmap getThumb() {
		return m_thumb;
	}
}
