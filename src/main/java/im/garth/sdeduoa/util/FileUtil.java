package im.garth.sdeduoa.util;

import im.garth.sdeduoa.R;

import java.util.Locale;

public class FileUtil {

	/**
	 * The extension with its leading dot, in lower case, for example ".doc"; only the dot when the
	 * name has none, so that callers may drop the dot.
	 */
	public static String fileExt(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "." : name.substring(dot).toLowerCase(Locale.US);
	}

	/** The icon for an extension as fileExt gives it. */
	public static int getFileIconResource(String ext) {
		switch (ext) {
		case ".doc":
		case ".docx":
		case ".wps":
			return R.drawable.file_doc;
		case ".xls":
		case ".xlsx":
			return R.drawable.file_xls;
		case ".ppt":
		case ".pptx":
			return R.drawable.file_ppt;
		case ".pdf":
			return R.drawable.file_pdf;
		case ".jpg":
		case ".jpeg":
		case ".png":
		case ".gif":
		case ".bmp":
			return R.drawable.file_img;
		case ".zip":
		case ".rar":
		case ".7z":
			return R.drawable.file_zip;
		default:
			return R.drawable.file_other;
		}
	}
}
