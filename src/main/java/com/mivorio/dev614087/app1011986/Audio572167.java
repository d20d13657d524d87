/*
 * Runs a playlist screen for audio. It shows tracks in a RecyclerView and passes playback commands
 * to an AudioService bound through playbackConnection, while an AudioCacheService, reached through
 * cacheConnection once connected, tracks downloads and cached files. The playlist comes either
 * straight from resource arrays in onCreate or later from Audio572167_PlaylistManager broadcasts,
 * which go through syncWithServicePlaylist and refreshList. onStart binds the playback service and
 * registers the local broadcast receivers, and onStop undoes both, so service updates reach the UI
 * only between those two calls. Shuffle and repeat modes are stored in three places: preferences,
 * the local playlist and the service's playlist. Ringtone, notification and alarm actions keep
 * pendingRequestCode and pendingTrackIndex through the write-settings and storage permission
 * steps.
 */
package com.mivorio.dev614087.app1011986;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It also receives
 * PlaylistAdapter's row taps and builds each row's context menu. In that menu the group id encodes
 * the action and the item id is the row index, and onContextItemSelected decodes both.
 */
public class Audio572167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One static helper is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 means the theme id is not resolved yet. onCreate fills it from LocaleUtils, and the share
     * fallback texts read it to look up the app name.
     */
    int themeId;
    /**
     * Together with pendingTrackIndex this keeps the menu kind (1 to 3) while a permission dialog,
     * the system permission prompt or the write-settings screen is in progress. -1 in both fields
     * means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType streamMode;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * changes the text of the same toast instead of building another one.
     */
    private Toast toast;
    /**
     * applyThemeColors sets primaryColor and tintColor. primaryColor marks active controls, while
     * tintColor marks idle indicators such as shuffle off or repeat off.
     */
    private int primaryColor;
    private int tintColor;
    /**
     * onToolbarSwatchReady stores this value when it receives a vibrant swatch and paints the
     * music_controls background with it.
     */
    private int toolbarColor;
    /**
     * This field is non-null only after onCreateOptionsMenu has kept the refresh item, which
     * requires needsRefresh. showRefreshItem sets a spinner on it, or records progressPending
     * while it is missing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds the text last given to setTrackTitle. It survives recreation through the "StatusText"
     * key and is compared with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true when bindService
     * is called and stays true until onStop. Checking both keeps onStart and playTrack from
     * binding a second time.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and it is saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    private BlinkTimer blinker;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * the playlist manager, rather than built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. When it is true, whichever runs first with both playlist and
     * service available (the connection callback or refreshList) plays track 0 and clears it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The background cache reconciliation task. onStop cancels it, and its loops stop at the next
     * item check.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheItemHolder loadedCacheItem;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Self-reposting runnable that refreshes the seek bar and the current-time label once per
     * second while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * The trackInfo fields fill dialog 2. They are saved in onSaveInstanceState and read back in
     * onCreate, so a dialog open during recreation shows the same text again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is non-null between showDialog(3) and the fetch
     * result, and it is saved under "GettingTrackInfo" so a recreated activity knows a fetch was
     * pending.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Written from the remote task's error callback and read on the UI thread, hence volatile.
     * hasNewHtml uses it to skip a status-page request for a URL that has already failed.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible;
    /**
     * new Handler() binds to the looper of the constructing thread. The posts from track-info
     * callbacks therefore run on the thread that created the activity.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It is
     * consumed once, by the connection callback or by refreshList.
     */
    private int autoPlayTrack;
    private Playlist playlist;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll view to keep the description offset.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Records that a refresh spinner was requested while no refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner, and the flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * The constructor sets all five menu flags to true. They gate both adding each context or
     * options menu entry and acting on it.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Sets every field default and builds the two ServiceConnections, the blink runnable and the
     * progress updater. All of these capture this activity, and the lifecycle methods start or
     * stop them later.
     */
    public Audio572167() {
        this.themeId = -1;
        this.toast = null;
        // This initial value remains only if applyThemeColors finds no toolbar theme attribute and
        // receives -1. Otherwise primaryColor and tintColor are replaced at the end of onCreate.
        this.primaryColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Only a default; onStart overwrites it from PodcastPreferences every time the activity
        // becomes visible.
        this.streamMode = PlayerType.STREAM;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // Called when the playback service connects. It first syncs the UI, then reconciles
        // playlists, and finally consumes any pending auto-play request.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is expected to be a ServiceBinder; any other binder type fails this
                // cast. The code below tests audioService for null before using it.
                Audio572167.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio572167.this.serviceBound = true;

                // Syncing first makes the seek bar, times and buttons show the service's current
                // state before any playlist changes.
                Audio572167.this.syncPlayerUi();
                // If the service is paused on this screen's playlist, the current-time label
                // starts blinking, matching what the Paused broadcast does.
                if (Audio572167.this.audioService != null) {
                    if (Audio572167.this.isPlayingCurrentPlaylist()) {
                        if (Audio572167.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio572167.this.blinker != null) {
                                Audio572167.this.blinker.start();
                            }
                        }
                    }
                }

                // Reconciles the two playlists. If the service holds a non-empty playlist that
                // isSamePlaylist matches, the screen adopts the service's object so both share the
                // current index and order. If the service's playlist is empty or null, it receives
                // the local one. If the service plays some other playlist, nothing is changed.
                if (Audio572167.this.playlist != null && Audio572167.this.audioService != null) {
                    Playlist targetPlaylist = Audio572167.this.audioService.getPlaylist();
                    if (targetPlaylist != null && targetPlaylist.size() != 0) {
                        if (Audio572167.this.playlist.isSamePlaylist(targetPlaylist)) {
                            Audio572167.this.playlist = targetPlaylist;
                            Audio572167.this.audioService.retryCount = 0;
                            Audio572167.this.audioService.setAutoResume(false);

                            // The adapter is rebound so the rows reflect the adopted object rather
                            // than the one built or loaded earlier.
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio572167.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(targetPlaylist);
                            }
                        }
                    } else {
                        Audio572167.this.audioService.setPlaylist(Audio572167.this.playlist);
                        Audio572167.this.audioService.retryCount = 0;
                        Audio572167.this.audioService.setAutoResume(false);
                    }
                    // An explicit autoPlayTrack wins over pendingAutoPlay. Both are cleared so a
                    // later reconnect does not start playback again. This branch runs only when
                    // the playlist already exists; otherwise refreshList handles auto-play after
                    // loading.
                    if (Audio572167.this.autoPlayTrack >= 0) {
                        Audio572167.this.playTrack(Audio572167.this.autoPlayTrack);
                        Audio572167.this.autoPlayTrack = -1;
                        Audio572167.this.pendingAutoPlay = false;
                    } else if (Audio572167.this.pendingAutoPlay) {
                        Audio572167.this.playTrack(0);
                        Audio572167.this.pendingAutoPlay = false;
                    }
                }
                // The indicators are refreshed here because getShuffleMode and getRepeatMode can
                // fall back to values read from the service.
                Audio572167.this.updateShuffleIndicator(Audio572167.this.getShuffleMode());
                Audio572167.this.updateRepeatIndicator(Audio572167.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference and
                // bindRequested stays true, so onStart will not bind again but onStop still
                // unbinds.
                Audio572167.this.serviceBound = false;
            }
        };
        // When the cache service connects, this callback stores the service, names the file it
        // should use and passes this screen's own cache file name to mergeAndDelete.
        // onServiceDisconnected clears the loaded cache item with the binding.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                Audio572167.this.cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                Audio572167.this.cacheBound = true;

                Audio572167.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio572167.this.cacheService.mergeAndDelete("Audio572167_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio572167.this.cacheBound = false;
                Audio572167.this.loadedCacheItem = null;
            }
        };
        // Each run of this runnable flips blinkVisible after applying it. The time label is
        // therefore shown on one run and hidden on the next for as long as BlinkTimer keeps
        // calling it.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio572167.this.currentTimeView != null) {
                    // Each tick toggles between visible and invisible; invisible keeps the layout
                    // from jumping.
                    Audio572167.this.currentTimeView.setVisibility(Audio572167.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio572167.this.blinkVisible = !Audio572167.this.blinkVisible;
                }
            }
        });
        // The chain stops without reposting once the service is null, the seek bar field is null
        // (onStop sets it to null) or the service reports that it is not playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio572167.this.audioService == null) {
                    return;
                }
                if (Audio572167.this.seekBar != null) {
                    final int position = Audio572167.this.audioService.getPosition();
                    String currentTime;
                    // getPosition returns -1 when no position is known. The label then shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        Audio572167.this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        Audio572167.this.seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    Audio572167.this.setCurrentTime(currentTime);
                    if (Audio572167.this.audioService.isPlaying()) {
                        // Posting through the seek bar ties the delay to that view's message
                        // queue. The next run reads this.seekBar again, so the next run after
                        // onStop ends the chain.
                        Audio572167.this.seekBar.postDelayed(Audio572167.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds share text. The title is followed by a parenthesised list of only the non-empty
     * artist, album and year, remote items get their URI appended, and an empty title falls back
     * to the URI alone. For title "Song", no artist, album "Best", year "1999" the display name is
     * "Song (Best, 1999)". The result always goes through R.string.listening_to, even with an
     * empty display name.
     */
    private String describeItem(final AudioItem audioItem) {
        String displayName = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The non-short-circuit | is harmless here because all three operands are
                // already-computed booleans.
                if (hasArtist | hasAlbum | hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                displayName = name;
                // Remote items add their URI after a space, so the shared text carries a link to
                // the stream or file.
                if (audioItem.isRemote()) {
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    displayName = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, displayName);
    }

    /**
     * Pass -1 to derive primaryColor from the toolbar theme; any other value is used as given.
     * tintColor is derived from primaryColor through the themed context when a toolbar theme
     * exists and otherwise equals primaryColor. The colors are then pushed onto whichever control
     * views exist. onCreate calls this with -1, and onToolbarSwatchReady calls it with the dark
     * swatch.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // tintColor starts equal to primaryColor so that, without a toolbar theme, the idle
        // indicators match the active controls.
        this.tintColor = this.primaryColor;
        final int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtil.getSecondaryColor(ThemeUtil.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Each view is looked up and null-checked, because music_controls may not have inflated or
        // may lack some controls.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Before Android M there is no WRITE_SETTINGS runtime grant, so the method returns true. From
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /** The cache service is bound, the name is non-empty and its cached file exists. */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used to hide the ringtone context entry and, in setAsSound, to refuse setting a ringtone on
     * a device that reports no phone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // When no TelephonyManager exists this returns true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * requestCode is the menu kind (1 ringtone, 2 notification, 3 alarm). Both values are kept
     * so the permission result callback can finish the action.
     */
    private void checkPermissionAndSet(final int requestCode, final int trackIndex) {
        // The values are stored before any branch so that the rationale dialog, the system
        // permission callback and onActivityResult can all finish the same request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When storage permission is missing, the method shows the rationale dialog if the system
        // asks for one and otherwise requests the permission directly. requestCode doubles as the
        // permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
        // ringtone types.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any choice but the positive button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field, not the parameter, is used here because the field
                                // still holds the same value when the dialog answers later.
                                ActivityCompat.requestPermissions(Audio572167.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio572167.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio572167.this.pendingRequestCode = -1;
                                Audio572167.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio572167.this.pendingRequestCode = -1;
                        Audio572167.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        } else {
            // The permission is already held, so the sound is set right away and the pending pair
            // is cleared; a requestCode outside 1 to 3 only clears it.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Builds an empty playlist with the current modes and this class name as id, and hands it to
     * the manager as its current playlist. It then asks the manager service to expand it from the
     * four resource arrays and save it to Audio572167_playlist.json. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio572167_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio572167/playlist_0";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The playlist passes to the manager through this static setter, not through the intent,
        // so it has to be set before startService is called.
        Audio572167_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572167_track_files);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572167_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572167_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572167_track_types);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572167_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
        // storage is mounted read-write.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * maxAge is the largest allowed age of the saved playlist in milliseconds; 0 makes the manager
     * skip the saved copy.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager replies with PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or with
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.action.LOAD", null, this, Audio572167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572167_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Moves the playlist to index, takes the item at that index from the adapter, gives the
     * service this playlist and starts its play action with TRACK_INDEX. If no adapter item or no
     * service exists, only the playlist index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", index);

            this.startService(intent);
            // Clearing the cached view makes syncPlayerUi's titleView == null test true, so the
            // title is refreshed from the service's now-playing text.
            this.titleView = null;
            // If the service is not bound yet, the method binds with the same play intent and
            // leaves the UI update to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncPlayerUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        // Both analytics helpers are called and their return values are discarded.
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572167_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other throws IllegalArgumentException.
     */
    private String soundTypeName(final int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return this.getString(textId);
    }

    /**
     * statusText is stored even when the view is missing, so the text survives recreation and can
     * be applied later. The TextView is looked up once and cached until playTrack or onStop clears
     * it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings uses for the system write-settings
        // screen. If writing is now allowed and a request is still pending, checkPermissionAndSet
        // runs again to continue with the storage check. If writing is still refused, the pending
        // pair is cleared.
        if (50 == requestCode && this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                this.checkPermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
            }
        } else if (50 == requestCode) {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        Intent playIntent = null;

        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play always hands this screen's playlist to the service first and resumes at the
                // playlist's current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;

                playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);

                this.startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other value
            // becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode
            // each time.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fills the track-info fields for stream items and swaps the progress dialog for the info
     * dialog. It is posted to the handler because the stream task's callback may not run on the UI
     * thread. pendingItem and metadataTask are cleared first, so a save during the post no longer
     * records a fetch in progress.
     */
    private void onTrackInfoAvailable(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.pendingItem = null;
        this.metadataTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    final Audio572167 activity = Audio572167.this;
                    activity.removeDialog(3);
                    String shoutcastText;
                    // A null result or TrackInfo.empty() gives just the item title, with no stream
                    // text.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        activity.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title is appended after a blank line. With "\n" as separator,
                        // title "Radio" and song "Tune" give "Radio\n\nTune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            activity.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            activity.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline status (streamStatus non-zero
                        // counts as online), current and unique listeners, peak listeners, the
                        // listener maximum and the bitrate.
                        shoutcastText = "" + activity.getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    activity.trackInfoShoutcast = shoutcastText;
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    activity.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and highlights it with primaryColor. SEQUENTIAL and any
     * other mode reset the plain shuffle drawable and use tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                indicatorShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's copy is
     * reshuffled only when it is not already in the local playlist's order, so a shared object is
     * not shuffled twice. The mode is then committed to preferences and a toast shows when a
     * message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // This key is the one loadShuffleMode reads. commit writes synchronously, so the
                // next getShuffleMode sees the new value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in tintColor. ONE_TRACK switches to the repeat-one
     * icon, and both ONE_TRACK and ALL_TRACKS end up in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;
        switch (repeatMode) {
            case OFF: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtil.resolveColor(Audio572167.this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist. The indicator and the
     * REPEAT_MODE preference follow, so later getRepeatMode calls return it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setCurrentTime(String currentTime) {
        // The label is looked up lazily and cached. Without a time_current view the call does
        // nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            // Sound actions need WRITE_SETTINGS first. If it is missing,
                            // requestWriteSettings asks for it, and onActivityResult later
                            // re-enters checkPermissionAndSet.
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSet(1, itemId);
                            } else {
                                this.requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSet(2, itemId);
                            } else {
                                this.requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSet(3, itemId);
                            } else {
                                this.requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String listeningTo = this.describeItem(item);
                                    // If the description comes back empty, the text falls back to
                                    // the app name wrapped in the same listening_to string.
                                    if (listeningTo.length() == 0) {
                                        listeningTo = this.getString(R.string.listening_to, LocaleUtils.getAppName(this, this.themeId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            // Only downloadable items that are not live streams are fetched. Other
                            // rows fall through silently.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own RequestCodes.next() code,
                                // because PendingIntents that differ only in extras would
                                // otherwise match and overwrite one another.
                                int intentCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String audioTitle = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev614087.app1011986.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_MANAGER_PREFIX", Audio572167_PlaylistManager.getActionPrefix());

                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TITLE", audioTitle);
                                }

                                Intent playlistLoadIntent = Audio572167_PlaylistManager.createLoadIntent(this, "Audio572167_playlist.json");
                                // The play intent carries a second PendingIntent that reloads
                                // Audio572167_playlist.json, along with the playlist id and the
                                // manager's action prefix.
                                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                final PendingIntent autoPlayIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // The bound cache service is called directly when available.
                                    // Otherwise an equivalent DOWNLOAD intent with the auto-play
                                    // PendingIntent starts the service.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        this.startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (this.playlist != null && cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(itemId);
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; on any other row nothing happens.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean listChanged = false;
                            // On the service's current track the player seeks to 0 and the stored
                            // cache position is reset. For any other row only the stored position
                            // is reset, and only when the cache service exists. The rows are
                            // redrawn when either reset happens.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                                }
                                listChanged = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                                listChanged = true;
                            }
                            if (listChanged) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCached(item.uri);
                                } else {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            // Every recognised group reports the item as handled, even when its conditions stopped
            // the action.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        boolean trackInfoPending;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio572167_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id their own layout gives them.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden; any views found later by id are
            // then null, which the null checks allow for.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = LocaleUtils.resolveThemeId(this);
        }
        // trackInfoPending becomes true when the info dialog was showing or a fetch was in
        // progress. The playlist load then ignores the saved copy (maxAge 0).
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // When the manager is already loading, no second load starts. This instance takes the
        // result from the broadcast its receiver gets after onStart.
        if (!Audio572167_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio572167_track_types, R.array.Audio572167_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                long maxAge;

                // A playlist cached up to a day is reused unless track info is being shown or fetched
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio572167/playlist_0";
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once. The playlist manager is not involved.
                final Playlist.PlaylistExpander configured = playlistExpander.fromResources(this, R.array.Audio572167_track_files, R.array.Audio572167_track_titles, R.array.Audio572167_track_descriptions, R.array.Audio572167_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = this.getShuffleMode();
                configured.repeatMode = this.getRepeatMode();
                configured.id = this.getClass().getName();
                this.playlist = configured.build();
                this.refreshList();
            }
        } else {
            // Without saved state, the expandable flags are recomputed here because no bundle
            // supplied them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio572167_track_types, R.array.Audio572167_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio572167_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // The volume keys change playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
        // "window" is Context.WINDOW_SERVICE, and the rotation is read once at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                Audio572167.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio572167.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item, so no result reopens an info dialog.
                        if (Audio572167.this.metadataTask != null) {
                            Audio572167.this.metadataTask.cancel(true);
                            Audio572167.this.metadataTask = null;
                            Audio572167.this.pendingItem = null;
                            Audio572167.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content-slot ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and audioService cleared so that late callbacks and receivers
        // take their "no service" paths.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred unless it equals no_track; a remote
                // current item adds its URI. Otherwise the local current item is described. If
                // both are empty, the text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, LocaleUtils.getAppName(this, this.themeId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The scroll position, player state and current index are stored each time the activity
        // pauses, so restoreListPosition has a fresh value.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description. Scrolling earlier would be clamped against content that
                            // has no height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio572167.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // hasNewHtml is false for a null URL or the last failing one. In that case no
                    // request is sent and an empty info dialog shows straight away.
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final RemoteInfoTask.Callback streamListener = new RemoteInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                Audio572167.this.onTrackInfoAvailable(pendingItem, trackInfo);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Remembers a URL with a bad or missing status page, so later
                                // requests for it skip the network.
                                if (code == RemoteInfoTask.BAD_STATUS_PAGE || code == RemoteInfoTask.NO_STATUS_PAGE) {
                                    Audio572167.this.lastBadHtml = url;
                                }
                            }
                        };
                        final RemoteInfoTask streamInfoTask = new RemoteInfoTask(streamListener);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    this.onTrackInfoAvailable(pendingItem, TrackInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final InfoListener fileListener = new InfoListener() {
                    @Override
                    public void onTrackMetadata(final TrackMetadata metadata) {
                        // File metadata is applied on the listener's thread. A null metadata
                        // object leaves artist, album and year empty, and the stream section is
                        // always cleared for files.
                        Audio572167.this.metadataTask = null;
                        Audio572167.this.pendingItem = null;
                        Audio572167.this.removeDialog(3);
                        Audio572167.this.trackInfoTitle = pendingItem.title;
                        Audio572167.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Audio572167.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Audio572167.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Audio572167.this.trackInfoShoutcast = "";
                        Audio572167.this.trackInfoDescription = pendingItem.description;
                        Audio572167.this.trackInfoScrollY = 0;
                        Audio572167.this.showingTrackInfo = true;
                        Audio572167.this.showDialog(2);
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.metadataTask = assetInfoTask;
                    try {
                        String assetPath = pendingItem.uri;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio572167.this.onTrackInfoAvailable(pendingItem, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item the progress dialog has nothing to wait for. Its removal is
            // posted so it happens after the current prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio572167.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2: {
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3: {
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio572167_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The assignment also updates trackInfoScrollY, so the field and the bundle agree.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev614087.app1011986.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio572167_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding on stop leaves playback to the started service; the next onStart binds again.
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Looks up the seek bar again on every call. If the service is absent or holds another
     * playlist, the controls reset to an idle "0:00" and no_track state. Otherwise the method
     * fills in duration, position and title, starts the progress runnable while playing, and
     * attaches the seek listener.
     */
    private void syncPlayerUi() {
        String timeText = null;

        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());

                // The service text replaces the title only when no view is cached, no status is
                // stored, or the status is the no_track placeholder. This keeps an error or blank
                // title set by a broadcast.
                if ((titleView == null) || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                // A duration of -1 shows "0:00" as the total time.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }

            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the player, and only while the service holds this
                    // playlist. The time label follows the drag in both cases.
                    if (fromUser && Audio572167.this.audioService != null) {
                        if (Audio572167.this.isPlayingCurrentPlaylist()) {
                            Audio572167.this.audioService.seekTo(progress);
                        }
                        Audio572167.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The flag is ANDed with isPlayingCurrentPlaylist, so another playlist's playback shows the
     * play button here. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches, whether it is playing,
     * paused or stopped. Many UI paths use it as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int dark) {
        // A vibrant value of -1 leaves the background unchanged. The dark value goes to
        // applyThemeColors, where -1 again means "resolve from the theme".
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout toolbarLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(dark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Cancel, back or any other
     * button clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1011986"));
                        Audio572167.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio572167.this.pendingRequestCode = -1;
                        Audio572167.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio572167.this.pendingRequestCode = -1;
                Audio572167.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist reaches the manager through the static setter before the SAVE intent starts.
     * The manager reports the result with the PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.action.SAVE", null, this, Audio572167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572167_playlist.json");
        Audio572167_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid index, an item that is not a live
     * stream, and telephony when a ringtone is requested. Each failed check shows a toast. If all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is made visible again, because the blink runnable may have left it invisible when
     * the timer stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same listener handles both buttons and tells them apart by the which value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(final String text) {
        // Null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static String timeFormatted(final int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Returns "audio_event". Every caller in this class discards the value.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh item does not exist yet, progressPending records the request so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshItem() {
        // Clears the spinner and any deferred request, so a recreated menu does not show a stale
        // spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    private boolean hasNewHtml(final String url) {
        // True for any non-null URL that is not the last one whose status page failed.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position. Auto-play runs only when both playlist and service exist; otherwise
     * onServiceConnected handles it. A requested track starts only if the service is stopped or
     * paused on a different playlist, so existing playback of this list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio572167));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was not started, so it applies at
                // most once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the position of the track it is playing
    private void syncWithServicePlaylist(final Playlist loaded) {
        // If the service has no playlist it receives the loaded one directly. If its playlist has
        // different content and isn't the same playlist, nothing changes. Otherwise the method
        // finds the service's playing item in the loaded list and copies the playback state before
        // handing the list over.
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.resetMatchState();
                // this.playlist is already the loaded list here, because both receivers assign it
                // before calling this method. Equal content therefore skips the index search.
                if (!current.contentEquals(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept when its item still matches the playing item.
                    // Otherwise the playing item is looked up by identity and then by URI. For
                    // example, if index 3 no longer matches and the track sits at 5 in the loaded
                    // list, the current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            index = loaded.indexOf(playing);
                            if (index == -1) {
                                index = loaded.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.retryCount = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. List position uses
        // getPreferences, which is private to this activity class.
        return this.getSharedPreferences("com.mivorio.dev614087.app1011986.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, which defaults to OFF when none is stored. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned. valueOf throws on a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // Scrolls to the stored first-visible row, or to row 0 when nothing was saved.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0. The player state and current index are stored alongside
            // whenever a playlist exists.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist-manager broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * apply the stored modes and sync with the service. NOT_LOADED starts an expansion. ERROR with
     * ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before the local playlist is replaced. The list goes to the service only
                // if the service exists and holds either no playlist or one matching the old local
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio572167.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio572167.this.getShuffleMode();
                final Playlist loaded = Audio572167_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio572167.this.syncWithServicePlaylist(playlist);
                    Audio572167.this.refreshList();
                    Audio572167.this.updateShuffleIndicator(Audio572167.this.getShuffleMode());
                    Audio572167.this.updateRepeatIndicator(Audio572167.this.getRepeatMode());
                    // The loaded list is saved again right after it is adopted. Expanded lists are
                    // not saved here because expandPlaylist asks the manager to save after
                    // expanding.
                    Audio572167.this.savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    Audio572167.this.syncPlayerUi();
                    // A service paused on this playlist restarts the time-label blink, as
                    // onServiceConnected does.
                    if (Audio572167.this.audioService != null && isPlayingCurrentPlaylist()
                            && Audio572167.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio572167.this.blinker != null) {
                            Audio572167.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio572167.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio572167.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio572167.this.getShuffleMode();
                final Playlist expanded = Audio572167_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio572167.this.syncWithServicePlaylist(playlist);
                    Audio572167.this.refreshList();
                    Audio572167.this.updateShuffleIndicator(Audio572167.this.getShuffleMode());
                    Audio572167.this.updateRepeatIndicator(Audio572167.this.getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio572167.this.hideRefreshItem();
                return;
            }
            // Only the ERROR action reaches the status parsing; PLAYLIST_SAVED and unknown actions
            // do nothing. valueOf throws on a status string that is not a PlaylistStatus constant.
            if (!"com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio572167.this.hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this screen's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the blink and resets the position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets position and buttons. It also blanks the title unless the
                        // title is already the no_track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio572167.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio572167.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label, which
                    // stopBlinking ends on the next Preparing, Playing or Stopped state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change, because each row can show its own
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(timeFormatted(position));
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title isn't the
                // placeholder, the title is blanked. For example, new text "Song" arriving while
                // Stopped with title "Old" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio572167.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(Audio572167.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches this branch; TRACK_CHANGED does nothing. A null error message
            // leaves the title unchanged.
            if (!"com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app1011986.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio572167 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            // With a service present, each item's cache record is checked. A downloaded file
            // counts as present only when the network is available and the file exists. Queued
            // items start downloading when a download is allowed. Stale PLAYING or STREAMING marks
            // become STOPPED, and the service's current item is marked STREAMING, PLAYING or
            // PAUSED.
            final Playlist playlist = this.activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean networkAvailable = NetworkState.isAvailable();
                final boolean wiFi = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrentPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds a different playlist, AudioItem.empty() stands in
                        // for its current item. PLAYING and STREAMING marks then become STOPPED
                        // whatever this matches, because isCurrentPlaylist is false.
                        playingItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the loop at the next item.
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.uri;
                            final boolean isPlayingItem = item.matches(playingItem);
                            if (this.activity.cacheService.hasItem(uriString)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
                                // A record flagged downloaded loses the flag when its file is not
                                // found or the network is unavailable. A record in DOWNLOADED
                                // state without the flag either gains the flag or resets to NONE.
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (wiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isPlayingItem) {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-file checks run. Queue and
                    // playing states are left as they are.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uriString = item.uri;
                            if (this.activity.cacheService.hasItem(uriString)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to the Object result, and onPostExecute unboxes it.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The list is redrawn only when the task was not cancelled, changed at least one
            // record and the RecyclerView still exists.
            if (!this.isCancelled() && ((Boolean) o).booleanValue() && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
