/*
 * Fetches a list of friends with one parameterless GET to the MY_VIP endpoint and shows each as a
 * row with title, date text and cropped avatar, under a total count line. It uses the same
 * activity_cmvip and item_myvip layouts as CmPartnerActivity and differs from it only in the
 * endpoint, the default title and the count wording. initViews must run before anything else in
 * onCreate, since the title, back listener and request use what it creates. Success swaps the
 * friends field the adapter reads and redraws; failure shows a zero count.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.MyVip;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.request.GetRequest;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.util.UrlEncoder;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的好友列表
 */
public class CmVipActivity extends BaseActivity {
    private ImageView backButton;
    private ListView listView;
    private TextView titleView;
    private VipAdapter adapter;
    private TextView totalInfoView;

    private LoadingDialog loadingDialog;
    /**
     * Empty until the response arrives, so the list first shows no rows; success replaces this
     * list rather than adding to it.
     */
    private List<MyVip.ResultsBean> friends = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmvip);
        initViews();
        if (getIntent().hasExtra("title")){
            // The title extra is expected URL-encoded; UrlEncoder decodes it before it is shown.
            titleView.setText(UrlEncoder.decode(getIntent().getStringExtra("title")));
        }else {
            titleView.setText("我的好友");
        }
        setBackListener();
        loadFriends();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list_view);
        titleView = (TextView) findViewById(R.id.title);
        adapter = new VipAdapter();
        listView.setAdapter(adapter);
        totalInfoView = (TextView) findViewById(R.id.total_info);
        loadingDialog = new LoadingDialog(getContext());
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The dialog shown here is closed in both callbacks.
     */
    private void loadFriends() {
        loadingDialog.show();
        GetRequest request  = HttpClient.getInstance(getContext())
                .get()
                .setUrl(ApiUrls.MY_VIP);

        request.enqueue(new ResponseCallback<MyVip>() {
            @Override
            public void onSuccess(int code, MyVip myVip) {
                // Any exception here, such as a null myVip, is only printed; the dialog is dismissed
                // first, so it closes even when the later steps throw.
                try{
                    loadingDialog.dismiss();
                    // The adapter reads the friends field, so this reassignment plus
                    // notifyDataSetChanged refreshes the rows; an answer without a result list
                    // shows none.
                    friends = myVip.getResults() == null ? new ArrayList<MyVip.ResultsBean>() : myVip.getResults();
                    totalInfoView.setText("共" + friends.size() + "位好友");
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int code, String msg) {
                // friends is still the initial empty list here, so the zero count agrees with the
                // empty list.
                totalInfoView.setText("共0位好友");
                loadingDialog.dismiss();
            }
        });
    }

    private class VipAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflation and the child view lookups happen only for a new row; a recycled row returns
         * its holder from the tag. Every field is rebound each time, so a reused row shows nothing
         * from its earlier entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView==null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_myvip,null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.dateView = (TextView) convertView.findViewById(R.id.date_info);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(friends.get(position).getTitle());
            holder.dateView.setText(friends.get(position).getDate_info());
            // Fall back to the default avatar when none is set
            if(TextUtils.isEmpty(friends.get(position).getAvatar())){
                ImageLoader2.getInstance().loadCropped(holder.avatarView, R.drawable.ic_av,180,0);
            }else {
                ImageLoader2.getInstance().loadCropped(holder.avatarView, friends.get(position).getAvatar(),180,0);
            }
            return convertView;
        }
    }

    /**
     * Keeps the row's three child views so they are found once per inflated row.
     */
    private final class ViewHolder{
        TextView titleView;
        TextView dateView;
        ImageView avatarView;
    }

}
