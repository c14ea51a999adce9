/*
 * Shows the invite leaderboard plus the current user's own rank, invite count and amount. Start-up
 * first renders the last "getTop" response cached in user preferences under "invite.rank" and
 * refreshes quietly. With no cache, it queries behind a progress dialog. Every successful response
 * is cached and handed to updateInfo, which fills the header and rebuilds the row list that
 * RankAdapter reads.
 */
package com.ixrozo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteRankActivity extends AdsActivity {
    private static final String THIS_FILE = "InviteRankActivity";
    /**
     * Rows parsed from ranklist, kept in server order. updateInfo refills this same list in place,
     * so the adapter keeps reading one list object.
     */
    List<RankData> list;
    RankAdapter adapter;
    ListView listView;
    private TextView myRankTextView;
    private TextView myCountTextView;
    private TextView myAmountTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_invite_rank);
        init();
        initAdsView();
    }

    private void init() {
        setCustomTitle(R.string.invite_record, true);
        findViewById(R.id.btn_invite_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        myRankTextView = (TextView) findViewById(R.id.tv_myrank);
        myCountTextView = (TextView) findViewById(R.id.tv_mycount);
        myAmountTextView = (TextView) findViewById(R.id.tv_myamount);
        list = new ArrayList<InviteRankActivity.RankData>();
        listView = (ListView) findViewById(R.id.lvcharts);
        adapter = new RankAdapter();
        listView.setAdapter(adapter);

        try {
            // The refresh starts before the cache is parsed. Its onPostExecute runs on the main
            // thread only after init returns, so cached data is shown first and then replaced.
            String jsonString = getUserPreferences().getString("invite.rank", null);
            if (jsonString != null) {
                queryAction(this, false);
                JSONObject json = new JSONObject(jsonString);
                updateInfo(json);
            } else {
                queryAction(this, true);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "init error:" + e.toString());
        }
    }

    /**
     * Parses one ranking entry into display strings. A rank of 3 with upOrDown "up" becomes "3↑",
     * and any other upOrDown value gives "3↓". Fields are read in order, and the first failing one
     * stops parsing, leaving that field and every later one null.
     */
    private class RankData {
        RankData(JSONObject json) {
            try {
                String upOrDown = json.getString("upOrDown");
                isUp = "up".equals(upOrDown);
                rank = json.getInt("rank") + (isUp ? "↑" : "↓");
                uid = json.getString("uid");
                count = json.getInt("count") + "";
                amount = json.getInt("amount") + "";
            } catch (Exception e) {
                Log.e(THIS_FILE, "init RankData error:" + e.toString());
            }
        }

        boolean isUp;
        String rank;
        String uid;
        String count;
        String amount;
    }

    /**
     * The header is filled only when currentUser is present and not JSON null.
     */
    private void updateInfo(JSONObject json) throws Exception {
        if (!json.isNull("currentUser")) {
            JSONObject myRankObject = json.getJSONObject("currentUser");
            RankData myData = new RankData(myRankObject);
            myRankTextView.setText(myData.rank);
            myCountTextView.setText(myData.count);
            myAmountTextView.setText(myData.amount);
        }
        // Cleared after reading ranklist. If ranklist is missing, getJSONArray throws and the
        // rows shown stay as they are.
        JSONArray array = json.getJSONArray("ranklist");
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            RankData data = new RankData(item);
            list.add(data);
            Log.i(THIS_FILE, i + ": " + item.toString());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * showHUD controls both the progress dialog and the failure dialog, so the quiet refresh shows
     * neither and failures pass unseen.
     */
    private void queryAction(final Context context, final boolean showHUD) {
        if (showHUD) {
            showProgressDialog("", "正在查询...", true, true);
        }
        AsyncTask<Object, Object, Object> readTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                return NetTools.getInstance().requestAction("getTop");
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgressDialog();
                JSONObject json = (JSONObject) result;
                String reason = null;
                try {
                    // On success the raw response is cached before updateInfo runs. A parse error
                    // is only logged and leaves reason null, so no dialog appears.
                    if (json != null && json.getInt("result") == 0) {
                        getUserPreferences()
                                .edit()
                                .putString("invite.rank", json.toString())
                                .commit();
                        updateInfo(json);
                    } else {
                        reason = Tools.getJsonReason(json);
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "queryAction error:" + e.toString());
                }
                if (showHUD) {
                    if (reason != null) {
                        showDialog(reason);
                    }
                }
            }
        };
        readTask.execute();
    }

    class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // list is null only before init runs.
            return (list == null ? 0 : list.size());
        }

        @Override
        public RankData getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(InviteRankActivity.this).inflate(R.layout.list_item_rank,
                        null);
                holder = new ViewHolder();
                holder.rankTextView = (TextView) v.findViewById(R.id.tv_rank);
                holder.uidTextView = (TextView) v.findViewById(R.id.tv_uid);
                holder.countTextView = (TextView) v.findViewById(R.id.tv_count);
                holder.amountTextView = (TextView) v.findViewById(R.id.tv_amount);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            RankData data = list.get(position);
            holder.rankTextView.setText(data.rank);
            holder.uidTextView.setText(data.uid);
            holder.countTextView.setText(data.count);
            holder.amountTextView.setText(data.amount);
            // Rising ranks are shown in red; all others are dark gray.
            holder.rankTextView
                    .setTextColor(getResources().getColor(
                            data.isUp ? R.color.app_main_red : R.color.dark_gray));
            // Alternates row shading: even positions get the first color and odd positions the
            // second.
            v.setBackgroundColor(position % 2 == 0 ? 0xfff5f5f5 : 0xffe2e2e2);
            return v;
        }

        private class ViewHolder {
            TextView rankTextView;
            TextView uidTextView;
            TextView countTextView;
            TextView amountTextView;
        }
    }
}
