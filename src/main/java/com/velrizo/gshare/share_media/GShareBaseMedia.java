package com.velrizo.gshare.share_media;

/**
 * What is shared.
 */
public class GShareBaseMedia {
}
