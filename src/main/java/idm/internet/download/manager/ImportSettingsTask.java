/*
 * Restores a backup into the current install on a background thread, then reports the outcome and
 * starts refreshes on the UI thread. doInBackground opens one write transaction on the download
 * database. It then either walks a zip archive (.idmbak or .1dmbak) entry by entry, dispatching on
 * the entry name, or hands the whole file to importSettingsBytes as Base64-encoded JSON. Most
 * sections are applied only when their index appears in options. The flags and result set while
 * importing are read afterwards by onPostExecute to choose the message and the refresh to run.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.IncognitoActivityLauncher;
import acr.browser.lightning.activity.MainActivityLauncher;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.HistoryRecord;
import acr.browser.lightning.utils.AdBlockRefreshEvent;
import acr.browser.lightning.view.BookmarkSort;
import acr.browser.lightning.view.BookmarksMap;
import acr.browser.lightning.view.BookmarksWriter;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.google.gson.reflect.TypeToken;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DomainPartLimit;
import app.download.DownloadDatabase;
import download.DownloadImportSession;
import app.download.DownloadItem2;
import app.download.DownloadTaskManager;
import app.download.FilterDatabase;
import app.download.FilterSource;
import app.download.LabeledCount;
import app.download.ManualFilter;
import app.download.OperationResult;
import app.download.PreferenceStore2;
import download.PrefsEditor;
import app.download.SavedPage;
import app.download.SelectionItem;
import app.download.ServerAccount;
import app.download.StorageFile;
import app.download.TaskExecutor;
import app.download.ConfigPayload;
import app.download.UrlAppMappingRecord;
import app.download.WebsiteLimit;

import idm.clone.internet.download.manager.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Runs once per import. The listener supplies the activity, the history database and the file to
 * read, so it must stay valid until onPostExecute finishes.
 */
public class ImportSettingsTask extends DialogAsyncTask {

	/**
	 * Stays null when the zip path finishes without an invalid-file error or a settings.txt entry.
	 * onPostExecute then shows the generic completion message instead.
	 */
	public OperationResult result;
	public final MultiChoiceListener listener;
	/**
	 * Holds the selected section indices. Calls such as contains(0) box to Integer, so the list
	 * has to hold Integer values to match. Indices 0 to 13 map to sections: 0 settings, menu strip
	 * and shortcut icons; 1 downloads; 2 bookmarks; 3 history; 4 saved tabs; 5 server accounts; 6
	 * saved pages; 7 domain part limits; 8 website limits; 9 ad-block lists; 10 DRM response
	 * entries; 11 context-menu keys; 12 site settings; 13 domain-to-app mappings.
	 */
	public final List options;
	/**
	 * When true, onPostExecute refreshes the home screen, and downloadsChanged is then not acted
	 * on.
	 */
	public boolean settingsChanged = false;
	public boolean downloadsChanged = false;
	/**
	 * Makes onPostExecute post an AdBlockRefreshEvent, but only when abListChanged is false.
	 */
	public boolean adBlockChanged = false;
	/**
	 * Set only from filter-source import, and only when a kept source is enabled and has a valid
	 * URL. When true it takes the place of the plain ad-block refresh.
	 */
	public boolean abListChanged = false;
	/**
	 * Set when toggling a tile service component reports true. It appends a device-restart note to
	 * the final message.
	 */
	public boolean restartRequired = false;

	/**
	 * The context goes only to the DialogAsyncTask superclass. All later work reaches the activity
	 * and the import file through the listener.
	 */
	public ImportSettingsTask(MultiChoiceListener listener, Activity context, List options){
        super(context);
        this.listener = listener;
		this.options = options;
	}

