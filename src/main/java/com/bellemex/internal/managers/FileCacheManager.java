package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.exception.NetworkException;
import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FileCacheManager Class is a FileCacheManager for media content. This Class handles the video and audio file caches in the media cache directory. At most 3 ads are kept; when the
 * list is full the oldest ad and its files are removed.
 * Each file is named by the hash of its URL.
 */

public class FileCacheManager {

	/**
	 * default cached file directory time period
	 */
	private static final int DEFAULT_CACHE_CLEAR_TIME = 1000 * 60 * 30;
	/**
	 * maximum cache size for total ad/videos
	 */
	private static final int DEFAULT_CACHE_SIZE = 3;
	/**
	 * Counts the attempts for the file being cached. It goes back to 0 when the file is cached or
	 * a NetworkException is thrown, so each file gets the whole retry budget.
	 */
	private int downloadTryCount;
	/**
	 * cached file directory path
	 */
	private File mediaCachedDirectory;
	/**
	 * Checked before each video or audio file starts. A download already running still completes.
	 */
	private boolean stopIndicator = false;
	/**
	 * store cache informations
	 */

	private CopyOnWriteArrayList<AdObject> fileCache = new CopyOnWriteArrayList<AdObject>();
	private int maxSize = DEFAULT_CACHE_SIZE;
	private Context context;
	private HttpManager httpManager;
	private String userAgent;

	/**
	 * public constructor. Checks the application has sufficient storage access permission, removes old cached content
	 * 
	 * @param context
	 *            calling activity context
	 */
	public FileCacheManager(Context context) {
		this.context = context;
		httpManager = new HttpManager();
		userAgent = DeviceInfo.getDeviceInfo(context).getDeviceUserAgent();

		// The directory is stored even when storage is not accessible, because later deletes and
		// downloads resolve files against it.
		mediaCachedDirectory = IOUtils.getMediaCacheDir(this.context);
		// if the user has granted permissions for external storage of ads
		if (IOUtils.isLocalStorageAccessible(this.context)) {
			// Removes files last modified more than 30 minutes ago (1000 * 60 * 30 = 1,800,000
			// ms).
			sanitizeCacheDirectory();
		}
		downloadTryCount = 0;
	}

	/**
	 * Checks an ad is whether cached
	 * 
	 * @param adInfo
	 *            the ad to be checked
	 * @return If the ad is cached it will return true else false
	 */
	public boolean isCached(AdInfo adInfo) {

		boolean isAdCached = false;
		for (AdObject adObj : fileCache) {
			// Ad ids are matched without regard to case.
			if (adObj.adId.equalsIgnoreCase(adInfo.getAdId())) {
				isAdCached = true;
				break;
			}
		}
		return isAdCached;
	}

	/**
	 * Inserts ad to cache. Creates a new AdObject and inserts into the cache. If the cache is full, delete the oldest ad from the list and inserts the new one.
	 * 
	 * @param adInfo
	 *            the ad to be persisted into cache
	 * @return true if the operation suceceds
	 */
	public boolean insert(AdInfo adInfo) {
		// The entry at index 0 is the oldest, because add appends at the end. Exactly one entry is
		// evicted, which keeps the size at most maxSize. Duplicate ids are not rejected.
		if (isFull()) {
			removeAd(fileCache.get(0));
		}
		AdObject adObj = new AdObject(adInfo.getAdId());
		fileCache.add(adObj);
		return true;
	}

	/**
	 * check the cache full or not
	 * 
	 * @return isFull returns true if the cache is full
	 */
	public boolean isFull() {
		// Uses == rather than >=. This holds only because insert evicts before every add, so the
		// size never passes maxSize.
		return fileCache.size() == maxSize;
	}

	/**
	 * Clear the cache
	 */
	public void clearFileCache() {
		// The CopyOnWriteArrayList iterator walks a snapshot, so removeAd may remove entries
		// during the loop.
		for (AdObject cacheObj : fileCache) {
			removeAd(cacheObj);
		}
	}

	/**
	 * Stop downloading media file
	 * 
	 * @param stopIndicator
	 *            stopIndicator
	 */
	public void setStopIndicator(boolean stopIndicator) {
		this.stopIndicator = stopIndicator;

	}

	/**
	 * Returns AdObject of an ad which has given id.
	 * 
	 * @param adId
	 *            the identifier of the ad
	 * @return The matching AdObject of an inserted ad
	 */
	private AdObject getAdObject(String adId) {

		AdObject resultObject = null;
		for (AdObject object : fileCache) {
			if (object.adId.equalsIgnoreCase(adId)) {
				resultObject = object;
				break;
			}
		}
		return resultObject;
	}

	/**
	 * Download the ad by going through the ContentObject of an AdInfo/
	 * 
	 * @param adInfo
	 *            ad contents and related properties.
	 * @throws NetworkException
	 */
	public void downloadMediaFiles(AdInfo adInfo) throws NetworkException {

		// Null unless insert was called for this ad first; in that case nothing is downloaded.
		AdObject adObject = getAdObject(adInfo.getAdId());

		AdContentObject contentObject = adInfo.getContentObject();
		String url;
		if ((contentObject != null) && (adObject != null)) {
			if (contentObject.hasVideo()) {
				List<VideoObject> videos = contentObject.getVideos();
				for (VideoObject video : videos) {
					if (!stopIndicator) {
						url = video.getSrc();
						if (url.length() != 0) {
							// The decorator is added before the download, so downloadAndCache can
							// find it by hashed URL and mark it cached.
							adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
							downloadAndCache(url, adObject);
						}
					}
				}
			}
			if (contentObject.hasAudio()) {
				List<AudioObject> audios = contentObject.getAudios();
				for (AudioObject audio : audios) {
					if (!stopIndicator) {
						url = audio.getSrc();
						if (url.length() != 0) {
							adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
							downloadAndCache(url, adObject);
						}
					}

				}
			}
		}
	}

