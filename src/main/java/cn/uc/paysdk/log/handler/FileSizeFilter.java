/*
 * Matches a path whose file is strictly larger than maxSize bytes. A missing file has length 0, so
 * it never matches a non-negative limit.
 */
package cn.uc.paysdk.log.handler;

import java.io.File;

/**
 * 它依据文件大小来判断是否已经超过指定阈值
 */
public class FileSizeFilter implements LogFilter {

	private final long maxSize;

	public FileSizeFilter(long maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean matches(String fileName) {
	    File file = new File(fileName);
		return file.length() > maxSize;
	}
}
