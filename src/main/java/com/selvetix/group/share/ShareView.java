/*
 * Builds and shows a bottom dialog holding a grid of share channels for a ShareModel.
 * showShareView creates the dialog and calls initAllShareButton, which turns the model's channel
 * list into cell maps. Those maps are filtered by the static shareTypes mask and given either
 * model icons or built-in drawables before being handed to ShareCellAdapter. A tapped cell is
 * mapped back to its ShareType through the static listItems and passed to the item listener, while
 * the cancel button dismisses the dialog and notifies the cancel listener. mDialog, listItems and
 * shareTypes are static, so each call replaces the state left by the previous one.
 */
package com.selvetix.group.share;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享主界面View
 */
public class ShareView {

    /**
     * 点击分享View中分享按钮的回调接口
     */
    public interface ShareItemButtonSelectedListener {
        /**
         * Receives the ShareType of the tapped cell; the dialog is dismissed right after this
         * returns.
         */
        void onItemButtonSelected(ShareType type);
    }

    /**
     * 点击分享View中取消按钮的回调接口
     */
    public interface ShareCancelButtonClickedListener {
        void onCancelButtonClicked();
    }

    /**
     * Static and replaced on every showShareView call; both click handlers dismiss whichever
     * dialog is current at the time of the click.
     */
    public static Dialog mDialog;

    /**
     * Cells from the last initAllShareButton call; the item click handler reads them back through
     * getListItems.
     */
    private static ArrayList<HashMap<String, Object>> listItems;

    /**
     * Keys of each cell map: from[0] holds an icon URL String or a drawable id Integer, from[1]
     * the label, from[2] the ShareType, and from[3] the cell's index in the grid.
     */
    private static String[] from = {"image", "item", "sharetype", "position"};

    private static int numColumns = 4;

    /**
     * Bitmask of ShareType values. A value of 0 or less shows every handled channel from the
     * model; a positive value keeps only channels whose bit is set.
     */
    public static int shareTypes;

    /**
     * 根据业务方预传入的分享渠道类型，生成分享View中的logo图表，和icon的位置
     */
    private static ArrayList<HashMap<String, Object>> initAllShareButton(Context context, ShareModel model) {
        // Returns null when there is no context or no resources. A non-null result may still be
        // empty when every channel is filtered out or has no case below.
        if (context == null) {
            return null;
        }

        Resources res = context.getResources();

        if (res == null) {
            return null;
        }

        // Starts as an empty map and takes the model's iconMap only when it is non-null and
        // non-empty, so the lookups below never touch null.
        Map<Integer, String> map = new HashMap<>();
        if (model.getIconMap() != null) {

            if (model.getIconMap().size() > 0) {
                map = model.getIconMap();
            }

        }

        //获取最终的分享渠道(ShareType列表) 如果用户使用自定义的模式
        List<ShareType> shareSDKTypes = model.getCustomChannelTypes();

        ArrayList<HashMap<String, Object>> listItems = new ArrayList<>();
        // Shared across iterations; every case sets it either to a new map or to null, so a
        // skipped channel never re-adds the previous cell.
        Map<String, Object> listItem = null;
        for (ShareType type : shareSDKTypes) {
            switch (type) {
                case ShareTypeWeixinFriend:
                    // Each hex constant equals that type's value. For example, shareTypes = 3
                    // keeps ShareTypeWeixinFriend (3 & 1 = 1) and ShareTypeWeixinCircle (3 & 2 =
                    // 2) but drops ShareTypeSinaWeibo (3 & 4 = 0).
                    if (shareTypes > 0 && (shareTypes & 0x0001) != 0x0001) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    int value = ShareType.ShareTypeWeixinFriend.getValue();
                    // A non-empty URL from the icon map under this type's value wins; otherwise
                    // the built-in drawable id is stored, so from[0] holds either a String or an
                    // Integer.
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_wechat_friend);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_wechat));
                    listItem.put(from[2], ShareType.ShareTypeWeixinFriend);

                    break;

