package com.norvonix.partner.bean;

import android.graphics.Bitmap;

import com.norvonix.partner.view.CheckImageView;

/**
 * A share picture and the check box view that selects it.
 */
public class CheckBitmap {

    public Bitmap bitmap;
    public CheckImageView checkBoxImg;
}
