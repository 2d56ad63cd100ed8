/*
 * Builds an application form at runtime from a server description, then submits it. loadForm
 * fetches the description. When applying is enabled, it turns each group of field objects into
 * views inside container and records every input in formFields. Otherwise it fills the fixed
 * disabled layout with help and task text. Choice rows open a chooser screen and image tiles open
 * the system picker; onActivityResult writes the results back onto the stored views, and
 * uploadImage sends a downscaled picture and keeps the URL it returns. The submit button's
 * listener checks formFields for required values, then posts one parameter per field to the URL
 * given by the description.
 */
package com.norvonix.partner.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.ApplyProxy;
import com.norvonix.partner.bean.Meta;
import com.norvonix.partner.bean.UploadImg;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.util.JsonParser;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.callback.StringCallback;
import com.norvonix.partner.framework.http.request.PostRequest;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ImageStorage;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.UrlEncoder;
import com.norvonix.partner.view.LoadingDialog;
import com.bumptech.glide.request.animation.GlideAnimation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyProxyActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private LinearLayout container;
    private ImageView backButton;

    /**
     * loadForm makes one of these two visible and hides the other, based on the meta flag in the
     * response.
     */
    private ScrollView enabledScroll;
    private LinearLayout disabledLayout;
    private TextView helpInfo;
    private TextView taskInfo;
    private TextView taskButton;
    private TextView taskTitle;
    private TextView pageTitle;
    private TextView titleText;
    /**
     * Set when a choice row with form_field school_name is built; it stays null if the description
     * has no such row.
     */
    private TextView schoolNameView;

    /**
     * Id of the last region picked in the chooser, set in onActivityResult and passed to
     * ChioceActivity.startWithCity when the school row is tapped. It is an empty string until a
     * region is picked.
     */
    private String regionId = "";

    /**
     * The upload target and the tile view come from the upload_image field. There is only one slot
     * for each, so if the description has several image fields, the last one built wins and
     * uploads go to its URL and tile.
     */
    private String uploadUrl;
    private TextView imageUploadView;

    /**
     * Request code for the image picker. It must differ from 0, which onActivityResult reads as a
     * chooser result.
     */
    private int pickImageRequestCode = 1001;
    /**
     * Holds every input built by loadForm, in display order. The submit listener validates and
     * posts the fields in this order.
     */
    private List<FormField> formFields = new ArrayList<>();
    /**
     * Like schoolNameView, this and entranceTimeView keep the value TextView of a known choice row
     * so onActivityResult can update its text. Each stays null if the description lacks that row.
     */
    private TextView regionView;
    /**
     * URL of the current image, taken from the field's prefilled value or from a successful
     * upload. Submit sends it as the image field's value, so an empty string is posted if neither
     * has happened.
     */
    private String uploadedImageUrl = "";
    private TextView entranceTimeView;

    /**
     * Starts the screen with no extras, so onCreate falls back to the default header title.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ApplyProxyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applyproxy);

        // The dialog is shown by loadForm and uploadImage and dismissed in their network
        // callbacks.
        loadingDialog = new LoadingDialog(getContext());
        container = findViewById(R.id.container);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        enabledScroll = findViewById(R.id.apply_enabled_true);
        disabledLayout = findViewById(R.id.apply_enabled_false);
        helpInfo = findViewById(R.id.help_info);
        taskInfo = findViewById(R.id.task_info);
        taskButton = findViewById(R.id.task_button_title);
        taskTitle = findViewById(R.id.task_title);
        pageTitle = findViewById(R.id.title);
        titleText = findViewById(R.id.title_title);
        // The optional "title" extra arrives encoded and is decoded with UrlEncoder.decode before
        // it is shown.
        if(getIntent().hasExtra("title")) {
            titleText.setText(UrlEncoder.decode(getIntent().getStringExtra("title")));
        }else {
            titleText.setText("申请");
        }

        // Form views are added only after the network response, so container stays empty until
        // then.
        loadForm();
    }

    /**
     * Sends a GET to ApiUrls.APPLY_PROXY. The response must hold a "meta" object with a boolean
     * "apply_enabled". Its "results" is an array of arrays of field objects when that flag is
     * true, and a single object when it is false. The loading dialog stays up until one of the
     * callbacks runs.
     */
    private void loadForm() {
        loadingDialog.show();
        HttpClient.getInstance(getContext())
                .get()
                .setUrl(ApiUrls.APPLY_PROXY)
                .enqueue(new StringCallback() {
                    @Override
                    public void onSuccess(int statusCode, String result) {
                        // Any JSON or mapping exception stops rendering where it occurs and is
                        // only printed; views added before it stay on screen. The dialog is
                        // dismissed first, so it closes even in that case.
                        try {
                            loadingDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.getJSONObject("meta").getBoolean("apply_enabled")) {
                                disabledLayout.setVisibility(View.GONE);
                                enabledScroll.setVisibility(View.VISIBLE);

                                // Parsing is done before any view is built. Each inner array
                                // becomes one group, and each element is mapped to a ResultsBean
                                // from its string form. For example, results [[a,b],[c]] gives two
                                // groups of sizes 2 and 1.
                                List<List<ApplyProxy.ResultsBean>> results = new ArrayList<>();
                                JSONArray contents = jsonObject.getJSONArray("results");
                                for(int i = 0; i < contents.length(); i ++) {
                                    JSONArray jsonArray = contents.getJSONArray(i);
                                    List<ApplyProxy.ResultsBean> list = new ArrayList<>();
                                    for(int j = 0; j < jsonArray.length(); j ++) {
                                        list.add(JsonParser.fromJson(jsonArray.getString(j), ApplyProxy.ResultsBean.class));
                                    }
                                    results.add(list);
                                }

                                // Starts with a fresh list, so only fields from this response are
                                // validated and submitted.
                                formFields = new ArrayList<>();

                                // Each field is tested against every form type with separate ifs,
                                // not else-ifs. A form_type that matches none of them renders
                                // nothing and adds no FormField.
                                for(int i = 0; i < results.size(); i ++) {
                                    for(int j = 0; j < results.get(i).size(); j ++) {
                                        // A title block gets one centered TextView per content
                                        // entry, styled from the server's colour, size in sp and
                                        // bold flag, with padding converted from dp. Titles are
                                        // not added to formFields, so they are never validated or
                                        // submitted.
                                        if(results.get(i).get(j).getForm_type().equals("title")) {
                                            LinearLayout layout = new LinearLayout(getContext());
                                            layout.setOrientation(LinearLayout.VERTICAL);
                                            layout.setGravity(Gravity.CENTER);
                                            layout.setBackgroundColor(ColorUtils.parseColor(results.get(i).get(j).getBackground_color()));
                                            for(int k = 0; k < results.get(i).get(j).getContents().size(); k ++) {
                                                TextView textView = new TextView(getContext());
                                                textView.setText(results.get(i).get(j).getContents().get(k).getLabel());
                                                textView.setTextColor(ColorUtils.parseColor(results.get(i).get(j).getContents().get(k).getFont_color()));
                                                textView.setTextSize(results.get(i).get(j).getContents().get(k).getFont_size());
                                                textView.getPaint().setFakeBoldText(results.get(i).get(j).getContents().get(k).isBold());
                                                textView.setPadding(DisplayUtils.dpToPx(getContext(), results.get(i).get(j).getHorizontal_padding()),
                                                        DisplayUtils.dpToPx(getContext(), results.get(i).get(j).getVertical_padding()),
                                                        DisplayUtils.dpToPx(getContext(), results.get(i).get(j).getHorizontal_padding()),
                                                        DisplayUtils.dpToPx(getContext(), results.get(i).get(j).getVertical_padding()));
                                                textView.setGravity(Gravity.CENTER);
                                                layout.addView(textView);
                                            }
                                            container.addView(layout);

                                            // Optional 1dp light divider after the block. The
                                            // choice and input branches repeat the same pattern.
                                            if(results.get(i).get(j).isBottom_line()) {
                                                View view = new View(getContext());
                                                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        DisplayUtils.dpToPx(getContext(), 1));
                                                view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                                view.setLayoutParams(vp);
                                                container.addView(view);
                                            }
                                        }

                                        // A choice row is 50dp high. The title sits on the left,
                                        // and a weighted spacer pushes the current value and the
                                        // arrow to the right. The value TextView becomes the
                                        // FormField input, so the text it shows is what validation
                                        // checks.
                                        if(results.get(i).get(j).getForm_type().equals("choice")) {
                                            LinearLayout layout = new LinearLayout(getContext());
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 50));
                                            layout.setBackgroundColor(ColorUtils.parseColor("#ffffff"));
                                            layout.setLayoutParams(lp);
                                            layout.setOrientation(LinearLayout.HORIZONTAL);
                                            layout.setGravity(Gravity.CENTER_VERTICAL);
                                            layout.setPadding(DisplayUtils.dpToPx(getContext(), 15),
                                                    0,
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    0);
                                            TextView titleView = new TextView(getContext());
                                            titleView.setTextSize(15.0f);
                                            titleView.setTextColor(ColorUtils.parseColor("#333333"));
                                            titleView.setText(results.get(i).get(j).getTitle());
                                            layout.addView(titleView);
                                            View holder = new View(getContext());
                                            // Zero size with weight 1 makes the spacer take all
                                            // leftover width in the horizontal row.
                                            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, 0);
                                            hlp.weight = 1;
                                            holder.setLayoutParams(hlp);
                                            layout.addView(holder);
                                            TextView contentView = new TextView(getContext());
                                            contentView.setTextSize(15.0f);
                                            contentView.setTextColor(ColorUtils.parseColor("#333333"));
                                            contentView.setText(results.get(i).get(j).getField_value());
                                            contentView.setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 10), 0);
                                            layout.addView(contentView);
                                            ImageView imageView = new ImageView(getContext());
                                            imageView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.arrow_right));
                                            layout.addView(imageView);

                                            // Keeps the value view for the three known choice
                                            // fields so chooser results can be written into it.
                                            // Any other choice field still renders, but nothing
                                            // ever changes its text.
                                            if(results.get(i).get(j).getForm_field().equals("school_region")) {
                                                regionView = contentView;
                                            }else if(results.get(i).get(j).getForm_field().equals("school_name")) {
                                                schoolNameView = contentView;
                                            }else if(results.get(i).get(j).getForm_field().equals("entrance_time")) {
                                                entranceTimeView = contentView;
                                            }

                                            // Anonymous listeners can only capture final or
                                            // effectively final locals, so the loop indexes are
                                            // copied before the listener uses them to look up the
                                            // field at click time.
                                            final int groupIndex = i;
                                            final int fieldIndex = j;
                                            layout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // A disabled row ignores taps. A region row opens
                                                    // the chooser with "region", and a school row passes
                                                    // regionId. An entrance_time row passes the titles
                                                    // of the field's sub-entries as the list to choose
                                                    // from. Tapping any other choice row does nothing.
                                                    if(!results.get(groupIndex).get(fieldIndex).isDisabled()) {
                                                        if(results.get(groupIndex).get(fieldIndex).getForm_field().equals("school_region")) {
                                                            ChioceActivity.start(getActivity(), "region");
                                                        }else if(results.get(groupIndex).get(fieldIndex).getForm_field().equals("school_name")) {
                                                            ChioceActivity.startWithCity(getActivity(), "school_name", regionId);
                                                        }else if(results.get(groupIndex).get(fieldIndex).getForm_field().equals("entrance_time")) {
                                                            ArrayList<String> list = new ArrayList<>();
                                                            for(int i = 0; i < results.get(groupIndex).get(fieldIndex).getFields().size(); i ++) {
                                                                list.add(results.get(groupIndex).get(fieldIndex).getFields().get(i).getTitle());
                                                            }
                                                            ChioceActivity.startWithFields(getActivity(), "entrance_time", list);
                                                        }
                                                    }
                                                }
                                            });

                                            // fieldId is kept so that submit can fall back to it
                                            // for region and school rows when no id has been
                                            // chosen.
                                            FormField formField = new FormField();
                                            formField.fieldId = results.get(i).get(j).getField_id();
                                            formField.inputView = contentView;
                                            formField.label = results.get(i).get(j).getTitle();
                                            formField.allowEmpty = results.get(i).get(j).isEnable_empty();
                                            formField.paramName = results.get(i).get(j).getForm_field();
                                            formFields.add(formField);
                                            container.addView(layout);

                                            if(results.get(i).get(j).isBottom_line()) {
                                                View view = new View(getContext());
                                                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        DisplayUtils.dpToPx(getContext(), 1));
                                                view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                                view.setLayoutParams(vp);
                                                container.addView(view);
                                            }
                                        }

                                        // An input row puts the title and a single-line EditText
                                        // side by side. A non-empty field_value prefills the text;
                                        // otherwise the placeholder is shown as a hint.
                                        if(results.get(i).get(j).getForm_type().equals("input")) {
                                            LinearLayout inputLayout = new LinearLayout(getContext());
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 50));
                                            inputLayout.setBackgroundColor(ColorUtils.parseColor("#ffffff"));
                                            inputLayout.setLayoutParams(lp);
                                            inputLayout.setOrientation(LinearLayout.HORIZONTAL);
                                            inputLayout.setGravity(Gravity.CENTER_VERTICAL);
                                            inputLayout.setPadding(DisplayUtils.dpToPx(getContext(), 15),
                                                    0,
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    0);
                                            TextView titleView = new TextView(getContext());
                                            titleView.setTextSize(15.0f);
                                            titleView.setTextColor(ColorUtils.parseColor("#333333"));
                                            titleView.setText(results.get(i).get(j).getTitle());
                                            inputLayout.addView(titleView);
                                            EditText editText = new EditText(getContext());
                                            editText.setTextSize(15.0f);
                                            editText.setSingleLine(true);
                                            editText.setPadding(DisplayUtils.dpToPx(getContext(), 10), 0, DisplayUtils.dpToPx(getContext(), 10), 0);
                                            editText.setTextColor(ColorUtils.parseColor("#333333"));
                                            editText.setHintTextColor(ColorUtils.parseColor("#666666"));
                                            if(TextUtils.isEmpty(results.get(i).get(j).getField_value())) {
                                                editText.setHint(results.get(i).get(j).getPlaceholder());
                                            }else {
                                                editText.setText(results.get(i).get(j).getField_value());
                                            }
                                            // MATCH_PARENT width inside the horizontal row lets
                                            // the EditText fill the space left after the title.
                                            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            editText.setLayoutParams(editParams);

                                            // A disabled input is still added to formFields, so
                                            // its prefilled text is validated and submitted like
                                            // any other.
                                            if(results.get(i).get(j).isDisabled()) {
                                                editText.setEnabled(false);
                                            }else {
                                                editText.setEnabled(true);
                                            }

                                            inputLayout.addView(editText);
                                            FormField formField = new FormField();
                                            formField.fieldId = results.get(i).get(j).getField_id();
                                            formField.inputView = editText;
                                            formField.label = results.get(i).get(j).getTitle();
                                            formField.allowEmpty = results.get(i).get(j).isEnable_empty();
                                            formField.paramName = results.get(i).get(j).getForm_field();
                                            formFields.add(formField);
                                            container.addView(inputLayout);

                                            if(results.get(i).get(j).isBottom_line()) {
                                                View view = new View(getContext());
                                                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        DisplayUtils.dpToPx(getContext(), 1));
                                                view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                                view.setLayoutParams(vp);
                                                container.addView(view);
                                            }
                                        }

                                        // An image field renders as a title row, a divider, and a
                                        // 123x83dp gray tile that shows the title as placeholder
                                        // text. Tapping the tile, unless the field is disabled,
                                        // opens the system content picker for images; its result
                                        // comes back with pickImageRequestCode.
                                        if(results.get(i).get(j).getForm_type().equals("upload_image")) {
                                            TextView uploadTitle = new TextView(getContext());
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 50));
                                            lp.setMargins(DisplayUtils.dpToPx(getContext(), 15),
                                                    0,
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    0);
                                            uploadTitle.setLayoutParams(lp);
                                            uploadTitle.setText(results.get(i).get(j).getTitle());
                                            uploadTitle.setGravity(Gravity.CENTER_VERTICAL);
                                            uploadTitle.setTextColor(ColorUtils.parseColor("#333333"));
                                            uploadTitle.setTextSize(15.0f);
                                            container.addView(uploadTitle);
                                            View view = new View(getContext());
                                            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 1));
                                            view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                            view.setLayoutParams(vp);
                                            container.addView(view);

                                            final TextView uploadView = new TextView(getContext());
                                            final LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                                                    DisplayUtils.dpToPx(getContext(), 123),
                                                    DisplayUtils.dpToPx(getContext(), 83));
                                            ulp.setMargins(DisplayUtils.dpToPx(getContext(), 15),
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    DisplayUtils.dpToPx(getContext(), 15));
                                            uploadView.setLayoutParams(ulp);
                                            uploadView.setText(results.get(i).get(j).getTitle());
                                            uploadView.setGravity(Gravity.CENTER);
                                            uploadView.setTextColor(ColorUtils.parseColor("#9b9b9b"));
                                            uploadView.setTextSize(15.0f);
                                            uploadView.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                            final int groupIndex = i;
                                            final int fieldIndex = j;
                                            uploadView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(!results.get(groupIndex).get(fieldIndex).isDisabled()) {
                                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                        intent.setType("image/*");
                                                        startActivityForResult(intent, pickImageRequestCode);
                                                    }
                                                }
                                            });
                                            // A prefilled value is treated as an image URL. It is
                                            // stored as uploadedImageUrl and loaded into the tile,
                                            // and clearing the placeholder text once the bitmap
                                            // arrives is what lets the required check pass.
                                            if(!TextUtils.isEmpty(results.get(i).get(j).getField_value())) {
                                                uploadedImageUrl = results.get(i).get(j).getField_value();
                                                ImageLoader2.getInstance().loadBitmap(getContext(), results.get(i).get(j).getField_value(), new ImageCallback<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                                        uploadView.setText("");
                                                        uploadView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                    }
                                                });
                                            }
                                            uploadUrl = results.get(i).get(j).getUpload_to();

                                            // This tag marks the tile for validation and submit.
                                            // Region and school views get an id as their tag only
                                            // after a choice, and other views keep a null tag, so
                                            // the tag separates the cases.
                                            uploadView.setTag("upload_image");
                                            imageUploadView = uploadView;

                                            FormField formField = new FormField();
                                            formField.fieldId = results.get(i).get(j).getField_id();
                                            formField.inputView = uploadView;
                                            formField.label = results.get(i).get(j).getTitle();
                                            formField.allowEmpty = results.get(i).get(j).isEnable_empty();
                                            formField.paramName = results.get(i).get(j).getForm_field();
                                            formFields.add(formField);
                                            container.addView(uploadView);

                                            View view2 = new View(getContext());
                                            LinearLayout.LayoutParams vp2 = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 1));
                                            view2.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                            view2.setLayoutParams(vp2);
                                            container.addView(view2);
                                        }

                                        // A text area renders as a title row and a divider, then a
                                        // full-width multi-line EditText on a rounded white
                                        // background with 15dp side and 10dp vertical margins. As
                                        // with inputs, a non-empty field_value fills the text and
                                        // an empty one shows the placeholder as a hint.
                                        if(results.get(i).get(j).getForm_type().equals("text_area")) {
                                            TextView areaTitle = new TextView(getContext());
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 50));
                                            lp.setMargins(DisplayUtils.dpToPx(getContext(), 15),
                                                    0,
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    0);
                                            areaTitle.setLayoutParams(lp);
                                            areaTitle.setText(results.get(i).get(j).getTitle());
                                            areaTitle.setGravity(Gravity.CENTER_VERTICAL);
                                            areaTitle.setTextColor(ColorUtils.parseColor("#333333"));
                                            areaTitle.setTextSize(15.0f);
                                            container.addView(areaTitle);
                                            View view = new View(getContext());
                                            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 1));
                                            view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                            view.setLayoutParams(vp);
                                            container.addView(view);

                                            EditText editText = new EditText(getContext());
                                            editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_radius5));
                                            editText.setTextSize(15.0f);
                                            editText.setTextColor(ColorUtils.parseColor("#333333"));
                                            editText.setHintTextColor(ColorUtils.parseColor("#666666"));
                                            if(!TextUtils.isEmpty(results.get(i).get(j).getField_value())) {
                                                editText.setText(results.get(i).get(j).getField_value());
                                            }else {
                                                editText.setHint(results.get(i).get(j).getPlaceholder());
                                            }
                                            if(results.get(i).get(j).isDisabled()) {
                                                editText.setEnabled(false);
                                            }else {
                                                editText.setEnabled(true);
                                            }

                                            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            elp.setMargins(DisplayUtils.dpToPx(getContext(), 15),
                                                    DisplayUtils.dpToPx(getContext(), 10),
                                                    DisplayUtils.dpToPx(getContext(), 15),
                                                    DisplayUtils.dpToPx(getContext(), 10));
                                            editText.setLayoutParams(elp);

                                            FormField formField = new FormField();
                                            formField.fieldId = results.get(i).get(j).getField_id();
                                            formField.inputView = editText;
                                            formField.label = results.get(i).get(j).getTitle();
                                            formField.allowEmpty = results.get(i).get(j).isEnable_empty();
                                            formField.paramName = results.get(i).get(j).getForm_field();
                                            formFields.add(formField);
                                            container.addView(editText);

                                            View view2 = new View(getContext());
                                            LinearLayout.LayoutParams vp2 = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 1));
                                            view2.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                            view2.setLayoutParams(vp2);
                                            container.addView(view2);
                                        }

                                        // The submit button is styled from the field's title. Its
                                        // form_url is the POST target. A disabled button gets a
                                        // gray background and no listener, so tapping it does
                                        // nothing.
                                        if(results.get(i).get(j).getForm_type().equals("submit_button")) {
                                            TextView titleView = new TextView(getContext());
                                            titleView.setText(results.get(i).get(j).getTitle());
                                            titleView.setGravity(Gravity.CENTER);
                                            titleView.setTextSize(15.0f);
                                            titleView.setTextColor(ColorUtils.parseColor("#ffffff"));
                                            titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_orangetored));
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    DisplayUtils.dpToPx(getContext(), 45));
                                            lp.setMargins(DisplayUtils.dpToPx(getContext(), 23),
                                                    DisplayUtils.dpToPx(getContext(), 20),
                                                    DisplayUtils.dpToPx(getContext(), 23),
                                                    DisplayUtils.dpToPx(getContext(), 20));
                                            titleView.setLayoutParams(lp);
                                            if(results.get(i).get(j).isDisabled()) {
                                                titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gray_radius2));
                                            }else {
                                                final int groupIndex = i;
                                                final int fieldIndex = j;
                                                titleView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Validation stops at the first required field that
                                                        // fails and shows one toast, built from a fixed
                                                        // prefix and that field's label. An EditText is also
                                                        // a TextView with a null tag, so it meets the first
                                                        // empty-text check and then the second, identical
                                                        // one.
                                                        for(int i = 0; i < formFields.size(); i ++) {
                                                            if(!formFields.get(i).allowEmpty) {
                                                                if(formFields.get(i).inputView instanceof TextView) {
                                                                    // A view with a null tag fails when its text is
                                                                    // empty. Region and school views gain an id tag once
                                                                    // chosen, which skips this text check; before any
                                                                    // choice they are checked on the server-supplied
                                                                    // text.
                                                                    if(((TextView)formFields.get(i).inputView).getTag() == null) {
                                                                        if(TextUtils.isEmpty(((TextView)formFields.get(i).inputView).getText().toString())) {
                                                                            ToastManager.getInstance().showMessage(getContext(), "请输入" + formFields.get(i).label);
                                                                            return;
                                                                        }
                                                                    }else if(((TextView)formFields.get(i).inputView).getTag() == "upload_image") {
                                                                        // the placeholder text is cleared once an image has been set
                                                                        if(!TextUtils.isEmpty(((TextView)formFields.get(i).inputView).getText().toString())) {
                                                                            ToastManager.getInstance().showMessage(getContext(), "请上传图片");
                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                                if(formFields.get(i).inputView instanceof EditText) {
                                                                    if(TextUtils.isEmpty(((EditText)formFields.get(i).inputView).getText().toString())) {
                                                                        ToastManager.getInstance().showMessage(getContext(), "请输入" + formFields.get(i).label);
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // One POST goes to the submit field's form_url, with
                                                        // one parameter per FormField named by its
                                                        // paramName.
                                                        PostRequest postRequest = HttpClient.getInstance(getContext())
                                                                .post()
                                                                .setUrl(results.get(groupIndex).get(fieldIndex).getForm_url());
                                                        // Value rules: the image tile sends
                                                        // uploadedImageUrl. Region and school rows send the
                                                        // chosen id stored in their tag, or the server
                                                        // fieldId if nothing was chosen. Other TextViews
                                                        // send their shown text. For example, a school row
                                                        // showing a name with tag "42" sends school_name=42.
                                                        for(int i = 0; i < formFields.size(); i ++) {
                                                            String fieldValue = "";
                                                            if(formFields.get(i).inputView instanceof TextView) {
                                                                if(((TextView)formFields.get(i).inputView).getTag() != null && ((TextView)formFields.get(i).inputView).getTag() == "upload_image") {
                                                                    fieldValue = uploadedImageUrl;
                                                                }else if(formFields.get(i).paramName.equals("school_region") || formFields.get(i).paramName.equals("school_name")){
                                                                    if(((TextView)formFields.get(i).inputView).getTag() != null) {
                                                                        fieldValue = ((TextView)formFields.get(i).inputView).getTag().toString();
                                                                    }else {
                                                                        fieldValue = formFields.get(i).fieldId;
                                                                    }
                                                                }else {
                                                                    fieldValue = ((TextView)formFields.get(i).inputView).getText().toString();
                                                                }
                                                            }
                                                            // An EditText also matched the TextView branch
                                                            // above; this sets the same typed text again, so its
                                                            // value is exactly what was entered.
                                                            if(formFields.get(i).inputView instanceof EditText) {
                                                                fieldValue = ((EditText)formFields.get(i).inputView).getText().toString();
                                                            }
                                                            postRequest.addParam(formFields.get(i).paramName, fieldValue);
                                                        }
                                                        postRequest.enqueue(new ResponseCallback<Meta>() {
                                                            @Override
                                                            public void onSuccess(int statusCode, Meta meta) {
                                                                try {
                                                                    // Only code 0 closes the page. Any other code leaves
                                                                    // the form open and shows the server's message.
                                                                    if(meta.getMeta().getCode() == 0) {
                                                                        ToastManager.getInstance().showMessage(getContext(), "提交成功");
                                                                        finish();
                                                                    }else {
                                                                        ToastManager.getInstance().showMessage(getContext(), meta.getMeta().getMsg());
                                                                    }
                                                                }catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    ToastManager.getInstance().showMessage(getContext(), e + "");
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(int errorCode, String message) {
                                                                ToastManager.getInstance().showMessage(getContext(), message);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            container.addView(titleView);
                                        }
                                    }
                                    // Each non-empty group is followed by a 10dp gray band that
                                    // separates it from the next group; empty groups add nothing.
                                    if(results.get(i).size() > 0) {
                                        View view = new View(getContext());
                                        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                DisplayUtils.dpToPx(getContext(), 10));
                                        view.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                        view.setLayoutParams(vp);
                                        container.addView(view);
                                    }
                                }
                            }else {
                                // When applying is disabled, the results object is mapped to
                                // ResultsBeanFalse and fills the help text, the task info and
                                // title, and the page title.
                                disabledLayout.setVisibility(View.VISIBLE);
                                enabledScroll.setVisibility(View.GONE);

                                ApplyProxy.ResultsBeanFalse resultsBeanFalse = JsonParser.fromJson(jsonObject.getString("results"), ApplyProxy.ResultsBeanFalse.class);
                                helpInfo.setText(resultsBeanFalse.getHelp_info());
                                taskInfo.setText(resultsBeanFalse.getTask().getInfo());
                                // The task button gets a label and a link only when its title is
                                // non-empty; otherwise it is hidden.
                                if(!TextUtils.isEmpty(resultsBeanFalse.getTask().getButton_title())) {
                                    taskButton.setText(resultsBeanFalse.getTask().getButton_title());
                                    taskButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The task URL is read at click time and handed to
                                            // UrlRouter.
                                            UrlRouter.openUrl(getContext(), resultsBeanFalse.getTask().getUrl());
                                        }
                                    });
                                }else {
                                    taskButton.setVisibility(View.GONE);
                                }
                                taskTitle.setText(resultsBeanFalse.getTask().getTitle());
                                pageTitle.setText(resultsBeanFalse.getTitle());
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // On a failed load the dialog closes and the message is toasted. No form
                        // views are added and the visibility of the two layouts is left unchanged.
                        loadingDialog.dismiss();
                        ToastManager.getInstance().showMessage(getContext(), message);
                    }
                });
    }

    /**
     * Request code 0 is read as a chooser result with "name", "id" and "source" extras;
     * pickImageRequestCode is read as the picker result. resultCode is not checked. Any exception
     * in the chooser branch, such as null data after a cancel or a row view that was never built,
     * is swallowed and the form stays unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0) {
            try {
                Bundle bundle = data.getExtras();
                String name = bundle.getString("name");
                String id = bundle.getString("id");
                String source = bundle.getString("source");
                // A region id goes both into regionId, for the school chooser, and onto the view
                // tag, for submit; the name becomes the shown text. An empty name or id leaves the
                // previous value in place.
                if(source.equals("region")) {
                    if(!TextUtils.isEmpty(id)) {
                        regionId = id;
                        regionView.setTag(id);
                    }
                    if(!TextUtils.isEmpty(name)) {
                        regionView.setText(name);
                    }
                }else if(source.equals("school_name")) {
                    // The school name is shown and its id stored as the tag, which submit sends
                    // instead of the text.
                    if(!TextUtils.isEmpty(name)) {
                        schoolNameView.setText(name);
                    }
                    if(!TextUtils.isEmpty(id)) {
                        schoolNameView.setTag(id);
                    }
                }else if(source.equals("entrance_time")) {
                    // Only the text changes for entrance_time, so submit sends the chosen title
                    // itself.
                    if(!TextUtils.isEmpty(name)) {
                        entranceTimeView.setText(name);
                    }
                }
            }catch (Exception e) {

            }
        }

        // The picker returns the image URI in data.getData(). A result with null data is skipped.
        if(requestCode == pickImageRequestCode && data != null) {
            uploadImage(data.getData());
        }
    }
    /**
     * Decodes the picked image to roughly 300x300 or larger and writes it to a fixed file name, so
     * each upload overwrites the previous file. It then uploads that file as "imagefile" with two
     * fixed parameters to uploadUrl. The bitmap is final so the success callback can show it
     * without decoding again. The tile and uploadedImageUrl change only when the response code is
     * 0; otherwise the server message is shown and the previous image stays.
     */
    private void uploadImage(Uri uri) {
        loadingDialog.show();
        final Bitmap bitmap = decodeSampledBitmap(getContext(), uri, 300, 300);
        ImageStorage.saveBitmap(getContext(), bitmap, ImageStorage.SAVE_DIR, "tianbao_upload", false);
        try {
            HttpClient.getInstance(getContext())
                    .upload()
                    .setUrl(uploadUrl)
                    .addFile("imagefile", new File(ImageStorage.SAVE_DIR + "tianbao_upload"))
                    .addParam("chanel", "tianbao")
                    .addParam("bussineId", "tianbao")
                    .enqueue(new ResponseCallback<UploadImg>() {
                        @Override
                        public void onSuccess(int statusCode, UploadImg uploadImg) {
                            try {
                                loadingDialog.dismiss();
                                if(uploadImg.getMeta().getCode() == 0) {
                                    imageUploadView.setText("");
                                    imageUploadView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    uploadedImageUrl = uploadImg.getResults().getRetval();
                                }else {
                                    ToastManager.getInstance().showMessage(getContext(), uploadImg.getMeta().getMsg());
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            loadingDialog.dismiss();
                            ToastManager.getInstance().showMessage(getContext(), message);
                        }
                    });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Decodes in two passes: first only the bounds, then the pixels with a sample size. The scale
     * grows by 1 while width/scale exceeds 1.4 times the requested width, or height/scale exceeds
     * 1.4 times the requested height; each plain greater-than test is implied by its 1.4 partner.
     * For a 2000x1500 image and a 300x300 request, the threshold is 420; the width gives 2000,
     * 1000, 666, 500, then 400, so the scale ends at 5.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri,
                                             int requestedWidth, int requestedHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeBounds(context, uri, options);
        int scale = 1;
        // The Integer.MAX_VALUE bound never ends the loop in practice; the break does, once both
        // sides are at or below the threshold, and integer division guarantees that.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (options.outWidth / scale > requestedWidth
                    && options.outWidth / scale > requestedWidth * 1.4
                    || options.outHeight / scale > requestedHeight
                    && options.outHeight / scale > requestedHeight * 1.4) {
                scale += 1;
            } else {
                break;
            }
        }
        // BitmapFactory uses a power of two for the sample size and rounds other values down, so a
        // scale of 5 decodes at one quarter size.
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Returns null if the URI is unsupported or decoding fails. Catching Throwable also covers
        // OutOfMemoryError.
        Bitmap result = null;
        try {
            result = decodeBitmap(context, uri, options);
        } catch (Throwable e) {

            e.printStackTrace();
        }
        return result;
    }
    /**
     * Reads only content and file URIs. With inJustDecodeBounds set, decodeStream fills outWidth
     * and outHeight without allocating pixels. A null URI or another scheme leaves those fields at
     * their defaults, which never exceed the thresholds, so the caller's scale stays 1.
     */
    private static void decodeBounds(Context context, Uri uri,
                                     BitmapFactory.Options options) {
        InputStream input = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("content".equals(scheme) || "file".equals(scheme)) {
                try {
                    input = context.getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(input, null, options);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally whether or not decoding succeeded.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * Uses the same scheme filter and stream handling as decodeBounds, but returns the decoded
     * bitmap, or null when the URI is skipped or an exception occurs.
     */
    private static Bitmap decodeBitmap(Context context, Uri uri,
                                       BitmapFactory.Options options) {
        Bitmap result = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("content".equals(scheme) || "file".equals(scheme)) {
                InputStream input = null;
                try {
                    input = context.getContentResolver().openInputStream(uri);
                    result = BitmapFactory.decodeStream(input, null, options);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Links a rendered input view to the name it is submitted under (paramName), its label for
     * error messages, and whether it may be left empty. inputView is a TextView or EditText.
     */
    private class FormField {
        /**
         * The server's field id. Submit sends it for region and school rows when no chosen id is
         * stored on the view.
         */
        String fieldId;
        /**
         * Declared as Object, so the code checks it with instanceof before each cast.
         */
        Object inputView;
        String label;
        /**
         * Taken from the field's enable_empty flag. When true, the submit listener skips the
         * required check for this field.
         */
        boolean allowEmpty;
        String paramName;
    }
}
