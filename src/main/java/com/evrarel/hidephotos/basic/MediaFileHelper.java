/*
 * Static helpers shared across the app, grouped around hiding and restoring media files.
 * encodeFileName and decodeNameParts are a pair: the first turns a file's last path segment and
 * MIME type into a Base64 name with a random marker, and the second strips the marker and recovers
 * both. splitIntoChunks and joinChunks are a second pair, cutting a string into 100-character
 * values under keys "json-0", "json-1", … and joining them back in index order. File copying goes
 * through copyFile or copyFileWithMd5, which hashes while copying and reports progress to a
 * listener; moveFile falls back to copyFile. The public static flags and the activities list hold
 * app-wide state that markExiting and finishAllActivities change.
 */
package com.evrarel.hidephotos.basic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.evrarel.frame.util.Util;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.listener.StreamProgressListener;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileHelper extends Util{

	/**
	 * App-wide lifecycle flags shared by every caller; markExiting is the only method here that
	 * changes them, setting exiting true and running false together.
	 */
	public static boolean freshLaunch = true;
	public static boolean exiting = false;
	public static boolean resetOnNextStart = true;
	public static boolean running = true;
	public static int startedCount = 0;

	/**
	 * finishAllActivities finishes the entries here but never removes them from the list.
	 */
	public static final ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Two-digit year, month, day, hour, minute and second joined by hyphens; the bean factories
	 * use it for display names, so two beans made in the same second get the same name.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yy-MM-dd-HH-mm-ss");

	/**
	 * 只解码图片边界，获取图片尺寸信息
	 */
	public static BitmapFactory.Options decodeBounds(File file) {
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills the size and
		// MIME fields of the returned options.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), option);
		return option;
	}

	/**
	 * 获取唯一的文件
	 */
	public static File uniqueFile(String path, int n) {
		// Trace with "/a/b.jpg" and n = 0, when it exists: n becomes 1 and the new path is
		// "/a/b(1).jpg". If that exists too, the name ends with "(1)", so the suffix is stripped,
		// n becomes 2, and "/a/b(2).jpg" is tried. The split is at the first dot, so "x.tar.gz"
		// keeps ".tar.gz" as its type.
		File file = new File(path);
		if (file.exists()) {
			n = n + 1;
			String parent = file.getParentFile().getAbsolutePath();
			String fileName = file.getName();
			String fileType = "";
			String imgNum = "(" + n + ")";
			if (fileName.contains(".")) {
				fileName = file.getName().substring(0,
						file.getName().indexOf("."));
				fileType = file.getName().substring(
						file.getName().indexOf("."));
			}
			if (fileName.endsWith(imgNum)) {
				fileName = fileName.substring(0,
						file.getName().lastIndexOf(imgNum));
				n = n + 1;
				imgNum = "(" + n + ")";
			}
			path = parent + File.separator + fileName + imgNum + fileType;

			// The next call is given one less than the number the new path carries, as the first
			// call is given 0 for a name without one, so it finds and replaces that number.
			file = uniqueFile(path, n - 1);
		}
		return file;
	}

	/**
	 * 播放时间转为字符串
	 */
	public static String formatDuration(int duration) {

		// Input is in milliseconds. For 3725000: seconds 3725, minutes 62, hours 1, giving
		// "01:02:05". Below one hour only "MM:SS" is returned. Each part is zero-padded to two
		// digits.
		int second = duration / 1000;
		String hour = null;
		String min = "00";
		String sec = "00";
		if (second % 60 > 9) {
			sec = "" + second % 60;
		} else {
			sec = "0" + second % 60;
		}
		int minInt = 0;
		if (second > 59) {
			minInt = second / 60;
			if (minInt % 60 > 9) {
				min = "" + minInt % 60;
			} else {
				min = "0" + minInt % 60;
			}
		}

		// The hour part is only built once minutes reach 60, and it wraps at 60 hours because of
		// the % 60.
		if (minInt > 59) {
			if (minInt / 60 % 60 > 9) {
				hour = "" + minInt / 60 % 60;
			} else {
				hour = "0" + minInt / 60 % 60;
			}
		}

		StringBuffer sb = new StringBuffer(16);
		if (hour != null) {
			sb.append(hour + ":");
		}
		sb.append(min + ":").append(sec);
		return sb.toString();
	}

	/**
	 * 文件大小转为字符串
	 */
	public static String formatFileSize(long fileSize) {
		// Below 1 MiB the KB value is truncated, so 1500 bytes gives "1 KB". Larger values divide
		// in whole units first, then round to two decimals: 1572864 bytes becomes 1536 KB, then
		// 1.5, then "1.5 MB". Float printing drops trailing zeros.
		if (fileSize < 1024 * 1024) {
			return fileSize / 1024 + " KB";
		} else if (fileSize < 1024 * 1024 * 1024) {

			float size = fileSize / 1024 / 1024f;
			size = Math.round(size * 100) / 100f;
			return size + " MB";
		} else {
			float size = fileSize / 1024 / 1024 / 1024f;
			size = Math.round(size * 100) / 100f;
			return size + " GB";
		}
	}

	/**
	 * 解析Timestamp
	 */
	public static String formatLastTime(Context context, long lastTime) {

		String lastTimeDesc = "";
		// A negative timestamp means the item was never used. Otherwise the elapsed time picks the
		// bucket, using strict comparisons: exactly 60 minutes falls into the minutes branch and
		// prints 60.
		if (lastTime < 0) {
			lastTimeDesc = context.getString(R.string.last_time_never);
		} else {
			long currTime = System.currentTimeMillis();
			if (currTime - lastTime > 24 * 60 * 60 * 1000) {
				lastTimeDesc = context.getString(R.string.last_time_one_day_ago);
			} else if (currTime - lastTime > 60 * 60 * 1000) {
				// The hour count is truncated, so 90 minutes prints 1.
				lastTimeDesc = String.format(
						context.getString(R.string.last_time_hours_ago), ""
								+ (int) ((currTime - lastTime) / (60 * 60 * 1000)));
			} else if (currTime - lastTime > 60 * 1000) {
				lastTimeDesc = String.format(
						context.getString(R.string.last_time_minutes_ago), ""
								+ (int) ((currTime - lastTime) / (60 * 1000)));
			} else {
				lastTimeDesc = context.getString(R.string.last_time_just_now);
			}
		}

		return lastTimeDesc;
	}

	/**
	 * 复制File，返回MD5
	 */
	public static String copyFileWithMd5(File fromFile, File toFile,
			StreamProgressListener listener) {

		String md5 = null;
		// When the source is missing, it returns null and never calls the listener.
		if (fromFile.exists()) {
			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			}
			MessageDigest messageDigest = null;
			FileInputStream fs = null;
			FileOutputStream os = null;
			boolean isComplete = false;
			try {
								messageDigest = MessageDigest
										.getInstance("MD5");
								fs = new FileInputStream(fromFile);
								os = new FileOutputStream(toFile);
								byte[] buffer = new byte[1024 * 1024];
								int bytesRead = 0;
								// Each 1 MiB chunk feeds the digest and the output with the same
								// bytes, and onRunning gets that chunk's byte count, not a running
								// total.
								while ((bytesRead = fs.read(buffer)) != -1) {
									messageDigest.update(buffer, 0, bytesRead);
									os.write(buffer, 0, bytesRead);
									if (listener != null) {
										listener.onRunning(fromFile, bytesRead);
									}
								}
								os.flush();
								isComplete = true;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								closeQuietly(fs);
								closeQuietly(os);
							}

					if (isComplete) {
						// The digest is read as a positive number and printed in hex, so leading
						// zero nibbles are dropped and the string can be shorter than 32
						// characters.
						BigInteger hashInt = new BigInteger(1,
                                messageDigest.digest());
						md5 = hashInt.toString(16);
					}

					if (listener != null) {
						listener.onFinish(fromFile, md5, isComplete);
					}

		}
		return md5;
	}
	/**
	 * 获取File绝对路径
	 */
	public static String resolveExternalPath(String path) {
		File dir = Environment.getExternalStorageDirectory();
		String fullPath = null;
		// "/" maps to the storage root itself, "/DCIM" and "DCIM" both map to root + "/DCIM";
		// toRelativePath reverses this.
		if (path.equals(File.separator)) {
			fullPath = dir.getAbsolutePath();
		} else if (path.startsWith(File.separator)) {
			fullPath = dir.getAbsolutePath() + path;
		} else {
			fullPath = dir.getAbsolutePath() + File.separator + path;
		}
		return fullPath;
	}

	/**
	 * 对文件名编码
	 */
	public static String encodeFileName(String path, String mimeType) {

		// URL_SAFE output without NO_WRAP ends in a line break, which removeWhitespace strips
		// from the new name below, before the folder goes in front, so the folder keeps its
		// spaces. Before encoding, the last path segment and the MIME type are joined by "#tyujnb#",
		// the separator decodeNameParts splits on.
		String newName = Base64.encodeToString(
				(path.substring(path.lastIndexOf(File.separator) + 1)
						+ "#tyujnb#" + mimeType).getBytes(), Base64.URL_SAFE);
		// The marker goes at a random index in [0, length), which insertAt maps to prepend, append
		// or a split. It comes out again in decodeNameParts before Base64 decoding. URL_SAFE uses
		// '-' and '_', so the encoded part never contains a path separator.
		newName = insertAt(newName, "#qazwsxedcrfv#", new Random(System.currentTimeMillis())
				.nextInt(newName.length()));

		newName = removeWhitespace(newName);

		newName = concat(path.substring(0, path.lastIndexOf(File.separator) + 1), newName);
		// If the encoded name already exists, it encodes again with a fresh random marker position
		// until the path is free.
		if (new File(newName).exists()) {
			newName = encodeFileName(path, mimeType);
		}
		return newName;
	}

	/**
	 * 在String指定位置插入字符串
	 */
	public static String insertAt(String src, String subStr, int position) {

		// Any position below 1 prepends. Any position from length - 1 upward appends, so the last
		// index appends rather than splitting before the final character. Example: "abcd" with
		// position 2 gives "ab" + subStr + "cd".
		if (position < 1) {
			return concat(subStr, src);
		}
		if (position >= src.length() - 1) {
			return concat(src, subStr);
		}
		String section1 = src.substring(0, position);
		String section2 = src.substring(position, src.length());
		return concat(section1, subStr, section2);
	}

	public static String joinChunks(Map<CustomPropertyKey, String> chunks) {
		StringBuffer sb = new StringBuffer(512);
		// Keys are rebuilt as "json-0" up to "json-(size-1)" with private visibility, matching
		// what splitIntoChunks produces. A missing key makes StringBuffer append the text "null".
		for (int i = 0; i < chunks.size(); i++) {
			sb.append(chunks.get(new CustomPropertyKey("json-" + i,
                    CustomPropertyKey.PRIVATE)));
		}
		return sb.toString();
	}

	public static void finishAllActivities() {
		Iterator<Activity> iterator = activities.iterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			// Null entries and activities already finishing are skipped.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭流
	 */
	public static void closeQuietly(Closeable closeable) {
		// A null argument is ignored and any IOException from close is swallowed, so finally
		// blocks can call this on streams that were never opened.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * 移动文件，重命名失败时复制
	 */
	public static void moveFile(File src, File dst) {
		// Does nothing when the source is missing or the destination already exists. If renameTo
		// fails, the data is copied instead and the source file is kept.
		if (!src.exists()) {
			return;
		}

		if (dst.exists()) {
			return;
		}

		if (!src.renameTo(dst)) {
			copyFile(src, dst);
		}
	}

	/**
	 * 判断屏幕坐标是否在View内
	 */
	public static boolean isPointInView(View view, int x, int y) {
		// getDrawingRect gives the view's own coordinates (0, 0, width, height when not scrolled);
		// left and top are then replaced by the screen position and right and bottom shifted by
		// it. Example: a 50×40 view at screen (100, 200) gives (100, 200, 150, 240). contains
		// includes the left and top edges and excludes the right and bottom edges.
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		rect.left = location[0];
		rect.top = location[1];
		rect.right += location[0];
		rect.bottom += location[1];
		return rect.contains(x, y);
	}


	/**
	 * 转为String类型
	 */
	public static String toSqlValue(Object obj) {
		// Only String values are wrapped in double quotes, so 5 gives 5 and abc gives "abc". Any
		// quotes inside the string are left as they are.
		String result = obj.toString();
		if (obj instanceof String) {
			result = "\"" + obj.toString() + "\"";
		}
		return result;
	}

	/**
	 * 获取外部目录相对路径
	 */
	public static String toRelativePath(String path) {
		// The storage root becomes "/", and paths under it lose the root prefix. Any other path
		// comes back unchanged.
		File dir = Environment.getExternalStorageDirectory();
		if (path.equals(dir.getAbsolutePath())) {
			path = File.separator;
		} else if (path.startsWith(dir.getAbsolutePath())) {
			path = path.substring(dir.getAbsolutePath().length());
		}
		return path;
	}

	public static void markExiting() {
		exiting = true;
		running = false;
	}
	/**
	 * 复制文件
	 */
	public static void copyFile(File fromFile, File toFile) {

		// A missing source makes this a no-op. Streams are closed in finally before the
		// RuntimeException, which carries only the message, reaches the caller.
		if (fromFile.exists()) {
			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			}
			FileInputStream is = null;
			FileOutputStream os = null;
			try {
								is = new FileInputStream(fromFile);
								os = new FileOutputStream(toFile);
								byte[] buffer = new byte[1024 * 1024];
								int bytesRead = 0;
								while ((bytesRead = is.read(buffer)) != -1) {
									os.write(buffer, 0, bytesRead);
								}
								os.flush();

							} catch (Exception e) {
								e.printStackTrace();
								throw new RuntimeException(e.getMessage());
							} finally {
								closeQuietly(is);
								closeQuietly(os);
							}

		}
	}

	/**
	 * 截取文件名称
	 */
	public static String truncateFileName(String path) {

		// Names of 110 characters or more are cut to exactly 100, keeping the text after the last
		// dot. A 116-character base plus ".jpg" becomes its first 96 characters plus ".jpg". Names
		// of 100 to 109 characters pass unchanged.
		String name = path.substring(path.lastIndexOf(File.separator) + 1);
		if (name.length() >= 110) {
			String parentDir = path.substring(0,
					path.lastIndexOf(File.separator) + 1);
			String newName = null;
			if (name.contains(".")) {
				String fileName = name.substring(0, name.lastIndexOf("."));
				String fileType = name.substring(name.lastIndexOf("."));
				newName = fileName.substring(0, 100 - fileType.length())
						+ fileType;
			} else {
				newName = name.substring(0, 100);
			}
			path = parentDir + newName;
		}
		return path;
	}

	/**
	 * 判断SDCard是否可用
	 */
	public static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only storage is reported as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取SDCard空暇大小
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableStorage() {

		// Returns -1 when storage isn't mounted. Both factors are longs, so the product of blocks
		// and block size is computed without int overflow.
		long availableStorage = -1;
		if (isExternalStorageMounted()) {
			File extFile = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(extFile.getPath());
			long blocSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			availableStorage = availCount * blocSize;
		}
		return availableStorage;
	}

	/**
	 * 得到一个图形实例
	 */
	public static MediaBean createImageBean(Context context) {
		// Only builds the bean under the external Pictures folder; no file is created. The time
		// fields come from separate clock reads and can differ by a millisecond.
		String suffix = ".jpg";
		String mime = "image/jpeg";
		String type = Environment.DIRECTORY_PICTURES;
		String displayName = dateFormat.format(new Date(System.currentTimeMillis()))
				+ suffix;
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ type
				+ File.separator
				+ displayName;

		MediaBean bean = new MediaBean();
		bean.data = path;
		bean.displayName = displayName;
		bean.mimeType = mime;
		bean.title = displayName;
		bean.dateAdded = System.currentTimeMillis();
		bean.dateModified = System.currentTimeMillis();
		bean.dateTaken = System.currentTimeMillis();
		bean.hideTime = System.currentTimeMillis();
		bean.bucketPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + type;
		bean.bucketDisplayName = type;
		bean.mediaBeanType = MediaBean.MediaBeanType.image;
		bean.showType = MediaBean.ShowType.visible;
		return bean;
	}

	public static String tempPath(String path) {
		return path + ".temp";
	}

	/**
	 * 得到视频类型,后缀/类型/地址/
	 */
	public static MediaBean createVideoBean(Context context) {
		// Same as createImageBean but under the Movies folder with an .mp4 name and the video
		// type.
		String suffix = ".mp4";
		String mime = "video/mp4";
		String type = Environment.DIRECTORY_MOVIES;
		String displayName = dateFormat.format(new Date(System.currentTimeMillis()))
				+ suffix;
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ type
				+ File.separator
				+ displayName;

		MediaBean bean = new MediaBean();
		bean.data = path;
		bean.displayName = displayName;
		bean.mimeType = mime;
		bean.title = displayName;
		bean.dateAdded = System.currentTimeMillis();
		bean.dateModified = System.currentTimeMillis();
		bean.dateTaken = System.currentTimeMillis();
		bean.hideTime = System.currentTimeMillis();
		bean.bucketPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + type;
		bean.bucketDisplayName = type;
		bean.mediaBeanType = MediaBean.MediaBeanType.video;
		bean.showType = MediaBean.ShowType.visible;
		return bean;
	}

	/**
	 * 得到内部文件地址
	 */
	public static String getInternalFilePath(Context context, String fileName) {
		// Returns null for a null or empty name; otherwise the result sits in the app's private
		// files directory.
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		return context.getFilesDir().getAbsolutePath() + File.separator
				+ fileName;
	}

	/**
	 * 返回无空格的String
	 */
	public static String removeWhitespace(String str) {
		if (str != null) {
			// The "\\s*" alternative already matches every whitespace character, so all whitespace
			// is removed. A null input returns "" rather than null.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			return m.replaceAll("");
		}
		return "";
	}

	/**
	 * 对文件名Base64解码
	 */
	public static String[] decodeNameParts(String path) {

		byte[] decodedBytes = null;

		// Only the last segment is decoded; the directory part is put back unchanged, so the first
		// element keeps the full parent path.
		String filename = path.substring(path.lastIndexOf(File.separator) + 1)
				.replace("#qazwsxedcrfv#", "");

		decodedBytes = Base64.decode(filename, Base64.URL_SAFE);
		filename = new String(decodedBytes);

		filename = concat(path.substring(0, path.lastIndexOf(File.separator) + 1), filename);

		// Element 0 is the parent directory plus the encoded segment's original text; element 1 is
		// the MIME type passed to encodeFileName.
		return filename.split("#tyujnb#");
	}

	/**
	 * 将String转为Map<CustomPropertyKey, String>
	 */
	public static Map<CustomPropertyKey, String> splitIntoChunks(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		Map<CustomPropertyKey, String> result = new HashMap<CustomPropertyKey, String>();
		// The chunk count is rounded up: 250 characters give 3 chunks, [0,100), [100,200) and
		// [200,250), under keys "json-0" to "json-2". A null or empty string returns null instead
		// of an empty map.
		int chunkCount = json.length() / 100;
		if (json.length() % 100 > 0) {
			chunkCount++;
		}
		int start, end;
		for (int i = 0; i < chunkCount; i++) {
			start = i * 100;
			end = (i + 1) * 100;
			if (end > json.length()) {
				end = json.length();
			}
			result.put(new CustomPropertyKey("json-" + i,
                    CustomPropertyKey.PRIVATE), json.substring(start, end));
		}
		return result;
	}
}
