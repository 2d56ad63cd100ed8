/*
 * Shows an earnings screen that switches between two layouts. A logged-in user whose income
 * response marks them as a partner gets a pull-to-refresh panel of totals, commission tiles and
 * clickable section rows; everyone else gets a banner and a list of comment items. Loading first
 * runs in onCreateView, after initViews has bound the views, and runs again on a pull of either
 * refresh layout or on a login-result bus event. loadData requests the income endpoint when logged
 * in and falls back to loadNoProxyInfo when logged out or when that request fails. Both callbacks
 * share the loading dialog and the two refresh layouts, and each rebuild clears its dynamic
 * container before adding views.
 */
package com.norvonix.partner.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.auth.third.core.context.KernelContext;
import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.activity.ApplyProxyActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.bean.Income;
import com.norvonix.partner.bean.NoProxyInfo;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.view.LoadingDialog;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class ProfitFragment extends BaseFragment {

    /**
     * Shown at the start of each loadData call and dismissed by whichever callback ends that load.
     */
    private LoadingDialog loadingDialog;

    private LinearLayout container;
    private ImageView    titleImage;
    private TextView     identity;
    private TextView     grandTotal;
    private TextView     todayTotal;
    private TextView     monthTotal;
    private TextView     ruleText;
    private FlowLayout   commissions;
    private LinearLayout sections;
    private TextView     title;
    /**
     * Second pull-to-refresh view. Both it and proxyLayout trigger loadData, so every callback
     * completes both because either may be the one refreshing.
     */
    private PtrClassicFrameLayout ptrLayout;

    /**
     * Holds the partner content and is made visible only when the income response marks the user
     * as a partner; noProxyLayout is shown in every other case.
     */
    private PtrClassicFrameLayout proxyLayout;
    private LinearLayout          noProxyLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets answerLoginResultEvent receive BooleanState posts; onDestroy undoes it
        // so the bus stops delivering to a destroyed fragment.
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
        View view = inflater.inflate(R.layout.fragment_profit, null);

        // initViews must run before loadData, which shows the dialog and toggles layouts that only
        // initViews assigns.
        initViews(view);
        loadData();
        return view;
    }

    private void initViews(View view) {
        loadingDialog = new LoadingDialog(getContext());
        container = (LinearLayout) view.findViewById(R.id.container);
        titleImage = (ImageView) view.findViewById(R.id.titleimg);
        // Fixes the banner height at a constant ratio of the screen width before any data arrives;
        // for a 1080-pixel screen, 1080 * 1596 / 1766 truncates to 976 pixels.
        titleImage.getLayoutParams().height = DisplayUtils.screenWidth * 1596 / 1766;
        // Until a response arrives, a tap sends a logged-out user to login and a logged-in user to
        // the proxy application screen; the non-partner and no-proxy callbacks replace this
        // listener.
        titleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ZerbaApplication.isLoggedIn()) {
                    LoginActivity.start(getActivity());
                } else {
                    ApplyProxyActivity.launch(getContext());
                }
            }
        });
        grandTotal = (TextView) view.findViewById(R.id.grand_total);
        todayTotal = (TextView) view.findViewById(R.id.today_total);
        monthTotal = (TextView) view.findViewById(R.id.month_total);
        ruleText = (TextView) view.findViewById(R.id.rule);
        commissions = (FlowLayout) view.findViewById(R.id.commissions);
        proxyLayout = (PtrClassicFrameLayout) view.findViewById(R.id.layout_proxy);
        noProxyLayout = (LinearLayout) view.findViewById(R.id.layout_noproxy);
        sections = (LinearLayout) view.findViewById(R.id.sections);

        identity = (TextView) view.findViewById(R.id.identity);
        title = (TextView) view.findViewById(R.id.title);
        ptrLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptr);
        // A pull on either layout reruns the whole load, including the login check.
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                loadData();
            }
        });
        proxyLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                loadData();
            }
        });
    }

    /**
     * Picks the request by login state. Logged out goes straight to loadNoProxyInfo; logged in
     * requests INCOME, and a failed INCOME request also falls back to loadNoProxyInfo, which then
     * dismisses the dialog.
     */
    private void loadData() {
        loadingDialog.show();
        if (!ZerbaApplication.isLoggedIn()) {
            proxyLayout.setVisibility(View.GONE);
            noProxyLayout.setVisibility(View.VISIBLE);
            loadNoProxyInfo();
            return;
        }
        HttpClient.getInstance(getContext()).get()
                .url(ApiUrls.INCOME)
                .execute(new ResponseCallback<Income>() {
                    @Override
                    public void onSuccess(int code, final Income income) {
                        try {
                            loadingDialog.dismiss();
                            ptrLayout.refreshComplete();
                            proxyLayout.refreshComplete();
                            // Stores the role from the response meta as text; for non-partners the
                            // branch below overwrites it with "1".
                            PreferenceStore.getSingleInstance(KernelContext.getApplicationContext())
                                    .putString("user_role", "" + income.getMeta().getUser_role());
                            if (income.getMeta().isIs_partner()) {
                                proxyLayout.setVisibility(View.VISIBLE);
                                noProxyLayout.setVisibility(View.GONE);

                                identity.setText(income.getResults().getIdentity());
                                grandTotal.setText(income.getResults().getGrand_total());
                                todayTotal.setText(income.getResults().getToday_total());
                                monthTotal.setText(income.getResults().getMonth_total());
                                // The listener reads the rule URL from the captured response only
                                // when tapped, so each reload installs a listener bound to the
                                // newest response.
                                ruleText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        UrlRouter.openUrl(getContext(), income.getResults().getRule());
                                    }
                                });
                                // Clearing first keeps a refresh from appending a second set of
                                // tiles.
                                commissions.removeAllViews();
                                for (int i = 0; i < income.getResults().getCommissions().size(); i++) {
                                    LinearLayout linearLayout = new LinearLayout(getContext());
                                    linearLayout.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                    // Each tile is half of the screen width less 30dp and is 70dp
                                    // tall; on a 1080-pixel screen at density 3 that is (1080 -
                                    // 90) / 2 = 495 pixels wide, plus 5dp margins on every side.
                                    FlowLayout.LayoutParams params = new FlowLayout.LayoutParams((DisplayUtils.screenWidth - DisplayUtils
                                            .dpToPx(getContext(), 30)) / 2, DisplayUtils.dpToPx(getContext(), 70));
                                    params.setMargins(DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils
                                            .dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 5));
                                    linearLayout.setLayoutParams(params);
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                                    linearLayout.setGravity(Gravity.CENTER);
                                    TextView labelView = new TextView(getContext());
                                    labelView.setText(income.getResults().getCommissions().get(i).getLabel());
                                    labelView.setTextSize(12);
                                    labelView.setTextColor(ColorUtils.parseColor("#f04848"));
                                    labelView.setGravity(Gravity.CENTER);
                                    linearLayout.addView(labelView);
                                    TextView valueView = new TextView(getContext());
                                    valueView.setText(income.getResults().getCommissions().get(i).getValue());
                                    valueView.setTextSize(14);
                                    valueView.setTextColor(ColorUtils.parseColor("#333333"));
                                    valueView.setGravity(Gravity.CENTER);
                                    linearLayout.addView(valueView);
                                    commissions.addView(linearLayout);
                                }

                                // Cleared so a reload replaces the rows instead of adding to them.
                                sections.removeAllViews();
                                // Sections is a list of lists. Each inner list becomes a run of
                                // 50dp rows, each followed by a 1dp line, and a 10dp gap is added
                                // only if that inner list is non-empty. For sizes 2, 0 and 1 this
                                // adds row, line, row, line, gap, then row, line, gap.
                                for (int i = 0; i < income.getResults().getSections().size(); i++) {
                                    for (int j = 0; j < income.getResults().getSections().get(i).size(); j++) {
                                        LinearLayout layout = new LinearLayout(getContext());
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.MATCH_PARENT
                                                        , DisplayUtils
                                                        .dpToPx(getContext(), 50));
                                        layout.setPadding(DisplayUtils.dpToPx(getContext(), 15), 0, DisplayUtils.dpToPx
                                                (getContext(), 15), 0);
                                        layout.setLayoutParams(params);
                                        layout.setOrientation(LinearLayout.HORIZONTAL);
                                        layout.setGravity(Gravity.CENTER_VERTICAL);

                                        // A weight of 1 lets the label take the leftover width,
                                        // which pushes the value and the arrow to the right edge
                                        // of the row.
                                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                                        TextView labelView = new TextView(getContext());
                                        labelView.setTextColor(ColorUtils.parseColor("#333333"));
                                        labelView.setTextSize(15);
                                        labelView.setLayoutParams(labelParams);
                                        labelView.setText(income.getResults().getSections().get(i).get(j).getLabel());
                                        layout.addView(labelView);

                                        TextView valueView = new TextView(getContext());
                                        valueView.setTextColor(ColorUtils.parseColor("#9B9B9B"));
                                        valueView.setTextSize(15);
                                        valueView.setText(income.getResults().getSections().get(i).get(j).getValue());
                                        layout.addView(valueView);

                                        ImageView arrowView = new ImageView(getContext());
                                        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                                        arrowView.setPadding(DisplayUtils.dpToPx(getContext(), 10), 0, 0, 0);
                                        layout.addView(arrowView);

                                        // Final copies of the loop indices let the anonymous
                                        // listener capture them; on click it looks up that row's
                                        // URL in the captured response.
                                        final int sectionIndex = i;
                                        final int rowIndex = j;
                                        layout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                UrlRouter.openUrl(getContext(), income.getResults().getSections().get(sectionIndex).get
                                                        (rowIndex).getUrl());
                                            }
                                        });
                                        sections.addView(layout);

                                        View line = new View(getContext());
                                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 1));
                                        line.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                        line.setLayoutParams(lineParams);
                                        sections.addView(line);

                                    }
                                    if (income.getResults().getSections().get(i).size() > 0) {
                                        View gapView = new View(getContext());
                                        LinearLayout.LayoutParams gapParams = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 10));
                                        gapView.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                                        gapView.setLayoutParams(gapParams);
                                        sections.addView(gapView);
                                    }
                                }
                            } else {
                                // Non-partners always end up with role "1" stored, replacing the
                                // value written just above.
                                PreferenceStore.getSingleInstance(KernelContext.getApplicationContext()).putString("user_role",
                                        "1");
                                proxyLayout.setVisibility(View.GONE);
                                noProxyLayout.setVisibility(View.VISIBLE);
                                // The banner is loaded from the response URL and its height set
                                // from the reported size: width 750, height 300 on a 1080-pixel
                                // screen gives 1080 * 300 / 750 = 432. A reported width of 0
                                // throws ArithmeticException, which the catch absorbs, leaving the
                                // title and comments unchanged.
                                ImageLoader2.getInstance().load(titleImage, income.getResults().getTop_area().getPic_url());
                                // keep the banner's aspect ratio at full screen width
                                titleImage.getLayoutParams().height = DisplayUtils.screenWidth * income.getResults().getTop_area()
                                        .getHeight() / income.getResults().getTop_area().getWidth();
                                // Replaces the initial listener: a logged-in tap now opens the
                                // banner URL from this response.
                                titleImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!ZerbaApplication.isLoggedIn()) {
                                            LoginActivity.start(getActivity());
                                        } else {
                                            UrlRouter.openUrl(getContext(), income.getResults().getTop_area().getUrl());
                                        }
                                    }
                                });
                                title.setText(income.getResults().getTitle());
                                // Cleared first so that a reload replaces the comment rows.
                                container.removeAllViews();
                                // Each comment inflates item_beproxy and fills its icon, name and
                                // description.
                                for (int i = 0; i < income.getResults().getComments().size(); i++) {
                                    View view = View.inflate(getContext(), R.layout.item_beproxy, null);
                                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                                    TextView name = (TextView) view.findViewById(R.id.name);
                                    TextView desc = (TextView) view.findViewById(R.id.desc);
                                    ImageLoader2.getInstance().load(icon, income.getResults().getComments().get(i).getIcon());
                                    name.setText(income.getResults().getComments().get(i).getName());
                                    desc.setText(income.getResults().getComments().get(i).getDesc());
                                    container.addView(view);
                                }
                            }
                        } catch (Exception e) {
                            ptrLayout.refreshComplete();
                            proxyLayout.refreshComplete();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        // A failed income request shows the no-proxy content instead;
                        // loadNoProxyInfo dismisses the dialog and closes the refreshes on either
                        // of its outcomes.
                        loadNoProxyInfo();
                    }
                });
    }

    /**
     * Fetches banner and comment content for users not shown partner data, and on success always
     * switches to the no-proxy layout.
     */
    private void loadNoProxyInfo() {
        HttpClient.getInstance(getContext()).get()
                .url(ApiUrls.NO_PROXY_INFO)
                .execute(new ResponseCallback<NoProxyInfo>() {
                    @Override
                    public void onSuccess(int code, final NoProxyInfo noProxyInfo) {
                        try {
                            // Dismissing and completing first means these stay closed even if
                            // building the views below throws.
                            loadingDialog.dismiss();
                            ptrLayout.refreshComplete();
                            proxyLayout.refreshComplete();

                            proxyLayout.setVisibility(View.GONE);
                            noProxyLayout.setVisibility(View.VISIBLE);
                            ImageLoader2.getInstance().load(titleImage, noProxyInfo.getResults().getTop_area().getPic_url());
                            // Same aspect-ratio sizing as the non-partner branch; a width of 0
                            // throws and stops the rest of the rebuild.
                            titleImage.getLayoutParams().height = DisplayUtils.screenWidth * noProxyInfo.getResults().getTop_area()
                                    .getHeight() / noProxyInfo.getResults().getTop_area().getWidth();
                            titleImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!ZerbaApplication.isLoggedIn()) {
                                        LoginActivity.start(getActivity());
                                    } else {
                                        UrlRouter.openUrl(getContext(), noProxyInfo.getResults().getTop_area().getUrl());
                                    }

                                }
                            });
                            title.setText(noProxyInfo.getResults().getTitle());
                            // Cleared first so a reload replaces the comment rows.
                            container.removeAllViews();
                            for (int i = 0; i < noProxyInfo.getResults().getComments().size(); i++) {
                                View view = View.inflate(getContext(), R.layout.item_beproxy, null);
                                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                                TextView name = (TextView) view.findViewById(R.id.name);
                                TextView desc = (TextView) view.findViewById(R.id.desc);
                                ImageLoader2.getInstance().load(icon, noProxyInfo.getResults().getComments().get(i).getIcon());
                                name.setText(noProxyInfo.getResults().getComments().get(i).getName());
                                desc.setText(noProxyInfo.getResults().getComments().get(i).getDesc());
                                container.addView(view);
                            }
                        } catch (Exception e) {
                            // The dialog and refresh layouts were already closed at the top of the
                            // try, so only the trace is printed here.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        loadingDialog.dismiss();
                        ptrLayout.refreshComplete();
                        proxyLayout.refreshComplete();
                    }
                });
    }

    /**
     * Any login-result event reloads, whatever its flag, because loadData checks the login state
     * itself.
     */
    @Subscribe
    public void answerLoginResultEvent(BooleanState booleanState) {
        loadData();
    }

}
