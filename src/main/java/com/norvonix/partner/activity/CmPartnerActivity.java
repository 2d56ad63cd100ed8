/*
 * Fetches a list of partners with one parameterless GET to the MY_PARTNER endpoint and shows each
 * as a row with title, date text and cropped avatar, under a total count line. onCreate must call
 * initViews first, because setting the title, the back listener and the request all use the views
 * and dialog it creates. The response replaces the partners field that the adapter reads, then
 * notifyDataSetChanged redraws the rows; on failure the count reads zero and the list stays empty.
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
 * 我的合伙人
 */
public class CmPartnerActivity extends BaseActivity {
    private ImageView backButton;
    private ListView listView;
    private TextView titleView;
    private PartnerAdapter adapter;
    private TextView totalInfoView;

    private LoadingDialog loadingDialog;
    /**
     * Starts empty so the adapter reports zero rows until the response arrives; success replaces
     * this list instead of adding to it.
     */
    private List<MyVip.ResultsBean> partners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmvip);
        initViews();
        if (getIntent().hasExtra("title")){
            // The title extra is expected URL-encoded and is decoded by UrlEncoder before display.
            titleView.setText(UrlEncoder.decode(getIntent().getStringExtra("title")));
        }else {
            titleView.setText("我的合伙人");
        }
        setBackListener();
        loadPartners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list_view);
        titleView = (TextView) findViewById(R.id.title);
        adapter = new PartnerAdapter();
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
    private void loadPartners() {
        loadingDialog.show();
        GetRequest request  = HttpClient.getInstance(getContext())
                .get()
                .setUrl(ApiUrls.MY_PARTNER);

        request.enqueue(new ResponseCallback<MyVip>() {
            @Override
            public void onSuccess(int code, MyVip myVip) {
                // Any exception here, such as a null myVip, is only printed; the dialog is dismissed
                // first, so it closes even when the later steps throw.
                try{
                    loadingDialog.dismiss();
                    // The adapter reads the partners field, so this reassignment plus
                    // notifyDataSetChanged refreshes the rows; an answer without a result list
                    // shows none.
                    partners = myVip.getResults() == null ? new ArrayList<MyVip.ResultsBean>() : myVip.getResults();
                    totalInfoView.setText("共" + partners.size() + "位合伙人");
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // partners still holds its initial empty list at this point, so a zero count
                // matches the rows shown.
                totalInfoView.setText("共0位合伙人");
                loadingDialog.dismiss();
            }
        });
    }

    private class PartnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return partners.size();
        }

        @Override
        public Object getItem(int position) {
            return partners.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is inflated and its child views cached in a ViewHolder only when convertView is
         * null; otherwise the holder comes back from the tag. Title, date and avatar are all set
         * on every bind, so a reused row keeps nothing from its previous entry.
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
            holder.titleView.setText(partners.get(position).getTitle());
            holder.dateView.setText(partners.get(position).getDate_info());
            // Fall back to the default avatar when none is set
            if(TextUtils.isEmpty(partners.get(position).getAvatar())){
                ImageLoader2.getInstance().loadCropped(holder.avatarView, R.drawable.ic_av,180,0);
            }else {
                ImageLoader2.getInstance().loadCropped(holder.avatarView, partners.get(position).getAvatar(),180,0);
            }
            return convertView;
        }
    }

    /**
     * Holds the three child views looked up once per inflated row.
     */
    private final class ViewHolder{
        TextView titleView;
        TextView dateView;
        ImageView avatarView;
    }

}
