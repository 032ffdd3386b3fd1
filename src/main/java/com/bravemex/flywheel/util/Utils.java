package com.bravemex.flywheel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Small static helpers: list joining, stream copying and an info log line.
 */
public class Utils {
	public static void printInfo(String msg) {
		Logger.printLog(3, msg);
	}

	/**
	 * The inverse of split(sep): ["12", "40"] with "," gives "12,40".
	 */
	public static String join(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Copies until the end of in; neither stream is closed.
	 */
	public static void CopyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
