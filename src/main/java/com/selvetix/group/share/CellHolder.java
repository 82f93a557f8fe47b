/*
 * Caches a share row's icon and label views, its share type value, and whether its web icon has
 * loaded.
 */
package com.selvetix.group.share;

import android.widget.TextView;

import com.selvetix.group.corpfoundation.ui.TravelCircleImageView;

public class CellHolder {
    public int             tag;
    public TravelCircleImageView icon;
    public TextView        label;
    public boolean         setted = false;
}
