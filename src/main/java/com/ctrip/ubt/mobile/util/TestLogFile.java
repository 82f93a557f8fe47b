/*
 * Checks and writes external storage for a test log: it reports whether the card is mounted, gives
 * total and free space in KB, and writes a stream or a string into a file in a directory under the
 * storage root. Each write first calls createFile to make the directory, then opens a
 * FileOutputStream on the root plus dir plus fileName path. Write errors inside the try blocks are
 * logged, not rethrown.
 */
package com.ctrip.ubt.mobile.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestLogFile {
	private TestLogFile() {
	}

	/**
	 * Read chunk size in bytes when copying a stream; each loop pass moves at most this many
	 * bytes.
	 */
	private static int bufferd = 1024;

	/**
	 * <p/>
	 * 检查SD卡是否可用
	 * 
	 * @return 是否可用结果
	 */
	public static boolean isSdcardAvailable() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * <p/>
	 * 判断文件是否存在
	 * 
	 * @param pathname
	 * @return 是否存在
	 */
	public static boolean isFileExist(String pathname) {

		// Resolves pathname against the external storage root and is true for either a file or a
		// directory there.
		return new File(Environment.getExternalStorageDirectory() + File.separator + pathname).exists();

	}

	/**
	 * <p/>
	 * 创建文件夹
	 * 
	 * @param pathname
	 * @return 是否创建成功了
	 */
	public static boolean createFile(String pathname) {
		// An existing entry, file or directory, counts as success, so mkdirs is only tried for
		// missing paths.
		if (isFileExist(pathname)) {
			return true;
		}
		File destDir = new File(Environment.getExternalStorageDirectory() + File.separator + pathname);
		if (!destDir.mkdirs()) {
			return false;
		}
		return true;

	}

	/**
	 * <p/>
	 * 获取SDCARD总空间
	 * 
	 * @return 总空间大小
	 */
	public static long getSDAllSizeKB() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 获取单个数据块的大小（Byte）
		long blockSize = sf.getBlockSize();
		// 获取所有数据块数
		long allBlocks = sf.getBlockCount();

		// 返回SD卡大小
		return (allBlocks * blockSize) / 1024; // 单位KB
	}

	/**
	 * <p/>
	 * 获取sd卡可用空间
	 * 
	 * @return SD卡可用空间大小
	 */
	public static long getSDAvalibleSizeKB() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 获取单个数据块的大小（Byte）
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long availableBlocks = sf.getAvailableBlocks();

		// 返回SD卡空闲大小
		return (availableBlocks * blockSize) / 1024; // 单位KB
	}

	/**
	 * <p/>
	 * 获取链接的最后一部分
	 * 
	 * @param url
	 *            网络链接
	 * @return 链接最后一部分
	 */
	public static String getUrlLastString(String url) {
		String[] arrTemp = url.split("/");
		// String.split drops trailing empty pieces, so "a/b/c.png" gives "c.png" and "a/b/" gives
		// "b".
		return arrTemp[arrTemp.length - 1];
	}

	/**
	 * <p/>
	 * 写文件
	 * 
	 * @param dir
	 *            文件夹
	 * @param fileName
	 *            文件名
	 * @param input
	 *            写入的输入流
	 */
	public static File writeToSDCardFromInput(String dir, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {

			if (createFile(dir)) {
				file = new File(Environment.getExternalStorageDirectory() + File.separator + dir + File.separator + fileName);
				// Truncates any existing file of that name; the input stream is only read here,
				// never closed, so the caller still owns it.
				output = new FileOutputStream(file);
				int realSize = 0;

				byte[] buffer = new byte[bufferd];
				// read returns -1 at end of stream; only realSize bytes are written, because the
				// last chunk is usually shorter than the buffer.
				while ((realSize = input.read(buffer)) != -1) {
					output.write(buffer, 0, realSize);
				}
				output.flush();
			}

		} catch (Exception e) {
			Log.e("FileUtil", "" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * <p/>
	 * 写文件
	 * 
	 * @param fileName
	 *            文件名
	 * @param content
	 *            文本内容
	 * @param charset
	 *            文本内容字符集
	 * @param isAppend
	 *            是否追加
	 */
	public static File writeToSDCardFile(String dir, String fileName, String content, String charset, boolean isAppend) {
		File file = null;
		OutputStream output = null;
		try {

			if (createFile(dir)) {
				file = new File(Environment.getExternalStorageDirectory() + File.separator + dir + File.separator + fileName);
				output = new FileOutputStream(file, isAppend);
				// An empty charset means the platform default encoding; an unknown charset name
				// raises UnsupportedEncodingException, an IOException, which is logged below.
				if (charset.equals("")) {
					output.write(content.getBytes());
				} else {
					output.write(content.getBytes(charset));
				}
				output.flush();
			}

		} catch (IOException e) {
			Log.e("FileUtil", "writeToSDCardFile:" + e.getMessage());
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return file;
	}

	public static File writeToSDCardFile(String dir, String fileName, String content, boolean isAppend) {
		return writeToSDCardFile(dir, fileName, content, "", isAppend);
	}
}
