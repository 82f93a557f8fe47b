package com.selvetix.group.corpfoundation.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Stream helpers. readBytes and readObjectFromSD are the two halves of one format: standard Java
 * object serialization, which CrashExceptionHandler uses for its crash files.
 */
public class IOUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The whole asset as UTF-8 text, line breaks kept. A missing or unreadable asset gives "".
     */
    public static String readStringFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return new String(readAll(in), UTF8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The object in Java serialization form. It must be Serializable (and so must its fields),
     * otherwise an IOException is thrown.
     */
    public static byte[] readBytes(Object object) throws IOException {
        if (!(object instanceof Serializable)) {
            throw new IOException("not serializable: " + object);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
            out.flush();
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * The object a file written from readBytes holds, or null when the file is missing, is not in
     * that format, or names a class this app does not have.
     */
    public static Object readObjectFromSD(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(readAll(new FileInputStream(file))));
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
