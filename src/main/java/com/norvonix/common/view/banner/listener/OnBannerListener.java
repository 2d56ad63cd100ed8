package com.norvonix.common.view.banner.listener;

/**
 * Told which image of a {@link com.norvonix.common.view.banner.Banner} was tapped, by its index in
 * the list handed to setImages.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
