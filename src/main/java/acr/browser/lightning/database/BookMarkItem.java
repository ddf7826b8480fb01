/*
 * Holds one bookmark or bookmark folder for listing, filtering, selecting, sorting and icon
 * display. Persistent fields carry Gson @Expose/@SerializedName annotations, while the bitmap,
 * image id, database id, folder flag and fetch flag carry none. The JavaScript flag is recomputed
 * from the URL whenever the URL is set through a constructor or setUrl. The folder flag decides
 * which of the two order fields getOrderId and setOrderId read and write. Equality and hashing use
 * title, URL, folder and image id; sorting uses natural order on title, then URL.
 */
package acr.browser.lightning.database;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.download.DbUtils;
import acr.browser.lightning.utils.Preconditions;
import acr.browser.lightning.utils.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Patterns;

import app.download.SelectableItem;
import app.FilterableItem;
import app.download.NaturalOrderComparator;
import app.download.DbUtils2;

import idm.internet.download.manager.DownloadHelper;

import java.util.regex.Pattern;

public class BookMarkItem implements Comparable<BookMarkItem>, SelectableItem, FilterableItem {

	@Expose
	@SerializedName("uuid")
	private String uuid = "";
	
	@Expose
	@SerializedName("mUrl")
    private String mUrl = "";

	@Expose
	@SerializedName("mTitle")
    private String mTitle = "";

	@Expose
	@SerializedName("mFolder")
    private String mFolder = "";

	@Expose
	@SerializedName("mJavascript")
	private boolean mJavascript = false;

    /**
     * Not annotated for Gson, unlike the persistent fields; getIconBitmap fills it on demand.
     */
    private Bitmap mBitmap = null;

    private int mImageId = 0;

	/**
	 * -1 is the default until an order is assigned.
	 */
	@Expose
	@SerializedName("mOrder")
    private int mOrder = -1;
	
	@Expose
	@SerializedName("mFolderOrder")
	private int mFolderOrder = -1;

	/**
	 * Selects between mOrder and mFolderOrder in getOrderId and setOrderId.
	 */
	private boolean mIsFolder = false;
	
	/**
	 * New items start selected.
	 */
	@Expose
	@SerializedName("selected")
	private boolean selected = true;
	
	@Expose
	@SerializedName("modifiedDate")
	private long modifiedDate = 0;
	
	private long mId;
	
	/**
	 * A separate comparator per instance, used only by compareTo.
	 */
	final NaturalOrderComparator alphanumComparator = new NaturalOrderComparator();
	
	/**
	 * Only stored and returned here; callers set and clear it.
	 */
	private boolean fetchingIcon = false;

    /**
     * Bookmark view constructor
     *  @param title the title of the bookmark
     * @param url   the url of the bookmark
     * @param imageId the id of the icon to show
     */
    public BookMarkItem(String uuid, String url, String title, int imageId) {
        // Unlike url and title, uuid is not null-checked.
        this.uuid = uuid;
        Preconditions.checkNonNull(url);
        Preconditions.checkNonNull(title);
        mUrl = url;
		// Must follow the mUrl assignment, because isJavaScriptInternal reads mUrl.
		mJavascript = isJavaScriptInternal();
        mTitle = title;
        mBitmap = null;
        mImageId = imageId;
    }

    /**
     * Bookmark view constructor
     *  @param title the title of the bookmark
     * @param url   the url of the bookmark
     */
    public BookMarkItem(String uuid, String url, String title) {
        this.uuid = uuid;
        Preconditions.checkNonNull(url);
        Preconditions.checkNonNull(title);
        mUrl = url;
        mJavascript = isJavaScriptInternal();
        mTitle = title;
        mBitmap = null;
    }
    
    /**
     * Leaves every field at its declared default: empty strings, orders -1, selected true.
     */
    public BookMarkItem() {
	}
    
    public BookMarkItem(BookMarkItem item) {
    	uuid = item.uuid;
    	mId = item.mId;
        mUrl = item.mUrl;
        // Recomputed from the source URL instead of copying the flag; the bitmap reference below
        // is shared, not duplicated.
        mJavascript = item.isJavaScriptInternal();
        mTitle = item.mTitle;
        mFolder = item.mFolder;
        mOrder = item.mOrder;
        mFolderOrder = item.mFolderOrder;
        mIsFolder = item.mIsFolder;
        modifiedDate = item.modifiedDate;
        mImageId = item.mImageId;
        mBitmap = item.mBitmap;
        selected = item.selected;
        fetchingIcon = item.fetchingIcon;
    }
    
