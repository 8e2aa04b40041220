package com.bratero.shop.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bratero.shop.dao.connection.FZSSLHelper;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.utils.ui.FZImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class helps to manage image cache: it loads an image into an FZImage
 * in the background and keeps a copy of it in the cache folder.
 * 
 */
public class FZImageCache extends AsyncTask<Void, Void, Void> {
	/**
	 * Maps a source URL or path to its cache file path. It is static, so all tasks share it. It
	 * lives in memory only and is reset by clear().
	 */
	private static Map<String, String> cacheIndex;

	public static final String CACHE_FOLDER = "_cache_";

	private static final String LOG_TAG = FZImageCache.class.getSimpleName();

	private FZImage imageView;

	private String url;

	private Bitmap bitmap;

	public FZImageCache(FZImage imageView, String url) {
		this.imageView = imageView;
		this.url = url;
		this.bitmap = null;
	}

	/**
	 * Clear image cache
	 */
	public static void clear() {
		FZLogger.i(LOG_TAG, "Clearing image cache");
		// The index is reset before the files go, so no entry points at a deleted file.
		cacheIndex = new HashMap<String, String>();
		File cacheDir = new File(FZFileManager.getCacheFolderPath());

		deleteRecursive(cacheDir);
	}

	/**
	 * Recursively delete file.
	 * 
	 * Simulate rm -rf
	 * 
	 * @param fileOrDirectory
	 *            File or directory to delete
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Try to fetch the bitmap from the cache file or else from its source,
	 * and store it in the bitmap field (null if it can't be retrieved)
	 */
	private void loadBitmap() {
		// A cached file that no longer decodes leaves bitmap null, and the image is fetched again.
		if (this.isCached(this.url)) {
			this.bitmap = this.decodeBitmapFile(new File(cacheIndex.get(this.url)));
		}
		if (this.bitmap == null) {
			this.bitmap = this.fetchImage();
			// The entry is added even when the fetch failed. The check below removes it.
			this.putCacheEntry(this.getCachePath());
		}

		if (this.bitmap == null) {
			// A failed load leaves no entry, so the next request tries the source again.
			this.removeCacheEntry();
		}
	}
	/**
	 * Return cache path of the image 
	 * @return String
	 */
	private String getCachePath()
	{
		return FZFileManager.getCacheFolderPath() + FZFileManager.getFilename(this.url);
	}
	
	
	/**
	 * Checks if an image is cached
	 * 
	 * @param url
	 *            URL or path of the image
	 * @return boolean
	 */
	private boolean isCached(String url) {
		if (cacheIndex != null) {
			return cacheIndex.containsKey(url);
		}
		return false;
	}

	/**
	 * Return bitmap from file
	 * 
	 * @param file
	 * @return Bitmap
	 */
	private Bitmap decodeBitmapFile(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Return image from cache
	 * 
	 * @param url
	 *            url or path
	 * @return File
	 */
	public static File getImageFromCache(String url) {
		return cacheIndex != null && cacheIndex.containsKey(url) ? new File(cacheIndex.get(url)) : null;
	}

	/**
	 * Fetch the image from its URL or path and save it in the cache folder
	 * 
	 * @return Bitmap 
	 */
	@SuppressLint("DefaultLocale")
	private Bitmap fetchImage() {
		// Create the folder if not exists
		File cacheDir = new File(FZFileManager.getCacheFolderPath());

		// Creating the cache directories
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		Bitmap fetchedBmp;

		if (this.url.toLowerCase().startsWith("http")) {
			fetchedBmp = this.downloadBitmap(this.url);
			this.saveBitmap(fetchedBmp, this.getCachePath());
		} else {
			File file = new File(this.url);
			fetchedBmp = this.decodeBitmapFile(file);
			this.saveBitmap(fetchedBmp, this.getCachePath());
		}

		return fetchedBmp;
	}
	
	private void putCacheEntry(String cachePath)
	{
		if (cacheIndex == null) {
			cacheIndex = new HashMap<String, String>();
		}
		cacheIndex.put(this.url, cachePath);
	}
	
	/**
	 * Remove cache entry
	 */
	private void removeCacheEntry()
	{
		if (cacheIndex != null && cacheIndex.containsKey(this.url)) cacheIndex.remove(this.url);
	}

	@Override
	protected Void doInBackground(Void... params) {
		FZLogger.d(LOG_TAG, "Retrieving image: " + this.url);
		this.loadBitmap();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.imageView != null) {
			// A null bitmap clears the view's image.
			this.imageView.setImageBitmap(this.bitmap);
		}
	}

	private boolean saveBitmap(Bitmap b, String strFilePath) {
		try {
			new File(strFilePath).createNewFile();
			FileOutputStream fos = new FileOutputStream(strFilePath);
			try {
				// A null bitmap throws here. The catch turns that into false.
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Download a bitmap and return it
	 * 
	 * @param url
	 * @return Bitmap
	 */
	@SuppressLint("DefaultLocale")
	private Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection httpConn = new FZSSLHelper().getSimpleHttpURLConnection(url);
			// Follow the redirection
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				return downloadBitmap(httpConn.getHeaderField("location"));
			} else {
				// Decoding goes through SkipFullyInputStream so that a skip() request is fully
				// honoured.
				try (InputStream in = httpConn.getInputStream()) {
					return BitmapFactory.decodeStream(new SkipFullyInputStream(in));
				} finally {
					httpConn.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * skip() keeps going until n bytes are passed or EOF is reached, instead of stopping at the
	 * first short skip.
	 */
	static class SkipFullyInputStream extends FilterInputStream {
		public SkipFullyInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// The wrapped stream may skip 0 bytes before EOF. Reading one byte tells a stall
				// apart from the end.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						// EOF is reached
						break;
					} else {
						// byte was read - count it as skipped and continue
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