                case ShareTypeWeixinCircle:
                    if (shareTypes > 0 && (shareTypes & 0x0002) != 0x0002) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeWeixinCircle.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_wechat_circle);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_wechat_circle));
                    listItem.put(from[2], ShareType.ShareTypeWeixinCircle);

                    break;

                case ShareTypeSinaWeibo:
                    if (shareTypes > 0 && (shareTypes & 0x0004) != 0x0004) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeSinaWeibo.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_sina);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_sina));
                    listItem.put(from[2], ShareType.ShareTypeSinaWeibo);

                    break;

                case ShareTypeQQ:
                    if (shareTypes > 0 && (shareTypes & 0x0008) != 0x0008) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeQQ.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_qq);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_qq));
                    listItem.put(from[2], ShareType.ShareTypeQQ);

                    break;

                case ShareTypeSMS:

                    if (shareTypes > 0 && (shareTypes & 0x0020) != 0x0020) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeSMS.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_message);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_sms));
                    listItem.put(from[2], ShareType.ShareTypeSMS);

                    break;

                case ShareTypeEmail:

                    if (shareTypes > 0 && (shareTypes & 0x0040) != 0x0040) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeEmail.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_email);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_email));
                    listItem.put(from[2], ShareType.ShareTypeEmail);

                    break;

                case ShareTypeCopy:

                    if (shareTypes > 0 && (shareTypes & 0x0080) != 0x0080) {
                        listItem = null;
                        break;
                    }

                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeCopy.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_clipboard);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_copy));
                    listItem.put(from[2], ShareType.ShareTypeCopy);

                    break;

                case ShareTypeWXWork:
                    if (shareTypes > 0 && (shareTypes & 0x1000) != 0x1000) {
                        listItem = null;
                        break;
                    }
                    listItem = new HashMap<>();
                    value = ShareType.ShareTypeWXWork.getValue();
                    if (map.size() > 0 && map.containsKey(value) && !TextUtils.isEmpty(map.get(value))) {
                        listItem.put(from[0], map.get(value));
                    } else {
                        listItem.put(from[0], R.drawable.icon_share_sdk_wxwork);
                    }
                    listItem.put(from[1], res.getString(R.string.share_sdk_wxwork));
                    listItem.put(from[2], ShareType.ShareTypeWXWork);
                    break;

                // Types without a case here, such as ShareTypeQQZone, ShareTypeIM and
                // ShareTypeOSMore, produce no cell even when they are in the model's list.
                default:
                    listItem = null;
            }

            if (listItem != null) {
                listItems.add((HashMap<String, Object>) listItem);
            }
        }

        // Positions are assigned after filtering, so they run from 0 to n-1 in list order. For
        // example, with the default list and shareTypes 0, ShareTypeQQZone yields no cell and
        // ShareTypeSMS gets position 4.
        int posi = 0;
        for (HashMap<String, Object> hashMap : listItems) {
            hashMap.put(from[3], posi);
            posi++;
        }

        return listItems;
    }

    /**
     * 显示分享主界面View
     *
     * @param context              上下文
     * @param model                分享参数的model定义
     * @param listener             分享列表点击返回监听
     * @param cancelClickedListener 分享界面取消按钮关闭的监听
     */
    public static void showShareView(final Context context, final ShareModel model,
                                     final ShareItemButtonSelectedListener listener,
                                     final ShareCancelButtonClickedListener cancelClickedListener) {
        // Rejects the application context, so the dialog is always built on a context other than
        // the application context, such as an Activity.
        if (context == context.getApplicationContext()) {
            throw new IllegalArgumentException();
        }

        // Each call creates a new Dialog and overwrites the static reference before the list is
        // built.
        mDialog = new Dialog(context, R.style.ShareSDKDialog_Alert);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_view_layout, null);
        view.setMinimumWidth(2000);
        final TextView cancelButton = (TextView) view.findViewById(R.id.share_sdk_cancel_btn);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        CorpLog.d("CTShareView", "CTShareView width = " + metrics.widthPixels + " height = " + metrics.heightPixels);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then notifies; cancelClickedListener is called without a
                    // null check, so it must be non-null whenever the layout has a cancel button.
                    if (null != mDialog) {
                        mDialog.dismiss();
                        cancelClickedListener.onCancelButtonClicked();
                    }
                }
            });
        }

        final GridView gridView = (GridView) view.findViewById(R.id.share_sdk_gridView);
        gridView.setNumColumns(numColumns);
        // Rebuilds the static listItems. When no cell survives, a toast is shown and the method
        // returns before the dialog is shown, so neither listener can fire.
        listItems = initAllShareButton(context, model);
        if (listItems.size() == 0) {
            ShareUtil.showToast(context, "\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u6216\u8005QQ\u54e6\uff01");
            return;
        }

        final ShareCellAdapter adapter = new ShareCellAdapter(context, listItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Finds the cell by its stored position instead of indexing the list;
                // String.valueOf followed by Integer.valueOf turns the stored value into a number
                // to compare with the tapped position.
                ArrayList<HashMap<String, Object>> list = getListItems();
                for (HashMap<String, Object> map : list) {
                    if (map.get("position") != null) {
                        if (Integer.valueOf(String.valueOf(map.get("position"))) == position) {
                            ShareType st = (ShareType) map.get("sharetype");
                            listener.onItemButtonSelected(st);
                            gridView.requestFocus();
                            break;
                        }
                    }
                }
                // Dismisses after any tap, whether or not a matching cell was found.
                mDialog.dismiss();
            }
        });


        // Gravity BOTTOM anchors the dialog to the lower edge of the screen; the attributes are
        // applied before setContentView and show.
        WindowManager.LayoutParams parmas = mDialog.getWindow().getAttributes();
        parmas.x = 0;
        parmas.y = -1000;
        parmas.gravity = Gravity.BOTTOM;
        mDialog.onWindowAttributesChanged(parmas);

        // A tap outside closes the dialog without calling cancelClickedListener, which only the
        // cancel button triggers.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(view);
        mDialog.show();
    }

    /**
     * Raw ArrayList view of the static cells; it is the same object the item click handler
     * searches.
     */
    public static ArrayList getListItems() {
        return listItems;
    }
}
