/*
 * File utilities over two storage areas. getFile resolves relative names against the external
 * storage root, while exists and part of deleteDictationData use the app's private files
 * directory. copy deletes any existing target and then does a channel transfer, and renameTo is
 * copy followed by deleting the source. Failures surface as FileHelperException, or its not-found
 * subtype for a missing source.
 */
package fr.seltenex.vocalphone.helper;

import android.os.Environment;
import android.util.Log;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.exceptions.FileHelperException;
import fr.seltenex.vocalphone.exceptions.FileHelperFileNotFoundException;
import fr.seltenex.vocalphone.models.Dictee;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileHelper {
	public static void renameTo(String from, String to) throws FileHelperException{

		File file = getFile(from);

		if (!file.exists()) {
			Log.d("FileHelper","--->srcFile doesn't exist ");
			throw new FileHelperFileNotFoundException();
		}

		copy(from, to);

		// Reached only when copy returns without throwing; the result of delete is not checked.
		file.delete();
	}


	public static void copy(String fromFile, String toFile) throws FileHelperException {
		File dstFile = getFile(toFile);
		File srcFile = getFile(fromFile);

		Log.v("FileHelper","--->copy "+srcFile.getAbsolutePath()+" => "+dstFile.getAbsolutePath());

		if (!srcFile.exists()) {
			Log.d("FileHelper","--->srcFile doesn't exist "+srcFile.getAbsolutePath());
			throw new FileHelperFileNotFoundException();
		}

		if (dstFile.exists()) {
			dstFile.delete();
		}

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		FileChannel src = null;
		FileChannel dst = null;
		try {
			outputStream = new FileOutputStream(dstFile.getAbsolutePath());
			inputStream = new FileInputStream(srcFile.getAbsolutePath());

			src = inputStream.getChannel();
			dst = outputStream.getChannel();
			// Transfers the whole source length starting at offset 0; closing the streams in
			// finally also closes these channels.
			dst.transferFrom(src, 0, src.size());

		} catch (FileNotFoundException e) {
			LogHelper.exception(e);
			throw new FileHelperFileNotFoundException();
		} catch (IOException e) {
			LogHelper.exception(e);
			throw new FileHelperException();
		} finally {
			try {
				if (null != outputStream)
					outputStream.close();
				if (null != inputStream)
					inputStream.close();
			} catch (IOException e) {
				LogHelper.exception(e);
				throw new FileHelperException();
			}
		}
	}

	public static File getFile(String path) {
		// For example, "/data/a.wav" is used as is, while "123.wav" becomes 123.wav under the
		// external storage directory.
		if (path.startsWith("/")) {
			return new File(path);
		}
		return new File(Environment.getExternalStorageDirectory(),path);
	}

	/**
	 * For id 42, this removes 42.wav and 42.xml from the private files directory, and 42.wav and
	 * 42-i.wav from the external storage root; a null id does nothing.
	 */
	public static void deleteDictationData(Dictee dictee) {
		if (dictee.getId() != null) {
			File file = MyApplication.getAppContext().getFileStreamPath(dictee.getId().toString()+".wav");
			File file_xml = MyApplication.getAppContext().getFileStreamPath(dictee.getId().toString()+".xml");
			if (file.exists()) {
				file.delete();
			}
			if (file_xml.exists()) {
				file_xml.delete();
			}

			file = FileHelper.getFile(dictee.getId().toString() +".wav");
			if (file.exists()) {
				file.delete();
			}

			file = FileHelper.getFile(dictee.getId().toString() + "-i.wav");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		} else {
			Log.e("FileHelper","dictee doesn't exist "+file.getAbsolutePath());
		}
	}

	/**
	 * Checks only the private files directory, not the external storage paths that getFile
	 * resolves.
	 */
	public static boolean exists(String path) {
		return MyApplication.getAppContext().getFileStreamPath(path).exists();
	}
}
