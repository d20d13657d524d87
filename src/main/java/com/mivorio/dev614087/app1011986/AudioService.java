/*
 * Drives a single MediaPlayer through a Playlist: onStartCommand maps the play, pause, stop,
 * previous and next actions onto play, pause, stop, startTrack and advance, and the player's
 * prepared, completion and error callbacks continue the same flow. startTrack releases the old
 * player, sets the new data source and prepares asynchronously, and onPrepared starts playback.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts it.
 * A PLAY for another playlist waits in pendingPlaylistId until its manager's load comes back
 * through onPlaylistLoaded on the main-thread handler.
 */
package com.mivorio.dev614087.app1011986;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the audio screens hand over (setPlaylist) with the platform MediaPlayer:
 * assets under the playlist's folder, files, http(s) files and live streams. Bound by the screens
 * for its state and started with the play, pause, stop, previous and next actions; it reports by
 * local broadcast and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused keeps the player so play can resume
     * it.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION = "com.mivorio.dev614087.app1011986.audio.action.";
    static final String EXTRA = "com.mivorio.dev614087.app1011986.extra.";
    static final String BROADCAST = "com.mivorio.dev614087.app1011986.broadcast.";
    /**
     * onError retries while retryCount is 0, 1 or 2, so a failing track is tried four times in all
     * before fail. The count is not cleared here when a track succeeds or changes.
     */
    static final int MAX_RETRIES = 3;
    /**
     * The same id on every startForeground call replaces the notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * createNotificationChannel is called again on each startForeground; the same id does not
     * create a second channel.
     */
    private static final String CHANNEL_ID = "playback";

    // The running service, for the playlist managers' hooks
    private static volatile AudioService running;

    // Automatic retries of the current track after player errors; the screens reset it to 0
    public int retryCount;

    /**
     * Bound to the main looper, so posts from onPlaylistLoaded run on the thread where
     * onStartCommand runs.
     */
    private Handler handler;
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared in releasePlayer; position and duration are read only while it
     * is true.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * -1 means no track. It is kept apart from the playlist's own index so play can tell whether
     * the requested index is the paused one.
     */
    private int currentIndex = -1;
    // Play the playlist awaited from a PLAY intent once it has been loaded
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;

    // Called by the playlist managers on their worker thread when a saved playlist has been loaded
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same instance
        // even if onDestroy clears it meanwhile.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    // Called by the playlist managers with the expanded playlist. Nothing to do: it reaches the
    // service through the screens' setPlaylist.
    static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action; each check puts the constant first, so null matches
        // nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when absent; play turns an invalid index into 0.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when both the id and the load intent are given and differ from the
            // current playlist; otherwise the current playlist is played.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is asked for: it is loaded by its manager and played when it
                // arrives through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoResume = true;
                try {
                    // The manager loads the playlist and hands it to onPlaylistLoaded, which
                    // starts pendingIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled PendingIntent stops the service and broadcasts the error.
                    fail(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // When previous() returns false nothing changes.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // A process killed with this service started is not restarted until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // A track is prepared, so position and duration are known
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public int getPosition() {
        // -1 stands for unknown while no track is prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    // The current track comes over the network
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(final int position) {
        // Seeking before onPrepared is ignored. The broadcast carries the requested position, not
        // one read back from the player.
        if (hasTrack()) {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void playlistLoaded(final Playlist loaded) {
        // Any other loaded playlist is ignored, as is this one once setAutoResume(false) has
        // dropped the wait.
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoResume = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    // Plays track index of the playlist, or resumes it when it is the paused track
    private void play(int index) {
        // An empty playlist fails at once, which stops the service.
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // For example, a PLAY without TRACK_INDEX gives -1, which starts track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // For example, paused on index 2, PLAY with 2 resumes from the paused position; PLAY with
        // 3, or a different item now at index 2, restarts through startTrack.
        if (state == PlaybackState.Paused && index == currentIndex && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            // pause left the foreground, so it is entered again.
            startForeground();
            return;
        }
        startTrack(index);
    }

    private void startTrack(final int index) {
        // Releasing first keeps one MediaPlayer alive and clears prepared, so position queries
        // return -1 until the new track is ready.
        releasePlayer();
        // Keeps the playlist's index in step for its own next and previous.
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it is closed right
                // away.
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_playing, getNowPlayingText()));
            return;
        }
        // State and texts are broadcast, and the foreground entered, before prepareAsync, so the
        // screens show the new track while it loads.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        final Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        startForeground();
        // Returns at once; onPrepared or onError follows on the main thread.
        player.prepareAsync();
    }

    // Moves on as the playlist's shuffle and repeat modes say; past the end of the list it stops
    private void advance(final Playlist.AdvanceReason reason) {
        // A false from next(reason) (end of the list under the playlist's modes) stops the
        // service.
        if (playlist != null && playlist.next(reason)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification showing.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A bound service keeps running until its clients unbind.
        stopSelf();
    }

    // Stops and reports message as the error
    private void fail(final String message) {
        // stop goes first, so the STATE_CHANGED for Stopped is sent before ERROR.
        stop();
        final Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Set before start, so position and duration are available as soon as the state reads
        // Playing.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // COMPLETED rather than MANUAL lets the playlist apply its repeat mode.
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(currentIndex);
        } else {
            fail(getString(R.string.audio_error_playing, getNowPlayingText()));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so hasTrack stays false.
        prepared = false;
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player's state for whoever holds it.
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Every state broadcast carries PlayerType.STREAM's ordinal, whatever the track kind.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent's categories must
        // all be in the filter to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Runs in the foreground with a notification showing the track; tapping it reopens the
    // playlist's screen
    private void startForeground() {
        final Notification.Builder builder;
        // From API 26 a notification needs a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the activity to open.
            final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the media-playback foreground type is passed with the notification.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }
}
