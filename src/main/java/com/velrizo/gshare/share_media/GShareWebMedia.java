/*
 * A share item for a web page: title, description, page address and thumbnail bitmap. All four are
 * set once in the constructor and read through getters, and none of them is checked, so any may be
 * null.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareWebMedia extends GShareBaseMedia {
	private final String m_title;
	private final String m_description;
	private final String m_webPageUrl;
	private final Bitmap m_thumb;

	public GShareWebMedia(String title, String description, String webPageUrl, Bitmap thumb) {
		m_title = title;
		m_description = description;
		m_webPageUrl = webPageUrl;
		m_thumb = thumb;
	}

	public String getTitle() {
		return m_title;
	}

	public String getDescription() {
		return m_description;
	}

	public String getWebPageUrl() {
		return m_webPageUrl;
	}

	public Bitmap getThumb() {
		return m_thumb;
	}
}
