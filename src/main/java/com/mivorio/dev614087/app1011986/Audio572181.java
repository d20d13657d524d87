/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it action intents. The
 * playlist is either built straight from string-array resources or, when expandable, obtained from
 * the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the
 * playlist field and sync it into the audio service. Binding and three local broadcast receivers
 * are set up in onStart and released in onStop. Shuffle and repeat choices persist in shared
 * preferences, and per-track context actions cover track info, ringtone-type settings behind
 * permission checks, sharing and cache downloads.
 */
package com.mivorio.dev614087.app1011986;

import android.Manifest;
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
 * Serves as click listener for its own control buttons and as item-click and context-menu listener
 * for the PlaylistAdapter it creates in refreshPlaylistAdapter, so list taps arrive in onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio572181 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through LocaleUtils; it is later passed to
     * LocaleUtils.getAppName when share text has nothing better to say.
     */
    int themeId = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone-type request (1 ringtone, 2 notification,
     * 3 alarm) across the permission prompts and the system settings screen; both go back to -1
     * once the request runs or is declined, and onActivityResult resumes only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarSwatchColor;
    /**
     * True from the moment bindService is called in onStart or playTrack; with serviceBound it
     * keeps onStart from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef when the connection comes up, so it is null before that
     * and after onDestroy; every use in this class checks it first.
     */
    private AudioService audioService;
    /**
     * Obtained through cacheConnection; when it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an action intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheItemHolder pendingLoader;
    /**
     * Cancelled and dropped in onStop so its background loop stops checking items once the
     * activity is hidden.
     */
    private Audio572181.CacheSyncTask cacheSyncTask;
    /**
     * The running track info lookup; while it is non-null, cancelling progress dialog 3 aborts it.
     * showTrackInfo, dismissLoadingState, that cancel and onDestroy set it back to null.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found in onCreateOptionsMenu only when refreshable is true and set to null otherwise, so the
     * refresh animation methods must tolerate it being missing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation should start once the refresh
     * action is available in the options menu.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
     * and is saved across recreation under NeedRefreshAction.
     */
    private boolean refreshable;
    /**
     * When true and autoPlayTrack is negative, the first track is played once the service connects
     * or the adapter refreshes; it is cleared as soon as that auto-play step runs.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * gates loading in onCreate, refetching in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A single Toast is reused by showToast so quick repeated mode changes replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Initial icon color used until applyThemeColors replaces it; secondaryIconColor starts with
     * the same value.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * These show flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; showShareOption gates the share item of the options menu.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;
    /**
     * Flipped on every BlinkTimer tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created as the activity is constructed, so posted runnables run on the main thread; the
     * track info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * True while dialog 2 with track info is open; it is saved and restored so the dialog is shown
     * again after recreation, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up; it is parcelled in onSaveInstanceState so a
     * recreated activity can restart the lookup from progress dialog 3.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream URI checked by isNewHtml: when a live stream's URI equals it, no remote lookup is
     * started and empty info is shown instead. Being volatile, a write from another thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The trackTitle through trackDescription fields hold the text onPrepareDialog puts into
     * dialog 2; a null or empty value hides that row. They are saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackShoutcast;
    String trackYear;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView when state is saved and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * by whichever of onServiceConnected and refreshPlaylistAdapter reaches it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder; the connect callback aligns the service and activity
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName serviceClassName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from a reference held by the binder, so audioService can still be
            // null here, which is why every step below checks it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times and buttons in line with the service before the playlists
            // are compared.
            refreshPlayerUi();
            // A playback paused on this same playlist starts the blinking time label, as the
            // Paused broadcast does.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service playlist that is non-empty and the same playlist as ours replaces
                    // the local object, so the list and the service share one current index and
                    // order.
                    if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            PlaylistAdapter adapter;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // When the service has no playlist or an empty one, ours is handed to it;
                        // a different non-empty service playlist is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // autoPlayTrack wins over autoPlayPending; both are cleared after one run so a
                    // reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
            // to the service's modes once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceClassName) {
            // Marks the connection lost; the audioService field itself is not cleared here.
            serviceBound = false;
        }

    };

    /**
     * Connection to the audio cache service; once bound, the service is pointed at the shared
     * cache file and the per-activity cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName serviceClassName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio572181_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceClassName) {
            cacheBound = false;
            // Any pending loader holder is dropped together with the cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Toggles the current time label on each tick; it is started when playback pauses and stopped
     * by resetBlink, which also forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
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

    /**
     * Periodic seek bar updater: it reads the service position, shows 0:00 when the position is
     * -1, and reposts itself every 1000 ms only while the service is playing, so it stops on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // No seek bar, for example after onStop cleared it, means no update and no repost.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Builds share text as title plus a parenthesised list of the non-empty artist, album and
     * year, appends the URI for remote items, and wraps the result in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = false;
                boolean addAlbum = false;
                boolean addYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    addArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    addAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    addYear = true;
                }
                // The parentheses appear only when at least one part is present, and ", " goes
                // only between present parts: title Song, empty artist, album A, year 1999 gives
                // Song (A, 1999).
                if (addArtist || addAlbum || addYear) {
                    title += " (";
                    if (addArtist) {
                        title += artist;
                        if (addAlbum) {
                            title += ", " + album;
                        }
                        if (addYear) {
                            title += ", " + year;
                        }
                    }
                    else if (addAlbum) {
                        title += album;
                        if (addYear) {
                            title += ", " + year;
                        }
                    }
                    else if (addYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI follows after a space, for example Song (A) http-URI
                // becomes the text passed on.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                // With no title the URI alone is used; when it is also empty, text stays empty and
                // only the format string is returned.
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, text));
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a position no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes that pair.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        item = playlist.getItem(index);
        // The track info entry (group 6) is offered only when the index resolves to an item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneAction) {
            // The ringtone entry is added only on devices that isCellularPhone reports as phones.
            if (isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationAction) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, item found, not a live
     * stream, and for the ringtone type a phone device. The work is then handed to
     * SetRingtoneService with the item, playlist folder and type; each failed check shows a long
     * toast instead.
     */
    private void setAsRingtone(int menuTrackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuTrackIndex)) {
                    item = playlist.getItem(menuTrackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneService.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneService);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResourceId);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing the literal gives the fixed result audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when a lookup ends; the task and pending item are cleared first so a recreation does
     * not restart the lookup, then the dialog work is posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    // No info, or the empty info object, leaves just the item title and no stream
                    // section.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        // A stream song title goes under the item title after a blank line: item
                        // Radio X with song Tune gives Radio X, an empty line, then Tune.
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // The stream section lists status (online when streamStatus is non-zero),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackShoutcast = getString((info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    // Artist, album and year are emptied so those rows are hidden; the description
                    // comes from the item itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set above before it appears.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: the task is done. */
    void dismissLoadingState() {
        trackInfoTask = null;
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
     * Removes the progress view from the refresh action and clears the deferred flag so a later
     * onCreateOptionsMenu does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * With the menu item present the progress layout is swapped in at once; otherwise the request
     * is remembered and onCreateOptionsMenu starts it when the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is this one;
     * otherwise the play button is shown. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; null or a matching URI gives
     * false, which onPrepareDialog takes as a reason to skip the remote lookup.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            try {
                if (url.equals(lastBadHtml)) {
                    newHtml = false;
                }
                else {
                    newHtml = true;
                }
            }
            catch (Exception exception) {
                newHtml = false;
            }
        }
        else {
            newHtml = false;
        }
        return newHtml;
    }

    /**
     * Sets the current time label.
     *
     * @param currentTime The time to display.
     */
    private void setCurrentTime(String currentTime) {
        // The label is looked up lazily because the controls come from a ViewStub and may be
        // missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Last text given to the track title label, kept even when the view is missing;
     * refreshPlayerUi and the receivers compare it with the no_track string before replacing it,
     * and it is saved under StatusText.
     */
    private String statusText;

    /**
     * Sets the current track/status label.
     *
     * @param statusText The track or status text to display.
     */
    private void setTrackTitle(String statusText) {
        // Stored before the view lookup so saved state keeps the text even when the label cannot
        // be found.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ones requestStoragePermission uses for ringtone,
     * notification and alarm; only the first result is checked, and the pending request is cleared
     * after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending request, then runs it at once when storage write permission is already
     * granted, asks with a rationale dialog when the platform wants one, or requests the
     * permission directly.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio572181.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            // A negative answer, any other button or cancelling the dialog drops
                            // the pending request.
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else {
            // Permission already granted: codes 1 to 3 dispatch to setAsRingtone now, and any
            // other code does nothing before the pending state is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for the write settings permission through the system settings screen with request code
     * 50; onActivityResult then rechecks and continues into requestStoragePermission.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1011986"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists, so the answer is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, then persists the
     * name under REPEAT_MODE with a synchronous commit; getRepeatMode reads that stored value
     * first. A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Player control button click handler.
     *
     * @param aView The button pressed.
     */
    @Override
    public void onClick(View aView) {
        // Every branch returns on its own; a null view or a missing service makes play, pause and
        // stop do nothing.
        Intent playerIntent;
        if (aView == null) {
            return;
        }
        int id = aView.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service gets this playlist before the play intent so the track index refers to
            // it; with no playlist the index defaults to 0.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            playerIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", trackIndex);
            playerIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
            startService(playerIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(playerIntent);
            return;
        }
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(playerIntent);
            return;
        }
        if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself;
            // otherwise only the local index moves and the list is redrawn without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (id == R.id.next) {
            // Mirrors previous: the service advances when it plays this playlist, otherwise the
            // local playlist advances with reason MANUAL and only the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a click in ONE_TRACK, for
            // example, switches to repeating all songs.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means the entry carries no track, so super handles
        // it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // info lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem selected;
        Intent serviceIntent;
        switch (groupId) {
            // Groups 1 to 3 first make sure settings can be written, asking through
            // requestSettingsPermission if not, then go through the storage permission step with
            // request codes matching the group.
            case 1:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the track text as plain text; when it is empty the app name is used instead,
            // and a missing item or playlist gives a toast and no share.
            case 4:
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildTrackText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, LocaleUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track, then start playing it
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from others the
                        // activity has created.
                        int requestCode = RequestCodes.next();
                        String title = selected.title;
                        // The play intent carries the track index, player type 0, playlist id, the
                        // manager prefix, an optional title and a PendingIntent that reloads the
                        // playlist file, so playback can start after the download even without
                        // this activity.
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1011986.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_MANAGER_PREFIX", Audio572181_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio572181_PlaylistManager.createLoadIntent(this, "Audio572181_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the call directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD action carrying the
                            // same URI and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a downloadable, non-live item without autoplay, through the bound
            // service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", selected.uri);
                            serviceIntent.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both just play the chosen track.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pausing applies only when the chosen track is the current one of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stopping has the same guard as pausing: only the service's current track of this
                // playlist is stopped.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restarts the track: the current track is sought to 0 and its stored position
                // reset; any other track only gets its stored cache position reset. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service, or by starting the cache
                // service with a DELETE action when unbound.
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev614087.app1011986.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", selected.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the settings screen opened with code 50: a granted permission resumes the
        // stored request through the storage permission step, and a denial drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // A background of -1 means no swatch color, so the control bar keeps its color while icons
        // are still recolored.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static boolean enabled = true;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
    }

    /**
     * Order matters: the controls stub is inflated before buttons are wired, the recycler is set
     * up before any playlist reaches the adapter, and saved state is restored before the playlist
     * source is chosen because the restored flags affect it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfoOnStart = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio572181_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids instead of replacing them with the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = LocaleUtils.resolveThemeId(this);
        }
        if (savedInstanceState != null) {
            // The info dialog and lookup state come back from the bundle; a pending item means the
            // lookup must restart, so it counts as showing info.
            showTrackInfoOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoOnStart;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfoOnStart = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is reapplied at once so the title label does not flash the
            // no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent getPlaylistIntent = getIntent();
        if (getPlaylistIntent != null) {
            autoPlayTrack = getPlaylistIntent.getIntExtra("AutoPlayTrack", -1);
            getPlaylistIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is still loading, as after a recreation, no new load starts; its LOADED
        // broadcast delivers the playlist, and a running expansion restarts the refresh animation.
        boolean playlistLoading = Audio572181_PlaylistManager.isLoading(this);
        if (playlistLoading) {
            // Expandability is computed only on a fresh start; otherwise the value restored from
            // the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio572181_track_types, R.array.Audio572181_track_files);
                refreshable = playlistExpandable;
            }
            if (Audio572181_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572181_track_types, R.array.Audio572181_track_files);
            if (playlistExpandable) {
                refreshable = true;
                // Reuse a saved playlist for up to a day unless the track info dialog is being restored
                long maxAge = 0;
                if (!showingTrackInfo && !showTrackInfoOnStart) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds; with the info dialog being
                    // restored the age passed stays 0.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the current modes and the class name as id, and given to the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio572181/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio572181_track_files,
                        R.array.Audio572181_track_titles,
                        R.array.Audio572181_track_descriptions,
                        R.array.Audio572181_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the info view, inflated once and kept in trackInfoView for onPrepareDialog;
        // dialog 3 is the indeterminate progress shown during a lookup.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running lookup, drops the
                        // pending item and removes the dialog so the next one is created fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Works out the primary icon color, from the toolbar theme when -1 is passed, and derives the
     * secondary color from that theme; play, pause, previous, next and the time and title labels
     * take the primary, shuffle and repeat the secondary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            // When no toolbar theme resolves, primaryIconColor keeps its previous value.
            if (theme != 0) {
                primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, theme));
                primaryIconColor = primaryColor;
            }
        } else {
            primaryIconColor = primaryColor;
        }
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtil.getSecondaryColor(ThemeUtil.createThemedContext(this, theme), primaryIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * The stored preference comes first; the playlist, then the service, then OFF are fallbacks
     * that apply only when getPrefs returns null, since the stored read already defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            int color = secondaryIconColor;
            switch (repeatMode) {
                case OFF:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and, for SHUFFLE, reorders the local playlist, then updates the service playlist,
     * persists the name under PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if ((servicePlaylist != null)) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from the local one, so
            // when both fields point at the same object it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any other value, show the shuffle icon in the secondary color; SHUFFLE
     * changes only the color, to the primary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            int color = -1;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
            }
            imgShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll position and player state every time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a non-configuration instance is kept; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the stored manager status decides the refetch: EXPANDED
        // builds it again, SAVED reloads the saved file if it is under a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio572181_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup so its callback does not run into a destroyed activity, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 gets its rows filled from the track fields, each row's heading, line and text
        // hidden together when empty; dialog 3 starts the lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = null;
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            title = trackTitle;
                        }
                        else {
                            // A missing title shows the track_has_no_title string instead of an
                            // empty line.
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams go to the remote lookup unless their URI matches lastBadHtml,
                    // in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            ShoutcastInfoCallback listener = new ShoutcastInfoCallback(this, item);
                            RemoteInfoTask currentTask = new RemoteInfoTask(listener);
                            trackInfoTask = currentTask;
                            currentTask.execute(new String[] {
                                    item.uri
                            });
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        // For other items, assets are opened through the asset manager and files
                        // are read by path; both report through TrackMetadataCallback.
                        pendingTrackItem = item;
                        TrackMetadataCallback listener = new TrackMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask currentTask = new AssetInfoTask(listener);
                            trackInfoTask = currentTask;
                            try {
                                String filePath = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed: folder audio with URI
                                // a.mp3 opens audio/a.mp3.
                                if ((folder != null) && (!"".equals(folder))) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                currentTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new EmptyTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask currentTask = new FileInfoTask(listener);
                            trackInfoTask = currentTask;
                            currentTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; the shared toast is created once on first use.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Adds the share action and, for expandable playlists, the refresh action.
     *
     * @param menu The menu to populate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater aInflater = getMenuInflater();

        aInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The menu item is recorded so the refresh animation can attach to it; a start requested
        // before the menu existed happens now.
        if (refreshable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(aInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS keeps the off entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns handled or defers to super; the shuffle entries act and still return false, and the
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is used unless it is the no_track string, with
                // the URI appended for a remote current item; otherwise the local current item's
                // text is built.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                }
                // With nothing found, the share text names the app instead.
                if (text.length() == 0) {
                    String stationName = LocaleUtils.getAppName(this, themeId);
                    text = getString(R.string.listening_to,stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop always counts as handled, even with no service to stop.
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                    handled = true;
                }
                else {
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        return ((handled) || (super.onOptionsItemSelected(item)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; BIND_AUTO_CREATE creates the service if it is not running, and the
        // connection callback does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent aIntent = new Intent("com.mivorio.dev614087.app1011986.audio.action.START", null, this, AudioService.class);
            aIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
            bindService(aIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if onStop has not left
        // one in place; onStop unregisters all three and sets them to null.
        if (audioReceiver == null) {
            IntentFilter aFilter = new IntentFilter("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.ERROR");
            aFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, aFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter aFilter = new IntentFilter("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET");
            aFilter.addAction("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR");
            aFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, aFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter aFilter = new IntentFilter("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            aFilter.addAction("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.ERROR");
            aFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, aFilter);
            }
        }
        // Refreshes the controls straight away; the connection callback refreshes again once the
        // service is bound.
        refreshPlayerUi();
    }


    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a playlist exist and the service's playlist is the
        // same playlist as the local one.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path) {
        // Empty or null paths and an unbound cache service count as missing files.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Brings the given playlist in line with the one the audio service is playing
     * and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetMatchState();
                // The callers pass the playlist field itself, so these checks compare the
                // service's list with the new one: a different list is left untouched, while one
                // with the same identity but other content gets its current index carried over.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI, and -1 results when it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the seek bar range is the service duration, times are filled, and the
            // progress updater starts only if playback is running.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no label yet or it still shows
                    // no_track, so a newer now-playing text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    position = audioService.getDuration();
                    String totalTime;
                    if (position != -1) {
                        totalTime = TimeFormat.format(position);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is playing this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar aSeekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar aSeekBar) {

                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle branch: the seek bar is disabled, both times read 0:00, the title shows
                // no_track, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Audio572181_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was started or finished, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) { broadcastManager.unregisterReceiver(audioReceiver);  audioReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver);  ringtoneReceiver = null; }
        if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver);  playlistReceiver = null; }
        // Views are dropped so the next start looks them up again through findViewById.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes under a fixed name; the list position uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev614087.app1011986.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and -1 (no row fully visible) is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // Player state and current track index are saved alongside the scroll row
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved row, or the top when nothing is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sets the index on the playlist, then takes the item from the adapter; without an adapter
     * item or a service nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The play intent carries the index so the service starts that track from the
                // playlist it was just given.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The label is dropped so it is looked up again, and an unbound service is bound
                // with the same intent instead of refreshing now.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio572181));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped or paused on another
                // playlist, so a track already playing or paused here is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age; the
     * answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent loader = new Intent("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.action.LOAD", null, this, Audio572181_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572181_playlist.json");
        loader.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(loader);
    }

    private void savePlaylist() {
        Intent saver = new Intent("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.action.SAVE", null, this, Audio572181_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572181_playlist.json");
        // The manager reads the playlist from this static holder, so it is set before the service
        // starts.
        Audio572181_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saver);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and id, passes the four
     * resource array ids and asks it to save after expanding; the refresh animation runs until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Build and start the intent.
        Intent expander = new Intent("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572181_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio572181/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio572181_PlaylistManager.setLoadedPlaylist(builder.build());
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572181_track_files);
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572181_track_titles);
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572181_track_descriptions);
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572181_track_types);
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572181_playlist.json");
        expander.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);
        startRefreshAnimation();
    }

    private void resetBlink() {
        // Stopping the blink needs the label; without it the timer is left as is.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved so the recreated activity can restart the lookup.
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown; otherwise the last known
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reconciles each cache entry of the playlist with files on disk and with the service's
     * playback in the background, returning whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio572181 activity;

        @Override
        protected final Object doInBackground(Object[] noParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // A cached file counts as present only when the network is available and the file
                // exists, so with no network downloaded flags are cleared and DOWNLOADED entries
                // are reset to NONE.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean cacheOnWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the playlist the service plays, the empty item is used so no entry
                    // matches as playing.
                    AudioItem playingAudioItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlayingAudioItem = item.matches(playingAudioItem);

                            // Sync the cache item status
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem ci = activity.cacheService.getItem(filename);
                                if (ci.downloaded) {
                                    boolean aFileExists = networkAvailable && activity.cachedFileExists(ci.fileName);
                                    if (!aFileExists) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean aFileExists = networkAvailable && activity.cachedFileExists(ci.fileName);
                                    if (aFileExists) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries start downloading when downloads are allowed, for
                                // downloadable non-live items only.
                                if (cacheOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isPlayingAudioItem) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file flags are checked; the continue statements
                    // skip entries with nothing to change, so cacheChanged stays false for them.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            // Sync the cache item status
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem ci = activity.cacheService.getItem(filename);
                                if (ci.downloaded) {
                                    boolean aFileExists = networkAvailable && activity.cachedFileExists(ci.fileName);
                                    if (!aFileExists) {
                                        activity.cacheService.setItemFlag(filename, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean aFileExists = networkAvailable && activity.cachedFileExists(ci.fileName);
                                    if (aFileExists) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object databaseChanged) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean dbChanged = (Boolean) databaseChanged;
            if (!isCancelled() && dbChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateText;
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new now-playing text, the pause button, a zeroed seek
                    // bar and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // On stop the title is blanked unless it already shows no_track or is
                        // unset.
                        if (!((statusText == null) || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so row play indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is replaced by "" when the service is
                // stopped and the title holds something other than no_track, so a stopped player
                // shows a blank title.
                if ((stateText == null) || (stateText.length() == 0)) {
                    stateText = getString(R.string.no_track);
                } else {
                    if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        stateText = "";
                    }
                }
                setTrackTitle(stateText);
            }
            else {
                if ("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev614087.app1011986.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a missing message
                    // changes nothing.
                    stateText = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE");
                    if (stateText != null) {
                        setTrackTitle(stateText);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies manager results: a loaded or expanded playlist replaces the local one, takes the
         * stored modes and is synced into the service; NOT_LOADED triggers expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or was on the old local one.
                boolean playerIsPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio572181_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away, with the stored modes
                    // applied.
                    savePlaylist();
                    if(playerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file within the age limit, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIsPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio572181_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One click handler serves both buttons and tells them apart by the which argument; cancelling
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickHandler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
