/*
 * Shares web, image and music media to QQ, and web media to QZone, through the Tencent SDK.
 * onCreate must run first: it keeps the context and platform config and creates the Tencent
 * instance that share uses. share checks the app ID, the instance and that QQ is installed, then
 * saves the media's bitmap as a JPEG under the app's external files directory. It fills a Bundle
 * and starts the SDK share. The outcome comes back through m_uiListener, which forwards it to the
 * listener given to the latest share call, while the host passes the two share request codes'
 * activity results to onActivityResult.
 */
package com.velrizo.gshare.qq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class GShareQQEngine extends GShareBaseEngine {
	/**
	 * Replaced on every share call, so SDK callbacks report to the most recent caller; it may be
	 * null, and each use checks it first.
	 */
	private GShareListener m_shareListener;
	private GSharePlatformConfig.GShareQQPlatform m_platform;
	private Context m_context = null;
	private Activity m_shareActivity = null;
	/**
	 * Stays null until onCreate runs with a non-null platform config; while it is null, share
	 * reports an error and returns.
	 */
	private Tencent m_tencent = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: QQ share request, 10104: QZone share request
		if (10103 == requestCode || 10104 == requestCode) {
			GShareBaseUtility.doLogger("tencent qq share engine result, the requestCode is:" + String.valueOf(requestCode) + ", the resultCode is:" + String.valueOf(resultCode));
			// The result is handed to the SDK before the extras below are read; the extras are
			// only logged.
			Tencent.onActivityResultData(requestCode, resultCode, data, null);
			if (data != null) {
				String strAction = data.getStringExtra("key_action");
				if (strAction != null && !TextUtils.isEmpty(strAction)) {
					GShareBaseUtility.doLogger("tencent qq result, the action type is:" + strAction);
				}

				String strResult = data.getStringExtra("result");
				if (strResult != null && !TextUtils.isEmpty(strResult)) {
					GShareBaseUtility.doLogger("tencent qq result, the result is:" + strResult);
				}
			}
		}
	}

	@Override
	public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platformConfig) {
		m_context = context;
		// The cast expects the QQ subtype of the platform config; any other subtype throws
		// ClassCastException here.
		m_platform = (GSharePlatformConfig.GShareQQPlatform) platformConfig;
		if (null != m_platform) {
			Tencent.setIsPermissionGranted(true);
			// The authority is the app's package name plus a fixed suffix, e.g. com.example.app
			// gives com.example.app.gshare.fileprovider, and it is passed to createInstance.
			String strProviderName = m_context.getApplicationInfo().packageName + ".gshare.fileprovider";
			// 创建QQ实例
			m_tencent = Tencent.createInstance(m_platform.getAppID(), m_context, strProviderName);
		}
	}

	@Override
	public void share(Activity activity, GShareBaseMedia media, GShareListener shareListener) {
		m_shareActivity = activity;
		m_shareListener = shareListener;

        if (null == m_platform.getAppID())
		{
            GShareLogUtils.e("QQ平台暂未设置其APPID相关信息，导致分享失败。");
            if (null != m_shareListener) {
                m_shareListener.onError(m_platform.getPlatformType(), "QQ平台暂未设置其APPID相关信息，导致分享失败。");
            }
            return;
        }

		if (null != m_context) {
			GShareBaseUtility.doLogger("into tencent qq share engine share API, current package name is:" + m_context.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context) + ", Tencent QQ app id is:" + m_platform.getAppID());
		}
		if (null == m_tencent) {
			GShareLogUtils.e("创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
			if (null != m_shareListener) {
				m_shareListener.onError(m_platform.getPlatformType(), "创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
			}
			return;
		}
		String strInstallComponent = "com.tencent.mobileqq";
		String strQQMainActivity = "";
		// The component names the QQ package with an empty class name, and GShareUtils.isInstalled
		// decides from it whether QQ is present; if not, the share ends with an error before
		// onOpen.
		ComponentName componentName = new ComponentName(strInstallComponent, strQQMainActivity);
		if (!GShareUtils.isInstalled(m_context, componentName)) {
			GShareLogUtils.e("腾讯QQ未安装。");
			if (null != shareListener) {
				shareListener.onError(m_platform.getPlatformType(), "腾讯QQ未安装。");
			}
			return;
		}
		// onOpen fires only after the app ID, instance and install checks pass, before the media
		// type is checked, so an unsupported type gets onOpen followed by onError.
		if (null != shareListener) {
			shareListener.onOpen(m_platform.getPlatformType());
		}
		// The name is the current time in milliseconds plus .jpg, so each share writes a new file
		// in the same directory.
		String strImageName = System.currentTimeMillis() + ".jpg";
		String strSavePath = "";
		try {
			strSavePath = m_context.getExternalFilesDir(null).toString() + "/" + strImageName;
		} catch (Exception e) {
			GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
		}
		GShareBaseUtility.doLogger("QQ share, save image path is:" + strSavePath);
		File fileSDCardPath = new File(strSavePath);
		// Removes a file left at the same path so the bitmap saved below starts from an empty
		// file.
		if (fileSDCardPath.exists()) {
			fileSDCardPath.delete();
		}

		Bundle params = new Bundle();
		// QZone accepts only web media and takes the thumbnail as a one-element imageUrl list, not
		// as imageLocalUrl.
		if (m_platform.getPlatformType() == GSharePlatformType.QZONE_PLATFORM) {
			if (media instanceof GShareWebMedia) {
				GShareWebMedia webMedia = (GShareWebMedia) media;
				GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), strSavePath);
				params.putInt("req_type", 1);
				params.putString("title", webMedia.getTitle());
				params.putString("summary", webMedia.getDescription());
				params.putString("targetUrl", webMedia.getWebPageUrl());
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add(strSavePath);
				params.putStringArrayList("imageUrl", imageUrls);
				m_tencent.shareToQzone(m_shareActivity, params, m_uiListener);
			} else {
				if (null != m_shareListener) {
					m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
				}
			}
		} else {
			// For QQ each supported media type sets its own req_type: web 1, image 5, music 2; the
			// saved bitmap is the thumbnail for web and music media and the full image for image
			// media.
			if (media instanceof GShareWebMedia) {
				GShareWebMedia webMedia = (GShareWebMedia) media;
				GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), strSavePath);
				params.putInt("req_type", 1);
				params.putString("title", webMedia.getTitle());
				params.putString("summary", webMedia.getDescription());
				params.putString("targetUrl", webMedia.getWebPageUrl());
				params.putString("imageLocalUrl", strSavePath);
			} else if (media instanceof GShareVendorSDKImageMedia) {
				GShareVendorSDKImageMedia imageMedia = (GShareVendorSDKImageMedia) media;
				GShareBitmapUtils.saveBitmapFile(imageMedia.getImage(), strSavePath);
				params.putInt("req_type", 5);
				params.putString("imageLocalUrl", strSavePath);
			} else if (media instanceof GShareVendorSDKMusicMedia) {
				GShareVendorSDKMusicMedia musicMedia = (GShareVendorSDKMusicMedia) media;
				GShareBitmapUtils.saveBitmapFile(musicMedia.getThumb(), strSavePath);
				params.putInt("req_type", 2);
				params.putString("title", musicMedia.getTitle());
				params.putString("summary", musicMedia.getDescription());
				// For music the music URL is used both as the link target and as audio_url.
				params.putString("targetUrl", musicMedia.getMusicUrl());
				params.putString("imageLocalUrl", strSavePath);
				params.putString("audio_url", musicMedia.getMusicUrl());
			} else {
				if (null != m_shareListener) {
					m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
				}
				// This return skips shareToQQ; the QZone branch needs none because nothing follows
				// it.
				return;
			}
			m_tencent.shareToQQ(m_shareActivity, params , m_uiListener);
		}
	}

	/**
	 * Built with the engine and passed to every shareToQQ and shareToQzone call; each callback
	 * logs and forwards to m_shareListener, tagged with the configured platform type.
	 */
	private IUiListener m_uiListener = new IUiListener() {
		@Override
		public void onCancel() {
			GShareBaseUtility.doLogger("tencent qq share canceled");
			if (null != m_shareListener) {
				m_shareListener.onCancel(m_platform.getPlatformType());
			}
		}

		@Override
		public void onComplete(Object response) {
			GShareBaseUtility.doLogger("tencent qq share complete.");
			if (null != m_shareListener) {
				m_shareListener.onComplete(m_platform.getPlatformType());
			}
		}

		@Override
		public void onError(UiError error) {
			// The UiError's string form is both logged and sent to the listener as the error
			// message.
			String strErrorMsg = error.toString();
			GShareLogUtils.e(strErrorMsg);
			GShareBaseUtility.doLogger("tencent qq share error, error msg is: " + strErrorMsg);
			if (null != m_shareListener) {
				m_shareListener.onError(m_platform.getPlatformType(), strErrorMsg);
			}
		}

		@Override
		public void onWarning(int code) {
			// -19: no read permission for the shared file
			if (code == -19) {
				System.out.println("请授权手Q访问分享的文件的读取权限");
			}
		}
	};
}
