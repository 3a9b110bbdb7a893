// Stand-in for the Confluence host API (com.atlassian.xwork.FileUploadUtils): the upload of the current request, set by the host start.
package com.atlassian.xwork;

import java.io.File;

public class FileUploadUtils {
	private static final ThreadLocal<UploadedFile> CURRENT = new ThreadLocal<>();

	public static void setSingleUploadedFile(UploadedFile file) {
		CURRENT.set(file);
	}

	public static UploadedFile getSingleUploadedFile() {
		return CURRENT.get();
	}

	public static class UploadedFile {
		private final File file;
		private final String fileName;
		private final String contentType;

		public UploadedFile(File file, String fileName, String contentType) {
			this.file = file;
			this.fileName = fileName;
			this.contentType = contentType;
		}

		public File getFile() {
			return file;
		}

		public String getFileName() {
			return fileName;
		}

		public String getContentType() {
			return contentType;
		}
	}
}
