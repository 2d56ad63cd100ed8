/*
 * Lets the user pick one entry from a list and returns it to the launching activity as a RESULT_OK
 * intent carrying name, id and source. The entries come either from a string list the caller
 * supplies or from a campus GET request filtered by source and, when given, a region id. Both
 * paths fill the results field, which the adapter reads directly, so each change is followed by
 * notifyDataSetChanged. A row tap finishes with the chosen entry; the back button finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.norvonix.partner.bean.Campus;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.request.GetRequest;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择学校（或传入的选项），并返回所选结果
 */
public class ChioceActivity extends BaseActivity {
    private ImageView backButton;
    private ListView listView;

    /**
     * Sent as the source request parameter and echoed back in the result; all three launchers use
     * request code 0, so the request code alone cannot tell callers apart.
     */
    private String source;
    /**
     * Empty from start and null from startWithFields; TextUtils.isEmpty covers both, so neither
     * adds a region filter.
     */
    private String cityId;
    private CampusAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Appended to from fields, or replaced wholesale by the server list in loadCampuses.
     */
    private List<Campus.ResultsBean> results = new ArrayList<>();
    /**
     * Non-null only when launched through startWithFields; the list is then shown as given and no
     * request is made.
     */
    private ArrayList<String> fields = null;

    public static void start(Activity activity, String source) {
        Intent intent = new Intent();
        intent.setClass(activity, ChioceActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("cityId", "");
        activity.startActivityForResult(intent, 0);
    }

    public static void startWithCity(Activity activity, String source, String cityId) {
        Intent intent = new Intent();
        intent.setClass(activity, ChioceActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("cityId", cityId);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * No cityId extra is added here, so cityId stays null.
     */
    public static void startWithFields(Activity activity, String source, ArrayList<String> fields) {
        Intent intent = new Intent();
        intent.setClass(activity, ChioceActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("fields", fields);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chioce);

        backButton = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new CampusAdapter();
        listView.setAdapter(adapter);

        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }
        if (getIntent().hasExtra("cityId")) {
            cityId = getIntent().getStringExtra("cityId");
        }

        if (getIntent().hasExtra("fields")) {
            fields = getIntent().getStringArrayListExtra("fields");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadingDialog = new LoadingDialog(getContext());
        // Given options are shown directly; otherwise campuses are loaded from the server
        if(fields != null){
            // Only the name is set on these beans, so tapping one returns whatever id a fresh
            // ResultsBean holds.
            for (int i=0;i<fields.size();i++){
                Campus.ResultsBean bean = new Campus.ResultsBean();
                bean.setName(fields.get(i));
                results.add(bean);
                adapter.notifyDataSetChanged();
            }
        }else {
            loadCampuses();
        }

    }

    private void loadCampuses() {
        loadingDialog.show();

        // For example, startWithCity(a, s, "12") sends source and school_region=12, while start(a,
        // s) sends only source.
        GetRequest request = HttpClient.getInstance(getContext())
                .get()
                .setUrl(ApiUrls.CAMPUS);
        request.addParam("source", source);
        if (!TextUtils.isEmpty(cityId)) {
            request.addParam("school_region", cityId);
        }

        request.enqueue(new ResponseCallback<Campus>() {
            @Override
            public void onSuccess(int code, Campus campus) {
                // The dialog is closed on both outcomes; on failure the list keeps its empty
                // starting contents.
                loadingDialog.dismiss();
                results = campus.getResults();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String msg) {
                loadingDialog.dismiss();
            }
        });
    }

    private class CampusAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_choice, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(results.get(position).getName());
            // Rows are recycled, so a fresh listener is set on each bind; the captured final
            // position makes a reused row return its current entry, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The target class plays no part in setResult; the caller reads the extras in
                    // onActivityResult, and id arrives as a String because of the + "" conversion.
                    Intent intent = new Intent(ChioceActivity.this, ApplyProxyActivity.class);
                    intent.putExtra("name", results.get(position).getName());
                    intent.putExtra("id", results.get(position).getId() + "");
                    intent.putExtra("source", source);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            return convertView;
        }
    }

    /**
     * Stored in each row's tag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        TextView titleView;
    }
}
