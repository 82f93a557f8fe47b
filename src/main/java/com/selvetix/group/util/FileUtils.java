package com.selvetix.group.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File types the page names ("pdf", "doc", ".xlsx", "report.pdf", "image", ...) and the MIME type
 * the system file picker is asked for.
 */
public class FileUtils {

    public static final String ANY_TYPE = "*/*";

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("csv", "text/csv");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("rar", "application/x-rar-compressed");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("image", "image/*");
        MIME_TYPES.put("audio", "audio/*");
        MIME_TYPES.put("video", "video/*");
        MIME_TYPES.put("text", "text/*");
    }

    /**
     * The lower-case type of a file name or bare extension: "Report.PDF" and ".pdf" give "pdf".
     * Empty input gives "".
     */
    public static String getFileType(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String type = name.trim();
        int dot = type.lastIndexOf('.');
        if (dot >= 0) {
            type = type.substring(dot + 1);
        }
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * The MIME type for a type from getFileType; an unknown or empty type gives ANY_TYPE so every
     * file can be picked.
     */
    public static String getIntentSpecificTypeByFileType(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            return ANY_TYPE;
        }
        String mime = MIME_TYPES.get(fileType);
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
        }
        return mime == null ? ANY_TYPE : mime;
    }
}
