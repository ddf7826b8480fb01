/*
 * Collects the links captured for one page and keeps them in concurrent maps and sets.
 * resourceLinks groups seen URLs under a key taken from DbUtils2.parseQueryParams, downloadLinks
 * maps a URL to its RemoteFile, and skippedUrls blocks both add methods. addDownloadLink and
 * addDownloadLink2 dedupe new links, build RemoteFile entries and keep the page-wide split
 * audio/video and m3u8 flags in step with the stored files. clear cancels queued FetchTasks and
 * empties every collection, and copy builds a second instance that shares the inner maps and
 * RemoteFile objects.
 */
package acr.browser.lightning.utils;

import android.net.Uri;
import android.text.TextUtils;

import app.download.DbUtils2;
import app.download.DefaultSortComparator;
import app.download.FetchTask;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CapturedUrl
{
	/**
	 * Gets every non-blank URL passed to addResource while grabber is true, magnet or not. Only
	 * clear empties it.
	 */
	private final Set<String> processedLinksForGrabber = new ConcurrentSkipListSet<String>();
	/**
	 * The outer key is the text parseQueryParams leaves in its StringBuilder, or the raw URL for
	 * magnet, raw and RemoteFile entries. The inner map goes from each full URL variant seen to
	 * its parsed parameters.
	 */
	private final ConcurrentHashMap<String, Map<String, Map<String, LinkedHashSet<String>>>> resourceLinks = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, RemoteFile> downloadLinks = new ConcurrentHashMap<>();
	/**
	 * A URL in this set makes both add methods return false or null at once.
	 */
	private final Set<String> skippedUrls = new ConcurrentSkipListSet<String>();

	/**
	 * While this is true, each new non-stream m3u8 VIDEO file is marked as having no audio.
	 */
	private boolean mHasSplitAudioVideo = false;
	private boolean hasM3u8Links = false;
	private String pageUrl;

	/**
	 * Holds one pending FetchTask per tab id. clear cancels them all.
	 */
	private final ConcurrentHashMap<Integer, FetchTask> mQueue = new ConcurrentHashMap<>();

	/**
	 * Maps a candidate key URL to its referer. The getter hands out a copy.
	 */
	private final ConcurrentHashMap<String, String> mPotentialM3u8Keys = new ConcurrentHashMap<String, String>();

	private final boolean grabber;

	/**
	 * putAll copies the entries into new concurrent collections, but the inner maps and RemoteFile
	 * objects stay shared with the source. A null key or value in the passed maps makes putAll
	 * throw.
	 */
	public CapturedUrl(Map<String, Map<String, Map<String, LinkedHashSet<String>>>> resourceLinks, Map<String, RemoteFile> downloadLinks, Set<String> skippedUrls, boolean grabber, String pageUrl, boolean hasSplitAudioVideo, boolean hasM3u8Links)
	{
		this.grabber = grabber;
		this.pageUrl = pageUrl;
		this.resourceLinks.putAll(resourceLinks);
		this.downloadLinks.putAll(downloadLinks);
		this.skippedUrls.addAll(skippedUrls);
		this.mHasSplitAudioVideo = hasSplitAudioVideo;
		this.hasM3u8Links = hasM3u8Links;
	}
	public CapturedUrl(boolean grabber, String pageUrl)
	{
		this.grabber = grabber;
		this.pageUrl = pageUrl;
	}
	/**
	 * Compares case-insensitively. If exactly one URL has spaces, those spaces become %20 and the
	 * two are compared again, so "a b.mp4" matches "A%20B.MP4". A null url2 gives false, and a
	 * null url1 throws.
	 */
	private boolean isUrlMatches(String url1, String url2)
	{
		boolean result = false;
		result = url1.equalsIgnoreCase(url2);
		if (result) return true;
		// when only one of the URLs contains spaces, compare them with spaces encoded
		if (url2 != null)
		{
			boolean hasSpaces1 = url1.contains(" ");
			boolean hasSpaces2 = url2.contains(" ");
			if (hasSpaces1 != hasSpaces2)
			{
				if (hasSpaces1)
				{
					url1 = url1.replace(" ", "%20");	
				}
				if (hasSpaces2)
				{
					url2 = url2.replace(" ", "%20");	
				}
				result = url1.equalsIgnoreCase(url2);
				if (result) return true;
			}
		}
		return result;
	}
	/**
	 * Replaces any entry under the same URL. The m3u8 and split flags are only ever raised here,
	 * never cleared. It also resets any parsed resource variants stored under that exact URL.
	 */
	public void addDownloadLink(RemoteFile remoteFile)
    {
		String url = remoteFile.getUrl(false);
		downloadLinks.put(url, remoteFile);
		if (remoteFile.isM3u8())
		{
			hasM3u8Links = true;
		}
		if (remoteFile.isHasSplitAudioVideo())
		{
			mHasSplitAudioVideo = true;
		}
		resourceLinks.put(url, new HashMap<String, Map<String, LinkedHashSet<String>>>(0));
    }
	/**
	 * Returns true only when a RemoteFile was stored, either new or as a forced replacement.
	 */
	public boolean addDownloadLink(String url, String referer, String userAgent, String outputFileName, String filePath, String contentType, long size, boolean resumable, String etag, String lastModified, List<ThreadInfo> threadInfos, boolean isConflicting, String description, int origin, boolean isStream, boolean isM3u8, int numberOfMasterPlaylistItems, int numberOfThreads, int NumberOfReqeuests, boolean isLive, String decryptionKey, boolean isAudio, boolean isVideo, double duration, long startTime, long endTime, boolean force, boolean isManuallySelected, boolean isAutoResolved, boolean overrideDefaultThreadInfo, String title, String album, String artist, String additionalHeaders, boolean isAlreadyDownloaded, String itemId, String customOutputTemplate)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return false;
			}
			if (skippedUrls.contains(url))
			{
				return false;
			}
			
			// An exact key hit goes to the force branch. Otherwise the loop below looks for a near
			// match among the stored entries.
			RemoteFile matchingRemoteFile = downloadLinks.get(url);
			if (matchingRemoteFile == null)
			{
				boolean _matches = false;
				// m3u8 entries are skipped, so a URL close to a stored playlist can still be added
				// as a new file.
				for (RemoteFile remoteFile : downloadLinks.values())
				{
					if (remoteFile.isM3u8())
					{
						continue;
					}
					if (_matches = isUrlMatches(url, remoteFile.getUrl(false)))
					{
						break;
					}
					else
					{
						// The fallback match needs the normalized stored URL to equal url, and
						// also matching file name, content type and the exact same length.
						if (_matches = (DbUtils2.isSameUrl(url, DbUtils2.normalizeUrl(remoteFile.getUrl(false))) && DbUtils2.matchesText(remoteFile.getFileName(), outputFileName) && DbUtils2.matchesText(remoteFile.getContentType(), contentType) && remoteFile.getLength() == size))
						{
							break;
						}
					}
				}
				// A near match adds nothing and returns false. Its headers are not updated, unlike
				// an exact match without force.
				if (!_matches)
				{
					if (overrideDefaultThreadInfo)
					{
						// This forces 2 threads, overriding whatever count the caller passed.
						numberOfThreads = 2;
					}
					RemoteFile newFile = new RemoteFile(url, referer, userAgent, outputFileName, filePath, contentType, size, resumable, etag, lastModified, threadInfos, isConflicting, description, isStream, isM3u8, numberOfMasterPlaylistItems, numberOfThreads, NumberOfReqeuests, isLive, decryptionKey, isAudio, isVideo, duration, startTime, endTime, isManuallySelected, isAutoResolved, title, album, artist, additionalHeaders, isAlreadyDownloaded, itemId, customOutputTemplate).setFileType(origin);
					if (!newFile.isM3u8())
					{
						// A webm file that is not a playlist is marked as having no audio.
						if (DbUtils2.isSameText(newFile.getContentType(), "video/webm"))
						{
							newFile.setHasNoAudio(true);	
						}
					}
					// Once the page is known to split audio and video, a new non-stream m3u8 VIDEO
					// file is assumed to have no audio of its own.
					if (mHasSplitAudioVideo)
					{
						if (!newFile.isStream())
						{
							if (newFile.isM3u8())
							{
								if (newFile.getType() == RemoteFile.Type.VIDEO)
								{
									newFile.setHasNoAudio(true);	
								}	
							}
						}
					}
					else
					{
						// The first conflicting stream turns on the page flag. The loop then marks
						// existing non-stream m3u8 VIDEO files as silent, skipping those already
						// flagged silent or split.
						if (isConflicting && isStream)
						{
							mHasSplitAudioVideo = true;
							for (RemoteFile df : downloadLinks.values())
							{
								if (!df.isStream())
								{
									if (df.isM3u8())
									{
										if (df.getType() == RemoteFile.Type.VIDEO && !df.isHasNoAudio() && !df.isHasSplitAudioVideo())
										{
											df.setHasNoAudio(true);	
										}	
									}
								}
							}
						}
					}
					if (newFile.isM3u8())
					{
						hasM3u8Links = true;
					}
					downloadLinks.put(url, newFile);
					return true;
				}
			}
			else
			{
				// A forced replacement rebuilds the file but keeps the old id. It also keeps the
				// old headers when the new ones are empty.
				if (force)
				{
					if (overrideDefaultThreadInfo)
					{
						numberOfThreads = 2;
					}
					RemoteFile newFile = new RemoteFile(url, referer, userAgent, outputFileName, filePath, contentType, size, resumable, etag, lastModified, threadInfos, isConflicting, description, isStream, isM3u8, numberOfMasterPlaylistItems, numberOfThreads, NumberOfReqeuests, isLive, decryptionKey, isAudio, isVideo, duration, startTime, endTime, isManuallySelected, isAutoResolved, title, album, artist, additionalHeaders, isAlreadyDownloaded, itemId, customOutputTemplate).setFileType(origin);
					if (!newFile.isM3u8())
					{
						if (DbUtils2.isSameText(newFile.getContentType(), "video/webm"))
						{
							newFile.setHasNoAudio(true);	
						}
					}
					newFile.setId(matchingRemoteFile.getId());
					if (TextUtils.isEmpty(newFile.getAdditionalHeaders()))
					{
						newFile.setAdditionalHeaders(matchingRemoteFile.getAdditionalHeaders());
					}
					if (mHasSplitAudioVideo)
					{
						if (!newFile.isStream())
						{
							if (newFile.isM3u8())
							{
								if (newFile.getType() == RemoteFile.Type.VIDEO)
								{
									newFile.setHasNoAudio(true);	
								}	
							}
						}
					}
					else
					{
						if (isConflicting && isStream)
						{
							mHasSplitAudioVideo = true;
							for (RemoteFile df : downloadLinks.values())
							{
								if (!df.isStream())
								{
									if (df.isM3u8())
									{
										if (df.getType() == RemoteFile.Type.VIDEO && !df.isHasNoAudio() && !df.isHasSplitAudioVideo())
										{
											df.setHasNoAudio(true);	
										}	
									}
								}
							}
						}
					}
					if (newFile.isM3u8())
					{
						hasM3u8Links = true;
					}
					downloadLinks.put(url, newFile);
					return true;
				}
				else
				{
					// Without force, the existing entry only gains headers if it had none, and the
					// method returns false.
					if (TextUtils.isEmpty(matchingRemoteFile.getAdditionalHeaders()))
					{
						matchingRemoteFile.setAdditionalHeaders(additionalHeaders);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// This is reached on a near match, a duplicate without force, or any exception swallowed
		// above.
		return false;
	}
	/**
	 * Works like addDownloadLink but returns the stored RemoteFile, or null when nothing was
	 * stored, and does not call setFileType.
	 */
	public RemoteFile addDownloadLink2(String url, String referer, String userAgent, String outputFileName, String filePath, String contentType, long size, boolean resumable, String etag, String lastModified, List<ThreadInfo> threadInfos, boolean isConflicting, String description, boolean isStream, boolean isM3u8, int numberOfMasterPlaylistItems, int numberOfThreads, int NumberOfReqeuests, boolean isLive, String decryptionKey, boolean isAudio, boolean isVideo, double duration, long startTime, long endTime, boolean force, AtomicBoolean isAdded, boolean isManuallySelected, boolean isAutoResolved, boolean overrideDefaultThreadInfo, String title, String album, String artist, String additionalHeaders, boolean isAlreadyDownloaded, String itemId, String customOutputTemplate)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return null;
			}
			if (skippedUrls.contains(url))
			{
				return null;
			}
			
			RemoteFile matchingRemoteFile = downloadLinks.get(url);
			if (matchingRemoteFile == null)
			{
				boolean _matches = false;
				for (RemoteFile remoteFile : downloadLinks.values())
				{
					if (remoteFile.isM3u8())
					{
						continue;
					}
					if (_matches = isUrlMatches(url, remoteFile.getUrl(false)))
					{
						break;
					}
					else
					{
						if (_matches = (DbUtils2.isSameUrl(url, DbUtils2.normalizeUrl(remoteFile.getUrl(false))) && DbUtils2.matchesText(remoteFile.getFileName(), outputFileName) && DbUtils2.matchesText(remoteFile.getContentType(), contentType) && remoteFile.getLength() == size))
						{
							break;
						}
					}
				}
				if (!_matches)
				{
					if (overrideDefaultThreadInfo)
					{
						numberOfThreads = 2;
					}
					RemoteFile newFile = new RemoteFile(url, referer, userAgent, outputFileName, filePath, contentType, size, resumable, etag, lastModified, threadInfos, isConflicting, description, isStream, isM3u8, numberOfMasterPlaylistItems, numberOfThreads, NumberOfReqeuests, isLive, decryptionKey, isAudio, isVideo, duration, startTime, endTime, isManuallySelected, isAutoResolved, title, album, artist, additionalHeaders, isAlreadyDownloaded, itemId, customOutputTemplate);
					if (!newFile.isM3u8())
					{
						if (DbUtils2.isSameText(newFile.getContentType(), "video/webm"))
						{
							newFile.setHasNoAudio(true);	
						}
					}
					if (mHasSplitAudioVideo)
					{
						if (!newFile.isStream())
						{
							if (newFile.isM3u8())
							{
								if (newFile.getType() == RemoteFile.Type.VIDEO)
								{
									newFile.setHasNoAudio(true);	
								}	
							}
						}
					}
					else
					{
						if (isConflicting && isStream)
						{
							mHasSplitAudioVideo = true;
							for (RemoteFile df : downloadLinks.values())
							{
								if (!df.isStream())
								{
									if (df.isM3u8())
									{
										// Unlike addDownloadLink, this check does not skip files
										// already flagged as split.
										if (df.getType() == RemoteFile.Type.VIDEO && !df.isHasNoAudio())
										{
											df.setHasNoAudio(true);	
										}	
									}
								}
							}
						}
					}
					if (newFile.isM3u8())
					{
						hasM3u8Links = true;
					}
					downloadLinks.put(url, newFile);
					return newFile;
				}
			}
			else
			{
				if (force)
				{
					// isAdded is set only on a forced replacement. A brand-new link leaves it
					// untouched.
					if (isAdded != null)
					{
						isAdded.set(true);	
					}
					if (overrideDefaultThreadInfo)
					{
						numberOfThreads = 2;
					}
					RemoteFile newFile = new RemoteFile(url, referer, userAgent, outputFileName, filePath, contentType, size, resumable, etag, lastModified, threadInfos, isConflicting, description, isStream, isM3u8, numberOfMasterPlaylistItems, numberOfThreads, NumberOfReqeuests, isLive, decryptionKey, isAudio, isVideo, duration, startTime, endTime, isManuallySelected, isAutoResolved, title, album, artist, additionalHeaders, isAlreadyDownloaded, itemId, customOutputTemplate);
					if (!newFile.isM3u8())
					{
						if (DbUtils2.isSameText(newFile.getContentType(), "video/webm"))
						{
							newFile.setHasNoAudio(true);	
						}
					}
					newFile.setId(matchingRemoteFile.getId());
					if (TextUtils.isEmpty(newFile.getAdditionalHeaders()))
					{
						newFile.setAdditionalHeaders(matchingRemoteFile.getAdditionalHeaders());
					}
					if (mHasSplitAudioVideo)
					{
						if (!newFile.isStream())
						{
							if (newFile.isM3u8())
							{
								if (newFile.getType() == RemoteFile.Type.VIDEO)
								{
									newFile.setHasNoAudio(true);	
								}	
							}
						}
					}
					else
					{
						if (isConflicting && isStream)
						{
							mHasSplitAudioVideo = true;
							for (RemoteFile df : downloadLinks.values())
							{
								if (!df.isStream())
								{
									if (df.isM3u8())
									{
										if (df.getType() == RemoteFile.Type.VIDEO && !df.isHasNoAudio())
										{
											df.setHasNoAudio(true);	
										}	
									}
								}
							}
						}
					}
					if (newFile.isM3u8())
					{
						hasM3u8Links = true;
					}
					downloadLinks.put(url, newFile);
					return newFile;
				}
				else
				{
					if (TextUtils.isEmpty(matchingRemoteFile.getAdditionalHeaders()))
					{
						matchingRemoteFile.setAdditionalHeaders(additionalHeaders);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	/**
	 * Both values must be non-empty. Adding a known key URL replaces its referer.
	 */
	public void addPotentialM3u8Key(String mPotentialEncryptionKeyUrl, String referer)
	{
		if (!TextUtils.isEmpty(mPotentialEncryptionKeyUrl) && !TextUtils.isEmpty(referer))
		{
			mPotentialM3u8Keys.put(mPotentialEncryptionKeyUrl, referer);
		}
	}
	/**
	 * A second task for the same tab id replaces the first without cancelling it. A null task
	 * makes put throw, and the error is swallowed.
	 */
	public void addRequestToQueue(int tabId, FetchTask task)
	{
		try
		{
			mQueue.put(tabId, task);
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Returns true when the URL was not stored before or adds a new parameter variant, and false
	 * when it is blank, a duplicate or fails.
	 */
	public boolean addResource(String url)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return false;
			}
			try
			{
				if (grabber)
				{
					// The URL is recorded before the magnet check, so non-magnet URLs are counted
					// as processed too.
					processedLinksForGrabber.add(url);
					Uri uri = Uri.parse(url);
					if (uri != null)
					{
						if (uri.getScheme() != null)
						{
							if (uri.getScheme().equalsIgnoreCase("magnet"))
							{
								// A magnet link is stored under its raw URL with empty parameters
								// and skips the query parsing.
								if (!resourceLinks.containsKey(url))
								{
									Map<String, Map<String, LinkedHashSet<String>>> mp = new HashMap<>();
									mp.put(url, new HashMap<String, LinkedHashSet<String>>());
									resourceLinks.put(url, mp);
									return true;
								}
								else
								{
									return false;
								}
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
			StringBuilder sb = new StringBuilder(url);
			// parseQueryParams also rewrites sb, and the key used below is whatever text sb holds
			// afterwards.
			Map<String, LinkedHashSet<String>> params = DbUtils2.parseQueryParams(url, sb);
			if (!resourceLinks.containsKey(sb.toString()))
			{
				Map<String, Map<String, LinkedHashSet<String>>> mp = new HashMap<>();
				mp.put(url, params);
				resourceLinks.put(sb.toString(), mp);
				return true;
			}
			else
			{
				// A URL whose parameters already match a stored variant is treated as a duplicate
				// and returns false.
				if (!DbUtils2.valuesMatch(resourceLinks.get(sb.toString()).values(), params))
				{
					resourceLinks.get(sb.toString()).put(url, params);
					return true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	/**
	 * Stores url with no variants, replacing any variants already stored under that key.
	 */
	public void addResourceRaw(String url)
	{
		if (!DbUtils2.isBlank(url))
		{
			resourceLinks.put(url, new HashMap<String, Map<String, LinkedHashSet<String>>>(0));
		}
	}
	public void addSkippedUrl(String url)
	{
		try
		{
			// A null url makes the set throw, and the error is swallowed.
			if (!skippedUrls.contains(url))
			{
				skippedUrls.add(url);
			}
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Keeps pageUrl and grabber. Everything else is reset.
	 */
	public void clear()
	{
		try
		{
			// Tasks are cancelled before the map is emptied, so no queued fetch survives a clear.
			Collection<FetchTask> vals = mQueue.values();
			for (FetchTask fetchTask : vals)
			{
				fetchTask.cancel();
			}
			mQueue.clear();
		}
		catch (Throwable e)
		{
		}
		hasM3u8Links = false;
		mHasSplitAudioVideo = false;
		processedLinksForGrabber.clear();
		mPotentialM3u8Keys.clear();
		try
		{
			// The nested collections are emptied one by one. Since copy shares the inner maps,
			// this empties them in any copy as well.
			for (Map.Entry<String, Map<String, Map<String, LinkedHashSet<String>>>> entry : resourceLinks.entrySet())
			{
				for (Map.Entry<String, Map<String, LinkedHashSet<String>>> entry1 : entry.getValue().entrySet())
				{
					for (Map.Entry<String, LinkedHashSet<String>> entry2 : entry1.getValue().entrySet())
					{
						entry2.getValue().clear();
					}
					entry1.getValue().clear();
				}
				entry.getValue().clear();
			}
			resourceLinks.clear();
		}
		catch (Exception e)
		{
		}
		try
		{
			downloadLinks.clear();
		}
		catch (Exception e)
		{
		}
		try
		{
			skippedUrls.clear();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * The queue, the processed-link set and the potential keys are not carried into the copy, and
	 * the RemoteFiles are shared.
	 */
	public CapturedUrl copy()
	{
		return new CapturedUrl(resourceLinks, downloadLinks, skippedUrls, grabber, pageUrl, mHasSplitAudioVideo, hasM3u8Links);
	}
	/**
	 * Counts only the links not yet marked as downloaded.
	 */
	public int getDownloadLinkCount()
	{
		int count = 0;
		for (RemoteFile remoteFile : downloadLinks.values())
		{
			if (!remoteFile.isDownloaded())
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * total gets the full map size, including downloaded links, but the list excludes them. With 5
	 * links of which 2 are downloaded, total is 5 and the list holds 3. When the map is empty,
	 * total is left unchanged.
	 */
	public List<RemoteFile> getDownloadLinks(AtomicInteger total)
    {
        if (downloadLinks.size() == 0)
        {
            return new ArrayList<>();
        }
        total.set(downloadLinks.size());
        List<RemoteFile> remoteFiles = new ArrayList<>();
        for (RemoteFile remoteFile : downloadLinks.values())
        {
            if (!remoteFile.isDownloaded())
            {
                // Each returned file is deselected as a side effect.
                remoteFile.setSelected(false);
                remoteFiles.add(remoteFile);
            }
        }
		try
		{
			// If sorting fails, the list keeps the map's iteration order.
			Collections.sort(remoteFiles, new DefaultSortComparator());
		} catch (Throwable t){}
        return remoteFiles;
    }
	
	/**
	 * Both getters return the live values view, so later adds and removes show through it.
	 */
	public Collection<RemoteFile> getDownloadLinksRaw()
    {
        return downloadLinks.values();
    }
	
	public Collection<RemoteFile> getDownloads()
    {
        return downloadLinks.values();
    }
	
	public String getPageUrl()
	{
		return pageUrl;
	}
	
	public Map<String, String> getPotentialM3u8AesKeys()
	{
		return new HashMap<>(mPotentialM3u8Keys);
    }
	
	public int getProcessedLinkCountForGrabber()
	{
		return processedLinksForGrabber.size();
	}
	/**
	 * Returns the live set rather than a copy.
	 */
	public Set<String> getProcessedLinksForGrabber()
	{
		return processedLinksForGrabber;
    }
	/**
	 * Checks the exact key only, without the near matching done by the add methods.
	 */
	public boolean hasDownload(String url)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return false;
			}
			return downloadLinks.containsKey(url);
		}
		catch (Throwable e)
		{
			return false;
		}
	}
	public boolean hasDownloads()
	{
		return downloadLinks.size() > 0;
	}
	/**
	 * True only when the parameters of url match a stored variant under the same parsed key.
	 */
	public boolean hasResource(String url)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return false;
			}
			StringBuilder sb = new StringBuilder(url);
			Map<String, LinkedHashSet<String>> params = DbUtils2.parseQueryParams(url, sb);
			if (resourceLinks.containsKey(sb.toString()))
			{
				return DbUtils2.valuesMatch(resourceLinks.get(sb.toString()).values(), params);
			}
		}
		catch (Throwable e)
		{
		}
		return false;
	}
	/**
	 * The queue and the potential keys are not counted.
	 */
	public boolean hasSomething()
	{
		return downloadLinks.size() > 0 || resourceLinks.size() > 0 || skippedUrls.size() > 0;
	}
	public boolean isHasM3u8Links()
	{
		return hasM3u8Links;
	}
	/**
	 * A null url makes containsKey throw, and nothing here catches it.
	 */
	public void markDownloadLinkComplete(String url)
	{
		if (downloadLinks.containsKey(url))
		{
			downloadLinks.get(url).setDownloaded(true);
		}
	}
	/**
	 * Keys are collected first and removed afterwards, and keysToRemove is reused for the second
	 * map. validLinks is checked against the stored keys as they are, which for resources are the
	 * parsed keys. A null validLinks removes nothing.
	 */
	public void removeCapturedLinksExcept(Set<String> validLinks)
	{
		Set<String> keysToRemove = new HashSet<String>();
		try
		{
			for (String key : downloadLinks.keySet())
			{
				if (!validLinks.contains(key))
				{
					keysToRemove.add(key);
				}
			}
			Iterator<String> iter = keysToRemove.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				downloadLinks.remove(key);
			}
			keysToRemove.clear();
		}
		catch (Throwable th)
		{
		}
		try
		{
			for (String key : resourceLinks.keySet())
			{
				if (!validLinks.contains(key))
				{
					keysToRemove.add(key);
				}
			}
			Iterator<String> iter = keysToRemove.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				resourceLinks.remove(key);
			}
			keysToRemove.clear();
		}
		catch (Throwable th)
		{
		}
	}
	public void removeDownloadLink(String url)
	{
		try
		{
			if (TextUtils.isEmpty(url))
			{
				return;
			}
			downloadLinks.remove(url);
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Only positive tab ids are removed, and the task is not cancelled.
	 */
	public void removeRequestFromQueue(int tabId)
	{
		if (tabId > 0)
		{
			try
			{
				mQueue.remove(tabId);
			}
			catch (Throwable e)
			{
			}
		}
	}
	public void removeResource(String url)
	{
		try
		{
			if (DbUtils2.isBlank(url))
			{
				return;
			}
			try
			{
				if (grabber)
				{
					Uri uri = Uri.parse(url);
					if (uri != null)
					{
						if (uri.getScheme() != null)
						{
							if (uri.getScheme().equalsIgnoreCase("magnet"))
							{
								// With grabber on, a magnet link is removed as a whole.
								resourceLinks.remove(url);
								return;
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
			StringBuilder sb = new StringBuilder(url);
			Map<String, LinkedHashSet<String>> params = DbUtils2.parseQueryParams(url, sb);
			if (resourceLinks.containsKey(sb.toString()))
			{
				// Only the exact url variant is removed. The outer key goes once no variants
				// remain.
				if (DbUtils2.valuesMatch(resourceLinks.get(sb.toString()).values(), params))
				{
					resourceLinks.get(sb.toString()).remove(url);
					if (resourceLinks.get(sb.toString()).size() == 0)
					{
						resourceLinks.remove(sb.toString());
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Leaves downloads, skipped URLs and the queue in place.
	 */
	public void removeResources()
	{
		resourceLinks.clear();
	}
	public void resetDownloadedFlag()
	{
		for (RemoteFile remoteFile : downloadLinks.values())
		{
			// This also resets manually set m3u8 decryption keys and deselects each file.
			remoteFile.setDownloaded(false).resetM3u8DecryptionKeyIfManuallySet().setSelected(false);
		}
	}
	public void setHasSplitAudioVideo(boolean hasSplitAudioVideo)
	{
		// The loop runs only when the value changes. Existing no-audio flags are never cleared
		// here.
		if (mHasSplitAudioVideo != hasSplitAudioVideo)
		{
			mHasSplitAudioVideo = hasSplitAudioVideo;
			for (RemoteFile df : downloadLinks.values())
			{
				if (!df.isStream())
				{
					if (df.isM3u8())
					{
						if (df.getType() == RemoteFile.Type.VIDEO && !df.isHasNoAudio() && !df.isHasSplitAudioVideo())
						{
							df.setHasNoAudio(true);	
						}	
					}
				}
			}
		}
	}
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
}
