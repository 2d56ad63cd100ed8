/*
 * A tile that shows an image with a check mark on top, where the check mark's visibility is the
 * checked state. A click anywhere on the tile flips that visibility and then tells the listener,
 * which can read the new state through isChecked().
 */
package com.norvonix.partner.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvonix.partner.R;

@SuppressLint("ViewConstructor")
public class CheckImageView extends RelativeLayout {

    private ImageView imageView, checkBox;
    private OnCheckClickListener listener;
    private Context context;

    /**
     * Context and listener are stored before initViews() and setupClickListener() run, because
     * inflation uses the context and the click handler reads the listener.
     */
    public CheckImageView(Context context, OnCheckClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initViews();
        setupClickListener();
    }

    private void initViews() {

        LayoutInflater.from(context).inflate(R.layout.view_check_imageview, this);

        imageView = findViewById(R.id.view_check_imageview_img);
        checkBox = findViewById(R.id.view_check_imageview_box);

        // Every tile starts unchecked; showCheckBox() is the only way to check it without a click.
        checkBox.setVisibility(GONE);
    }

    public void showCheckBox() {
        checkBox.setVisibility(VISIBLE);
    }


    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle runs before the listener is called, so the listener sees the new
                // state when it calls isChecked().
                checkBox.setVisibility(
                        checkBox.getVisibility() == VISIBLE? GONE : VISIBLE
                );
                if (listener != null) {
                    listener.onCheckClick();
                }
            }
        });
    }


    /**
     * No separate flag is kept, so anything that changes the check mark's visibility also changes
     * this result.
     */
    public boolean isChecked() {
        return checkBox.getVisibility() == VISIBLE;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public interface OnCheckClickListener {
        void onCheckClick();
    }

}
