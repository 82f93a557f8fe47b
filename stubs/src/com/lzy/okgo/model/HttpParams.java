/*
 * Stand-in for OkGo's com.lzy.okgo.model.HttpParams (OkGo is not served by any registry): the
 * text and file parameters of a request, in insertion order. put(..., isReplace) replaces the
 * key's earlier values unless isReplace is given as false, which adds another value.
 */
package com.lzy.okgo.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;

public class HttpParams {

    public final LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();
    public final LinkedHashMap<String, List<FileWrapper>> fileParamsMap = new LinkedHashMap<>();

    public HttpParams() {
    }

    public void put(String key, String value, boolean... isReplace) {
        if (key == null || value == null) {
            return;
        }
        List<String> values = urlParamsMap.get(key);
        if (values == null || replaces(isReplace)) {
            values = new ArrayList<>();
            urlParamsMap.put(key, values);
        }
        values.add(value);
    }

    public void put(String key, int value, boolean... isReplace) {
        put(key, String.valueOf(value), isReplace);
    }

    public void put(String key, File file) {
        if (key == null || file == null) {
            return;
        }
        putFileWrappers(key, java.util.Collections.singletonList(
                new FileWrapper(file, file.getName(), guessMediaType(file.getName()))), true);
    }

    public void putFileWrappers(String key, List<FileWrapper> wrappers, boolean replace) {
        if (key == null || wrappers == null) {
            return;
        }
        List<FileWrapper> files = fileParamsMap.get(key);
        if (files == null || replace) {
            files = new ArrayList<>();
            fileParamsMap.put(key, files);
        }
        files.addAll(wrappers);
    }

    private static boolean replaces(boolean... isReplace) {
        return isReplace == null || isReplace.length == 0 || isReplace[0];
    }

    static MediaType guessMediaType(String fileName) {
        String type = fileName == null ? null : java.net.URLConnection.guessContentTypeFromName(fileName);
        return MediaType.parse(type == null ? "application/octet-stream" : type);
    }

    public static class FileWrapper {
        public File file;
        public String fileName;
        public MediaType contentType;
        public long fileSize;

        public FileWrapper(File file, String fileName, MediaType contentType) {
            this.file = file;
            this.fileName = fileName;
            this.contentType = contentType;
            this.fileSize = file == null ? 0 : file.length();
        }
    }
}
