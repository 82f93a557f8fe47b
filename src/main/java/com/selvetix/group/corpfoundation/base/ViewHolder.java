/*
 * Caches child views of one item view by id so repeated lookups skip findViewById, and offers
 * setters that go through that cache.
 */
package com.selvetix.group.corpfoundation.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ViewHolder {
    private SparseArray<View> views;

    private View convertView;

    private ViewHolder(View convertView) {
        this.convertView = convertView;
        views = new SparseArray<>();
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment. A missing id stores null, which reads back as a miss, so findViewById runs again
     * on each call.
     */
    public <T extends View> T getView(int id) {
        View s = views.get(id);
        if (s == null) {
            s = convertView.findViewById(id);
            views.put(id, s);
        }
        return (T) s;
    }

    public static ViewHolder create(View convertView) {
        return new ViewHolder(convertView);
    }

    public void setBackgroundColor(int viewId, int color) {
        getView(viewId).setBackgroundColor(color);
    }

    public void setBackgroundResource(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    /**
     * The id must name a TextView or a subclass; otherwise the cast throws.
     */
    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
    }

    public void setText(int viewId, int resId) {
        ((TextView) getView(viewId)).setText(resId);
    }

    public View getConvertView() {
        return convertView;
    }
}
