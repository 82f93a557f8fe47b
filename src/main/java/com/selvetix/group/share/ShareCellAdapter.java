/*
 * Feeds share-channel cells to a list or grid from a list of maps, each giving a label under
 * "item", an image under "image" and a ShareType under "sharetype". getView inflates a row once
 * and reuses it through a CellHolder stored as the view's tag. Icons come either from a drawable
 * resource id, which is set at once, or from a URL string that ShareUtil fetches in an AsyncTask.
 * A fetched icon is applied only if the holder still wants that image. Two English labels get
 * smaller text.
 */
package com.selvetix.group.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.ui.TravelCircleImageView;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareCellAdapter extends BaseAdapter {

    /**
     * Each map's values are cast without checks: "item" to String, "image" to String or else
     * Integer, and "sharetype" to ShareType; a null "image" throws at the equals call.
     */
    private ArrayList<HashMap<String, Object>> listItems;
    private Context mContext;

    public ShareCellAdapter(Context context, ArrayList<HashMap<String, Object>> arrayList) {
        listItems = arrayList;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> dataItem = listItems.get(position);
        CellHolder cell;
        System.out.println(parent.getChildCount() + "/" + position);
        if (convertView == null) {
            convertView = RelativeLayout.inflate(mContext, R.layout.alter_share_sdk_item, null);
            cell = new CellHolder();
            cell.icon = (TravelCircleImageView) convertView.findViewById(R.id.item_imageView_share_sdk);
            cell.label = (TextView) convertView.findViewById(R.id.item_textView_share_sdk);
            convertView.setTag(cell);
        } else {
            cell = (CellHolder) convertView.getTag();
        }

        // Binds when the position equals the parent's current child count, which is the row being
        // appended next, or when the view shows another item. Other calls return the view as it is.
        if (parent.getChildCount() != position && cell.label.getText().toString().equals(dataItem.get("item"))) {
            // Example: with 3 children, a row at position 1 already labelled with item 1's text is
            // returned untouched, while position 3 is rebound even when its label matches.
            return convertView;
        }

        // A holder keeps its downloaded icon only while it shows the same image. A download that
        // finishes after the holder moved on to another image is dropped.
        final Object o = dataItem.get("image");
        if (!cell.setted || !o.equals(cell.icon.getTag(R.id.item_imageView_share_sdk))) {
            // Recording the wanted image before loading is what lets onPostExecute tell a stale
            // download from a current one.
            cell.icon.setTag(R.id.item_imageView_share_sdk, o);
            if (o instanceof String) {
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... urls) {
                        if (urls.length < 1)
                            return null;

                        return ShareUtil.getShareIconFromWeb(mContext, urls[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (!o.equals(cell.icon.getTag(R.id.item_imageView_share_sdk))) {
                            return;
                        }
                        cell.icon.setImageBitmap(bitmap);
                        // This is set even when the download returned null, so the same URL is not
                        // fetched again on later binds of this holder; resource icons never set it
                        // and are reapplied each time.
                        cell.setted = true;
                    }
                }.execute((String) o);
            } else {
                cell.icon.setImageDrawable(mContext.getResources().getDrawable((Integer) o));
            }
        }

        String currentLanguage = com.selvetix.group.corpfoundation.base.Config.CURRENT_LANGUAGE;
        String str = ((String) dataItem.get("item"));
        /**
         * 国际化 翻译服务文案长度
         */
        if (currentLanguage.equals("en")) {
            // Only in English do the two labels matched by their localized strings shrink, to 8
            // and 11 sp; other labels keep whatever size the reused view already had.
            if (MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_wxwork).equals(str)) {
                cell.label.setTextSize(8);
            }
            if (MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_wechat_circle).equals(str)) {
                cell.label.setTextSize(11);
            }
        }
        cell.label.setText(str);

        cell.tag = ((ShareType) dataItem.get("sharetype")).getValue();

        return convertView;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
