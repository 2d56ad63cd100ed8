/*
 * Shows a user-center screen: a header with name, invite code and avatar, actions for sharing,
 * copying the code, QR display and cache clearing, and a list of menu rows. onCreateView binds
 * views in initViews and then calls loadUserCenter, which also runs on pull-to-refresh and after
 * every login-result bus event. The header is filled from PreferenceStore and the application
 * object rather than from the network response. The row list is rebuilt from the user-center
 * response each time.
 */
package com.norvonix.partner.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.activity.QRCodeActivity;
import com.norvonix.partner.activity.UserActivity;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.bean.UserCenter;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ClipboardHelper;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.view.LoadingDialog;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class UserFragment extends BaseFragment {

    /**
     * Shown at the start of each loadUserCenter call and dismissed by either callback.
     */
    private LoadingDialog loadingDialog;

    private LinearLayout loginLayout;
    private ImageView avatar;
    private TextView userName;
    private TextView shareAppText;
    private TextView sharePartnerText;
    private LinearLayout clearCache;
    private TextView inviteCode;
    private TextView copyText;
    private TextView qrText;
    private TextView myHome;
    /**
     * Receives the menu rows built from each user-center response.
     */
    private LinearLayout container;
    private PtrClassicFrameLayout ptrLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets answerLoginResultEvent receive BooleanState posts; onDestroy undoes it.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @
            Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user, null);

        initViews(view);
        loadUserCenter();
        return view;
    }

    private void initViews(View v) {
        loadingDialog = new LoadingDialog(getContext());
        // A header tap opens the user screen when logged in and the login screen otherwise,
        // checked at tap time.
        loginLayout = (LinearLayout) v.findViewById(R.id.gologin);
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZerbaApplication.isLoggedIn()) {
                    UserActivity.start(getContext());
                } else {
                    LoginActivity.start(getContext());
                }

            }
        });
        avatar = (ImageView) v.findViewById(R.id.user_av);
        userName = (TextView) v.findViewById(R.id.user_name);
        shareAppText = (TextView) v.findViewById(R.id.share_app);
        sharePartnerText = (TextView) v.findViewById(R.id.share_partner);
        inviteCode = (TextView) v.findViewById(R.id.invite_code);
        myHome = (TextView) v.findViewById(R.id.myhome);

        // When logged out, the header keeps its layout defaults until a login event arrives.
        if (ZerbaApplication.isLoggedIn()) {
            showUserInfo();
        }
        shareAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both share actions differ only in the type string passed to the share dialog.
                ShareBean shareBean = new ShareBean();
                shareBean.type = "app";
                ShareUtils.openShareDialog(getActivity(), shareBean);

            }
        });
        sharePartnerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareBean shareBean = new ShareBean();
                shareBean.type = "partner";
                ShareUtils.openShareDialog(getActivity(), shareBean);

            }
        });

        clearCache = (LinearLayout) v.findViewById(R.id.clear);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the image loader's disk cache, passing the application context cast
                // to Application.
                ImageLoader2.getInstance().clearDiskCache((android.app.Application) ZerbaApplication.appContext);
                ToastManager.getInstance().showMessage(getActivity(), "清除成功");
            }
        });

        container = (LinearLayout) v.findViewById(R.id.container);
        ptrLayout = (PtrClassicFrameLayout) v.findViewById(R.id.ptr);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                loadUserCenter();
            }
        });
        // Sets how long the refresh header takes to close, 200 and 600 ms.
        ptrLayout.setDurationToClose(200);
        ptrLayout.setDurationToCloseHeader(600);
        copyText = (TextView) v.findViewById(R.id.copy);
        qrText = (TextView) v.findViewById(R.id.qr);
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copy is skipped silently when there is no invite code.
                if (!TextUtils.isEmpty(ZerbaApplication.getInviteCode())) {
                    ClipboardHelper.copyTextWithToast(getActivity(),
                            ZerbaApplication.getInviteCode(), "复制成功");
                }
            }
        });
        qrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRCodeActivity.start(getActivity());
            }
        });

        // myHome is shown only to logged-in users; answerLoginResultEvent repeats this check after
        // login changes.
        if (!ZerbaApplication.isLoggedIn()) {
            myHome.setVisibility(View.GONE);
        } else {
            myHome.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void answerLoginResultEvent(BooleanState event) {
        // The event flag chooses between filling the header and resetting it to placeholders and
        // the default avatar.
        if (event.isFlag()) {
            showUserInfo();
        } else {
            userName.setText("立即登录 >");
            inviteCode.setText("--");
            ImageLoader2.getInstance().loadCropped(avatar, R.drawable.ic_av, 180, 0);
        }

        // Visibility follows the application's login state rather than the event flag.
        if (!ZerbaApplication.isLoggedIn()) {
            myHome.setVisibility(View.GONE);
        } else {
            myHome.setVisibility(View.VISIBLE);
        }
        // The row list is reloaded on every login event, whatever the flag.
        loadUserCenter();
    }

    /**
     * Fills the header from stored preferences; missing keys default to empty strings, which leave
     * the name and code blank.
     */
    private void showUserInfo() {

        String nick = PreferenceStore.getSingleInstance(getActivity().getApplicationContext()).getString("nickname", "");
        userName.setText(nick);

        String code = PreferenceStore.getSingleInstance(getActivity().getApplicationContext()).getString("invite_code", "");
        // Reset first, then each character is appended with a trailing space, so "AB12" shows as
        // "A B 1 2 ".
        inviteCode.setText("");
        // show the invite code with a space after each character
        for (int i = 0; i < code.length(); i++) {
            inviteCode.append(code.substring(i, i+1));
            inviteCode.append(" ");
        }
        // The avatar is loaded only when a URL is set, otherwise the current image stays.
        if (!TextUtils.isEmpty(ZerbaApplication.getAvatarUrl()))
            ImageLoader2.getInstance().loadCropped(avatar, ZerbaApplication.getAvatarUrl(), 180, 0);
    }

    /**
     * Requests the user-center sections and rebuilds the row list on success; both callbacks close
     * the dialog and the refresh.
     */
    private void loadUserCenter() {
        loadingDialog.show();
        HttpClient.getInstance(getActivity()).get()
                .url(ApiUrls.USER_CENTER)
                .execute(new ResponseCallback<UserCenter>() {
                    @Override
                    public void onSuccess(int code, final UserCenter userCenter) {
                        try {
                            loadingDialog.dismiss();
                            ptrLayout.refreshComplete();
                            // Cleared so a refresh replaces the rows instead of appending them.
                            container.removeAllViews();
                            // Each inner list becomes white 50dp rows, each followed by a 15dp by
                            // 1dp white line, and a 10dp gap follows every section, even an empty
                            // one. For sizes 2 and 0 this adds row, line, row, line, gap, gap.
                            for (int i = 0; i < userCenter.getResults().getSections().size(); i++) {

                                for (int j = 0; j < userCenter.getResults().getSections().get(i).size(); j++) {
                                    TextView rowView = new TextView(getContext());
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 50));
                                    rowView.setPadding(DisplayUtils.dpToPx(getContext(), 15), 0, 0, 0);
                                    rowView.setTextSize(15);
                                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                                    rowView.setGravity(Gravity.CENTER_VERTICAL);
                                    rowView.setTextColor(Color.parseColor("#333333"));
                                    rowView.setLayoutParams(params);
                                    rowView.setText(userCenter.getResults().getSections().get(i).get(j).getTitle());
                                    // Final copies let the listener capture the indices and look
                                    // up the row URL in the captured response.
                                    final int sectionIndex = i;
                                    final int rowIndex = j;
                                    rowView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            UrlRouter.openUrl(getContext(), userCenter.getResults().getSections().get(sectionIndex).get(rowIndex)
                                                    .getUrl());
                                        }
                                    });
                                    container.addView(rowView);

                                    View line = new View(getContext());
                                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 15),
                                            DisplayUtils.dpToPx(getContext(), 1));
                                    line.setLayoutParams(lineParams);
                                    line.setBackgroundColor(ColorUtils.parseColor("#ffffff"));
                                    container.addView(line);
                                }

                                // The gap has no background, so the container's own background
                                // shows between sections.
                                View view = new View(getContext());
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        DisplayUtils.dpToPx(getContext(), 10));
                                view.setLayoutParams(params);
                                container.addView(view);
                            }
                        } catch (Exception e) {
                            // The dialog and refresh were already closed at the top of the try, so
                            // a failure partway only prints the trace and leaves the rows built so
                            // far.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        loadingDialog.dismiss();
                        ptrLayout.refreshComplete();
                    }
                });
    }
}
