/*
 * Lists every mobile number in the shared contact list as its own row, with an alphabet ruler that
 * jumps to the first row under a letter, and runs in one of two modes chosen by the "isinvite"
 * extra. In invite mode, checking rows rebuilds the list of numbers to invite and shows their
 * count. Tapping the count fetches share text from the server and lets the user edit it in a
 * dialog. The numbers are then posted to the server and, on a zero result, the message is texted
 * to each one. In pick mode rows behave as radio buttons and OK returns the picked name and phone.
 * In both modes a row's recommend flag is its checked state.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.AlphaView;
import com.ixrozo.view.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Maps each contact's alpha key to the position in data of its first row. Later rows with the
     * same key don't overwrite it, so the ruler lands on the top of each group.
     */
    HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    /**
     * Holds one row per mobile number, not per contact, so a contact with two mobile numbers gives
     * two rows with the same name.
     */
    List<ContactData> data = new ArrayList<ContactData>();
    private ListView listView;
    /**
     * Turns a ruler letter into a list position via getAlphaIndexed. A letter with no rows returns
     * -1, and the list stays where it is.
     */
    private AlphaView.OnAlphaChangedListener rulerListener = new AlphaView.OnAlphaChangedListener() {
        @Override
        public void onTextChanged(char text) {
            if (adapter != null) {
                int position = adapter.getAlphaIndexed(text + "");
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        }

        @Override
        public void onSearchPressed() {
        }

        @Override
        public void onActionChanged(boolean down) {
        }

    };
    private EditText msgEditText;
    private MyAdapter adapter;
    /**
     * Phone numbers of the checked rows. The list is replaced wholesale on each addInvite call and
     * is read when posting the invite and when sending the texts.
     */
    private List<String> invitelist;
    private View layinvite;
    private TextView countTextView;
    /**
     * True for invite mode and false for pick mode. It is fixed for the life of the activity, so
     * getView can choose listeners once per inflated view.
     */
    private boolean isinvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_invite);
        // A missing extra means invite mode.
        isinvite = getIntent().getBooleanExtra("isinvite", true);
        setCustomTitle(R.string.invite_title, true);
        layinvite = findViewById(R.id.rlyt_invite);
        countTextView = (TextView) findViewById(R.id.tv_invitecount);
        // Pick mode has no invite summary, so the panel is hidden and the count label serves as
        // the OK button.
        if (!isinvite) {
            layinvite.setVisibility(View.GONE);
            countTextView.setText(R.string.comm_ok);
        }
        listView = (ListView) findViewById(R.id.all_contact_list);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        AlphaView rulerView = (AlphaView) findViewById(R.id.aazz);
        rulerView.setOnRulerChangedListener(rulerListener);

        countTextView.setOnClickListener(this);
        findViewById(R.id.tv_inviterank).setOnClickListener(this);

        // Optional number to preselect; null skips the match below.
        String phone = getIntent().getStringExtra("phone");
        // Both counters grow by one per added row, but index is bumped before the match check and
        // selection after it. At the check, selection is therefore the new row's position: for the
        // third row added, index is already 3 while selection is 2.
        int index = 0;
        int selection = 0;
        // Only numbers whose tone is TONE_MOBILE become rows, and every row inherits its contact's
        // alpha key.
        for (ContactData cd : ContactUtil.getInstance().getList()) {
            for (PhoneData pd : cd.phones) {
                if (pd.getTone() == PhoneData.TONE_MOBILE) {
                    String key = cd.alpha;
                    if (!alphaIndexer.containsKey(key)) {
                        alphaIndexer.put(key, index);
                    }
                    ContactData cdd = new ContactData();
                    cdd.name = cd.name;
                    cdd.phone = pd.getPhone();
                    data.add(cdd);
                    index++;

                    // The match is an exact string compare. Every matching row is checked, and in
                    // pick mode the last match ends up as the pick.
                    if (phone != null && cdd.phone.equals(phone)) {
                        cdd.recommend = true;
                        listView.setSelection(selection);
                        adapter.notifyDataSetChanged();
                        // Invite mode rebuilds the invite list from the rows added so far, which
                        // shows the count for the preselected number. Pick mode keeps the OK label
                        // and makes the row the pick.
                        if (isinvite) {
                            addInvite(data);
                        } else {
                            adapter.picked = cdd;
                        }
                    }
                    selection++;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_invitecount:
            if (isinvite) {
                // addInvite blanks the label when nothing is checked. An empty label therefore
                // means there is no one to invite, and the server is not queried.
                if (countTextView.length() > 0) {
                    queryShareContent();
                }
            } else if (adapter.picked != null) {
                // Pick mode returns the picked contact; before any pick the tap does nothing.
                Intent intent = new Intent(this, FamilyPhoneActivity.class);
                intent.putExtra("phone", adapter.picked.phone);
                intent.putExtra("name", adapter.picked.name);
                // Result code 0 carries the picked phone and name back to the caller.
                setResult(0, intent);
                finish();
            }
            break;
        case R.id.tv_inviterank:
            gotoActivity(InviteRankActivity.class);
            break;
        }
    }

    /**
     * The editor is kept in msgEditText because sendInviteMessage reads its text after the server
     * accepts the invite. Only button index 1 starts that request.
     */
    private void showDialogWithContent(String content) {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle("邀请好友赚话费");
        dialog.setmidconView(R.layout.dialog_edittext);
        msgEditText = (EditText) dialog.findViewById(R.id.et_msg);
        msgEditText.setText(content);
        dialog.setCancelButton(R.string.comm_cancel);
        dialog.setOtherButtons(new String[] { "马上邀请" });
        dialog.setListener(new BaseDialog.ActionListener() {
            @Override
            public void onClick(BaseDialog dialog, int buttonIndex) {
                if (buttonIndex == 1) {
                    inviteAction();
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks the server for share text with seqNumber 0. A zero result opens the editing dialog. A
     * null response, another result or a parse error falls through to a toast with the reason from
     * Tools.getJsonReason.
     */
    private void queryShareContent() {
        showProgressDialog("正在连接服务器", "", false, true);
        AsyncHttp.Handler handler = new AsyncHttp.Handler() {
            public void onPostExecute(Object obj) {
                dismissProgressDialog();
                JSONObject json = (JSONObject) obj;
                if (json != null) {
                    try {
                        if (json.getInt("result") == 0) {
                            String content = json.getString("content");
                            showDialogWithContent(content);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                showToast(Tools.getJsonReason(json));
            }

            @Override
            public Object doInBackground() {
                ContentValues values = new ContentValues();
                values.put("seqNumber", 0);
                return NetTools.getInstance().requestAction("getShareContent", values);
            }
        };
        new AsyncHttp(this, handler).execute();
    }

    /**
     * Records an "invite" event and posts the invite list to the server. On a zero result it
     * commits the event with that result, texts the message and shows the success dialog. Any
     * other outcome commits "faild" and shows the reason.
     */
    private void inviteAction() {
        showProgressDialog("", "正在连接服务器...", true, false);
        createUEvent("invite", "normal");
        AsyncHttp.Handler handler = new AsyncHttp.Handler() {
            public Object doInBackground() {
                ContentValues values = new ContentValues();
                // List.toString wraps the numbers in brackets with comma-space separators.
                // Stripping the brackets and spaces turns [123, 456] into 123,456.
                String inv = invitelist.toString();
                inv = inv.substring(1, inv.length() - 1).replaceAll(" ", "");
                values.put("invitee", inv);
                return NetTools.getInstance().requestAction("Invite_Notice", values);
            }

            public void onPostExecute(Object result) {
                dismissProgressDialog();

                String reason;
                JSONObject json = (JSONObject) result;
                boolean success = false;
                try {
                    // The reason is read before the result check. An exception, such as a missing
                    // result field, replaces it with the fixed busy message.
                    reason = Tools.getJsonReason(json);
                    if (json != null && json.getInt("result") == 0) {
                        commitUEvent(String.valueOf(json.getInt("result")));
                        sendInviteMessage();
                        // sendInviteMessage catches its own errors, so a failed text still counts
                        // as success once the server has accepted the invite.
                        success = true;
                        showsuccess();
                    }
                } catch (Exception e) {
                    reason = "系统繁忙(886), 请稍后再试!";
                }

                if (!success) {
                    commitUEvent("faild");
                    showDialog(R.string.comm_pro, reason);
                }
            }
        };
        new AsyncHttp(this, handler).execute();
    }

    /**
     * Button index 1 moves to the contacts tab; any other button unchecks every row through
     * adapter.clear.
     */
    void showsuccess() {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setMessage("邀请短信发送成功，好友注册成功或充值成功后，您将获赠相应话费。");
        dialog.setCancelButton(R.string.comm_know);
        dialog.setOtherButtons(new String[] { "告诉好友" });
        dialog.setListener(new BaseDialog.ActionListener() {
            @Override
            public void onClick(BaseDialog dialog, int buttonIndex) {
                if (buttonIndex == 1) {
                    slideToMainTab(InviteActivity.this, "ContactsActivity");
                } else {
                    adapter.clear();
                }
            }
        });
        dialog.show();
    }

    /**
     * Removes spaces from the edited text and splits it into SMS-sized parts once with
     * divideMessage. The same parts go to each number without sent or delivery intents. An
     * exception stops the remaining sends and is only printed.
     */
    private void sendInviteMessage() {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> all = smsManager.divideMessage(msgEditText.getText().toString()
                    .replaceAll(" ", ""));
            for (String phone : invitelist) {
                smsManager.sendMultipartTextMessage(phone, null, all, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the invite list from scratch by scanning every row's recommend flag. An empty
     * result blanks the count label, which onClick treats as nothing to invite. Otherwise the
     * invite panel is hidden and the label shows the count through the invite_count format string
     * rendered as HTML.
     */
    private void addInvite(List<ContactData> list) {
        invitelist = new ArrayList<String>();
        for (ContactData cd : list) {
            if (cd.recommend) {
                invitelist.add(cd.phone);
            }
        }
        if (invitelist.size() == 0) {
            countTextView.setText("");
        } else {
            layinvite.setVisibility(View.GONE);
            countTextView.setText(Html.fromHtml(String.format(getResources().getString(
                    R.string.invite_count), invitelist.size())));
        }
    }


    /**
     * Reads the activity's data list directly. picked holds the chosen row in pick mode and is
     * null until a row is picked.
     */
    class MyAdapter extends BaseAdapter {

        ContactData picked;

        public MyAdapter() {
        }

        /**
         * Unchecks every row. The redraw makes getView set each visible box to false, which in
         * invite mode fires cblistener for boxes that were checked and so rebuilds the invite
         * list.
         */
        public void clear() {
            for (ContactData cd : data) {
                cd.recommend = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Used in invite mode only. The row comes from the box's tag, so this listener also runs
         * when getView calls setChecked on a recycled box. Because the tag is set first, it then
         * writes the row's own flag back to that row.
         */
        CompoundButton.OnCheckedChangeListener cblistener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContactData cd = (ContactData) buttonView.getTag();
                cd.recommend = isChecked;
                adapter.notifyDataSetChanged();
                // Every toggle rebuilds the invite list and the count from all rows.
                addInvite(data);
            }
        };

        public int getAlphaIndexed(String alpha) {
            if (alphaIndexer != null && alphaIndexer.containsKey(alpha)) {
                return alphaIndexer.get(alpha);
            } else {
                return -1;
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ContactData getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and wires a row view once. Recycled views get their holder back from the
            // tag and keep their listeners.
            if (convertView == null) {
                convertView = LayoutInflater.from(InviteActivity.this).inflate(
                        R.layout.list_item_invite, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.chooseCheckBox = (CheckBox) convertView.findViewById(R.id.cb_contact);
                if (isinvite) {
                    holder.chooseCheckBox.setOnCheckedChangeListener(cblistener);
                } else {
                    holder.chooseCheckBox.setOnClickListener(listener);
                }
                convertView.setOnClickListener(itemclicklis);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContactData cd = getItem(position);
            // The tag must be set before setChecked below, so any checked-change callback sees the
            // row being bound rather than the view's previous row.
            holder.chooseCheckBox.setTag(cd);
            holder.nameTextView.setText(cd.name);
            holder.phoneTextView.setText(cd.phone);

            // Invite mode draws a checkbox; pick mode draws a radio button.
            holder.chooseCheckBox.setButtonDrawable(isinvite ? R.drawable.checkbox_selector
                    : R.drawable.sl_radiobutton);
            holder.chooseCheckBox.setChecked(cd.recommend);
            return convertView;
        }

        class ViewHolder {
            TextView nameTextView;
            CheckBox chooseCheckBox;
            TextView phoneTextView;
        }

        /**
         * Handles a checkbox tap in pick mode. The box has already toggled, so its new state
         * becomes the row's flag after the previous pick's flag is cleared, and the redraw
         * unchecks that earlier row.
         */
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (picked != null) {
                    picked.recommend = false;
                }
                CheckBox c = (CheckBox) v;
                ContactData cd = (ContactData) v.getTag();
                cd.recommend = c.isChecked();
                picked = cd;
                adapter.notifyDataSetChanged();
            }
        };

        /**
         * Handles a tap on the row body. In invite mode, toggling the box fires cblistener, which
         * does the bookkeeping. In pick mode setChecked doesn't trigger the box's click listener,
         * so the same steps are repeated here.
         */
        View.OnClickListener itemclicklis = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isinvite) {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.cb_contact);
                    cb.setChecked(!cb.isChecked());
                } else {
                    if (picked != null) {
                        picked.recommend = false;
                    }
                    CheckBox c = (CheckBox) v.findViewById(R.id.cb_contact);
                    c.setChecked(!c.isChecked());
                    ContactData cd = (ContactData) c.getTag();
                    cd.recommend = c.isChecked();
                    picked = cd;
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

}
