/*
 * Activity that lists a playlist of audio tracks, plays them through a bound AudioService and
 * keeps the list, control bar and cache states in step with it. The playlist is either built
 * straight from resource arrays or, when expandable, loaded, expanded and saved as JSON by
 * Audio572187_PlaylistManager, whose local broadcasts hand the result back through that manager's
 * static loaded-playlist slot. When the service connects, the two playlists are reconciled before
 * any pending auto-play runs. Shuffle and repeat modes persist in a shared preference file, and
 * ringtone actions pass through a write-settings step and a storage-permission step. The binding
 * and receivers are set up in onStart and released in onStop.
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

/**
 * The activity is its own click handler for the control bar, and its own row-click and
 * context-menu callback for the PlaylistAdapter. onCreateItemContextMenu and onContextItemSelected
 * work as a pair: the group id of each menu entry names the action and the item id carries the
 * list position.
 */
public class Audio572187
extends MivorioActivity
implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledFlag = true;

	/**
	 * Shared by all instances and used only by isParentReachable, which passes it this activity
	 * and the "material" key.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	/**
	 * Fill colour from onToolbarSwatchReady. It becomes the background of the music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing.
	 * updatePlaybackUi and the broadcast handlers compare it with the no_track string to tell a
	 * placeholder title from a real or temporary one. It is saved and restored as "StatusText".
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. While it is null, the play, pause,
	 * stop and context-menu playback actions do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Filled only by cacheConnection. Each cache action below calls it directly when it is set and
	 * otherwise falls back to an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is read from the live view in
	 * onSaveInstanceState and replayed by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the contents of dialog 2. They are filled by loadTrackInfo and
	 * rendered by onPrepareDialog, and they are saved in the bundle so the dialog can be rebuilt
	 * after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog,
	 * saved as "GettingTrackInfo", and cleared once the info is ready or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isDifferentUrl to decide whether a live stream needs a fresh remote lookup. It
	 * is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastUrl;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * onRestart and onStop consult it to reload or save the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once the playlist and service are both ready. It is consumed by
	 * onServiceConnected or refreshAdapter, whichever runs first with both present.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * A refresh-progress request made before onCreateOptionsMenu created the refresh item. It is
	 * applied when the menu is built and survives restarts through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. The dialog's OK and cancel listeners clear it. onCreate reloads
	 * the playlist with no age allowance when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheItemHolder pendingCacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves a theme id. The share actions pass it to LocaleUtils.getAppName
	 * for their fallback text.
	 */
	int themeIndex = -1;
	/**
	 * The ringtone request waiting on permissions: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. pendingPosition holds the list row. Both survive the confirm dialog, the system
	 * settings screen and the permission prompt, and both are reset to -1 when the flow ends or is
	 * refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint until applyToolbarTheme replaces it. That method leaves it unchanged when it
	 * gets -1 and no toolbar_theme attribute resolves.
	 */
	private int tintColor = -536870913;
	/**
	 * Softer tint for inactive mode indicators. It is derived from tintColor in applyToolbarTheme.
	 */
	private int dimTintColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindRequested covers the gap after bindService, so onStart never binds twice and onStop
	 * unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu entries and the share action item. Each is checked both when
	 * the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the next blink tick applies to the current-time view.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. It is used to move dialog work from
	 * lookup callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	int lastRotationIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
	 * over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect the activity shows the service state, then
	 * reconciles playlists, then runs pending auto-play, and finally refreshes the mode
	 * indicators.
	 */
	private ServiceConnection serviceConnection =
	new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Same process, so the binder hands out the service itself.
			Audio572187.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio572187.this.serviceBound = true;

			// This runs before the playlists are reconciled, so the UI first reflects whichever
			// playlist the service already holds.
			Audio572187.this.updatePlaybackUi();

			// Blink if paused
			if (Audio572187.this.audioService != null &&
					Audio572187.this.isPlayingCurrentPlaylist() &&
					Audio572187.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				Audio572187.this.startBlinking();
			}

			// Reconciliation needs both playlists. If the activity playlist is still loading, the
			// PlaylistManagerReceiver does the equivalent work when it arrives.
			if (Audio572187.this.playlist != null && Audio572187.this.audioService != null)
			{
				Playlist servicePlaylist = Audio572187.this.audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// For the same playlist, the service's object replaces the activity's, so the
					// current index and play state the service is using carry over. The adapter is
					// pointed at it too.
					if (Audio572187.this.playlist.isSamePlaylist(servicePlaylist))
					{
						// Preserve current and next, favor service data
						Audio572187.this.playlist = servicePlaylist;
						// Reset the retry count and turn auto-resume off, so that handing over the
						// playlist never begins playback on its own.
						Audio572187.this.audioService.retryCount = 0;
						Audio572187.this.audioService.setAutoResume(false);

						PlaylistAdapter a =
								(PlaylistAdapter) Audio572187.this.recyclerView.getAdapter();
						if (a != null)
						{
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it takes this activity's
					// playlist with auto-resume off.
					Audio572187.this.audioService.setPlaylist(Audio572187.this.playlist);
					Audio572187.this.audioService.retryCount = 0;
					Audio572187.this.audioService.setAutoResume(false);
				}

				// Both auto-play requests are cleared once served, so the later refreshAdapter
				// call does not start playback a second time.
				if (Audio572187.this.autoPlayTrack >= 0)
				{
					// Request takes precedence
					Audio572187.this.playTrack(Audio572187.this.autoPlayTrack);
					Audio572187.this.autoPlayTrack = -1;
					Audio572187.this.autoPlayPending = false;
				}
				else if (Audio572187.this.autoPlayPending)
				{
					Audio572187.this.playTrack(0);
					Audio572187.this.autoPlayPending = false;
				}
			}

			Audio572187.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			Audio572187.this.serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. On connect the service is pointed at
	 * "audio_cache.dat", and mergeAndDelete is given the activity's own "Audio572187_cache.dat"
	 * name.
	 */
	private ServiceConnection cacheConnection =
	new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Same process, so the binder hands out the service itself.
			Audio572187.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio572187.this.cacheBound = true;
			Audio572187.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio572187.this.cacheService.mergeAndDelete("Audio572187_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio572187.this.cacheBound = false;
			// A disconnect also drops pendingCacheTask, which refers to the lost service.
			Audio572187.this.pendingCacheTask = null;
		}
	};

	// Toggles the current time display while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio572187.this.currentTimeView != null)
			{
				// Each tick applies the stored flag and then inverts it, so successive ticks
				// alternate visible and invisible. The tick does nothing while the time view has
				// not been found yet.
				if (Audio572187.this.titleBlinkVisible)
				{
					Audio572187.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio572187.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio572187.this.titleBlinkVisible = !Audio572187.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
	 * true, so pausing or stopping ends the loop, and updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio572187.this.audioService != null &&
				Audio572187.this.seekBar != null)
			{
				int position = Audio572187.this.audioService.getPosition();
				// -1 means the service has no position. ProgressBar clamps the -1 to 0, and the
				// text shows "0:00".
				if (position != -1)
				{
					Audio572187.this.seekBar.setProgress(position);
					Audio572187.this.setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					Audio572187.this.seekBar.setProgress(position);
					Audio572187.this.setCurrentTimeText("0:00");
				}

				if (Audio572187.this.audioService.isPlaying())
				{
					Audio572187.this.seekBar.postDelayed(Audio572187.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share sentence for a track. With a title, the non-empty album, artist and year
	 * follow in parentheses, and the uri is appended for remote items. Without a title only the
	 * uri is used. For example, title "Song", no album, artist "Band", year "1999", remote item
	 * with uri U gives "Song (Band, 1999) U". The result is always wrapped in
	 * R.string.listening_to, even when the text stays empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				text = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";

					if (hasAlbum)
					{
						text += album;

						if (hasArtist)
						{
							text += ", " + artist;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					// Inside this branch the text already starts with a non-empty title, so the
					// separator here is always a space.
					text += (text.length() > 0) ? " " : "";
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null &&
						item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Second permission step for ringtone requests. It stores the request first so that the
	 * asynchronous paths can finish it: the rationale dialog, the system prompt and
	 * onRequestPermissionsResult. If permission is already granted it acts at once.
	 */
	private void ensureStoragePermission(int reqCode, int position)
	{
		this.pendingRequestCode = reqCode;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal the user sees an explanation first. OK then asks with the
			// stored code, so onRequestPermissionsResult receives 1, 2 or 3 and finds the stored
			// position.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio572187.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio572187.this.pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio572187.this.pendingRequestCode = -1;
										Audio572187.this.pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio572187.this.pendingRequestCode = -1;
								Audio572187.this.pendingPosition = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					reqCode);
			// The pending fields stay set here. onRequestPermissionsResult reads the position and
			// then clears them.
			return;
		}

		// Permission is held, so the request maps straight to a RingtoneManager type. An unknown
		// code does nothing but is still cleared below.
		switch (reqCode)
		{
		case 1:
			this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			this.setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxMillisecs as the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 or a day, and onRestart passes a day. The outcome
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxMillisecs)
	{
		Intent load = new Intent(
				"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.action.LOAD", null, this,
				Audio572187_PlaylistManager.class);
		load.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572187_playlist.json");
		load.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
		this.startService(load);
	}

	/**
	 * Fills the dialog 2 fields from an item and optional stream metadata. Artist, album and year
	 * are always reset to empty, so those sections stay hidden, and the description comes from the
	 * item.
	 */
	private void loadTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String shoutcast;

		// TrackInfo.empty() is compared by reference, so only that exact instance counts as "no
		// metadata".
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			String line = System.getProperty("line.separator");

			// When a song title is present it follows the title after one blank line.
			this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
					item.title + line + line + trackInfo.getSongTitle() : item.title;

			// Five lines of stream facts joined by the line separator: online or offline (from
			// streamStatus), current and unique listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(this.getString(trackInfo.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(line)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(line)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(line)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(line)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate))).toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Finishes a lookup. The pending fields are cleared at once, so a restart from now on does not
	 * redo the lookup. The dialog work is posted to the handler, so it runs on the handler's
	 * thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		this.pendingTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than just dismissed, so the next
					// showDialog(3) builds it again and onPrepareDialog starts a new lookup. The
					// dialog 2 fields are filled and its scroll reset before it is shown.
					Audio572187.this.removeDialog(3);
					Audio572187.this.loadTrackInfo(item, trackInfo);
					Audio572187.this.trackInfoScrollY = 0;
					Audio572187.this.showingTrackInfo = true;
					Audio572187.this.showDialog(2);
					Audio572187.this.isDifferentUrl(item.uri);
				}
			});
		}
	}

	/** The lookup has ended: the task is done. */
	void dismissLoadingState()
	{
		this.pendingTask = null;
	}

	/** A new info dialog opens at its top. */
	void prepareTrackInfo()
	{
		this.trackInfoScrollY = 0;
	}

	/** From here on a restart shows the info, not the lookup of it. */
	void showInfoViews()
	{
		this.pendingItem = null;
	}

	/**
	 * SEQUENTIAL and unknown modes get the plain shuffle icon in the dim tint, while SHUFFLE keeps
	 * the current icon in the full tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode m)
	{
		ImageButton b = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			int tint;

			switch (m)
			{
			case SEQUENTIAL:
				b.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = this.dimTintColor;
				break;

			case SHUFFLE:
				tint = this.tintColor;
				break;

			default:
				b.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist and the service playlist, updates the
	 * indicator, persists PLAYLIST_MODE and optionally shows message as a toast. A null or empty one shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode m, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = m;

			// Choosing SHUFFLE always reshuffles the activity playlist, even when it was already
			// shuffled.
			if (m == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = m;

			if (m == Playlist.ShuffleMode.SHUFFLE)
			{
				// If the service playlist is already in the same order, don't change it.
				if (this.playlist != null &&
					servicePlaylist.hasSameOrder(this.playlist))
				{
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// The indicator, preference and toast follow whatever modes the playlists now hold, and
		// they run even when both playlists are null.
		this.updateShuffleIndicator(m);

		SharedPreferences pr = this.getSharedAudioPreferences();
		if (pr != null)
		{
			SharedPreferences.Editor editor = pr.edit();
			if (editor != null)
			{
				// The mode is stored by enum constant name. loadShuffleMode parses it back with
				// valueOf, so a stored name must match a constant or valueOf throws
				// IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", m.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon at full tint, and ALL_TRACKS
	 * the repeat icon at full tint. Any other value falls back to the dimmed repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode m)
	{
		ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			int tint;

			switch (m)
			{
			case OFF:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = this.dimTintColor;
				break;

			case ONE_TRACK:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = this.tintColor;
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
				tint = this.tintColor;
				break;

			default:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the new mode first, then the activity playlist, so the current and future
	 * playback agree. The mode is then shown, stored under "REPEAT_MODE" by name and optionally
	 * toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(m);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = m;
		}

		this.updateRepeatIndicator(m);

		SharedPreferences pr = this.getSharedAudioPreferences();
		if (pr != null)
		{
			SharedPreferences.Editor editor = pr.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", m.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Both buttons report to okClick, which tells them apart by the which argument. Dismissing
	 * with back or an outside touch reaches cancelClick instead.
	 */
	private void showConfirmDialog(
			String alert,
			DialogInterface.OnClickListener okClick,
			DialogInterface.OnCancelListener cancelClick)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(alert).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelClick).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and that playback is this activity's
	 * playlist. In every other case the play button shows. Both views are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a connected cache service, a non-empty file name and an existing file at the
	 * path the service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return this.cacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null url is never "different". Any non-null url differs while lastUrl is still null.
	 */
	private boolean isDifferentUrl(String url)
	{
		return url != null && !url.equals(this.lastUrl);
	}

	/**
	 * First permission step on API 23 and up. After the user confirms, it opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then resumes
	 * at ensureStoragePermission with the stored code and position.
	 */
	private void requestWriteSettingsPermission(int reqCode, int position)
	{
		this.pendingRequestCode = reqCode;
		this.pendingPosition = position;

		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev614087.app1011986"));
								Audio572187.this.startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio572187.this.pendingRequestCode = -1;
								Audio572187.this.pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio572187.this.pendingRequestCode = -1;
						Audio572187.this.pendingPosition = -1;
					}
				});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until both the service and the new playlist exist.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.resetMatchState();

				// When the service already holds exactly the old activity playlist, the new one is
				// handed over without moving its current index.
				if (!servicePlaylist.contentEquals(this.playlist))
				{
					// The service is playing some other playlist, so it keeps it and the new list
					// is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept if it still points at the service's current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by uri. For example, if the service's index is -1 and its
					// current item's uri sits at row 2 of the new list, the new list's current
					// index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list inherits the live play state, so its rows and the buttons show the
				// same state as the service.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * A single Toast is reused, so a rapid series of messages replaces the shown text instead of
	 * queuing separate toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no swatch colour. The tint then comes from the primary colour of the
	 * toolbar_theme attribute, if that resolves. The dim tint is the theme's secondary colour for
	 * that tint, or the tint itself.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, themeId));
				this.tintColor = color;
			}
		}
		else
		{
			this.tintColor = color;
		}

		this.dimTintColor = this.tintColor;
		int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.dimTintColor = ThemeUtil.getSecondaryColor(ThemeUtil.createThemedContext(this, themeId), this.tintColor);
		}

		// Playback buttons and time and title texts get the full tint, and the two mode indicators
		// start dim. The update*Indicator methods later brighten the active mode.
		ImageView iv;

		iv = (ImageView)this.findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)this.findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.tintColor);
		}

		iv = (ImageView)this.findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)this.findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)this.findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.tintColor);
		}
	}

	/**
	 * Final step of a ringtone request. It checks in order for mounted external storage, a
	 * playlist, a valid row, an item that is not a live stream, and, for the ringtone type only, a
	 * phone radio. Then SetRingtoneService does the work. Each failed check shows a long toast and
	 * returns.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			Playlist p = this.playlist;

			if (p != null)
			{
				// An out-of-range position, including the -1 reset value, gives a null item and
				// the "could not get item" toast.
				AudioItem item = (p.isValidIndex(position)) ?
						p.getItem(position) : null;

				if (item != null)
				{
					// Live streams can't be set as ringtones or notifications.
					if (item.type.isLiveStream())
					{
						String typeName = this.getRingtoneTypeName(ringtoneType);
						String message =
								this.getString(R.string.unable_to_set_live_stream, typeName);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Do not allow setting ringtone on devices without a phone
					if (this.hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.AUDIO_FOLDER", p.folder);
					setIntent.putExtra("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(setIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// getRingtoneTypeName throws for any type other than the three RingtoneManager constants,
		// and every caller here passes one of them.
		String typeName = this.getRingtoneTypeName(ringtoneType);
		String message =
				this.getString(R.string.unable_to_set_no_external_storage, typeName);

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String timeString)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * Plays a row. The activity playlist moves to the position first, then the whole playlist goes
	 * to the service, and a play intent with TRACK_INDEX starts it. The item is read through the
	 * adapter, so a missing adapter or service means nothing is played.
	 */
	private void playTrack(int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = (a != null) ? (AudioItem)a.getItem(position) : null;

		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoResume(false);

			Intent i = new Intent(
					this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			i.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", position);
			this.startService(i);

			// Dropping the cached title view makes updatePlaybackUi treat the title as
			// replaceable, so the new track's now-playing text is shown.
			this.trackTitleView = null;

			// If no binding exists yet, it binds with the same intent and returns.
			// onServiceConnected then refreshes the UI.
			if (this.serviceBound == false)
			{
				this.bindRequested = true;
				this.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeString);
		}
	}

	protected static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(resId);
	}

	/**
	 * statusText is recorded before the view lookup, so the title survives a restart even if the
	 * view was not available.
	 */
	private void setTrackTitle(String aTitle)
	{
		this.statusText = aTitle;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(aTitle);
		}
	}

	/**
	 * Rebuilds the playlist from resources in the manager service. A shell with this activity's
	 * name, modes and id goes into the manager's static slot first. The EXPAND intent passes the
	 * four resource array ids and asks for a save afterwards. Refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent(
				"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio572187_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audio572187/playlist_6";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.id = this.getClass().getName();
		Audio572187_PlaylistManager.setLoadedPlaylist(pe.build());

		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio572187_track_files);
		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio572187_track_titles);
		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio572187_track_descriptions);
		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio572187_track_types);
		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572187_playlist.json");
		expand.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expand);

		this.showRefreshAction();
	}

	/**
	 * Creates or updates the list adapter, restores scroll position, then handles pending
	 * auto-play. Auto-play fires only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		// Make a new adapter, or update existing adapter with new playlist.
		if (this.recyclerView.getAdapter() == null)
		{
			// The activity is passed for each of the three callback or context arguments, matching
			// the interfaces it implements.
			this.recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist, R.layout.audio_list_row_audio572187));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(this.playlist);
			}
		}

		// The saved list row is restored on every refresh, so a reloaded or expanded playlist
		// scrolls back to where the user was.
		this.restoreListPosition();

		if (this.playlist != null &&
				this.audioService != null)
		{
			// An explicit track is played only if the service is stopped, or paused on a different
			// playlist. It is cleared either way, so it fires at most once. For example, with the
			// service paused on this same playlist, nothing starts and the request is dropped.
			if (this.autoPlayTrack >= 0)
			{
				boolean samePlaylist =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && samePlaylist == false))
				{
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				// With no request pending there is nothing to clear, so it returns early.
				if (this.autoPlayPending == false)
				{
					return;
				}

				boolean samePlaylist =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && samePlaylist == false))
				{
					this.playTrack(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Shared preference file for audio activities, holding PLAYLIST_MODE and REPEAT_MODE. It is
	 * separate from getPreferences(Context.MODE_PRIVATE), which holds per-activity list position.
	 */
	private SharedPreferences getSharedAudioPreferences()
	{
		return this.getSharedPreferences(
				"com.mivorio.dev614087.app1011986.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Its default is OFF when the key is missing, so the playlist,
	 * service and OFF fallbacks apply only when no preference object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = this.loadRepeatMode();

		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				result = this.audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = this.loadShuffleMode();

		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				result = this.audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * valueOf throws if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences p = this.getSharedAudioPreferences();
		return p != null ?
				Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences p = this.getSharedAudioPreferences();
		return p != null ?
				Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	/**
	 * Uses the activity-private preferences, where saveListPosition writes "listIndex". It
	 * defaults to the top row.
	 */
	private void restoreListPosition()
	{
		SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);

		if (p != null)
		{
			int viewPosition = p.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(viewPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state and current track.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			// NO_POSITION (-1) happens when no row is fully visible, for example a single row
			// taller than the list. It is stored as 0.
			int viewPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewPosition == RecyclerView.NO_POSITION)
			{
				viewPosition = 0;
			}

			SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor editor = p.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", viewPosition);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Most UI updates and service commands here are gated on this check, so a service busy with
	 * another playlist is left alone.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return
			this.audioService != null &&
			this.playlist != null &&
			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the system setting can be written without a runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, which keeps the ringtone option
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking()
	{
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu applies it
	 * when the refresh item appears.
	 */
	protected void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	protected void hideRefreshAction()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. The seek bar is looked up again on each call,
	 * because onStop drops it. If the service plays this playlist, the bar is enabled, sized and
	 * positioned, the title and times are set, a seek listener is attached and the one-second
	 * updater is started. Otherwise everything is reset to "no track".
	 */
	private void updatePlaybackUi()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null &&
				this.isPlayingCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// Don't overwrite a temporary title.
					if (this.trackTitleView == null ||
						this.statusText == null ||
						this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int currentPosition = this.audioService.getPosition();
					if (currentPosition != -1)
					{
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					this.setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

					if (this.audioService.isPlaying())
					{
						// The first progress tick is scheduled a second later. After that
						// progressUpdater keeps rescheduling itself while playback lasts.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek. The progress updates made in code also call this
						// listener, and those must not seek.
						if (fromUser && Audio572187.this.audioService != null)
						{
							// Only seek if the service is playing this playlist.
							if (Audio572187.this.isPlayingCurrentPlaylist())
							{
								Audio572187.this.audioService.seekTo(progress);
							}

							Audio572187.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// Disabled and zeroed so the user cannot seek a track that this playlist is not
			// playing.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);

			this.updatePlayPauseButtons(false);

			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.hideStatusText();

			// The row states may have changed, so the whole list is redrawn.
			RecyclerView.Adapter a = this.recyclerView.getAdapter();

			if (a != null)
			{
				a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The current playlist goes into the manager's static slot, and the SAVE intent writes it to
	 * the same JSON file name that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent(
				"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.action.SAVE", null, this,
				Audio572187_PlaylistManager.class);
		save.putExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME", "Audio572187_playlist.json");

		Audio572187_PlaylistManager.setLoadedPlaylist(this.playlist);

		this.startService(save);
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	private void hideStatusText()
	{
		// Needs both the blinker and the time view. The time is left visible so a stop during an
		// invisible blink phase does not hide it.
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		this.playTrack(position);
		Audio572187.buildEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist p = this.playlist;

		// Out-of-range rows get no menu at all.
		if (p == null || p.isValidIndex(position) == false)
		{
			return;
		}

		AudioItem item = p.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the switch and a phone radio. setRingtone repeats the
		// radio check.
		if (this.ringtoneEnabled && this.hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio572187_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int request, int result, Intent returned)
	{
		// Request 50 returns from the write-settings screen. The result code is not used, and
		// canWriteSettings is checked again instead. If it now passes, the stored request
		// continues to the storage step. Otherwise it is dropped.
		if (request == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingPosition != -1)
				{
					this.ensureStoragePermission(this.pendingRequestCode, this.pendingPosition);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingPosition = -1;
			}
		}

		super.onActivityResult(request, result, returned);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play always hands the activity playlist to the service and starts at its
					// current index, or 0 without a playlist, with player type 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;

					Intent i = new Intent(
							this.audioService.getPlayAction(), null, this, this.audioService.getClass());

					Playlist p = this.playlist;
					int currentIndex = (p != null) ? p.getCurrentIndex() : 0;

					i.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", currentIndex);
					i.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
					startService(i);

					Audio572187.buildEventName();
					this.getActivityTitleForAnalytics();
				}

				return;
			}

			if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent i = new Intent(
							this.audioService.getPauseAction(), null, this, this.audioService.getClass());

					startService(i);
				}

				return;
			}

			if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent i = new Intent(
							this.audioService.getStopAction(), null, this, this.audioService.getClass());

					startService(i);
				}

				return;
			}

			// While the service plays this playlist, prev and next are service commands. Otherwise
			// only the local current index moves and the list is redrawn, so a later play starts
			// from there.
			if (id == R.id.prev)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(
							this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

					startService(i);
				}
				else
				{
					Playlist p = this.playlist;

					if (p != null)
					{
						p.previous();

						RecyclerView.Adapter a = this.recyclerView.getAdapter();

						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			if (id == R.id.next)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(
							this.audioService.getNextAction(), null, this, this.audioService.getClass());

					startService(i);
				}
				else
				{
					Playlist p = this.playlist;

					if (p != null)
					{
						p.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter a = this.recyclerView.getAdapter();

						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a click always switches between
				// the two modes.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}

				return;
			}

			if (id == R.id.indicator_repeat)
			{
				// Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode m = this.getRepeatMode();
				switch (m)
				{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// An item id of -1 did not come from onCreateItemContextMenu, which always uses the row
		// position.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track Info
		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem anItem = this.playlist.getItem(position);
				if (anItem != null)
				{
					// pendingItem has to be set before showDialog(3), because onPrepareDialog(3)
					// reads it to choose and start the lookup.
					this.pendingItem = anItem;
					this.showDialog(3); // Get track info
				}
			}

			return true;
		}

		switch (groupId)
		{
		case 1: // Ringtone
			if (this.ringtoneEnabled)
			{
				// Write-settings access comes first, then storage permission. Both steps carry the
				// same code and position, so the request finishes in setRingtone whichever path it
				// takes.
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(1, position);
				}
				else
				{
					this.requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2: // Notification
			if (this.notificationEnabled)
			{
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(2, position);
				}
				else
				{
					this.requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3: // Alarm
			if (this.alarmEnabled)
			{
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(3, position);
				}
				else
				{
					this.requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4: // Share
			if (this.shareEnabled)
			{
				Intent i = null;
				Playlist p = this.playlist;

				if (p != null)
				{
					AudioItem sharedItem = p.getItem(position);

					if (sharedItem != null)
					{
						// The share text is the row's own description, not the service's
						// now-playing text.
						String text = this.describeTrack(sharedItem);
						if (text.length() == 0)
						{
							text = this.getString(R.string.listening_to,
									LocaleUtils.getAppName(this, this.themeIndex));
						}

						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (i != null)
				{
					this.startActivity(i);
				}
			}
			break;

		case 11: // Download, then play
		{
			// Download, then play. Only downloadable items that are not live streams qualify. The
			// follow-up is a PLAY PendingIntent for AudioService carrying the row index, the
			// playlist id, the manager's action prefix, the title, and a nested PendingIntent that
			// reloads the playlist from its JSON file.
			if (this.playlist == null)
			{
				break;
			}

			AudioItem anItem = this.playlist.getItem(position);

			if (anItem == null ||
					anItem.isDownloadable() == false ||
					anItem.type.isLiveStream())
			{
				break;
			}

			int requestCode = RequestCodes.next();
			Playlist p = this.playlist;
			String title = anItem.title;

			Intent playIntent = new Intent("com.mivorio.dev614087.app1011986.audio.action.PLAY", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TRACK_INDEX", position);
			playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
			if (p != null)
			{
				playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_ID", p.id);
			}
			playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_MANAGER_PREFIX",
					Audio572187_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
			{
				playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.TITLE", title);
			}

			Intent loadPlaylist = Audio572187_PlaylistManager.newLoadIntent(this, "Audio572187_playlist.json");
			// Separate RequestCodes.next() values keep the two PendingIntents distinct, since
			// PendingIntents differing only in extras with the same request code would be treated
			// as one.
			playIntent.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

			PendingIntent completedIntent =
					PendingIntent.getService(this, requestCode, playIntent, 0);
			if (completedIntent == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}

			// A bound cache service is called directly. Otherwise the same request goes as a
			// DOWNLOAD intent with AUTOPLAY true and the follow-up intent attached.
			if (this.cacheService != null)
			{
				this.cacheService.download(anItem.uri, false, true, completedIntent);
			}
			else
			{
				Intent i = new Intent(
						"com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD",
						null,
						this.getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", anItem.uri);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", true);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT", completedIntent);
				this.startService(i);
			}

			Audio572187.buildEventName();
			this.getActivityTitleForAnalytics();
			break;
		}

		case 12: // Cache For Later
		{
			if (this.playlist == null)
			{
				break;
			}

			AudioItem anItem = this.playlist.getItem(position);

			if (anItem == null ||
					anItem.isDownloadable() == false ||
					anItem.type.isLiveStream())
			{
				break;
			}

			// Cache for later uses the same download path without any follow-up intent, and
			// AUTOPLAY false on the intent route.
			if (this.cacheService != null)
			{
				this.cacheService.downloadFile(anItem.uri);
			}
			else
			{
				Intent i = new Intent(
						"com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD",
						null,
						this.getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", anItem.uri);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false);
				this.startService(i);
			}

			break;
		}

		case 13: // Remove From Cache
		{
			// Removing from the cache needs a connected cache service. There is no intent fallback
			// here.
			if (this.playlist != null && this.cacheService != null)
			{
				AudioItem anItem = this.playlist.getItem(position);

				if (anItem != null)
				{
					this.cacheService.cancelDownload(anItem.uri);
				}
			}

			break;
		}

		case 14: // Play Online
		case 15: // Play From Cache
			// Online and cached playback both go through playTrack. The service decides which
			// source to use.
			this.playTrack(position);
			Audio572187.buildEventName();
			this.getActivityTitleForAnalytics();
			break;

		case 16: // Pause
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing. Otherwise the entry does nothing.
			if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position))
			{
				this.audioService.retryCount = 0;
				this.audioService.setAutoResume(false);

				Intent i = new Intent(
						this.audioService.getPauseAction(), null, this, this.audioService.getClass());

				this.startService(i);
			}
			break;

		case 17: // Stop
			if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position))
			{
				this.audioService.retryCount = 0;
				this.audioService.setAutoResume(false);

				Intent i = new Intent(
						this.audioService.getStopAction(), null, this, this.audioService.getClass());

				this.startService(i);
			}
			break;

		case 18: // Reset To Start
		{
			if (this.audioService != null && this.playlist != null)
			{
				boolean mustRedrawAdapter = false;

				// For the current track, playback seeks to 0 and the cache's saved position is
				// zeroed. For any other row only the saved position is zeroed, and that needs the
				// cache service. The list is redrawn only if something was reset.
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position))
				{
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);

					if (this.cacheService != null)
					{
						this.cacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);
					}

					mustRedrawAdapter = true;
				}
				else if (this.cacheService != null)
				{
					this.cacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);
					mustRedrawAdapter = true;
				}

				if (mustRedrawAdapter)
				{
					RecyclerView.Adapter a = this.recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		case 19: // Delete Now
		{
			if (this.playlist == null)
			{
				break;
			}

			AudioItem anItem = this.playlist.getItem(position);

			if (anItem == null)
			{
				break;
			}

			// Delete uses the bound service when present, otherwise a DELETE intent with the
			// item's uri.
			if (this.cacheService != null)
			{
				this.cacheService.deleteCached(anItem.uri);
			}
			else
			{
				Intent i = new Intent(
						"com.mivorio.dev614087.app1011986.AudioCache.action.DELETE",
						null,
						this.getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", anItem.uri);
				this.startService(i);
			}

			break;
		}

		default:
			// Unknown groups go to the superclass. Every case handled above reports true, even
			// when its checks stopped it from acting.
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs first. It is expected to set the content view through
		// setContentView(), so every findViewById below sees audio_main.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio572187_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout's own id in place, so R.id.music_controls still finds
			// it in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton) this.findViewById(R.id.prev);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton) this.findViewById(R.id.next);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler. Several methods below call recyclerView without a
		// null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeIndex == -1)
		{
			this.themeIndex = LocaleUtils.resolveThemeId(this);
		}

		boolean needPlaylist;

		// When the info dialog was open or a lookup was in progress, needPlaylist forces the
		// playlist reload below to ignore any saved copy.
		if (savedInstanceState != null)
		{
			needPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = needPlaylist;
			this.lastUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null)
			{
				needPlaylist = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			needPlaylist = false;
		}

		Intent intent = this.getIntent();

		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from JSON, while a fixed one
		// is built here from the four resource arrays and shown at once. When the manager is busy,
		// no second request is made and the running one's broadcast delivers the playlist.
		if (Audio572187_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio572187_track_types,
					R.array.Audio572187_track_files);

			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// Reload right away while track info is being shown, otherwise allow a day-old copy.
				this.loadPlaylist(!this.showingTrackInfo && !needPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The fixed playlist gets the same name, source, stored modes and class-name id as
				// the expanded one.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio572187/playlist_6";
				Playlist.PlaylistExpander withResources = pe.fromResources(this,
						R.array.Audio572187_track_files,
						R.array.Audio572187_track_titles,
						R.array.Audio572187_track_descriptions,
						R.array.Audio572187_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = this.getShuffleMode();
				withResources.repeatMode = this.getRepeatMode();
				withResources.id = this.getClass().getName();
				this.playlist = withResources.build();

				this.refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start there is no bundle to restore these from, so they are
				// recomputed from the resources.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio572187_track_types,
						R.array.Audio572187_track_files);
			}

			if (Audio572187_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}

		// Volume buttons adjust music volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(
				this, (LinearLayout)this.findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);

		Display display = ((WindowManager)this.getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is kept in lastRotationIndex.
			this.lastRotationIndex = display.getRotation();
		}

		// -1 selects the theme-derived tint until onToolbarSwatchReady supplies a swatch colour.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// Dialog 2 wraps an inflated view kept in trackInfoView, which onPrepareDialog fills and
		// onSaveInstanceState reads. Both OK and cancel clear showingTrackInfo, so a restart does
		// not bring it back.
		case 2: // Show Track Info
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface di, int which)
				{
					Audio572187.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface di)
				{
					Audio572187.this.showingTrackInfo = false;
				}
			}).create();
			break;

		case 3: // Get track info
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog aborts the lookup and removes the dialog, so the next
			// request creates it again and prepares a new lookup.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface di)
				{
					if (Audio572187.this.pendingTask != null)
					{
						Audio572187.this.pendingTask.cancel(true);
						Audio572187.this.pendingTask = null;
						Audio572187.this.pendingItem = null;
						Audio572187.this.removeDialog(3);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled it is forced into the action bar with its own icon. Otherwise the
		// item is removed from the menu.
		if (this.shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep a reference to the refresh item so progress can be shown on it.
		if (this.needRefreshAction)
		{
			// The refresh item reference is what showRefreshAction and hideRefreshAction act on. A
			// progress request made before the menu existed is applied here.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(
				this, (LinearLayout)this.findViewById(R.id.contentAdLayout), Advertiser.Slot.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled and the service reference dropped. The binding itself was
		// already released in onStop.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so refreshAdapter can restore it when
			// PLAYLIST_EXPANDED arrives.
			this.saveListPosition();
			this.expandPlaylist();
			Audio572187.buildEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// The repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to the superclass.
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
		{
			String text = "";

			// Without a service track, the activity's current row is described. With one, the
			// service's now-playing text (unless it is no_track) is used, plus the uri of a remote
			// current item. An empty result falls back to "listening to" the app name.
			if (this.audioService == null || this.audioService.hasTrack() == false)
			{
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.describeTrack(this.playlist.getCurrentItem());
				}
			}
			else
			{
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0)
				{
					if (title.equals(this.getString(R.string.no_track)) == false)
					{
						text = this.getString(R.string.listening_to, title);
					}
				}

				AudioItem current = this.audioService.getCurrentItem();
				if (current != null && current.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += current.uri;
				}
			}

			if (text.length() == 0)
			{
				text = this.getString(R.string.listening_to,
						LocaleUtils.getAppName(this, this.themeIndex));
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(i);

			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			// handled stays false for the two shuffle items, so super.onOptionsItemSelected also
			// sees them.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (this.audioService != null)
			{
				Intent i = new Intent(
						this.audioService.getStopAction(), null, this, this.audioService.getClass());

				startService(i);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition has a recent row after
		// any return.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			default:
				break;

			case 3: // Get track info
			{
				// Dialog 3 is prepared on each showDialog(3), which is what starts the lookup.
				// Live streams fetch remote info only when the url differs from lastUrl and
				// otherwise show the dialog at once. Assets read metadata through a file
				// descriptor, and any other item is read by its uri.
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (this.isDifferentUrl(item.uri))
						{
							this.pendingItem = item;

							RemoteInfoTask.Callback callback = new TrackInfoCallback(this, item);

							RemoteInfoTask task = new RemoteInfoTask(callback);
							this.pendingTask = task;
							task.execute(new String[] { item.uri });
							return;
						}

						if (this.handler != null) this.handler.post(new ShowTrackInfoTask(this, item));
						return;
					}

					this.pendingItem = item;

					InfoListener listener = new TrackMetadataListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						this.pendingTask = task;

						try
						{
							String url = item.uri;
							String folder = this.playlist.folder;
							// The asset path is the playlist folder joined to the uri when the
							// folder is non-empty. For example, folder "music" and uri "a.mp3"
							// give "music/a.mp3", and an empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
							return;
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the dialog still shows the info
							// available without metadata instead of failing.
							ioe.printStackTrace();

							this.pendingTask = null;
							this.pendingItem = null;

							if (this.handler != null)
							{
								this.handler.post(new ShowTrackInfoTask(this, item));
							}
							return;
						}
					}

					FileInfoTask task = new FileInfoTask(listener);
					this.pendingTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

				// No pending item means nothing to fetch, so the progress dialog is removed after
				// this call returns and the error toast shows.
				if (this.handler != null)
				{
					this.handler.post(new TrackInfoErrorTask(this));
				}
				break;
			}

			case 2: // Show Track Info
			{
				// Filling is skipped unless the dialog is meant to be showing and its view exists.
				if (this.showingTrackInfo == false ||
					this.trackInfoView == null)
				{
					break;
				}

				{
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.title_text);
					if (tv != null)
					{
						String title = this.trackInfoTitle;

						// An empty or missing title falls back to the track_has_no_title string.
						if (title == null || title.length() == 0)
						{
							title = this.getString(R.string.track_has_no_title);
						}

						tv.setText(title);
					}
				}

				{
					View h = this.trackInfoView.findViewById(R.id.artist_heading);
					View s = this.trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream, description) shows its heading,
					// divider and text only when its text is non-empty, and otherwise hides all
					// three.
					if (this.trackInfoArtist != null &&
						this.trackInfoArtist.length() > 0)
					{
						if (h != null)
						{
							h.setVisibility(View.VISIBLE);
						}

						if (s != null)
						{
							s.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(this.trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (h != null)
						{
							h.setVisibility(View.GONE);
						}

						if (s != null)
						{
							s.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View h = this.trackInfoView.findViewById(R.id.album_heading);
					View s = this.trackInfoView.findViewById(R.id.album_line);
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null &&
						this.trackInfoAlbum.length() > 0)
					{
						if (h != null)
						{
							h.setVisibility(View.VISIBLE);
						}

						if (s != null)
						{
							s.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(this.trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (h != null)
						{
							h.setVisibility(View.GONE);
						}

						if (s != null)
						{
							s.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View h = this.trackInfoView.findViewById(R.id.year_heading);
					View s = this.trackInfoView.findViewById(R.id.year_line);
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.year_text);
					if (this.trackInfoYear != null &&
						this.trackInfoYear.length() > 0)
					{
						if (h != null)
						{
							h.setVisibility(View.VISIBLE);
						}

						if (s != null)
						{
							s.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(this.trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (h != null)
						{
							h.setVisibility(View.GONE);
						}

						if (s != null)
						{
							s.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View h = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View s = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null &&
						this.trackInfoShoutcast.length() > 0)
					{
						if (h != null)
						{
							h.setVisibility(View.VISIBLE);
						}

						if (s != null)
						{
							s.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(this.trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (h != null)
						{
							h.setVisibility(View.GONE);
						}

						if (s != null)
						{
							s.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View h = this.trackInfoView.findViewById(R.id.description_heading);
					View s = this.trackInfoView.findViewById(R.id.description_line);
					TextView tv = (TextView) this.trackInfoView.
						findViewById(R.id.description_text);
					if (this.trackInfoDescription != null &&
						this.trackInfoDescription.length() > 0)
					{
						if (h != null)
						{
							h.setVisibility(View.VISIBLE);
						}

						if (s != null)
						{
							s.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(this.trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) this.trackInfoView.
											findViewById(R.id.scrollview);

							// The saved scroll is applied in a post after layout, so the text has
							// its full height first. This only happens when a description is
							// shown.
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(
												0,
												Audio572187.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (h != null)
						{
							h.setVisibility(View.GONE);
						}

						if (s != null)
						{
							s.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu m = item.getSubMenu();

			if (m != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" item, and an unexpected
				// repeat mode checks "off".
				switch (this.getShuffleMode())
				{
				case SEQUENTIAL:
					item = m.findItem(R.id.shuffle_mode_off);
					break;

				default:
					item = m.findItem(R.id.shuffle_mode_on);
					break;
				}

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu m = item.getSubMenu();
			if (m != null)
			{
				switch (this.getRepeatMode())
				{
				default:
				case OFF:
					item = m.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					item = m.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					item = m.findItem(R.id.repeat_mode_all);
					break;
				}

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case 1:
			{
				// An empty grantResults array, which the platform can deliver when the prompt is
				// interrupted, counts as refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, including requests handled by the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh here. The manager's last status decides the step:
		// EXPANDED expands again, and SAVED reloads the JSON with up to a day's allowance.
		if (this.playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio572187_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance is set here and reset in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// last known value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bindService while the first connection is still pending.
		if (this.serviceBound == false && this.bindRequested == false)
		{
			this.bindRequested = true;

			Intent i = new Intent(
					"com.mivorio.dev614087.app1011986.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);
			this.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only when absent, and
		// onStop unregisters it and nulls it. Each onStart and onStop pair therefore registers
		// each receiver once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app1011986.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver,
						audioFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(
						this.ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(
						this.playlistReceiver,
						playlistFilter);
			}
		}

		// Get the current track, if any and update UI.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when no save or expansion is already running in the manager,
		// which would write the same file.
		if (this.playlistExpandable &&
				Audio572187_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			this.savePlaylist();
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds when the binding exists or is still pending, and clears both flags so the next
		// onStart binds again.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached views are dropped, so the next updatePlaybackUi or setTrackTitle looks them
		// up again.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchFillColor, int swatchTitleColor)
	{
		// A fill colour of -1 leaves the control bar background unchanged. The title colour always
		// goes to applyToolbarTheme, where -1 selects the theme-derived tint.
		if (swatchFillColor != -1)
		{
			this.toolbarColor = swatchFillColor;

			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev614087.app1011986.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app1011986.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the manager's results. Loaded and expanded playlists come from the static slot, not
	 * the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playIfNeeded = true;

			if ("com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playIfNeeded is false when no service is bound or the service holds a different
				// non-null playlist. The check uses the activity playlist before it is replaced. A
				// true value therefore implies audioService is non-null when it is used below.
				if (Audio572187.this.audioService == null ||
						Audio572187.this.audioService.getPlaylist() != null &&
						!Audio572187.this.audioService.getPlaylist().isSamePlaylist(Audio572187.this.playlist))
				{
					playIfNeeded = false;
				}

				Playlist.RepeatMode repeatMode = Audio572187.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio572187.this.getShuffleMode();
				Playlist p = Audio572187_PlaylistManager.getLoadedPlaylist();

				if (p != null)
				{
					// The stored shuffle and repeat modes replace whatever the loaded file held.
					// Then the service is synced, the list and indicators are refreshed, and the
					// playlist is saved back.
					Audio572187.this.playlist = p;
					Audio572187.this.playlist.repeatMode = repeatMode;
					Audio572187.this.playlist.shuffleMode = shuffleMode;

					Audio572187.this.syncServicePlaylist(Audio572187.this.playlist);
					Audio572187.this.refreshAdapter();
					Audio572187.this.updateModeIndicators();
					Audio572187.this.savePlaylist();

					if (playIfNeeded)
					{
						Audio572187.this.audioService.setPlaylist(Audio572187.this.playlist);
						Audio572187.this.audioService.retryCount = 0;
					}

					Audio572187.this.updatePlaybackUi();

					// Blink if paused
					if (Audio572187.this.audioService != null &&
						Audio572187.this.isPlayingCurrentPlaylist() &&
						Audio572187.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						Audio572187.this.startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from resources.
				Audio572187.this.expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except for the save, because expansion was
				// requested with SAVE_AFTER_EXPANDING. Refresh progress is hidden even when no
				// playlist came back.
				if (Audio572187.this.audioService == null ||
						Audio572187.this.audioService.getPlaylist() != null &&
						!Audio572187.this.audioService.getPlaylist().isSamePlaylist(Audio572187.this.playlist))
				{
					playIfNeeded = false;
				}

				Playlist.RepeatMode repeatMode = Audio572187.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio572187.this.getShuffleMode();
				Playlist p = Audio572187_PlaylistManager.getLoadedPlaylist();

				if (p != null)
				{
					Audio572187.this.playlist = p;
					Audio572187.this.playlist.repeatMode = repeatMode;
					Audio572187.this.playlist.shuffleMode = shuffleMode;

					Audio572187.this.syncServicePlaylist(Audio572187.this.playlist);
					Audio572187.this.refreshAdapter();
					Audio572187.this.updateModeIndicators();

					if (playIfNeeded)
					{
						Audio572187.this.audioService.setPlaylist(Audio572187.this.playlist);
						Audio572187.this.audioService.retryCount = 0;
					}
				}

				Audio572187.this.hideRefreshAction();
			}
			else if ("com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status =
						intent.getStringExtra("com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// Only ERROR_EXPANDING stops the refresh progress. valueOf requires the status
					// to be a PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							Audio572187.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts on the control bar, but only while the service plays this
	 * activity's playlist. All other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Audio572187.this.isPlayingCurrentPlaylist() == false)
			{
				return;
			}

			if ("com.mivorio.dev614087.app1011986.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app1011986.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the track's title and the pause button and zeroes the time
				// before playback starts.
				case Preparing:
					if (Audio572187.this.audioService != null)
					{
						Audio572187.this.setTrackTitle(Audio572187.this.audioService.getNowPlayingText());
					}
					Audio572187.this.updatePlayPauseButtons(true);
					Audio572187.this.hideStatusText();
					if (Audio572187.this.seekBar != null)
					{
						Audio572187.this.seekBar.setProgress(0);
					}
					Audio572187.this.setCurrentTimeText("0:00");
					break;

				case Stopped:
					Audio572187.this.resetSeekBar();
					Audio572187.this.updatePlayPauseButtons(false);
					Audio572187.this.hideStatusText();
					// On Stopped the title is blanked unless it already shows no_track.
					if (Audio572187.this.statusText != null &&
							Audio572187.this.statusText.equals(
									Audio572187.this.getString(R.string.no_track)) == false)
					{
						Audio572187.this.setTrackTitle("");
					}
					break;

				case Playing:
					Audio572187.this.updatePlaybackUi();
					Audio572187.this.updatePlayPauseButtons(true);
					Audio572187.this.hideStatusText();
					break;

				case Paused:
					Audio572187.this.updatePlayPauseButtons(false);
					Audio572187.this.startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the list so each row's state matches the service.
				RecyclerView.Adapter a = Audio572187.this.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614087.app1011986.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio572187.this.seekBar != null)
				{
					// The position extra defaults to 0.
					int position = intent.getIntExtra(
							"com.mivorio.dev614087.app1011986.extra.SEEK_POSITION", 0);
					Audio572187.this.seekBar.setProgress(position);
					Audio572187.this.setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev614087.app1011986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While stopped, a real text arriving when the
				// title is not no_track blanks the title instead. For example, a stopped service
				// sending "Song" while "Song" is shown leaves an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = Audio572187.this.getString(R.string.no_track);
				}
				else if (Audio572187.this.audioService != null &&
						Audio572187.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						Audio572187.this.statusText != null &&
						Audio572187.this.statusText.equals(Audio572187.this.getString(R.string.no_track)) == false)
				{
					nowPlayingText = "";
				}

				Audio572187.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614087.app1011986.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app1011986.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error stays as the title, because updatePlaybackUi does not replace a
					// cached title that is not no_track.
					Audio572187.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings each playlist entry's cache record in line with the files on
	 * disk, the network and the service's playback. The activity field must be set before execute.
	 * doInBackground returns whether any record changed, and onPostExecute redraws the list only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio572187 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean anyChanges = false;

			Playlist p = this.activity.playlist;

			if (p != null && this.activity.cacheService != null)
			{
				// online gates whether cached files count as available. wifi gates starting queued
				// downloads.
				boolean online = NetworkState.isAvailable();
				boolean wifi = NetworkState.isDownloadAllowed();

				if (this.activity.audioService != null)
				{
					// samePlaylist means the service plays this playlist. Otherwise
					// AudioItem.empty() is matched against each item instead of the service's item.
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(
							this.activity.audioService.getPlaylist());

					// With the service on another playlist, AudioItem.empty() stands in for the
					// current item, so no row counts as the playing track.
					AudioItem currentItem =
							(samePlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = this.activity.playlist.size();

					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String key = item.uri;

						boolean thisTrack = item.matches(currentItem);

						if (this.activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = this.activity.cacheService.getItem(key);

							// The downloaded flag stays set only while online with the cached file present.
							if (cacheItem.downloaded)
							{
								if (!(online && this.activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									this.activity.cacheService.setItemFlag(key, false);
									anyChanges = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (online && this.activity.isCachedFileAvailable(cacheItem.fileName))
								{
									this.activity.cacheService.setItemFlag(key, true);
								}
								else
								{
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}

								anyChanges = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued entries start downloading only on Wi-Fi, but only for cacheable
							// items that are not live.
							if (wifi &&
								cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && item.type.isLiveStream() == false)
								{
									this.activity.cacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
								(samePlaylist == false || thisTrack == false))
							{
								this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								anyChanges = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. It counts as a change on every
						// pass, even when the state was already set.
						if (samePlaylist && thisTrack)
						{
							if (this.activity.audioService.isPlaying())
							{
								this.activity.cacheService.setItemStatus(
										key,
										this.activity.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING);
								anyChanges = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.cacheService.setItemStatus(
										key,
										CacheItem.CacheState.PAUSED);
								anyChanges = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only flagged and DOWNLOADED entries are checked. Other
					// entries are skipped and do not count as changes.
					int size = this.activity.playlist.size();

					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String key = item.uri;

						if (this.activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = this.activity.cacheService.getItem(key);

							if (cacheItem.downloaded)
							{
								if (online &&
									this.activity.isCachedFileAvailable(cacheItem.fileName))
								{
									// A flagged record whose file is present while online is
									// already correct and is skipped without counting.
									continue;
								}

								this.activity.cacheService.setItemFlag(key, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (online &&
									this.activity.isCachedFileAvailable(cacheItem.fileName))
								{
									this.activity.cacheService.setItemFlag(key, true);
								}
								else
								{
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								// Records in any other state are left alone in this branch.
								continue;
							}

							anyChanges = true;
						}
					}
				}
			}

			return anyChanges;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean)result;

			// Nothing is redrawn after cancellation or when nothing changed.
			if (!this.isCancelled() && anyChanges && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
