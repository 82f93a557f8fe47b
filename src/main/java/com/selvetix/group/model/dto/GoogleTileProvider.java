/*
 * Supplies map tile URLs to the AMap 2D tile layer by filling a fixed URL template with a language
 * code and the tile's x, y and zoom, with tile size and language fixed at construction.
 */
package com.selvetix.group.model.dto;

import com.amap.api.maps2d.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class GoogleTileProvider extends UrlTileProvider {

    /**
     * The four placeholders are filled in order: language code, then x, y and zoom.
     */
    private static final String googleTileUrl = "http://mt2.google.cn/vt/lyrs=m@167000000&hl=%s&gl=cn&x=%d&y=%d&z=%d&s=Galil";

    private int width;
    private int height;

    public static final int LANG_CN = 0;
    public static final int LANG_EN = 1;
    private int language = 0;

    public GoogleTileProvider() {
        super(256, 256);
        this.width = 256;
        this.height = 256;
    }

    public GoogleTileProvider(int width, int height, int language) {
        super(width, height);
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public int getTileHeight() {
        return this.height;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            String lang = "zh-CN";
            // Any language value other than LANG_CN or LANG_EN keeps the zh-CN default.
            switch (language) {
                case LANG_CN:
                    lang = "zh-CN";
                    break;
                case LANG_EN:
                    lang = "en";
                    break;
            }
            return new URL(String.format(googleTileUrl,lang,x,y,zoom));
        } catch (MalformedURLException e) {
            // A malformed URL yields null instead of an exception.
            return null;
        }
    }

    @Override
    public int getTileWidth() {
        return this.width;
    }
}
