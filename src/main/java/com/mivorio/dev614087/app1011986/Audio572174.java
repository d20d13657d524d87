/*
 * Drives one audio playlist screen: it obtains a playlist, shows it in a RecyclerView and controls
 * playback by sending action intents to AudioService, while AudioCacheService, once connected,
 * handles downloads and cache states. A fixed playlist is built from resource arrays in onCreate.
 * An expandable one comes from Audio572174_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field, pass it to the service and refresh the adapter. onStart binds the
 * player and registers the local receivers, and onStop saves, unbinds and unregisters them.
 * Shuffle and repeat modes persist in SharedPreferences, and track info is fetched by background
 * tasks that report through showTrackInfo.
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
import android.text.format.DateUtils;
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

public class Audio572174 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and a theme name.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    /**
     * Named preference file that holds the shuffle and repeat modes. It is separate from the
     * getPreferences file that saveScrollPosition and restoreScrollPosition use.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app1011986.AudioActivity";
    private static final String PREFS_SHUFFLE_KEY = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, all written by saveScrollPosition;
     * restoreScrollPosition reads only the list index back.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so a key renamed in one place must
     * be renamed in the other. The scroll key is only written while the info dialog shows, and
     * onCreate falls back to 0 without it.
     */
    private static final String STATE_TI_VISIBLE = "ShowingTrackInfo";
    private static final String STATE_TI_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_TI_TITLE = "TrackInfoTitle";
    private static final String STATE_TI_ARTIST = "TrackInfoArtist";
    private static final String STATE_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TI_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TI_YEAR = "TrackInfoYear";
    private static final String STATE_TI_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TI_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_FINDING_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_DISPLAY_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * One file name is passed to the playlist manager for loading, expanding and saving, so all
     * three act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio572174_playlist.json";

    /**
     * These codes serve both as the type handed to requestRingtonePermission and as runtime
     * permission request codes; onRequestPermissionsResult maps each back to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Kept apart from the three ringtone codes so onActivityResult can tell a return from the
     * system write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and runs
     * onPrepareDialog on every show, and removeDialog discards it so the next show builds it
     * again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String STRING_WRITE_EXTERNAL_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Texts of the track info dialog. applyTrackInfo or the saved state fills them, and
     * onPrepareDialog reads them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. While it is non-null, a restart treats the lookup as
     * still pending, which is why onSaveInstanceState stores it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * A uri for which hasNewStatus returns false. It is saved across restarts and is volatile, so
     * a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and a service both exist. refreshAdapter and
     * onServiceConnected clear it after they try.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * applies it once the item is inflated.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate makes it true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's list, this may be
     * the very object the service plays, so changes to it also reach the service.
     */
    private Playlist playlist;
    private CacheItemHolder serviceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the theme id, which the share fallback uses for the app name.
     */
    int themeId = -1;
    /**
     * A ringtone request waiting for a permission, stored as request type and playlist position.
     * Both are -1 when no request is waiting, and every path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyToolbarTint, which onCreate calls and onToolbarSwatchReady
     * calls again.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is set by the connection callback. bindRequested marks a bindService call
     * already made, so onStart does not bind twice and onStop still unbinds when the callback has
     * not come yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row taken from the launch intent's AutoPlayTrack extra, or -1. onServiceConnected or
     * refreshAdapter uses it once both the playlist and the service exist.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can still come out null here, and every use below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service holds this screen's playlist in the paused state, the current time
            // starts blinking to show the pause.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // The two playlists are reconciled here. If the service already plays this same
            // playlist, the screen takes the service's object so both share one position and
            // order. If the service has no list or an empty one, it gets this screen's list. A
            // different non-empty list in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto-play is served now that a service exists. The intent's row wins
                // over the plain play-first request, and both are cleared so refreshAdapter does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is pointed at the shared cache file first, and then this screen's own
            // cache file is passed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio572174_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The holder belongs to the lost cache connection, so it is dropped with it.
            serviceHandle = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the label is looked up, a tick does nothing and the phase does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) return;
                // -1 means the service knows no position, and the label then shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The updater reposts itself every 1000 ms only while playing, so a pause or stop
                // ends the loop until updatePlayerUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio572174.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then a parenthesised list of whichever of
     * album, artist and year are non-empty, in that order, joined by ", ". For example, title
     * Song, no album, artist Band and year 1999 give "Song (Band, 1999)". A remote item adds its
     * uri after a space. An item without a title falls back to its uri, and a null item gives an
     * empty name. The name is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String displayName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) name += ", " + artist;
                        if (hasYear) name += ", " + year;
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) name += ", " + year;
                    } else if (hasYear) name += year;
                    name += ")";
                }
                if (item.isRemote()) {
                    displayName = name + " " + item.uri;
                } else {
                    displayName = name;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                displayName = item.uri;
            }
        }
        return getString(R.string.listening_to, displayName);
    }

    /**
     * Stores the request so the permission callback can finish it. If storage writing is not
     * granted, it asks for the permission, first through a confirm dialog when the system says a
     * rationale should be shown, and uses the type as the request code. If the permission is
     * already held, it sets the sound at once and clears the stored request.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this,
                STRING_WRITE_EXTERNAL_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, STRING_WRITE_EXTERNAL_PERMISSION)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the request code comes from
                                        // the stored field, not from the parameter.
                                        ActivityCompat.requestPermissions(Audio572174.this,
                                                new String[]{STRING_WRITE_EXTERNAL_PERMISSION}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                // Both early returns keep the stored type and position for
                // onRequestPermissionsResult, which clears them.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{STRING_WRITE_EXTERNAL_PERMISSION}, type);
                return;
            }
        }
        // Only reached when the permission is already held; an unknown type sets nothing but still
        // clears the stored request.
        switch (type) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file and passes maxAge in
     * milliseconds: DAY_IN_MILLIS on a normal start and on restart, 0 when track info is being
     * restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.LOAD",
                null, this, Audio572174_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog texts from a stream status lookup. With a status, the song title goes in
     * its own paragraph under the item title, and a block of lines gives online or offline state,
     * listeners, peak, maximum and bitrate. With null or the empty instance (compared by
     * reference), only the item title and an empty status remain. Artist, album and year are
     * cleared on every path, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            else trackInfoTitle = item.title;
            // A streamStatus of 0 reads as offline; any other value reads as online.
            String statusText = getString(trackInfo.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = statusText + eol
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a lookup result. It clears the task and the pending item at once, then on the
     * handler's thread swaps the progress dialog for a freshly filled info dialog that starts at
     * the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        currentTask = null;
        pendingTrackItem = null;
        // The handler is built with the activity, so the dialog work runs on the main thread even
        // when a background task calls this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: the task is done. */
    void dismissLoadingState() {
        currentTask = null;
    }

    /** A new info dialog opens at its top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** From here on a restart shows the info, not the lookup of it. */
    void showInfoViews() {
        pendingTrackItem = null;
    }

    /**
     * In SHUFFLE mode only the tint changes. The other modes also reset the drawable to the plain
     * shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and every other mode puts the plain repeat icon
     * back, so leaving ONE_TRACK restores it. ONE_TRACK and ALL_TRACKS use the active tint; OFF
     * and unknown modes use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist, shuffling it when the mode is SHUFFLE, and then
     * to the service's playlist. It also updates the icon, stores the mode and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        // The service list is shuffled only when there is no screen playlist or hasSameOrder
        // reports a different order than the freshly shuffled screen list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_KEY, mode.name());
                // commit writes synchronously, so the next tap's getShuffleMode already reads the
                // new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setter and onto the screen's
     * playlist, then is stored and announced the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The same click listener serves both buttons, so it has to branch on the button value;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Pause shows only while playing and while the service holds this screen's playlist; otherwise
     * play shows. When both buttons exist, exactly one is visible. The buttons are looked up on
     * first use and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean controlCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (controlCurrent) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (controlCurrent) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a connected cache, a non-empty name and an existing file at the path the
     * cache resolves for that name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the uri held in lastBadHtml. For that uri a live stream skips the
     * remote lookup, and onPrepareDialog shows the stored fields instead.
     */
    private boolean hasNewStatus(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Stores the request, then on confirmation opens the system screen for this package's
     * write-settings permission. onActivityResult resumes the request if writing is then allowed.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1011986"));
                                startActivityForResult(permissionIntent, Audio572174.WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected.
    private void adoptPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetMatchState();
                // A service list that matches the screen's current playlist field needs no index
                // work. Otherwise a service list of a different playlist makes the method return
                // early and leaves the service untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) return;
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it points at the item the service
                    // reports as current. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri. For example, in a reordered list where the
                    // playing track now sits at row 5, the index becomes 5.
                    if (playingTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playingTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem listening = audioService.getCurrentItem();
                        if (listening != null) {
                            playingTrack = list.indexOf(listening);
                            if (playingTrack == -1)
                                playingTrack = list.indexOfUri(listening.uri);
                        } else playingTrack = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (list.isValidIndex(playingTrack))
                        list.setCurrentIndex(playingTrack);
                }
                // The new list takes the service's playback state, which saveScrollPosition later
                // stores.
                list.playerState = audioService.getPlaybackState();
            }
            // The service gets the list even when it had none before.
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour is known. The active tint then comes from the toolbar theme's
     * primary colour, and if that theme attribute is missing activeTint keeps its value. The
     * inactive tint is the theme's secondary colour for the active one, or equal to the active one
     * without the theme.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, toolbarTheme));
                activeTint = tint;
            }
        } else activeTint = tint;
        // Play, pause, previous, next, the title and both time labels get the active tint; the
        // shuffle and repeat indicators start inactive until their update methods retint them.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtil.getSecondaryColor(ThemeUtil.createThemedContext(this, toolbarTheme), activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeTint);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeTint);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeTint);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the
     * position is valid. Live streams are refused. A ringtone needs a phone radio, while
     * notification and alarm sounds do not.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position))
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);
                        ringIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_ITEM", item);
                        ringIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and kept, and it is never reset in onStop.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the row on the screen's playlist but takes the item from the adapter, which
     * refreshAdapter gives this playlist. With no item or no service nothing happens. Otherwise
     * the service gets the playlist and a play intent with the row, and titleView is cleared so
     * the next title update looks the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // Reached when audioService is still set from an earlier connection but the binding
            // was lost or released in onStop. The same intent rebinds, and the UI then updates in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The view found here is also the one the blink runnable toggles, so blinking only works once
     * a time has been set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the fixed prefix, which gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws, so callers
     * pass a type already mapped from a request code.
     */
    private String getRingtoneTypeLabel(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * statusText keeps the last title even when the view is missing, so onSaveInstanceState and
     * updatePlayerUi can read it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Builds a playlist from an expander with a name, source, the current modes and this class
     * name as id, and stores it as the manager's current playlist. It then asks the manager to
     * fill it from the four resource arrays and save it to the playlist file. The result arrives
     * as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio572174_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio572174/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist reaches the manager through this static setter; the intent carries only
        // resource ids, the file name and the save flag.
        Audio572174_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572174_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio572174_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio572174_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio572174_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist, and then scrolls
     * to the saved row. With both a playlist and a service, pending auto-play starts only if the
     * service is stopped, or paused on another playlist. For example, AutoPlayTrack 2 with the
     * service paused on this same list leaves it paused but still clears the request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio572174));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to clear, so the method returns.
                if (!autoPlayPending) return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref returns OFF by default whenever preferences exist, so the playlist and
     * service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_REPEAT_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same as the repeat reader, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_SHUFFLE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Row 0 when nothing was saved; the layout manager handles scrolling before the adapter has
     * rows.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // With no row completely visible, 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    // Player state and current index are written only when a playlist exists; the
                    // list index is written in any case.
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the bar if onStop cleared it, so a Stopped broadcast after a restart still reaches
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds the same playlist, in any playback state, not only while
     * playing. Most UI updates and every receiver callback depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime check for this permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as having a phone radio, so only a reported
     * PHONE_TYPE_NONE hides and blocks the ringtone option.
     */
    private boolean hasCellular() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlink() {
        if (blinkController != null) blinkController.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else progressPending = true;
    }

    /**
     * Clears the remembered request too, so a later menu build does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Refreshes the control strip from the service. When the service holds this screen's playlist
     * and has a track, the bar's maximum is the duration, the progress and both labels come from
     * the service (-1 shows as 0:00), and the once-a-second updater is posted while playing. In
     * any other case the bar is disabled, every label is reset, the no-track title is shown and
     * blinking stops.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set or shows the no-track text,
                    // so a newer text from a broadcast stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String label;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        label = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTime(label);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A user drag seeks the service only for
                // this screen's playlist, but the label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setter, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.SAVE", null, this,
                Audio572174_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio572174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Both modes are read through the preference-first getters, so the icons show the stored modes
     * rather than the service's.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Without a valid position the menu gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasCellular())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared helper decides, given this activity and the theme name material.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On a return from the write-settings screen, the stored ringtone request is retried only if
     * writing is now allowed and both stored values are set. If writing is still not allowed, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        // Play hands this screen's playlist to the service first and starts at its current row, or
        // at 0 without a playlist, with PLAYER_TYPE 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list, the service moves. Otherwise only the screen's
            // position changes and the rows redraw, without playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 means the item is not
     * one of those rows. The group picks the action. An intent built in a case is started after
     * the switch, and cases that start playback set logEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm each need write-settings first. If writing is
            // already allowed, the storage permission step follows; otherwise the settings request
            // stores the position for onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String message = buildNowPlayingText(selected);
                            // An empty built text falls back to the app name inside the
                            // listening_to string.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        LocaleUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: a play PendingIntent carrying the row, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist file goes to the
            // cache's download call. Without a cache connection it goes into a DOWNLOAD intent
            // with AUTOPLAY true instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep the two PendingIntents distinct. The system
                        // matches PendingIntents by request code and intent, not by extras, so
                        // with flags 0 a reused match would return the earlier one with its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent intentPlay = new Intent(
                                "com.mivorio.dev614087.app1011986.audio.action.PLAY",
                                null, this, AudioService.class);
                        intentPlay.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", position);
                        intentPlay.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            intentPlay.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_ID",
                                    currentList.id);
                        intentPlay.putExtra(
                                "com.mivorio.dev614087.app1011986.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio572174_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intentPlay.putExtra("com.mivorio.dev614087.app1011986.extra.TITLE", title);
                        Intent loadIntent = Audio572174_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intentPlay.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intentPlay, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev614087.app1011986.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing. Without a cache connection, the DOWNLOAD intent built here
            // is started after the switch.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev614087.app1011986.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row, exactly like a tap on it.
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;
            // Pause, and stop below, act only when the row is the service's current track of this
            // same playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                }
                break;
            // Rewind: the playing row seeks to 0 in the service, and in both branches the cache's
            // stored position for the uri is reset to 0. Rows redraw only if one of these
            // happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent started after the
            // switch.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev614087.app1011986.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass and skip the intent start below.
            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) startService(intent);
        if (logEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio572174_activity_title);
        // The control strip is inflated from a ViewStub; if inflation gives no view, the stub is
        // hidden.
        ViewStub castControls = (ViewStub) findViewById(R.id.music_controls);
        if (castControls != null) {
            castControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            castControls.setInflatedId(View.NO_ID);
            if (castControls.inflate() == null) {
                castControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);
        // The recycler is used without a null check here and in several handlers, so audio_main
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) themeId = LocaleUtils.resolveThemeId(this);
        boolean restoringTrackInfo = false;
        // When restoring, a pending lookup counts as restoring track info just like a visible
        // dialog, and either one later forces a fresh playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TI_VISIBLE);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_TI_PENDING_ITEM);
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TI_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TI_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TI_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(STATE_FINDING_REFRESH);
            refreshNeeded = savedInstanceState.getBoolean(STATE_DISPLAY_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack picks a row to start once the playlist and the service are both ready;
            // -1 when the extra is absent.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request goes out, and the screen
        // waits for its broadcast.
        if (!Audio572174_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                    .Audio572174_track_types, R.array.Audio572174_track_files);
            // An expandable playlist arrives from the manager later and adds the refresh item. A
            // fixed one is built here from the resource arrays and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                // The playlist file is reused up to one day old. Restoring track info forces a
                // reload (max age 0).
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio572174/playlist_1";
                expander = expander.fromResources(this, R.array
                                .Audio572174_track_files, R.array.Audio572174_track_titles, R.array
                        .Audio572174_track_descriptions, R.array
                        .Audio572174_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Without a bundle, the expandable flag is worked out again. With a bundle, it and
            // refreshNeeded were read from the saved state above.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio572174_track_types, R.array.Audio572174_track_files);
            if (Audio572174_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null) lastRotation = display.getRotation();
        // -1 makes applyToolbarTint take colours from the toolbar theme until a swatch arrives.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the next restart does not reopen
                // the dialog.
                builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and discards the dialog, so the next lookup
                // builds a new one. With no task running, cancelling leaves pendingTrackItem set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is wanted, and a spinner requested earlier
        // is applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
    }

    /**
     * Cancels a running lookup and drops the service reference; onStop has already released the
     * binding.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String message;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved first so refreshAdapter returns to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                result = true;
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Share prefers the service's now-playing text and adds the uri of a remote current
            // item. Without a service track it uses the screen's current item, and as a last
            // resort the app name. For example, a remote track gives the listening_to text, a
            // space and its uri.
            case R.id.share:
                result = true;
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String curTitle = audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0
                            && !curTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, curTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            LocaleUtils.getAppName(this, themeId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            // The shuffle entries leave result false, so the superclass also handles them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and player state are saved on every pause, not only when the activity
     * finishes.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the stored strings
     * and hides an empty section along with its heading and divider. For the progress dialog it
     * starts the lookup that matches pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections are filled only while showingTrackInfo is true, so a dialog shown after OK or
        // cancel keeps its old contents.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is looked up remotely unless its uri is the one held in
                    // lastBadHtml, in which case Audio572174ShowInfoRunnable is posted with the
                    // item.
                    if (hasNewStatus(item.uri)) {
                        pendingTrackItem = item;
                        RemoteInfoTask.Callback listener = new Audio572174TrackInfoCallback(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    if (handler != null) handler.post(new Audio572174ShowInfoRunnable(this, item));
                    return;
                }
                // Files and assets read their tags on the device. An asset is opened under the
                // playlist folder; for example, folder audio and uri a.mp3 give audio/a.mp3.
                pendingTrackItem = item;
                InfoListener listener = new Audio572174TrackMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask getTask = new AssetInfoTask(listener);
                    currentTask = getTask;
                    try {
                        String filePath = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        getTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        // An asset that cannot be opened clears the lookup and posts
                        // Audio572174UnableToGetInfoRunnable.
                        ex.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) handler.post(new Audio572174UnableToGetInfoRunnable(this));
                        return;
                    }
                }
                FileInfoTask getTask = new FileInfoTask(listener);
                currentTask = getTask;
                getTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the progress dialog is removed. The removal is posted, so it runs
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the stored modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleItemId = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleChild = shuffleSubmenu.findItem(shuffleItemId);
                if (shuffleChild != null) {
                    shuffleChild.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChild = repeatSubmenu.findItem(repeatItemId);
                if (repeatChild != null) {
                    repeatChild.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen earlier, and only a grant sets the sound, at
     * the stored position. The stored request is cleared in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * For expandable lists only: when the manager reports EXPANDED, the list is expanded again;
     * when it reports SAVED, the file is reloaded with a one-day maximum age. Other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio572174_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the instance is kept across a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when set, and the info scroll offset is read from the live
     * view only while the dialog shows. Otherwise the offset key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_TI_PENDING_ITEM, pendingTrackItem);
        }
        outState.putString(STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_TI_VISIBLE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TI_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TI_TITLE, trackInfoTitle);
        outState.putString(STATE_TI_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TI_ARTIST, trackInfoArtist);
        outState.putString(STATE_TI_YEAR, trackInfoYear);
        outState.putString(STATE_TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TI_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_FINDING_REFRESH, progressPending);
        outState.putBoolean(STATE_DISPLAY_REFRESH, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds only when not bound and no bind is pending, using a START intent with PLAYER_TYPE
        // 0. The UI catches up in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev614087.app1011986.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1011986.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding one.
        if (playlistExpandable && !Audio572174_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or only requested, so a bind still waiting for its callback is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and bar are cleared so the next start looks them up again; the
        // time labels stay cached.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A -1 background keeps the strip's colour. The icon colour goes on to applyToolbarTint, where
     * -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarBg, final int icons) {
        if (toolbarBg != -1) {
            toolbarColor = toolbarBg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(icons);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is true when a service exists and holds no list or the same
                // playlist as the old screen list. It is worked out before the playlist field is
                // replaced.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio572174_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes. adoptPlaylist then carries the
                    // playing row across, the rows refresh and the list is saved back through the
                    // manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // When the manager reports no loaded list, the list is rebuilt from resources.
            if ("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that nothing is saved here (the expand intent already
            // asked the manager to save) and the player UI is not refreshed; the spinner stops.
            if ("com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio572174_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR_EXPANDING has a visible effect, which is stopping the spinner. valueOf
            // throws on a status name that matches no constant.
            if (!"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service holds this screen's playlist.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause at once, resets the time to 0:00 and takes the
                    // service's text.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the bar and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing runs updatePlayerUi, which also posts the progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            // The bar and label follow the position the service sends; without the extra they go
            // to 0.
            if ("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // A missing or empty text becomes the no-track text. A non-empty one is blanked while
            // the service is stopped and the title does not already show no-track, which matches
            // the Stopped case.
            if ("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.NOW_PLAYING_TEXT");
                if (npText != null && npText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                } else {
                    npText = getString(R.string.no_track);
                }
                setTrackTitle(npText);
                return;
            }
            // An error message replaces the title; without a message nothing changes.
            if (!"com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app1011986.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since every step reads the screen's fields through it.
         */
        Audio572174 activity;

        /**
         * Runs off the main thread and reads the activity's fields and the services directly. It
         * walks each track until cancelled and returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist activityList = activity.playlist;
            boolean hasChange = false;
            if (activityList != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this screen's list, the current item is AudioItem.empty(), and
                    // isCurrentTrack is only used together with isCurrentList below.
                    AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A set downloaded flag is cleared when the network is unavailable
                                // or the cached file is missing; for example, a deleted file turns
                                // true into false.
                                if (cacheItem.downloaded) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track of this list are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the entry unchanged.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                hasChange = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and the DOWNLOADED state are
                    // reconciled with the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChange = true;
                            }
                        }
                    }
                }
            }
            return hasChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread, rows redraw only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChange = (Boolean) result;
            if (!isCancelled() && hasChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
