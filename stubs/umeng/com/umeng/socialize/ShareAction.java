/*
 * Stand-in for the Umeng share SDK's share action: hands the text, image or link to Android's
 * share intent, aimed at the chosen platform's app, and reports the outcome to the listener.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Chained setters, each returning this, store the parts of the share; share then packs the text,
 * link and image into one ACTION_SEND intent and calls the listener around startActivity.
 */
public class ShareAction {

    private Activity activity;
    private String text;
    private UMImage image;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            sb.append(text);
        }
        if (web != null) {
            if (!TextUtils.isEmpty(web.getTitle())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
                sb.append(sb.length() > 0 ? "\n" : "").append(web.getTitle());
            }
            if (!TextUtils.isEmpty(web.getDescription())) {
                sb.append(sb.length() > 0 ? "\n" : "").append(web.getDescription());
            }
            sb.append(sb.length() > 0 ? "\n" : "").append(web.getUrl());
            // The thumb goes with the link as the share sheet's preview.
            Uri thumb = web.getThumb() == null ? null : web.getThumb().toUri();
            if (thumb != null) {
                intent.setClipData(ClipData.newRawUri(null, thumb));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        if (image != null) {
            Uri uri = image.toUri();
            if (uri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        if (sb.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }
        String packageName = packageOf(platform);
        if (packageName != null) {
            intent.setPackage(packageName);
        }

        listener.onStart(platform);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, e);
            return;
        }
        // Nothing here calls onCancel, so a user who backs out of the chosen app still gets
        // onResult, whereas the Umeng SDK reports such a cancel through onCancel.
        listener.onResult(platform);
    }

    private static String packageOf(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            case SINA:
                return "com.sina.weibo";
            default:
                return null;
        }
    }
}
