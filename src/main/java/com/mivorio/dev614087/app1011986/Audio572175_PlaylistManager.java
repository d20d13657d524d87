/*
 * Runs playlist work on the IntentService worker thread, one intent at a time in arrival order:
 * loading a playlist file, expanding the cached playlist with tracks from string-array resources,
 * and saving it to a file. Results go out as local broadcasts. The last loaded or expanded
 * playlist is cached in a static field. Each status change is written to private shared
 * preferences, so other components can read it through the static status helpers without binding
 * to the service. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander through volatile fields that the worker checks after its work
 * returns.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572175_PlaylistManager extends IntentService
{
 private LocalBroadcastManager broadcastManager;
 /**
  * Loader used by the current load or save, replaced on each call; it is read from the main thread
  * in onStartCommand and onDestroy to cancel it, hence volatile.
  */
 private volatile Playlist.PlaylistLoader playlistFile;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
  * broadcasts send its name.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Set only by a cancel intent, and checked by load and expand after their work returns.
  */
 private volatile boolean cancelled;
 /**
  * Static so the last loaded or expanded playlist outlives the service instance and reaches
  * callers through getLoadedPlaylist.
  */
 private static Playlist loadedPlaylist;
 public static final String ACTION_LOAD = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.action.LOAD";
 public static final String ACTION_EXPAND = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.action.EXPAND";
 public static final String ACTION_SAVE = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.action.SAVE";
 public static final String ACTION_CANCEL = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.action.CANCEL";
 public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.broadcast.PLAYLIST_LOADED";
 public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.broadcast.PLAYLIST_SAVED";
 public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.broadcast.ERROR";
 
 /**
  * Key of the status entry in the preferences file shared by getStatus and saveStatus.
  */
 public static final String STATUS_PREF = "STATUS";

 public static String getPrefix()
 {
  return "com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager.";
 }
 
 public Audio572175_PlaylistManager()
 {
  super("Audio572175_PlaylistManager");
 }
 
 /**
  * Reads the persisted status, so it reflects the latest setStatus of any service instance, even
  * after the service has stopped.
  */
 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
 {
  PlaylistStatus status = getStatus(contextWrapper);
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }
 
 static boolean isExpanding(ContextWrapper contextWrapper)
 {
  return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
 }
 
 static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
 {
  PlaylistStatus status = getStatus(contextWrapper);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }
 
 /**
  * Returns UNKNOWN when no status was ever stored; otherwise it maps the stored name back to the
  * enum, and saveStatus only ever writes enum names.
  */
 static PlaylistStatus getStatus(ContextWrapper contextWrapper)
 {
  PlaylistStatus result = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager", Context.MODE_PRIVATE);
  if (prefs != null)
  {
   if (prefs.contains(STATUS_PREF))
   {
    String value = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
    result = PlaylistStatus.valueOf(value);
   }
  }
  return result;
 }
 
 static Playlist getLoadedPlaylist() { return loadedPlaylist; }
 
 static void setLoadedPlaylist(Playlist loadedPlaylist) { Audio572175_PlaylistManager.loadedPlaylist = loadedPlaylist; }
 
 @Override public void onCreate()
 {
  super.onCreate();
  // Every result path sends a broadcast, so the manager must exist before onHandleIntent runs.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }
 
 @Override public void onDestroy()
 {
  // A loader is left alone while the status is SAVING, so a save in progress is not flagged
  // cancelled; a queued or running load or expansion is.
  if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
  super.onDestroy();
 }

 /**
  * Creates an intent to load the playlist specified by the filename parameter.
  * The intent loads in a background task started using the Android service call.
  * Once the playlist has been loaded it is cached so it can be obtained using the getLoadedPlaylist method.
  * 
  * @param context the context used to create the intent
  * @param filename the name of the playlist file
  * @return an intent which if sent using startService will load the playlist
  */
 static Intent createLoadIntent(Context context, String filename)
 {
  final Intent result = new Intent(ACTION_LOAD, null, context, Audio572175_PlaylistManager.class);
  result.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", filename);
  // A max age of zero accepts a file of any age; an intent without this extra gets one day in
  // onHandleIntent instead.
  result.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return result;
 }
 
 /**
  * Loads a playlist file with name in the filename parameter.
  * 
  * @param filename the name of the playlist file
  * @param maxAgeMillis the maximum age that the playlist file can be before it is considered stale, in milliseconds; zero or less accepts any age
  * @return the playlist or null if playlist could not be loaded or is stale
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillis)
 {
  Playlist result = null;
  playlistFile = new Playlist.PlaylistLoader();
  if (playlistFile != null)
  {
   PlaylistStatus resultStatus;
   try
   {
    // The time is taken before loading, so age is measured from the start of the load. Example:
    // with maxAgeMillis of one day, a file modified two hours earlier gives age 7,200,000, within
    // 86,400,000, so it is FRESH; a file 25 hours old is STALE and null is returned.
    long current = System.currentTimeMillis();
    playlistFile.load(this, filename);
    // A cancelled load returns null without setting a status, leaving it at LOADING for the
    // caller; a failed one ends with ERROR_LOADING.
    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    if (playlistFile.isCancelled() || playlistFile.hasFailed()) return result;
    long age = current - playlistFile.lastModified;
    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) // age can be less than zero if phone date changed to earlier. 
    {
     result = playlistFile.getPlaylist(this);
     setStatus(PlaylistStatus.FRESH);
     // AudioService is handed the playlist only on a fresh load.
     AudioService.onPlaylistLoaded(result); 
    }
    else
    {
     setStatus(PlaylistStatus.STALE);
    }
    return result;
   }
   catch (FileNotFoundException e)
   {
    // A missing file and a read failure end with different statuses, so NOT_LOADED receivers can
    // tell them apart by the status extra.
    resultStatus = PlaylistStatus.NOT_FOUND;
   }
   catch (IOException e)
   {
    e.printStackTrace();
    resultStatus = PlaylistStatus.ERROR_LOADING;
    
   }
   setStatus(resultStatus);
  }
  return result;
 }

 /**
  * Saves the playlist to the given file and sets the status appropriately.
  * 
  * @param playlist the playlist to be saved
  * @param filename the name of the file to save to
  */
 private void savePlaylist(final Playlist playlist, String filename)
 {
  // Null or empty input is rejected before SAVING is set, so the status goes straight to
  // ERROR_SAVING and the error broadcast carries the filename as given.
  if (playlist == null || filename == null || "".equals(filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   return;
  }
  setStatus(PlaylistStatus.SAVING);
  // Assigning the field also lets onStartCommand reach this loader.
  playlistFile = new Playlist.PlaylistLoader(playlist);
  if (playlistFile == null) return;
  try {
   playlistFile.save(this, filename);
   setStatus(PlaylistStatus.SAVED);
   broadcastPlaylistSaved(filename);
  } catch (IOException e) {
   e.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
 }
 private void broadcastPlaylistSaved(String file)
 {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_SAVED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", file);
  broadcastManager.sendBroadcast(intent);
 }
 /**
  * Each status change goes through here, so the field and the stored preference do not differ.
  */
 private void setStatus(PlaylistStatus newStatus)
 {
  this.status = newStatus;
  saveStatus(STATUS_PREF, newStatus);
 }
 @Override
 protected void onHandleIntent(Intent intent)
 {
  // A null intent is ignored without touching the status.
  if (intent == null) return;
  final String action = intent.getAction();
  if (ACTION_LOAD.equals(action))
  {
   // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
   setStatus(PlaylistStatus.LOADING);
   final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME");
   final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
   Playlist playlist = null;
   if (filename == null || "".equals(filename)) // no file name given
   {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(filename, null);
   }
   else
   {
    playlist = loadPlaylist(filename, maxAgeMillis);
    // A cancel from onStartCommand can land while loadPlaylist runs. Any of the three flags turns
    // the result into CANCELLED_LOADING with an error broadcast, even if a playlist was built.
    if (cancelled == false && (playlistFile == null || playlistFile.isCancelled() == false) && (expander == null || expander.isCancelled() == false))
    {
     if (playlist != null)
     {
      if (playlist != null)
      {
       Intent b = new Intent();
       b.setAction(BROADCAST_PLAYLIST_LOADED);
       b.addCategory(Intent.CATEGORY_DEFAULT);
       // Cached before the broadcast so receivers can fetch it with getLoadedPlaylist.
       loadedPlaylist = playlist;
       b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", filename);
       b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       broadcastManager.sendBroadcast(b);
      }
     }
     else
     {
      // Reached when the load was not cancelled but gave no playlist, for example a stale, missing
      // or unreadable file, with the status extra holding STALE, NOT_FOUND or ERROR_LOADING.
      Intent b = new Intent();
      b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      b.addCategory(Intent.CATEGORY_DEFAULT);
      b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS", status.name());
      b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(b);
     }
    }
    else
    {
     setStatus(PlaylistStatus.CANCELLED_LOADING);
     broadcastError(filename, null);
    }
   }
  }
  else if (ACTION_EXPAND.equals(action))
  {
   setStatus(PlaylistStatus.EXPANDING);
   boolean saveAfterExpanding = false;
   // Expansion works on the cached playlist, so a load must have succeeded first; with none cached
   // it ends in ERROR_EXPANDING with no ids in the error.
   Playlist original = loadedPlaylist;
   Playlist expanded = null;
   if (original != null)
   {
    String playlistId = original.id;
    // Each resource id defaults to 0 when its extra is absent.
    int playlistFilesResId = intent.getIntExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID", 0);
    int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID", 0);
    int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    String filename = intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME");
    // Saving afterwards needs the flag and a filename other than the empty string; a null filename
    // passes this test, and savePlaylist then reports ERROR_SAVING.
    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    // A cancel received before expansion starts ends here, with the playlist id in the error
    // broadcast.
    if (cancelled)
    {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, original.id);
     return;
    }
    else if (original != null)
    {
     Resources res = getResources();
     if (res != null)
     {     
      expander = new Playlist.PlaylistExpander(original.id, original.name); // add other meta-data from original playlist
      if (expander != null)
      {
       String[] playlistFiles = res.getStringArray(playlistFilesResId);
       String[] titles = res.getStringArray(titlesResId);
       String[] descriptions = res.getStringArray(descriptionsResId);
       String[] trackTypes = res.getStringArray(trackTypesResId);
       // The expander keeps the metadata of the loaded playlist, and expand adds the resource arrays
       // as its tracks.
       expander.author = original.author;
       expander.imageUrl = original.imageUrl;
       expander.description = original.description;
       expander.link = original.link;
       expanded = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
      }
     }
    }
    // The cancel test comes before the result test, so an expansion cancelled while running
    // reports CANCELLED_EXPANDING even when build returned a playlist.
    if  (expander != null && expander.isCancelled() == true)
    {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, playlistId);
    }
    else if (expanded != null)
    {
     setStatus(PlaylistStatus.EXPANDED);
     // The service is given the expanded playlist.
     AudioService.onPlaylistExpanded(expanded);
     if (expanded != null)
     {
      Intent b = new Intent();
      b.setAction(BROADCAST_PLAYLIST_EXPANDED);
      b.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces the cached one, so a later SAVE or EXPAND uses it.
      loadedPlaylist = expanded;
      b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
      broadcastManager.sendBroadcast(b);
     }
     // The save runs after the EXPANDED broadcast and moves the status on through SAVING to SAVED
     // or ERROR_SAVING.
     if (saveAfterExpanding) savePlaylist(expanded, filename);
    }
    else
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, playlistId);
    }
   }
   else
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
   }
  }
  else
  if (ACTION_SAVE.equals(action))
  {
   setStatus(PlaylistStatus.SAVING);
   String filename = intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME");
   // SAVE writes the cached playlist; with none cached, savePlaylist sets ERROR_SAVING.
   savePlaylist(loadedPlaylist, filename);
  }
  else if (ACTION_CANCEL.equals(action))
  {
   // cancelling is handled in onStartCommand
  }
 }
 
 /**
  * Each error broadcast carries the current status name; the filename and playlist id are added
  * only when non-null.
  */
 private void broadcastError(String file, String playlistId)
 {
  Intent b = new Intent();
  b.setAction(BROADCAST_ERROR);
  b.addCategory(Intent.CATEGORY_DEFAULT);
  b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS", status.name());
  if (file != null) b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", file);
  if (playlistId != null) b.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  broadcastManager.sendBroadcast(b);
 }
 
 private void saveStatus(String key, PlaylistStatus value)
 {
  SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1011986.Audio572175.PlaylistManager", Context.MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString(key, value.name());
    // commit writes synchronously, so a getStatus call made after setStatus returns sees the new
    // value.
    editor.commit();
   }
  }
 }

 /**
  * Runs on the main thread before the intent is queued, so a cancel reaches the loader or expander
  * while onHandleIntent is still busy on the worker thread; the cancel intent is still passed to
  * super and later does nothing in onHandleIntent.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
     if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // use this action to send a cancel 
      cancelled = true;
      if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
     }
     return super.onStartCommand(intent, flags, startId);
 }
}