	/**
	 * Release the ad and its all files.
	 * 
	 * @param adObject
	 *            the AdObject to be removed.
	 */
	private void removeAd(AdObject adObject) {

		// A failed delete is ignored; the ad is still removed from the list below.
		for (FileDecorator decorator : adObject.getContentFiles()) {
			try {
				File targetFile = new File(mediaCachedDirectory, decorator.fileUrl);
				targetFile.delete();
			}
			catch (Exception ex) {

			}
		}
		// remove matches through AdObject.equals, which compares only the creation time in
		// milliseconds.
		this.fileCache.remove(adObject);
	}

	/**
	 * Inserts files into the cache. if the file exists it is marked as cached, otherwise it will be downloaded and stored under the hash of its URL.
	 * 
	 * @param adObj
	 *            related ad object
	 * @param url
	 *            url which identifies the file.
	 * @return true if the file was cached on the first attempt, false if a retry was made
	 * @throws NetworkException
	 */
	private boolean downloadAndCache(String url, AdObject adObj) throws NetworkException {
		FileOutputStream stream = null;
		File toFile = new File(mediaCachedDirectory, IOUtils.getHashedUrl(url));
		try {
			// Incremented before the existence check, so cache hits also count as attempts.
			downloadTryCount++;

			// Files are named by URL hash, so an existing file from any ad is reused without a
			// request.
			if (toFile.exists()) {
				adObj.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
				downloadTryCount = 0;
				return true;
			}
			byte[] response = httpManager.getResponseFromHttpRequest(url, userAgent);
			stream = new FileOutputStream(toFile);
			stream.write(response);
			adObj.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
			downloadTryCount = 0;
			return true;
		}
		catch (Exception ex) {
			// A file this call began to write is removed, so the retry does not take it for a
			// cached one.
			if (stream != null) {
				toFile.delete();
			}
			sanitizeCacheDirectory();
			// Starting from 0, attempts 1 and 2 retry and attempt 3 throws. A NetworkException
			// from the nested call leaves this catch block and reaches the caller.
			if (downloadTryCount > 2) {
				downloadTryCount = 0;
				throw new NetworkException(ex.getMessage());
			}
			else {
				// the outcome of the retry is not passed on
				downloadAndCache(url, adObj);
				// False whenever a retry was made, even if that retry succeeded.
				return false;
			}
		}
		finally {
			// Runs on the early return, on success and on throw, so the stream is never left open
			// here.
			closeSilently(stream);
		}
	}

	private static void closeSilently(Closeable x) {
		if (x != null) {
			try {
				x.close();
			}
			catch (IOException ignore) {
			}
		}
	}

	/**
	 * remove files from temporary directory.
	 * 
	 */
	private void sanitizeCacheDirectory() {

		if (mediaCachedDirectory != null) {
			File[] fileGroup = mediaCachedDirectory.listFiles();
			// Null when the directory is missing or cannot be read.
			if (fileGroup != null) {
				for (final File file : fileGroup) {
					if ((System.currentTimeMillis() - file.lastModified()) > DEFAULT_CACHE_CLEAR_TIME) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * One cache entry per ad, holding the files that ad downloaded. Ordering and equality use only
	 * the creation time.
	 */
	private class AdObject implements Comparable<AdObject> {

		private final long timeStamp;
		private final String adId;
		private boolean isCached;
		private List<FileDecorator> contentFiles;

		public List<FileDecorator> getContentFiles() {
			return contentFiles;
		}

		public void setContentFiles(List<FileDecorator> contentFiles) {
			this.contentFiles = contentFiles;
		}

		public boolean isCached() {
			return isCached;
		}

		public void setCached(boolean isCached) {
			this.isCached = isCached;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public String getAdId() {
			return adId;
		}

		public AdObject(String adId) {
			timeStamp = System.currentTimeMillis();
			this.adId = adId;
			this.isCached = false;
			this.contentFiles = new ArrayList<FileDecorator>();

		}

		@Override
		public int compareTo(AdObject targetObj) {
			int returnValue = 0;
			// Newer entries sort first, so a sorted list runs newest to oldest.
			if (this.timeStamp > targetObj.timeStamp) {
				returnValue = -1;
			}
			else if (this.timeStamp < targetObj.timeStamp) {
				returnValue = 1;
			}
			return returnValue;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AdObject) {
				AdObject adObj = (AdObject) obj;
				return this.compareTo(adObj) == 0;
			}
			else {
				return false;
			}
		}

		/**
		 * Compared against fileUrl, which holds the hashed URL, ignoring case. Returns null when
		 * no file matches.
		 */
		public FileDecorator getFileDecorator(String url) {
			FileDecorator fileDecorator = null;
			for (FileDecorator decorator : contentFiles) {
				if (decorator.fileUrl.equalsIgnoreCase(url)) {
					fileDecorator = decorator;
					break;

				}
			}

			return fileDecorator;
		}
	}

	/**
	 * fileUrl holds the hashed URL as set in downloadMediaFiles, not the source URL.
	 */
	private class FileDecorator {

		private String fileUrl;
		private boolean isCached;

		public boolean isCached() {
			return isCached;
		}

		public void setCached(boolean isCached) {
			this.isCached = isCached;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public void setFileUrl(String fileUrl) {
			this.fileUrl = fileUrl;
		}

		public FileDecorator(String fileUrl) {
			this.fileUrl = fileUrl;
			this.isCached = false;
		}
	}
}