	/**
	 * Reads listener.importFile and applies it. Archive entries are handled in the order they
	 * appear in the zip, and each branch reads at most its own entry. Returns null; results travel
	 * through the fields.
	 */
	@Override
	public Void doInBackground()
			throws Exception
	{
		// These three are declared outside the try so that the finally block can release them
		// whichever step fails.
		SQLiteDatabase database = null;
		Set<String>existingFiles=null;
		DocumentBuilder documentBuilder=null;
		
		try{
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			database = DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getWritableDatabase();
			// Everything written through this database until the end is one transaction. It is
			// marked successful only when the end of the try is reached, so on any exception
			// endTransaction in the finally block rolls it back.
			database.beginTransaction();
			// Compared against upper-cased file names of imported downloads, so an item whose name
			// is already known is not queued a second time.
			existingFiles = DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getExistingKeys();

			// The extension check is case-insensitive because of toLowerCase. Any other name falls
			// through to the raw Base64 settings path.
			if(listener.importFile.getName().toLowerCase().endsWith(".idmbak")
					|| listener.importFile.getName().toLowerCase().endsWith(".1dmbak"))
			{
				// Collects downloads found in download_info_ entries. It is flushed once after the
				// last entry and aborted if any step throws.
				DownloadImportSession session=new DownloadImportSession(false,this);
				ZipInputStream zis=null;
				String iconsPath= null;
				File iconsDir;
				String targetPath=null;
				// 1024<<3 is an 8192-byte buffer. Every entry copy below reuses it.
				final byte[] buffer=new byte[1024<<3];
				long chunkLength;
				ZipEntry zipEntry;
				// Entries read; a file that is no zip (a text file, say) gives none.
				int entryCount=0;
				// Holds names of saved-page files that the icon_/page_ branch must not extract.
				// Only the saved-pages JSON entries fill it, so those entries must come before the
				// page files in the archive for any skipping to happen.
				final Set<String> files=new HashSet<>();
				OutputStream out=null;
				InputStreamReader inputStreamReader = null;
				try{
					List<String> fileNames= DownloadHelper.getDownloadFileNames(listener.activity.getApplicationContext());
					// The first download folder becomes the base directory for saved pages. When
					// the list is empty iconsPath stays null, and the saved-pages branch is then
					// skipped.
					if(fileNames.size()>0){iconsPath =fileNames.get(0);}
					// Shortcut icons always go into the app-private files/icons folder, not into
					// the download folder.
					iconsDir=new File(listener.activity.getFilesDir(),"icons");
					zis=new ZipInputStream(listener.importFile.openInputStream2());
					// A single reader wraps the zip stream for the whole loop, and each JSON
					// branch lets Gson read from it. The zip stream reports end of data at each
					// entry's end, so a read cannot run into the next entry.
					inputStreamReader = new InputStreamReader(zis);
					while(true){
						zipEntry=zis.getNextEntry();
						if(zipEntry==null){
							if(entryCount==0){
								// The error result is still followed by a committed transaction,
								// since nothing is thrown here.
								result = new OperationResult(true, listener.activity.getString(R.string.invalid_file));
							}
							break;
						}
						entryCount++;
						// The entry is buffered fully in memory and then parsed like a standalone
						// settings file. iconsPath and files are passed along, so saved pages
						// listed inside it are filtered the same way.
						if(zipEntry.getName().equals("settings.txt")){
							final ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
							while(true){
								chunkLength=zis.read(buffer);
								if(chunkLength<0){
									break;
								}
								outputStream.write(buffer,0,(int)chunkLength);
							}
							importSettingsBytes(
									documentBuilder,
									existingFiles,
									outputStream.toByteArray(),
									iconsPath,
									files);
							outputStream.reset();
						}
						else if(zipEntry.getName().equals("idm_settings.json")){
							// This JSON object is read as string-to-string, so no numeric
							// conversion happens on the values.
							if(options.contains(0)){
								Map map=(Map)DbUtils2.getGson().fromJson(inputStreamReader,new SettingsMapToken().getType());
								// These four keys are taken out before the generic copy below.
								// They are applied through dedicated calls instead of being stored
								// as plain preferences.
								String importedFlag=(String)map.remove("abmfe");
								String importedNumber=(String)map.remove("abmflut");
								String importedText=(String)map.remove("dbfrl");
								String importedValue=(String)map.remove("belpo");
								// Only a value equal to "true" (ignoring case) turns this on; null
								// or any other text gives false.
								DbUtils2.applyImportedBoolean("true".equalsIgnoreCase(importedFlag));
								if(!TextUtils.isEmpty(importedNumber)){
									// Parsing falls back to 0 when the text is not a number.
									DbUtils2.applyImportedLong(DbUtils2.toLong(importedNumber,0L));
								}
								if(!TextUtils.isEmpty(importedText)){
									DbUtils2.applyImportedString(importedText);
								}
								if(!TextUtils.isEmpty(importedValue)){
									DownloadHelper.applyImportedValue(listener.activity.getApplicationContext(),importedValue);
								}
								// Auto-apply is switched off so the many putString calls below are
								// written together; it is switched back on once the loop ends.
								PreferenceStore2 store2= DbUtils2.getPrefs(listener.activity.getApplicationContext());
								((PrefsEditor)store2.getEditor()).setAutoApply(false);
								Iterator entrySet=map.entrySet().iterator();
								while(entrySet.hasNext()){
									Map.Entry entry=(Map.Entry)entrySet.next();
									// Null values and read-only keys are skipped, so the imported
									// map cannot overwrite those keys.
									if(entry.getValue()==null){continue;}
									if(DbUtils2.isReadOnlyKey((String)entry.getKey())){continue;}
									store2.putString((String)entry.getKey(),(String)entry.getValue());
									// A tile service stays enabled unless its action value is 16
									try{
										// Each of the four tile keys toggles its own service
										// component. A true return from setComponentEnabled marks
										// that a restart is needed. Errors are swallowed so that a
										// failing component does not stop the remaining keys.
										if("tile_action_p".equals(entry.getKey())){
											if(DownloadHelper.setComponentEnabled(listener.activity,IDMTileServicePrimary.class,
													DbUtils2.toInt((String)entry.getValue())!=16)){
												restartRequired=true;
											}
										}
										else if("tile_action_s".equals(entry.getKey())){
											if(DownloadHelper.setComponentEnabled(listener.activity,IDMTileServiceSecondary.class,
													DbUtils2.toInt((String)entry.getValue())!=16)){
												restartRequired=true;
											}
										}
										else if("tile_action_t".equals(entry.getKey())){
											if(DownloadHelper.setComponentEnabled(listener.activity,IDMTileServiceTertiary.class,
													DbUtils2.toInt((String)entry.getValue())!=16)){
												restartRequired=true;
											}
										}
										else if("tile_action_q".equals(entry.getKey())){
											if(DownloadHelper.setComponentEnabled(listener.activity,IDMTileServiceQuaternary.class,
													DbUtils2.toInt((String)entry.getValue())!=16)){
												restartRequired=true;
											}
										}
									}
									catch(Throwable e){}
									if("add_browser_launcher".equals(entry.getKey())){
										try{
											// Mode 2 enables only the incognito launcher and mode
											// 1 only the main launcher. Any other number disables
											// both.
											int launcherMode=DbUtils2.toInt((String)entry.getValue());
											if(launcherMode==2){
												DownloadHelper.setComponentEnabled(listener.activity,IncognitoActivityLauncher.class,true);
												DownloadHelper.setComponentEnabled(listener.activity,MainActivityLauncher.class,false);
											}
											else if(launcherMode==1){
												DownloadHelper.setComponentEnabled(listener.activity,IncognitoActivityLauncher.class,false);
												DownloadHelper.setComponentEnabled(listener.activity,MainActivityLauncher.class,true);
											}
											else{
												DownloadHelper.setComponentEnabled(listener.activity,IncognitoActivityLauncher.class,false);
												DownloadHelper.setComponentEnabled(listener.activity,MainActivityLauncher.class,false);
											}
										}
										catch(Throwable e){}
									}
								}
								// server_check_day is removed after the copy, so an imported value
								// for it never survives. Server checking is then re-enabled.
								map.clear();
								store2.remove("server_check_day");
								((PrefsEditor)store2.getEditor()).setAutoApply(true);
								DbUtils2.setServerCheckEnabled(listener.activity.getApplicationContext(),true);
								settingsChanged=true;
								// Unless the session settings are to be kept, each of the three
								// settings found enabled is switched off and saved to the session
								// target. A null setting is left alone.
								if(!DbUtils2.shouldKeepSessionSettings(listener.activity.getApplicationContext())){
									// Session-scoped toggles are switched off after an import
									ConfigPayload primarySetting=DbUtils2.getAppSettings(listener.activity.getApplicationContext()).getPrimarySetting();
									ConfigPayload secondarySetting=DbUtils2.getAppSettings(listener.activity.getApplicationContext()).getSecondarySetting();
									ConfigPayload tertiarySetting=DbUtils2.getAppSettings(listener.activity.getApplicationContext()).getTertiarySetting();
									if(primarySetting!=null && primarySetting.isEnabled()){
										primarySetting.setEnabled(false);
										DbUtils2.getAppSettings(listener.activity.getApplicationContext())
												.savePrimarySetting(primarySetting,ConfigPayload.SaveTarget.SESSION_SETTING);
									}
									if(secondarySetting!=null && secondarySetting.isEnabled()){
										secondarySetting.setEnabled(false);
										DbUtils2.getAppSettings(listener.activity.getApplicationContext())
												.saveSecondarySetting(secondarySetting,ConfigPayload.SaveTarget.SESSION_SETTING);
									}
									if(tertiarySetting!=null && tertiarySetting.isEnabled()){
										tertiarySetting.setEnabled(false);
										DbUtils2.getAppSettings(listener.activity.getApplicationContext())
												.saveTertiarySetting(tertiarySetting,ConfigPayload.SaveTarget.SESSION_SETTING);
									}
								}
								DownloadHelper.finishImport(listener.activity.getApplicationContext());
							}
						}
						else if(zipEntry.getName().equals("key_browser_menu_strip.json")){
							if(options.contains(0)){
								// An empty or missing list leaves the stored menu strip untouched.
								List menuItems=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new MenuStripListToken().getType());
								if(menuItems!=null && menuItems.size()>0){
									DownloadDatabase.getInstance(listener.activity.getApplicationContext()).saveMenuStrip(menuItems);
									menuItems.clear();
								}
							}
						}
						else if(zipEntry.getName().startsWith("shortcut_icon_")){
							if(options.contains(0)){
								out=null;
								try{
									// Strip the "shortcut_icon_" prefix
									targetPath=zipEntry.getName().substring(14);
									// This rejects names that resolve outside the icons folder,
									// such as "../x". The IOException is caught below, so only
									// that entry is skipped.
									if(!isInsideFolder(iconsDir,targetPath)){
										throw new IOException(zipEntry.getName());
									}
									StorageFile storageFile=new StorageFile(iconsDir,targetPath);
									out=storageFile.openOutputStream();
									while(true){
										chunkLength=zis.read(buffer);
										if(chunkLength<0){
											break;
										}
										out.write(buffer,0,(int)chunkLength);
									}
									out.flush();
									DbUtils2.closeQuietly(out);
									// When the storage file reports itself incomplete, a sibling
									// file at the base path plus ".bin" is moved onto the target
									// and then deleted.
									if(!storageFile.isComplete()){
										File tmpFile=new File(storageFile.getBasePath()+".bin");
										if(tmpFile.exists()){
											DbUtils2.moveFile(tmpFile,storageFile.getTargetFile());
											DbUtils2.deleteFile(tmpFile);
										}
									}
								}
								catch(Throwable e){}
								finally{
									DbUtils2.closeQuietly(out);
								}
							}
						}
						else if(zipEntry.getName().startsWith("download_info_")){
							if(options.contains(1)){
								// The entry holds a JSON string whose content is parsed into a
								// download item.
								String json=(String)DbUtils2.getGson().fromJson(inputStreamReader,String.class);
								if(!TextUtils.isEmpty(json)){
									DownloadItem2 downloadItem=MainActivity.parseDownloadItem(
											listener.activity,
											documentBuilder,
											json,
											true);
									if(downloadItem!=null){
										// Items already known by upper-cased file name are not
										// added to the session, but start() is still called on
										// every parsed item.
										if(!existingFiles.contains(downloadItem.getInfo().getFileName().toUpperCase())){
											session.add(downloadItem);
										}
										downloadItem.start();
									}
									// This is set whenever the string is non-empty, even if
									// parsing returned null.
									downloadsChanged=true;
								}
							}
						}
						else if(zipEntry.getName().equals("key_bookmarks.json")){
							// Existing bookmarks win on a URL clash. New ones get image id 0, and
							// the merged set is sorted and written back in full.
							if(options.contains(2)){
								List bookmarks=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new BookmarkListToken2().getType());
								if(bookmarks!=null){
									BookmarksMap bookmarksMap= DownloadHelper.getBookmarks(listener.activity.getApplicationContext());
									for(Object bookmark : bookmarks){
										BookMarkItem bookmarkItem=(BookMarkItem)bookmark;
										if(!bookmarksMap.containsKey(bookmarkItem.getUrl())){
											bookmarkItem.setImageId(0);
											bookmarksMap.put(bookmarkItem.getUrl(),bookmarkItem);
										}
									}
									bookmarks.clear();
									bookmarks=new ArrayList<BookMarkItem>(bookmarksMap.values());
									bookmarksMap.clear();
									BookmarkSort.sort(listener.activity,bookmarks);
									BookmarksWriter writer=new BookmarksWriter(bookmarks,listener.activity.getFilesDir());
									writer.run();
								}
							}
						}
						else if(zipEntry.getName().equals("key_history.json")){
							if(options.contains(3)){
								List history=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new HistoryListToken2().getType());
								if(history!=null){
									// When beginTransaction returns false, records are still
									// written but outside a transaction, and neither commit nor
									// end is called.
									boolean transactionStarted=listener.activity.historyDatabase.beginTransaction();
									try {
										for (Object object : history) {
											listener.activity.historyDatabase.visitHistoryItem(((HistoryRecord) object).getUrl(),
													((HistoryRecord) object).getTitle(),
													((HistoryRecord) object).getModifiedDate());
										}
										if (transactionStarted) {
											listener.activity.historyDatabase.setTransactionSuccessful();
										}
									}
									finally {
										if(transactionStarted){listener.activity.historyDatabase.endTransaction();}
									}
									history.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_last_saved_tabs_2.json")){
							// This replaces the saved tabs entirely. Pairs whose getKey() value
							// starts with "data:" are dropped, and IDs count up from 1 over the
							// kept pairs only. For example, three pairs with the second one
							// dropped get IDs 1 and 2.
							if(options.contains(4)){
								List urls=(List)TaskExecutor.getGson().fromJson(inputStreamReader,
										new StringPairListToken2().getType());
								if(urls!=null){
									DownloadDatabase.getInstance(listener.activity.getApplicationContext()).clearStringPairs();
									int ID=0;
									for(Object stringPair : urls){
										if(DbUtils2.hasPrefix(((StringPair) stringPair).getKey(),"data:"))
										{continue;}
										DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertStringPair(
												(ID+=1),
												((StringPair) stringPair).getKey(),
												((StringPair) stringPair).getValue(),
												((StringPair) stringPair).isEnabled(),
												0);
									}
									urls.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_passwords.json")){
							// Every account is inserted with id 0 and both flags false. Nothing
							// here checks for duplicates.
							if(options.contains(5)){
								List passwords=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new ServerAccountListToken2().getType());
								if(passwords!=null){
									for(Object password : passwords){
										DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertServerAccount(
												0L,
												((ServerAccount)password).getHost(),
												((ServerAccount)password).getUser(),
												((ServerAccount)password).getPassword(),
												((ServerAccount)password).getAuthType(),
												false,
												false);
									}
									passwords.clear();
								}
								// This runs whenever the option is chosen, even when the list was
								// missing.
								DbUtils2.setServerAccountsApplied(true);
							}
						}
						else if(zipEntry.getName().equals("key_saved_pages.json")){
							// Saved pages need a base folder, so a null or empty iconsPath skips
							// the whole entry.
							if(!TextUtils.isEmpty(iconsPath) && options.contains(6)){
								List<SavedPage>list=(List<SavedPage>)TaskExecutor.getGson().fromJson(inputStreamReader,
										new SavedPageListToken2().getType());
								if(list!=null){
									Set<String>excludedKeys= DownloadDatabase.getInstance(
											listener.activity.getApplicationContext()).getExcludedKeys();
									for(SavedPage savedPage : list){
										// A page with an excluded key has both its file names
										// added to files, so its page files are not extracted
										// later.
										if(excludedKeys.contains(savedPage.getKey())){
											files.add(savedPage.getFileName());
											files.add(savedPage.getStoredName());
											continue;
										}
										// The 14 characters stripped match the length of
										// "page_filename_". For example, "page_filename_a.html"
										// under base "/d" gives file path "/d/a.html".
										savedPage.setFilePath(iconsPath+"/"+
												(savedPage.getFileName().startsWith("page_filename_") ? savedPage.getFileName().substring(14) : savedPage.getFileName()));
										savedPage.setPath(iconsPath+"/"+savedPage.getStoredName());
										// A page that hasSavedPage reports as present is left out
										// of files. Pages reaching the two adds below are put into
										// files.
										if(DownloadDatabase.getInstance(
												listener.activity.getApplicationContext()).hasSavedPage(savedPage)){continue;}
										files.add(savedPage.getFileName());
										files.add(savedPage.getStoredName());
									}
									excludedKeys.clear();
									list.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_domain_part_limit.json")){
							if(options.contains(7)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new DomainPartLimitListToken().getType());
								if(list!=null){
									for(Object item : list){
										// Each limit is inserted with id 0 and the flag false.
										DownloadDatabase.getInstance(listener.activity.getApplicationContext())
                                                .insertDomainPartLimit(
												0L,
												((DomainPartLimit)item).getDomain(),
												((DomainPartLimit)item).getPart(),
												((DomainPartLimit)item).getLimit(),
												false);
									}
									list.clear();
								}
								DbUtils2.setDomainLimitsApplied(true);
							}
						}
						else if(zipEntry.getName().equals("key_website_limit.json")){
							if(options.contains(8)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new WebsiteLimitListToken().getType());
								if(list!=null){
									for(Object item : list){
										((WebsiteLimit)item).setId(0L);
										DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertWebsiteLimit((WebsiteLimit)item,false);
									}
									list.clear();
								}
								// This runs whenever the option is chosen, even when the list was
								// missing.
								DbUtils2.setWebsiteLimitsApplied(true);
							}
						}
						else if(zipEntry.getName().equals("key_adblock_whitelist2.json")){
							if(options.contains(9)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new SelectionListToken().getType());
								if(list!=null && list.size()>0){
									Set<String>keySet= DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getSelectionKeys();
									for(Object object : list){
										SelectionItem item=(SelectionItem)object;
										// The state is reset to 0 on every item. Known keys are
										// updated in place and new keys are inserted with their
										// value.
										item.setState(0);
										if(keySet.contains(item.getKey())){
											DownloadDatabase.getInstance(listener.activity.getApplicationContext()).updateSelection(item);
										}
										else{
											DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertSelection(item.getKey(),item.getValue());
										}
									}
									adBlockChanged=true;
									list.clear();
									keySet.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_adblock_filter_sources.json")){
							if(options.contains(9)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new FilterSourceListToken().getType());
								if(list!=null && list.size()>0){
									Map<String,String>map= DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getStringEntries();
									Map<String,FilterSource>targetMap=new HashMap<>(list.size());
									boolean abListEnabled=false;
									String uuid;
									for(Object object : list){
										FilterSource item=(FilterSource)object;
										// The UUID comes from the stored entry with the same key.
										// When none is stored and the item has none, a random one
										// is generated; otherwise the item keeps its own.
										uuid =map.get(item.getKey());
										if(TextUtils.isEmpty(uuid)){
											if(TextUtils.isEmpty(item.getUuid())){
												item.setUuid((uuid = UUID.randomUUID().toString()));
											}
										}
										else{
											item.setUuid(uuid);
										}
										// Within one import, the first source for a key wins and
										// later duplicates are dropped. For example, two sources
										// keyed "x" where only the second is enabled leave
										// abListEnabled false.
										if(!targetMap.containsKey(item.getKey())){
											targetMap.put(item.getKey(),item);
											if(item.isEnabled() && DbUtils2.isValidEntry(item.getUrl(true))){
												abListEnabled=true;
											}
										}
									}
									if(targetMap.size()>0){
										DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertFilterSources(targetMap.values());
										// This is overwritten with the outcome of this entry
										// rather than combined with earlier ones.
										abListChanged=abListEnabled;
										targetMap.clear();
									}
									list.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_adblock_manual_filters.json")){
							if(options.contains(9)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new ManualFilterListToken().getType());
								if(list!=null && list.size()>0){
									Set<String> items=new HashSet<>(list.size());
									FilterDatabase filterDatabase= DownloadHelper.getFilterDatabase(listener.activity.getApplicationContext());
									// Ignored entries are stored as the hashCode of the
									// upper-cased pattern. Patterns matching one, and empty
									// patterns, are dropped in the first loop. When the ignored
									// set is empty, the second loop adds every pattern as-is. The
									// HashSet removes duplicate patterns.
									Set<Integer> idsTemp=filterDatabase.getIgnoredHashes();
									if(idsTemp.size()>0){
										for(Object object : list){
											if(!TextUtils.isEmpty(((ManualFilter) object).getPattern())
													&& !idsTemp.contains(((ManualFilter) object).getPattern().toUpperCase().hashCode())){
												items.add(((ManualFilter) object).getPattern());
											}
										}
										idsTemp.clear();
									}
									else{
										for(Object object : list){
											items.add(((ManualFilter) object).getPattern());
										}
									}
									if(items.size()>0){
										filterDatabase.insertFilterPatterns(items,false);
										adBlockChanged=true;
										items.clear();
									}
									list.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_adblock_bad_filters.json")){
							if(options.contains(9)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new BadFilterListToken().getType());
								if(list!=null && list.size()>0){
									FilterDatabase filterDatabase= DownloadHelper.getFilterDatabase(listener.activity.getApplicationContext());
									// Entries whose getCount value is among the ignored ids are
									// dropped. When nothing is ignored, the parsed list is
									// inserted directly.
									Set<Integer> idsTemp=filterDatabase.getIgnoredIds();
									List targetList;
									if(idsTemp.size()>0){
										targetList=new ArrayList<>(list.size());
										for(Object object : list){
											if(!idsTemp.contains(((LabeledCount) object).getCount())){
												targetList.add(object);
											}
										}
										idsTemp.clear();
									}
									else{
										targetList=list;
									}
									if(targetList.size()>0){
										filterDatabase.insertLabeledCounts(targetList);
										adBlockChanged=true;
										targetList.clear();
									}
									list.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_drm_video_play_response.json")){
							if(options.contains(10)){
								Map map=(Map)DbUtils2.getGson().fromJson(inputStreamReader,new DrmResponseMapToken2().getType());
								if(map!=null && map.size()>0){
									Iterator entrySet=map.entrySet().iterator();
									while(entrySet.hasNext()){
										Map.Entry<String,Integer> entry=(Map.Entry<String,Integer>)entrySet.next();
										// Comparing the boxed Integer with 1 unboxes it. A value
										// of 1 disables the key; any other value enables it.
										if(entry.getValue()==1){
											DownloadDatabase.getInstance(listener.activity.getApplicationContext()).disableEntry(entry.getKey());
										}
										else{
											DownloadDatabase.getInstance(listener.activity.getApplicationContext()).enableEntry(entry.getKey());
										}
									}
									adBlockChanged=true;
									map.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_disable_context_menu_response.json")){
							if(options.contains(11)){
								Set keys=(Set)DbUtils2.getGson().fromJson(inputStreamReader,new ContextMenuSetToken2().getType());
								if(keys!=null && keys.size()>0){
									for(Object key : keys){
										// Each key in the set is added to the excluded keys.
										DownloadDatabase.getInstance(listener.activity.getApplicationContext()).addExcludedKey((String)key);
									}
									adBlockChanged=true;
									keys.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_site_settings.json")){
							if(options.contains(12)){
								List list=(List)TaskExecutor.getGson().fromJson(inputStreamReader,new SiteSettingsListToken().getType());
								if(list!=null && list.size()>0){
									for(Object object : list){
										((WebsiteSettingsInfo) object).setId(0L);
										DownloadDatabase.getInstance(listener.activity.getApplicationContext())
                                                .addWebsiteSettings((WebsiteSettingsInfo) object);
									}
									adBlockChanged=true;
									list.clear();
								}
							}
						}
						else if(zipEntry.getName().equals("key_domain_to_app_mapping.json")){
							if(options.contains(13)){
								Map map=(Map)DbUtils2.getGson().fromJson(inputStreamReader,new DomainAppMapToken().getType());
								if(map!=null && map.size()>0){
									// This localized string is passed along to insertUrlMapping.
									String tempID=listener.activity.getString(R.string.record_already_exists);
									Set<String>mappedKeys= DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getAppMappingKeys();
									Iterator entrySet=map.entrySet().iterator();
									while(entrySet.hasNext()){
										Map.Entry entry=(Map.Entry)entrySet.next();
										try{
											// Keys already mapped are skipped. Errors on one entry
											// are swallowed so the remaining entries are still
											// tried.
											if(mappedKeys.contains(entry.getKey())){continue;}
											DownloadDatabase.getInstance(listener.activity.getApplicationContext())
                                                    .insertUrlMapping(new UrlAppMappingRecord(0L,(String)entry.getKey(),(String)entry.getValue()), tempID);
										}
										catch(Throwable e){}
									}
									mappedKeys.clear();
									map.clear();
								}
							}
						}
						else if(zipEntry.getName().startsWith("icon_") || zipEntry.getName().startsWith("page_")){
							if(!files.contains(zipEntry.getName())){
								out=null;
								try{
									StorageFile storageFile;
									String entryFileName=zipEntry.getName().startsWith("page_filename_")
											? zipEntry.getName().substring(14) : zipEntry.getName();
									// With a null iconsPath the check uses an empty path, which
									// resolves against the process working directory.
									if(!isInsideFolder(new File(iconsPath==null ? "" : iconsPath),entryFileName)){
										throw new IOException(zipEntry.getName());
									}
									if(zipEntry.getName().startsWith("page_filename_")){
										storageFile=new StorageFile(iconsPath,zipEntry.getName().substring(14));
									}
									else{
										storageFile=new StorageFile(iconsPath,zipEntry.getName());
									}
									out=storageFile.openOutputStream();
									while(true){
										chunkLength=zis.read(buffer);
										if(chunkLength<0){
											break;
										}
										out.write(buffer,0,(int)chunkLength);
									}
									out.flush();
									DbUtils2.closeQuietly(out);
									if(!storageFile.isComplete()){
										File tmpFile=new File(storageFile.getBasePath()+".bin");
										if(tmpFile.exists()){
											DbUtils2.moveFile(tmpFile,storageFile.getTargetFile());
											DbUtils2.deleteFile(tmpFile);
										}
									}
								}
								catch(Throwable e){}
								finally{
									DbUtils2.closeQuietly(out);
								}
							}
						}
						// Any unread remainder of the entry is skipped, which covers branches that
						// read nothing because their option was not chosen.
						zis.closeEntry();
					}
					try{zis.closeEntry();}catch(Throwable e){}
					// The collected downloads are written only after every entry has been handled.
					session.flush();
				}
				catch(Throwable e){
					e.printStackTrace();
					// The session is aborted and the error rethrown, so the transaction is never
					// marked successful and is rolled back.
					session.abort();
					throw e;
				}
				finally{
					DbUtils2.closeQuietly(zis);
				}
			}
			else{
				// A non-archive file is read whole into memory. A null iconsPath makes
				// importSettingsBytes drop saved pages, and the fresh empty set receives any names
				// it would record.
				importSettingsBytes(
						documentBuilder,
						existingFiles,
						DbUtils2.readBytes(listener.importFile),
						null,
						new HashSet<String>(0));
			}
			database.setTransactionSuccessful();
		}
		finally{
			// Each cleanup step is guarded so that one failure does not stop the rest. The
			// transaction is always ended here.
			try{
				if(existingFiles != null){
					existingFiles.clear();
				}
				if(documentBuilder!=null){documentBuilder.reset();}
			}
			catch(Throwable e){}
			if(database!=null){database.endTransaction();}
			try{
				// When the Android cache path setting is non-empty, that directory is deleted
				// after every import.
				String dirPath=DbUtils2.getAppSettings(listener.activity.getApplicationContext()).getAndroidCachePath();
				if(!DbUtils2.isEmptyString(dirPath)){
					StorageFile dir=new StorageFile(dirPath);
					dir.delete();
				}
			}
			catch(Throwable e){}
			DownloadHelper.finishImportCleanup();
		}
		return null;
	}

	/**
	 * Runs on the UI thread. The message depends on result and restartRequired: an error result
	 * shows only its message, a success result shows its message plus an optional restart note,
	 * and a null result shows the generic completion text. The refresh steps below run even after
	 * an error.
	 */
	@Override
	public void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		if(result != null){
			if(result.isError()){
				DbUtils2.showError(
						listener.activity.getApplicationContext(),
						result.getMessage());
			}
			else{
                if(restartRequired){
                    DbUtils2.showMessage(
                            listener.activity.getApplicationContext(),
                            TextUtils.concat(result.getMessage(),". ",
                                    listener.activity.getString(R.string.device_restart_required_message)));
                }
                else{
                    DbUtils2.showMessage(
                            listener.activity.getApplicationContext(),
                            result.getMessage());
                }
            }
		}
		else{
			if(restartRequired){
                DbUtils2.showMessage(
                        listener.activity.getApplicationContext(),
                        TextUtils.concat(listener.activity.getString(R.string.import_complete),". ",
                                listener.activity.getString(R.string.device_restart_required_message)));
            }
            else{
                DbUtils2.showMessage(
                        listener.activity.getApplicationContext(),
                        listener.activity.getString(R.string.import_complete));
            }

		}
		try{
			// Re-parsing the lists through CheckAppVersion covers the ad-block refresh, so the
			// plain refresh event is sent only when no list changed.
			if(abListChanged){
				DownloadHelper.startActivitySafely(
						listener.activity.getApplicationContext(),
						new Intent(listener.activity,CheckAppVersion.class).putExtra("extra_parse_ab_list",true));
			}
			else if(adBlockChanged){
				DownloadHelper.postEvent(
						listener.activity.getApplicationContext(),
						new AdBlockRefreshEvent());
			}
		}
		catch(Throwable e){}
		// A home refresh is chosen over reloading downloads when both flags are set.
		if(settingsChanged){
			DownloadHelper.refreshHome(listener.activity.getApplicationContext());
		}
		else if(downloadsChanged){
			listener.activity.new ReloadTask(false,false).execute();
		}
	}


	/**
	 * Parses Base64-encoded JSON and applies each chosen section. Sections are removed from the
	 * map first, so only plain preference keys remain for the settings copy. Any throw is caught
	 * and turned into an error result, so callers never see an exception from here.
	 */
	public final void importSettingsBytes(
			DocumentBuilder documentBuilder,
			Set<String> existingFiles,
			byte[] data,
			String iconsPath,
			Set<String>savedFiles){
		try{
			// Clearing this flag on entry means a true set by an earlier idm_settings.json entry
			// in the same archive is reset here.
			settingsChanged=false;
			if(data == null || data.length == 0){
				result = new OperationResult(true, listener.activity.getString(R.string.invalid_file));
				return;
			}
			// The bytes are Base64-decoded with NO_WRAP and turned into a String with the platform
			// default charset, then parsed as a string-to-object map.
			String encoded=new String(Base64.decode(data, Base64.NO_WRAP));
			Map map=(Map)DbUtils2.getGson().fromJson(encoded, new StringObjectMapToken().getType());
			if(map!=null){
				Object downloadsObj = map.remove("key_downloads");
				Object bookmarksObj = map.remove("key_bookmarks");
				Object historyObj = map.remove("key_history");
				// The older saved-tabs section is removed and discarded; only the _2 form is
				// imported.
				map.remove("key_last_saved_tabs");
				Object lastTabs2 = map.remove("key_last_saved_tabs_2");
				Object passwordsObj = map.remove("key_passwords");
				Object savedPagesObj = map.remove("key_saved_pages");
				// Without a base folder, saved pages are treated as absent.
				if(TextUtils.isEmpty(iconsPath)){savedPagesObj=null;}
				Object domainPartLimitObj = map.remove("key_domain_part_limit");
				Object websiteLimitObj = map.remove("key_website_limit");
				Object videoHistoryObj = map.remove("key_drm_video_play_response");
				Object disableContextMenuObj = map.remove("key_disable_context_menu_response");
				if(options.contains(0)){
					PreferenceStore2 store2= DbUtils2.getPrefs(listener.activity.getApplicationContext());
					((PrefsEditor)store2.getEditor()).setAutoApply(false);
					// Gson reads untyped JSON numbers as Double by default, so after toString a
					// stored 5 becomes "5.0". Booleans become "true" or "false".
					for(Object object : map.entrySet()){
						if(((Map.Entry<String,Object>)object).getValue()!=null){
							store2.putString(((Map.Entry<String,Object>)object).getKey(),
									((Map.Entry<String,Object>)object).getValue().toString());
						}
					}
					store2.remove("server_check_day");
					((PrefsEditor)store2.getEditor()).setAutoApply(true);
					DbUtils2.setServerCheckEnabled(listener.activity.getApplicationContext(),true);
					settingsChanged=true;
					DownloadHelper.finishImport(listener.activity.getApplicationContext());
				}
				if(options.contains(1) && downloadsObj instanceof List){
					List downloads=(List)downloadsObj;
					DownloadItem2 dInfo;
					// Items are removed from the head until the list is empty. Items not already
					// known by upper-cased name go straight to the task manager queue, and start()
					// runs on every parsed item.
					while(downloads.size()>0){
						dInfo = MainActivity.parseDownloadItem(listener.activity,documentBuilder,(String) downloads.remove(0),true);
						if(dInfo != null){
							if(!existingFiles.contains(dInfo.getInfo().getFileName().toUpperCase())){
								DownloadTaskManager.getInstance().getQueue().addItem(dInfo.getInfo(),dInfo.getSavePath(),false);
							}
							dInfo.start();
						}
					}
					downloadsChanged=true;
				}
				if(options.contains(2) && !DbUtils2.isEmptyValue(bookmarksObj)){
					// The section object is turned back into JSON text with toString and parsed
					// again with the bookmark type. The merge rules match the archive path.
					List bookmarks=(List)DbUtils2.getGson().fromJson(bookmarksObj.toString(),new BookmarkListToken().getType());
					if(bookmarks!=null){
						BookmarksMap bookmarksMap= DownloadHelper.getBookmarks(listener.activity.getApplicationContext());
						for(Object bookmark : bookmarks){
							BookMarkItem bookmarkItem=(BookMarkItem)bookmark;
							if(!bookmarksMap.containsKey(bookmarkItem.getUrl())){
								bookmarkItem.setImageId(0);
								bookmarksMap.put(bookmarkItem.getUrl(),bookmarkItem);
							}
						}
						bookmarks=new ArrayList<BookMarkItem>(bookmarksMap.values());
						BookmarkSort.sort(listener.activity,bookmarks);
						BookmarksWriter writer=new BookmarksWriter(
								bookmarks,
								listener.activity.getFilesDir());
						writer.run();
					}
				}
				if(options.contains(3) && !DbUtils2.isEmptyValue(historyObj)){
					List history=(List)TaskExecutor.getGson().fromJson(historyObj.toString(),new HistoryListToken().getType());
					if(history!=null){
						// As in the archive path, records are written even when beginTransaction
						// returns false.
						boolean transactionStarted=listener.activity.historyDatabase.beginTransaction();
						try{
							for(Object object : history){
								listener.activity.historyDatabase.visitHistoryItem(((HistoryRecord)object).getUrl(),
										((HistoryRecord)object).getTitle(),
										((HistoryRecord)object).getModifiedDate());
							}
							if(transactionStarted){listener.activity.historyDatabase.setTransactionSuccessful();}
						}
						finally{
							if(transactionStarted){listener.activity.historyDatabase.endTransaction();}
						}
					}
				}
				if(options.contains(4) && !DbUtils2.isEmptyValue(lastTabs2)){
					// The existing pairs are cleared first. Pairs whose key starts with "data:"
					// are skipped, and IDs count up from 1 over the kept pairs.
					List urls=(List)DbUtils2.getGson().fromJson(lastTabs2.toString(),new StringPairListToken().getType());
					if(urls!=null){
						DownloadDatabase.getInstance(listener.activity.getApplicationContext()).clearStringPairs();
						int ID=0;
						for(Object stringPair : urls){
							if(DbUtils2.hasPrefix(((StringPair) stringPair).getKey(),"data:")){continue;}
							DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertStringPair(
									(ID+=1),
									((StringPair) stringPair).getKey(),
									((StringPair) stringPair).getValue(),
									((StringPair) stringPair).isEnabled(),
									0);
						}
					}
				}
				if(options.contains(5) && !DbUtils2.isEmptyValue(passwordsObj)){
					List passwords=(List)DbUtils2.getGson().fromJson(passwordsObj.toString(),
							new ServerAccountListToken().getType());
					if(passwords!=null){
						for(Object password : passwords){
							// Every account is inserted with id 0 and both flags false.
							DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertServerAccount(
									0L,
									((ServerAccount)password).getHost(),
									((ServerAccount)password).getUser(),
									((ServerAccount)password).getPassword(),
									((ServerAccount)password).getAuthType(),
									false,
									false);
						}
					}
					DbUtils2.setServerAccountsApplied(true);
				}
				if(options.contains(6) && !DbUtils2.isEmptyValue(savedPagesObj)){
					List<SavedPage> list=(List<SavedPage>)DbUtils2.getGson().fromJson(
							savedPagesObj.toString(),
							new SavedPageListToken().getType());
					if(list!=null){
						Set<String>excludedKeys= DownloadDatabase.getInstance(listener.activity.getApplicationContext()).getExcludedKeys();
						// The same rules as the archive branch apply, but names are recorded in
						// the caller's savedFiles set.
						for(SavedPage savedPage : list){
							if(excludedKeys.contains(savedPage.getKey())){
								savedFiles.add(savedPage.getFileName());
								savedFiles.add(savedPage.getStoredName());
								continue;
							}
							savedPage.setFilePath(iconsPath+"/"+
									(savedPage.getFileName().startsWith("page_filename_") ? savedPage.getFileName().substring(14) : savedPage.getFileName()));
							savedPage.setPath(iconsPath+"/"+savedPage.getStoredName());
							if(DownloadDatabase.getInstance(
									listener.activity.getApplicationContext()).hasSavedPage(savedPage)){continue;}
							savedFiles.add(savedPage.getFileName());
							savedFiles.add(savedPage.getStoredName());
						}
					}
				}
				if(options.contains(7) && !DbUtils2.isEmptyValue(domainPartLimitObj)){
					List list=(List)DbUtils2.getGson().fromJson(domainPartLimitObj.toString(),new DomainPartLimitListToken2().getType());
					if(list!=null){
						for(Object item : list){
							// Each limit is inserted with id 0 and the flag false.
							DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertDomainPartLimit(
									0L,
									((DomainPartLimit)item).getDomain(),
									((DomainPartLimit)item).getPart(),
									((DomainPartLimit)item).getLimit(),
									false);
						}
					}
					DbUtils2.setDomainLimitsApplied(true);
				}
				if(options.contains(8) && !DbUtils2.isEmptyValue(websiteLimitObj)){
					List list=(List)DbUtils2.getGson().fromJson(websiteLimitObj.toString(),new WebsiteLimitListToken2().getType());
					if(list!=null){
						for(Object item : list){
							// Limits are inserted with the ids they were parsed with.
							DownloadDatabase.getInstance(listener.activity.getApplicationContext()).insertWebsiteLimit((WebsiteLimit)item,false);
						}
					}
					DbUtils2.setWebsiteLimitsApplied(true);
				}
				if(options.contains(10) && !DbUtils2.isEmptyValue(videoHistoryObj)){
					Map videoHistory=(Map)DbUtils2.getGson().fromJson(videoHistoryObj.toString(),new DrmResponseMapToken().getType());
					if(videoHistory!=null && videoHistory.size()>0){
						Iterator entrySet=videoHistory.entrySet().iterator();
						while(entrySet.hasNext()){
							Map.Entry<String,Integer> entry=(Map.Entry<String,Integer>)entrySet.next();
							// A value of 1 disables the key; any other value enables it.
							if(entry.getValue()==1){
								DownloadDatabase.getInstance(listener.activity.getApplicationContext()).disableEntry(entry.getKey());
							}
							else{
								DownloadDatabase.getInstance(listener.activity.getApplicationContext()).enableEntry(entry.getKey());
							}
						}
						adBlockChanged=true;
					}
				}
				if(options.contains(11) && !DbUtils2.isEmptyValue(disableContextMenuObj)){
					Set disableContextMenuList=(Set)DbUtils2.getGson().fromJson(disableContextMenuObj.toString(),new ContextMenuSetToken().getType());
					if(disableContextMenuList!=null && disableContextMenuList.size()>0){
						for(Object item : disableContextMenuList){
							DownloadDatabase.getInstance(listener.activity.getApplicationContext()).addExcludedKey((String)item);
						}
						adBlockChanged=true;
					}
				}
				// Success is recorded only after every chosen section has run.
				result = new OperationResult(false, listener.activity.getString(R.string.import_settings_success));
				map.clear();
			}
			else{
				result = new OperationResult(true, listener.activity.getString(R.string.invalid_file));
			}
		}
		catch(Throwable e){
			// The exception's message becomes the error text, and it may be null.
			result = new OperationResult(true, e.getMessage());
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator stops a sibling folder from matching: with base "/data/icons", "/data/icons2/x"
	 * fails while "/data/icons/x" passes. A name equal to the base itself also fails.
	 */
	private static boolean isInsideFolder(File baseDir, String name) throws IOException {
		String basePath=baseDir.getCanonicalPath();
		String targetPath=new File(baseDir,name).getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath+File.separator);
	}

	/**
	 * Each subclass captures a generic type for Gson, since a plain class literal loses its type
	 * arguments. The settings-text path uses the unsuffixed tokens and the archive path mostly
	 * uses the suffixed ones.
	 */
	private static class StringObjectMapToken extends TypeToken<Map<String,Object>>{

	}

	public static class BookmarkListToken extends TypeToken<List<BookMarkItem>>{

	}

	@SuppressWarnings("all")
	private static class HistoryListToken extends TypeToken<List<HistoryRecord>>{

	}

	@SuppressWarnings("all")
	private static class StringPairListToken extends TypeToken<List<StringPair>>{

	}

	@SuppressWarnings("all")
	private static class ServerAccountListToken extends TypeToken<List<ServerAccount>>{

	}

	@SuppressWarnings("all")
	private static class SavedPageListToken extends TypeToken<List<SavedPage>>{

	}

	private static class DomainPartLimitListToken2 extends TypeToken<List<DomainPartLimit>>{

	}

	@SuppressWarnings("all")
	private static class WebsiteLimitListToken2 extends TypeToken<List<WebsiteLimit>>{

	}

	private static class DrmResponseMapToken extends TypeToken<Map<String,Integer>>{

	}

	private static class ContextMenuSetToken extends TypeToken<Set<String>>{

	}

	/**
	 * Reading values as strings keeps idm_settings.json values exactly as written, unlike the
	 * object map used for settings text.
	 */
	private static class SettingsMapToken extends TypeToken<Map<String,String>>{

	}

	private static class MenuStripListToken extends TypeToken<List<String>>{

	}

	private static class BookmarkListToken2 extends TypeToken<List<BookMarkItem>>{

	}

	@SuppressWarnings("all")
	private static class HistoryListToken2 extends TypeToken<List<HistoryRecord>>{

	}

	@SuppressWarnings("all")
	private static class StringPairListToken2 extends TypeToken<List<StringPair>>{

	}

	@SuppressWarnings("all")
	private static class ServerAccountListToken2 extends TypeToken<List<ServerAccount>>{

	}

	@SuppressWarnings("all")
	private static class SavedPageListToken2 extends TypeToken<List<SavedPage>>{

	}

	private static class DomainPartLimitListToken extends TypeToken<List<DomainPartLimit>>{

	}

	@SuppressWarnings("all")
	private static class WebsiteLimitListToken extends TypeToken<List<WebsiteLimit>>{

	}

	private static class SelectionListToken extends TypeToken<List<SelectionItem>>{

	}

	private static class FilterSourceListToken extends TypeToken<List<FilterSource>>{

	}

	private static class ManualFilterListToken extends TypeToken<List<ManualFilter>>{

	}

	private static class BadFilterListToken extends TypeToken<List<LabeledCount>>{

	}

	/**
	 * Values are read as Integer, which the branch compares with 1.
	 */
	private static class DrmResponseMapToken2 extends TypeToken<Map<String,Integer>>{

	}

	private static class ContextMenuSetToken2 extends TypeToken<Set<String>>{

	}

	private static class SiteSettingsListToken extends TypeToken<List<WebsiteSettingsInfo>>{

	}

	/**
	 * Keys and values are read as strings and turned into mapping records with id 0.
	 */
	private static class DomainAppMapToken extends TypeToken<Map<String,String>>{

	}

}