	public BookMarkItem copy() {
    	return new BookMarkItem(this);
    }

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}
    
    @Override
    public CharSequence getName() {
    	// With no URL (as for a folder entry) only the title is shown; otherwise the shortened
    	// title, the folder if any (limit 14) and the URL (limit 13) go on separate lines.
    	if (TextUtils.isEmpty(mUrl))
    		return mTitle;

    	if (TextUtils.isEmpty(mFolder)) {
    		return TextUtils.concat(DbUtils2.shortenTitle(mTitle), "\n", DbUtils2.shortenUrl(mUrl, 13));
    	}
    	
    	return TextUtils.concat(DbUtils2.shortenTitle(mTitle), "\n", 
				DbUtils.shortenFolder(mFolder, 14), "\n", 
				DbUtils2.shortenUrl(mUrl, 13));
   }

    @Override	
    public CharSequence getName(Context context) {
    	return DbUtils.getDisplayName(mTitle, mUrl);
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
    public int getImageId() {
		return mImageId;
	}	
	
	public int getOrderId() {
		// Example: a folder with mFolderOrder 3 and mOrder 7 returns 3; the same item with
		// mIsFolder false returns 7.
		return mIsFolder ? mFolderOrder : mOrder;
	}	

	@Override
	public void setOrderId(int orderId) {
		if (mIsFolder)
			mFolderOrder = orderId;
		else 
			mOrder = orderId;
	}

	public void setImageId(int imageId) {
		mImageId = imageId;
	}

	/**
     * get the title of the bookmark
     *
     * @return the bookmark's title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * set the title of the bookmark
     *
     * @param name the bookmark title
     */
    public void setTitle(final String name) {
        // Null becomes "" so equals, hashCode and isMatch, which call methods on mTitle, never hit
        // a null.
        mTitle = name == null ? "" : name;
    }

    /**
     * get the url of the bookmark
     *
     * @return the bookmark url
     */
    public String getUrl() {
        return mUrl;
    }
    
    public boolean isJavaScript() {
    	return mJavascript;
    }
    
    private boolean isJavaScriptInternal() {
    	// Any non-empty URL that Patterns.WEB_URL rejects counts as JavaScript; an empty URL gives
    	// false.
    	return !DbUtils2.isEmpty(mUrl) && !Patterns.WEB_URL.matcher(mUrl).matches(); 
	}

	
    public String getFolder() {
		return mFolder;
	}

	public void setFolder(String folder) {
		mFolder = folder == null ? "" : folder;
	}
	
	public boolean isFolder() {
		return mIsFolder;
	}
	
	public void setIsFolder(boolean isFolder) {
		mIsFolder = isFolder;
	}
	
	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public int getOrder() {
		return mOrder;
	}
	
	public void setOrder(int order) {
		mOrder = order;
	}
	
	public int getFolderOrder() {
		return mFolderOrder;
	}
	
	public void setFolderOrder(int order) {
		mFolderOrder = order;
	}	

    /**
     * set the url of the bookmark
     *
     * @param url the bookmark final url
     */
    public void setUrl(final String url) {
        mUrl = url == null ? "" : url;
        // Keeps the JavaScript flag consistent with the new URL.
        mJavascript = isJavaScriptInternal();
    }

    /**
     * get the bitmap of the bookmark icon
     *
     * @return the bitmap icon
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * set the bitmap icon of the bookmark
     *
     * @param bitmap the bitmap to set to the icon
     */
    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

	@Override
	public Bitmap getIconBitmap() {
		// Loads and pads the favicon on first use and caches it in mBitmap for later calls.
		if (mBitmap == null) {
			mBitmap = Utils.padFavicon(DownloadHelper.getFavicon(mUrl));
		}
		return mBitmap;
	}	

	@Override
	public Drawable getIconDrawable() {
		return null;
	}

	@Override
    public String toString() {
        return mTitle;
    }

    @Override
    public int hashCode() {
        // Mixes URL, image id, title and folder, the same fields equals compares, so equal items
        // get equal hashes.
        int hash = 0;
        hash += mUrl.hashCode();
        hash *= 31;
        hash += mImageId;
        hash *= 31;
        hash += mTitle.hashCode();
        hash *= 32;
        hash += mFolder.hashCode();
        hash *= 31;
        hash += mImageId;
        return hash;
    }

    @Override
    public boolean equals(final Object o) {
    	if (this==o) return true;
    	if (o==null) return false;
    	if (!(o instanceof BookMarkItem)) return false;
        final BookMarkItem bookmark = (BookMarkItem) o;

        // Id, uuid, orders, selection and dates play no part in equality.
        if (mImageId != bookmark.mImageId)
            return false;
        if (!mTitle.equals(bookmark.mTitle)) return false;
        if (!mUrl.equals(bookmark.mUrl)) return false;
        if (!mFolder.equals(bookmark.mFolder)) return false;
        
        return true;
    }

	@Override
	public int compareTo(BookMarkItem o) {
		// Titles are compared in natural order, so "Item 2" sorts before "Item 10"; the URL only
		// breaks ties.
		int compare = alphanumComparator.compare(mTitle, o.mTitle);
		if (compare == 0)
			compare = alphanumComparator.compare(mUrl, o.mUrl);
		return compare;
	}

	@Override
	public boolean isDisabled() {
		return false;
	}

	@Override
	public boolean isMatch(Pattern pattern) {
		// A null pattern matches every item.
		if (pattern == null)
			return true;
		
		// find() accepts a match anywhere in the title, folder or URL, not just a full match.
		return pattern.matcher(mTitle).find() || 
				pattern.matcher(mFolder).find() || 
				pattern.matcher(mUrl).find();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean value) {
		selected = value;
	}

	public boolean isFetchingIcon() {
		return fetchingIcon;
	}

	/**
	 * Does not start or stop any fetch; it only records the state.
	 */
	public void setFetchingIcon(boolean fetchingIcon) {
		this.fetchingIcon = fetchingIcon;
	}	
	
}
