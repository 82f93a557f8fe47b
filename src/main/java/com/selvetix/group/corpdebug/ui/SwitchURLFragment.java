/*
 * Lets a debug user pick, add, copy or delete the server host URL the app talks to. onCreate loads
 * the saved URL set, or a built-in default list on first use, and copies it into urlList, which
 * backs the list adapter. Picking a row or submitting a valid typed URL saves it as the current
 * URL, stores it in Config.PROD_HOST, repoints the HTTP client at that host plus "corpApi/basic/",
 * and finishes the host activity. A long press opens a copy/delete popup, and a switch saves the
 * static Config.LockURL flag. The preferences, urlSet and urlList are shared by all the listeners.
 */
package com.selvetix.group.corpdebug.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ctrip.ct.corpdebug.R;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchURLFragment extends Fragment {

    private SharedPreferences mSharePref;
    private Set<String> urlSet;
    private ListView mListview;
    public List<String> urlList;
    private ArrayAdapter adapter;
    private TextView tvCurURL;
    private Switch lockSwitch;
    private TextView lock_tv;
    private EditText mEditText;
    private Button goBt;

    public SwitchURLFragment() {
    }

    private boolean checkURL(String url) {

        Pattern pattern = Pattern.compile("^http(s?)://.+");
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();

    }

    private String extendURL(String url) {

        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharePref = SharedPreferenceUtils.getSharedPreferences("switch_urls_share_pref_name");
        urlSet = SharedPreferenceUtils.getStringSet(mSharePref, "switch_urls_share_pre_key", null);
        // A null set means nothing has been saved yet, so the defaults are used; they are not
        // written to preferences until a URL is added or deleted.
        if (null == urlSet) {
            String[] urlArray = {Config.PROD_HOST, "https://b2c.corp.example/", "https://b2ctestnew.corp.example:8443/",
                    "https://b2ctest.corp.example/", "https://b2ctest.corp-cn.example/", "https://b2c.corp-cn.example/",
                    "http://mdoc.uat.qa.internal.example:8080/"};
            urlSet = new HashSet<>(Arrays.asList(urlArray));
        }
        // Row order follows HashSet iteration, so it is unspecified and can differ between runs.
        urlList = new ArrayList<>(urlSet);
        // Restores the lock flag into the static Config at creation, before any view exists, so
        // other code sees the saved value.
        boolean isLock = SharedPreferenceUtils.getBoolean(mSharePref, "isLock", false);
        Config.LockURL = isLock;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_url_debug, container, false);
        mEditText = (EditText) view.findViewById(R.id.edit_tx);

        goBt = (Button) view.findViewById(R.id.go_bt);
        goBt.setOnClickListener(new BtClickListener());

        mListview = (ListView) view.findViewById(R.id.listview);
        adapter = new ArrayAdapter(getContext(), R.layout.switch_url_item, urlList);
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(new ItemClickListener());
        mListview.setOnItemLongClickListener(new ItemLongClickListener());

        tvCurURL = (TextView) view.findViewById(R.id.current_url_tv2);
        // Falls back to Config.PRODUCTION_URL when no current URL has been saved.
        String curStr = SharedPreferenceUtils.getString(mSharePref, "current_url_key", Config.PRODUCTION_URL);
        tvCurURL.setText(curStr);

        lockSwitch = (Switch) view.findViewById(R.id.lock_switch);
        lock_tv = (TextView) view.findViewById(R.id.lock_tv);

        // The switch state is set before its listener is attached below, so this initial
        // setChecked does not write to preferences again.
        if (Config.LockURL) {
            lockSwitch.setChecked(true);
            lock_tv.setText(getResources().getString(R.string.lock_url));
        } else {
            lockSwitch.setChecked(false);
            lock_tv.setText(getResources().getString(R.string.unlock_url));
        }

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    Config.LockURL = true;
                    lock_tv.setText(getResources().getString(R.string.lock_url));
                } else {
                    Config.LockURL = false;
                    lock_tv.setText(getResources().getString(R.string.unlock_url));
                }
                // Saves the flag on every toggle so onCreate can restore it next time.
                SharedPreferenceUtils.putBoolean(mSharePref, "isLock", Config.LockURL);
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        private ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's root view is cast to TextView, so the switch_url_item layout must have a
            // TextView as its root.
            String url = ((TextView) view).getText().toString();
            // Rows containing "nativetest" return early, leaving the current URL, Config and the
            // HTTP client unchanged.
            if (url.contains("nativetest")) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                return;
            }
            SharedPreferenceUtils.putString(mSharePref, "current_url_key", url);
            Config.PROD_HOST = url;
            // PROD_HOST ends with "/" for typed URLs, which extendURL guarantees, so this yields
            // "host/corpApi/basic/".
            String absolutePROD_HOST = Config.PROD_HOST + "corpApi/basic/";
            TravelHTTPClient.getInstance().updateRetrofitBaseUrl(absolutePROD_HOST);
            startBusinessActivity();
        }
    }

    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener, CopyDeletePopupWindow.CopyDeleteListener {
        private String urlSelected = "";
        private CopyDeletePopupWindow mPopupWindow;

        private ItemLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A new popup is created on each long press and kept so onCopy/onDelete can dismiss
            // it.
            mPopupWindow = new CopyDeletePopupWindow(getActivity());
            mPopupWindow.setListener(this);
            // Shows the popup offset 550 px right and 200 px up from the pressed row.
            mPopupWindow.showAsDropDown(view, 550, -200);
            // Remembered for the later onCopy or onDelete callback, which cannot see the row.
            urlSelected = ((TextView) view).getText().toString();
            return true;
        }

        @Override
        public void onCopy() {
            ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText(null, urlSelected);
            myClipboard.setPrimaryClip(myClip);
            mPopupWindow.dismissPopupWindow();
        }

        @Override
        public void onDelete() {
            // Removing through the adapter also removes the entry from urlList, which backs it,
            // and refreshes the visible list.
            adapter.remove(urlSelected);
            // Copies the set before changing it, so the set read from preferences is not modified
            // in place and a new instance is saved.
            urlSet = new HashSet<>(urlSet);
            urlSet.remove(urlSelected);
            SharedPreferenceUtils.putStingSet(mSharePref, "switch_urls_share_pre_key", urlSet);
            mPopupWindow.dismissPopupWindow();
        }
    }

    /**
     * Finishing the host activity returns to the previous screen, which then uses the new base
     * URL; the null check covers a fragment that is no longer attached.
     */
    private void startBusinessActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    private void showSoftInputFromWindow() {
        // Delays 300 ms so the view is laid out and can take focus before the soft keyboard is
        // requested.
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, 0);
            }
        }, 300);
    }

    public class BtClickListener implements View.OnClickListener {

        private BtClickListener() {
        }

        @Override
        public void onClick(View v) {
            String urlFromEdit = mEditText.getText().toString();
            // Empty input is ignored with no message.
            if (TextUtils.isEmpty(urlFromEdit)){
                return;
            }
            // Valid URLs are saved to the set and applied immediately; invalid ones only show a
            // toast and leave the set unchanged.
            if(checkURL(urlFromEdit)){
                String extendedUrl = extendURL(urlFromEdit);
                // Same copy-before-change as onDelete; the new entry is not added to the adapter
                // because the activity is finished right after.
                urlSet = new HashSet<>(urlSet);
                urlSet.add(extendedUrl);
                SharedPreferenceUtils.putStingSet(mSharePref, "switch_urls_share_pre_key", urlSet);
                SharedPreferenceUtils.putString(mSharePref, "current_url_key", extendedUrl);
                Config.PROD_HOST = extendedUrl;
                String absolutePROD_HOST = Config.PROD_HOST + "corpApi/basic/";
                TravelHTTPClient.getInstance().updateRetrofitBaseUrl(absolutePROD_HOST);
                startBusinessActivity();
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.url_invalid), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
