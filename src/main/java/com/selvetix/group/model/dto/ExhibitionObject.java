package com.selvetix.group.model.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the page sends to photo_gallery: the pictures to show, which one to start at, the
 * thumbnail's rectangle on the page (offset, in dp) the viewer zooms out of, and for type 1 one
 * description per picture. deleteApi and key name the page function told about deletions.
 */
public class ExhibitionObject implements Serializable {
    private Rect offset = new Rect();
    private ArrayList<String> picUrls = new ArrayList<>();
    private int currentIndex;
    private int exhibitType;
    private ArrayList<Object> descriptions;
    private String deleteApi;
    private String key;

    public Rect getOffset() {
        return offset;
    }

    public ArrayList<String> getPicUrls() {
        return picUrls;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getExhibitType() {
        return exhibitType;
    }

    public ArrayList<Object> getDescriptions() {
        return descriptions;
    }

    public String getDeleteApi() {
        return deleteApi;
    }

    public String getKey() {
        return key;
    }
}
