/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService and lets the
 * user set a track as ringtone, notification or alarm sound, share it, view its info or manage its
 * cached copy. onCreate either builds the playlist directly from resource arrays or, for an
 * expandable list, asks Audio350577_PlaylistManager to load it; the manager later hands the list
 * back through getCachedPlaylist when its broadcast arrives. onStart binds the player service and
 * registers three local receivers, onServiceConnected reconciles this screen's playlist with the
 * service's, and onStop unbinds and unregisters in turn. Playback commands go to the service as
 * startService intents, while its state comes back through AudioServiceReceiver and a
 * once-per-second progress runnable. Shuffle and repeat modes live in shared preferences and are
 * copied onto every playlist that arrives.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens for its own control-button clicks and for the adapter's row clicks and row context-menu
 * requests; the adapter passes the row position, which every handler here uses as the playlist
 * index.
 */
public class Audio350577 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledFlag = true;

	/**
	 * One checker is shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the two managed dialogs. The progress dialog is shown first, its onPrepareDialog
	 * starts the info loader, and the loader's listener removes it and shows the info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Holds the shuffle and repeat preferences; the list scroll position and playback state go to
	 * getPreferences, the activity's own file, instead.
	 */
	private static final String PREFS_NAME = "com.Valrotro.DJ.Aisyah.Super.Bass.AudioActivity";

	/**
	 * Context menu group ids. Each entry's item id is the row position, so onContextItemSelected
	 * chooses the action by group and the playlist index by item id. Groups 1 to 3 also equal the
	 * sound types that requestSetSound and onRequestPermissionsResult switch on.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Last swatch background, painted onto the music controls by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; compared with the no_track string to tell a real title
	 * from the idle text, and kept across rotation in the saved state.
	 */
	private String statusText;
	/**
	 * Taken from the binder when the player connects and cleared only in onDestroy; null means no
	 * service yet, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection together with cacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. onPrepareDialog reads them, and onSaveInstanceState
	 * stores them so the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While non-null it is saved in the bundle, and onCreate
	 * then treats the info dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader, kept so cancelling the progress dialog, or onDestroy, can cancel
	 * it.
	 */
	InfoTask pendingTask;
	/**
	 * Read by isNewHtml: a live item whose URI equals this value skips the metadata fetch and
	 * shows empty stream info. Restored from and saved to the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a list the manager must expand; it selects loading over
	 * direct building, keeps the refresh action, and makes onStop save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that the first track play once both the playlist and the service are present;
	 * onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * startProgressWhenReady records a refresh started before the menu existed, so
	 * onCreateOptionsMenu can show the progress once it finds the refresh item.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list shown in the recycler. Loader broadcasts replace it, and after onServiceConnected
	 * it may be the very object the service holds.
	 */
	private Playlist playlist;
	private AudioCacheApi serviceHandle;
	/**
	 * Views looked up lazily with findViewById and cached; onStop drops seekBar and trackTitleView
	 * so they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it with the default source label id, used by the share text
	 * when an item gives no description.
	 */
	int labelResId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
	 * dialog or the write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;
	private PlayerType playbackMethod = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one rather
	 * than creating another toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyToolbarTheme replaces both from the toolbar
	 * theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
	 * so onStart does not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink tick; the next tick shows the label when true and hides it when false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service; onStart binds it with a START intent and playTrack binds
	 * it with a play intent when no binding exists yet.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceReference holds the service itself. Its get() may yield null, and every use below
			// checks audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Update the controls, metadata display,
			// and play/pause button state, etc.
			updateServiceUi();

			// The paused state only matters when the service is running this screen's list; then
			// the elapsed time starts blinking.
			if ((audioService != null) && isPlayingCurrent())
			{
				// If the service is paused,
				// start blinking the "current" time display.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			// Reconciles the two lists: an empty service takes ours; a service whose list matches
			// ours wins, and this screen and its adapter switch to the service's copy so both show
			// the same current index and state; a service running some other list is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList;
				serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					// Start position and resume flag are reset before the list is handed over, as
					// playTrack and the loader paths also do.
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				else
				{
					boolean listsMatch;
					listsMatch = playlist.matches(serviceList);
					if (listsMatch)
					{
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter playlistAdapter;
						playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}

				// Start the requested track, if any.
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack wins over autoPlayPending; both are cleared so
					// refreshPlaylistView does not start the same playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Update the mode indicator icons.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding this connection points the cache service at the shared "audio_cache.dat" file and
	 * merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio350577_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// serviceHandle is dropped together with the cache binding.
			serviceHandle = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. stopBlinking stops it
	 * and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the elapsed label, then reposts itself one
	 * second later only while the service is playing, so the loop ends by itself on pause or stop.
	 * updateServiceUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentMilliSecs = audioService.getCurrentPosition();
					// -1 means the service has no position. The bar receives -1, which ProgressBar
					// clamps to 0, and the label shows 0:00.
					if (currentMilliSecs != -1)
					{
						seekBar.setProgress(currentMilliSecs);
						setCurrentTime(TimeFormatter.format(currentMilliSecs));
					}
					else
					{
						seekBar.setProgress(currentMilliSecs);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then the non-empty album, artist and year in
	 * parentheses, then the URI when the item is shareable, all wrapped in the listening_to
	 * string. For title "Song", no album, artist "Band" and year "1999" the name is "Song (Band,
	 * 1999)". Without a title only the URI is used, and the shareable check is skipped.
	 */
	private String describeItem(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				name = title;
				String album;
				String artist;
				String year;
				album = item.album;
				artist = item.artist;
				year = item.year;
				// Each part counts only when non-null and non-empty; with none of the three the
				// parentheses are left out entirely.
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					name = name + " (";
					if (hasAlbum)
					{
						name = name + album;
						if (hasArtist)
						{
							name = name + ", " + artist;
						}
						if (hasYear)
						{
							name = name + ", " + year;
						}
					}
					else if (hasArtist)
					{
						name = name + artist;
						if (hasYear)
						{
							name = name + ", " + year;
						}
					}
					else if (hasYear)
					{
						name = name + year;
					}
					name = name + ")";
				}
				if (item.isShareable())
				{
					if (name.length() > 0)
					{
						name = name + " ";
					}
					name = name + item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				name = item.uri;
			}
		}
		// A null item, or one with no title and no URI, gives an empty string.
		return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
	}

	/**
	 * Sets the chosen sound at once when storage can be written; otherwise asks for
	 * WRITE_EXTERNAL_STORAGE with the sound type as the request code, so
	 * onRequestPermissionsResult can map the answer back to a type. The type and index are stored
	 * first because the permission answer arrives later and only carries the request code.
	 */
	private void requestSetSound(int type, int index)
	{
		pendingRequestCode = type;
		pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale, a confirm dialog comes first; declining or
			// cancelling it forgets the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveHandler =
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which holds the same value as type here.
								ActivityCompat.requestPermissions(Audio350577.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveHandler, cancelHandler);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already held: types 1, 2 and 3 map to the RingtoneManager ringtone,
			// notification and alarm types, any other value does nothing, and the pending request
			// is cleared either way.
			switch (type)
			{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver;
	 * maxAgeMillis goes along as the manager's maximum-age extra.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent;
		intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.LOAD", null, this, Audio350577_PlaylistManager.class);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio350577_playlist.json");
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called with fetched or empty stream info for a live item. The pending fetch is cleared at
	 * once; the dialog swap runs on the handler because the caller may be off the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String shoutcast;
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// The empty value is compared by reference with ShoutcastInfo.empty(); either
					// case leaves only the item title and no stream section.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String line;
						line = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song title.
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder sb;
						sb = new StringBuilder();
						// Stream status, current and unique listeners, peak, maximum and bitrate,
						// one per line.
						shoutcast = sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(line)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(line)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(line)
								.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blank for a live item, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon with the inactive tint and SHUFFLE keeps the current icon with
	 * the active tint; any other mode resets the icon, applies the inactive tint and returns
	 * early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton indicatorShuffle;
		indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, stores it under
	 * PLAYLIST_MODE, and shows a toast when one is given. The service's list is reshuffled only
	 * when isShuffledLike reports that it differs from ours, so a service list that is already
	 * shuffled like ours keeps its order.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				boolean listIsSameAsService = false;
				if (playlist != null)
				{
					listIsSameAsService = serviceList.isShuffledLike(playlist);
				}
				if (!listIsSameAsService)
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value straight away.
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both with the active tint; any other mode resets the icon and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorRepeat;
		indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service, the activity's list and the REPEAT_MODE preference, which
	 * getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * Both buttons share positiveHandler, which tells them apart by its which argument: OK
	 * proceeds and Cancel clears the pending request. Dismissing the dialog any other way goes to
	 * cancelHandler.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveHandler, final DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveHandler)
				.setNegativeButton(android.R.string.cancel, positiveHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports active playback
	 * and the service runs this screen's list. The buttons are looked up on first need and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaybackActive)
	{
		boolean isPlaying =
				(isPlaybackActive &&
						isPlayingCurrent()
				);
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or a non-empty name; otherwise true when the file at the cache
	 * service's path for that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not new; any other URI is new unless it equals lastBadHtml, so a null
	 * lastBadHtml makes every URI new.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNew;
		isNew = false;
		if (html != null)
		{
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult then retries requestSetSound with the
	 * stored type and index if the grant was given.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingRequestCode = type;
		pendingRequestIndex = index;
		DialogInterface.OnClickListener positiveHandler =
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						Intent myIntent;
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							myIntent.setData(uri);
							startActivityForResult(myIntent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveHandler, cancelHandler);
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's place in it. With no
	 * service or no new list nothing happens; with no service list the new list is handed over as
	 * is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList;
			serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.refreshShared();
				// When the service already holds this screen's own list object, the index search
				// is skipped and only the playback state is copied.
				if (!serviceList.isSameObject(playlist))
				{
					if (!serviceList.matches(newPlaylist))
					{
						// A service playing a list that does not match the new one keeps its own
						// list.
						return;
					}
					// Find the service's current track in the new list.
					int currentIndex;
					currentIndex = serviceList.getCurrentIndex();
					// The service list's index is trusted only when it points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by URI.
					if ((currentIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem;
						currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that was not found, -1, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state, so the rows show it as
				// playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String toastString)
	{
		// Null or empty text shows nothing.
		if ((toastString != null) && (toastString.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * fgColor -1 means no swatch color: the active tint then comes from the toolbar theme's
	 * primary text color, and keeps its old value if the theme attribute is missing. The inactive
	 * tint starts equal to the active one and becomes the theme's secondary text color when the
	 * theme exists.
	 */
	private void applyToolbarTheme(int activeFgColor)
	{
		if (activeFgColor == -1)
		{
			int themeResId;
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeFgColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				activeColor = activeFgColor;
			}
		}
		else
		{
			activeColor = activeFgColor;
		}

		inactiveColor = activeColor;

		int themeResId;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}
		ImageView imageView;
		TextView textView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator recolor them from the modes.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * for a ringtone a phone-capable device; each failure shows its own toast. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
	 * answers with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves this screen's list to the index, then, when the adapter has an item there and a
	 * service exists, hands the list to the service and sends it a play intent with TRACK_INDEX.
	 * Without a service only the list's current index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			// Set the playlist in the service.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);

			Intent nowPlayingIntent;
			nowPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			nowPlayingIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", index);
			startService(nowPlayingIntent);
			// Clearing the cached title view makes updateServiceUi take the service's now-playing
			// text.
			trackTitleView = null;

			if (!serviceBound)
			{
				// If the service isn't already bound, bind it now.
				serviceBindRequested = true;
				// Binds with the play intent itself; onServiceConnected then refreshes the
				// controls.
				bindService(nowPlayingIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceUi();
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getSoundTypeName(int type)
	{
		int typeRes;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeRes);
	}

	/**
	 * statusText keeps the text even when the view is missing, so it survives in the saved state
	 * and can be compared with the no_track string.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts a list built without tracks, carrying the current modes and folder, into the manager's
	 * cache, then asks the manager to expand it from the track resource arrays and save it to the
	 * JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR; meanwhile the refresh action
	 * shows progress.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		intent = new Intent(
				"com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio350577_PlaylistManager.class
		);
		// Build a new playlist.
		Playlist.PlaylistBuilder builder;
		builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio350577/playlist_816789_697570_350577";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio350577_PlaylistManager.setCachedPlaylist(builder.build());

		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID", R.array.Audio350577_track_files);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio350577_track_titles);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio350577_track_descriptions);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio350577_track_types);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio350577_playlist.json");
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Update the refresh menu.
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, scrolls to the
	 * saved listIndex, and then honours a pending auto-play. Auto-play starts only when the
	 * service is stopped, or paused on a different list, so a playing track is never interrupted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio350577));
		}
		else
		{
			PlaylistAdapter playlistAdapter;
			playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scroll to the previously saved location in the list.
			int scrollIndex;
			scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
		if ((playlist != null) && (audioService != null))
		{
			boolean listMatches;
			if (autoPlayTrack >= 0)
			{
				listMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listMatches))
				{
					playTrack(autoPlayTrack);
				}
				// The request is used up even when nothing was started.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				listMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listMatches))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default, so whenever preferences are returned the result is
	 * the stored or default value; the playlist and service fallbacks apply only without
	 * preferences. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) as listIndex, which refreshPlaylistView
	 * scrolls back to, plus the list's playback state and current index. Nothing is saved before
	 * the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
			{
				scrollIndex = 0;
			}
			SharedPreferences prefs;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor;
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a service whose list matches this screen's; controls and broadcasts act on
	 * the service only when this holds.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a telephony manager reporting PHONE_TYPE_NONE counts as not a phone; a missing manager
	 * counts as a phone.
	 */
	private boolean isPhoneCapable()
	{
		boolean isPhone;
		TelephonyManager manager;
		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		isPhone = true;
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
		{
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Expands the refresh item's action view to show progress, or, when onCreateOptionsMenu has
	 * not found the item yet, sets startProgressWhenReady so the menu does it once it exists.
	 */
	private void updateRefreshMenu()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons from the service. Nothing
	 * happens when the layout has no seek bar.
	 */
	private void updateServiceUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrent())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// A real title already on screen is kept; only a missing view, no text or the
					// no_track text is replaced.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentMilliSecs = audioService.getCurrentPosition();
					String currentString;
					if (currentMilliSecs != -1)
					{
						seekBar.setProgress(currentMilliSecs);
						currentString = TimeFormatter.format(currentMilliSecs);
					}
					else
					{
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setCurrentTime(currentString);
					int durationMilliSecs = audioService.getDuration();
					setTotalTime((durationMilliSecs != -1) ? TimeFormatter.format(durationMilliSecs) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop only while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service runs this list; the
						// label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrent())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Service absent or on another list: every control goes back to its idle state and the
			// rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the list from its static cache, so setCachedPlaylist has to run before the
	 * SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent;
		intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.SAVE", null, this, Audio350577_PlaylistManager.class);
		intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio350577_playlist.json");
		Audio350577_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the label visible so a stop never freezes it hidden; does nothing until
	 * currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int adapterPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0)
		{
			return;
		}
		playTrack(adapterPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu; every entry's item id is the row position. Track info needs a
	 * non-null item, ringtone needs a phone-capable device, and notification, alarm and share
	 * follow their flags. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
	{
		if ((playlist != null) && playlist.isValidIndex(adapterPosition))
		{
			AudioItem item;
			item = playlist.getItem(adapterPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio350577_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
	 * now holds, the stored sound request is retried, which may still ask for storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestIndex != -1))
				{
					requestSetSound(pendingRequestCode, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		// Every result still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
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
			int id;
			id = v.getId();
			// Play hands the list to the service and starts it at the list's current index, 0
			// without a list; without a service nothing happens.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent nowPlayingIntent;
					nowPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistSelection = 0;
					if (playlist != null)
					{
						playlistSelection = playlist.getCurrentIndex();
					}
					nowPlayingIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", playlistSelection);
					nowPlayingIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
					startService(nowPlayingIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it runs this list; otherwise they
				// just move this list's current index and redraw the rows.
				if (isPlayingCurrent())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrent())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
				// mode.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getRepeatMode())
				{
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
	}

	/**
	 * The group id picks the action and the item id is the row index from onCreateItemContextMenu;
	 * an item id of -1 and unknown groups go to the superclass. Handled entries return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId;
		boolean eventLogged;
		int groupItemId;

		groupItemId = item.getItemId();
		if (groupItemId != -1)
		{
			groupId = item.getGroupId();
			eventLogged = false;
			AudioItem item2;

			switch (groupId)
			{
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case MENU_GROUP_INFO:
				if (playlist != null)
				{
					item2 = playlist.getItem(groupItemId);
					if (item2 != null)
					{
						item2.type.isLive();
						pendingItem = item2;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// Without the write-settings grant the request goes through the settings
					// screen first and resumes in onActivityResult.
					if (canWriteSettings())
					{
						requestSetSound(1, groupItemId);
					}
					else
					{
						requestWriteSettings(1, groupItemId);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(2, groupItemId);
					}
					else
					{
						requestWriteSettings(2, groupItemId);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(3, groupItemId);
					}
					else
					{
						requestWriteSettings(3, groupItemId);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						item2 = playlist.getItem(groupItemId);
						if (item2 != null)
						{
							String description;
							description = describeItem(item2);
							// An item that gives no text is shared with the source label.
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, SourceLabels.getLabel(this, labelResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case MENU_GROUP_CACHE_AND_PLAY:
				if (playlist != null)
				{
					item2 = playlist.getItem(groupItemId);
					// For a remote non-live item, a PendingIntent that plays the track on
					// AudioService, carrying the list id, the manager prefix and a second
					// PendingIntent that reloads the saved list, goes along with the download so
					// playback can follow it.
					if ((item2 != null) && item2.isRemote() && !item2.type.isLive())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", groupItemId);
						playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_MANAGER_PREFIX", Audio350577_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TITLE", title);
						}
						Intent loadIntent = Audio350577_PlaylistManager.createLoadIntent(this, "Audio350577_playlist.json");
						// Each PendingIntent takes its own RequestCodes.next() value;
						// PendingIntents that differ only in extras are treated by the system as
						// the same one.
						playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The download goes through the bound cache service when present, or else
						// as a DOWNLOAD intent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.startDownload(item2.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent actionIntent;
							actionIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", item2.uri);
							actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", true);
							actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(actionIntent);
						}
						eventLogged = true;
					}
				}
				break;

			case MENU_GROUP_CACHE:
				if (playlist != null)
				{
					item2 = playlist.getItem(groupItemId);
					if ((item2 != null) && item2.isRemote() && !item2.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(item2.uri);
							return true;
						}
						Intent actionIntent;
						actionIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", item2.uri);
						actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", false);
						startService(actionIntent);
						return true;
					}
				}
				break;

			case MENU_GROUP_CANCEL_CACHE:
				// Cancelling needs the bound cache service; without it the entry counts as handled
				// but nothing is sent.
				if ((playlist != null) && (cacheService != null))
				{
					item2 = playlist.getItem(groupItemId);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrack(groupItemId);
				eventLogged = true;
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the current track of the list the service is running.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupItemId))
				{
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupItemId))
				{
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// For the current track of the service's list it seeks to 0 and resets the cached
			// progress; for other rows only the cached progress is reset, which needs the cache
			// service. The rows are redrawn after a restart.
			case MENU_GROUP_RESTART:
				if ((audioService != null) && (playlist != null))
				{
					boolean restarted = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupItemId))
					{
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(groupItemId), 0);
						}
						restarted = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(groupItemId), 0);
						restarted = true;
					}
					if (restarted)
					{
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case MENU_GROUP_DELETE:
				if (playlist != null)
				{
					item2 = playlist.getItem(groupItemId);
					if (item2 != null)
					{
						// Deleting uses the bound cache service when present, or else a DELETE
						// intent.
						if (cacheService != null)
						{
							cacheService.deleteCached(item2.uri);
							return true;
						}
						Intent actionIntent;
						actionIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						actionIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", item2.uri);
						startService(actionIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			if (eventLogged)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle instanceState)
	{
		super.onCreate(instanceState);

		// Get an instance of the local broadcast manager support library.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio350577_activity_title);

		// Inflate the stub that contains the music controls.
		ViewStub stub;
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout rather than taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set the click listeners for the music controls.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevBtn;
		ImageButton btnNext;
		prevBtn = (ImageButton)findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}
		btnNext = (ImageButton)findViewById(R.id.next);
		if (btnNext != null)
		{
			btnNext.setOnClickListener(this);
		}
		// Set the click listeners for the mode indicators.
		ImageButton indicatorShuffle;
		indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat;
		indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// Get a reference to the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1)
		{
			labelResId = SourceLabels.getDefaultId(this);
		}

		// True when a track info dialog or its progress dialog is being restored.
		boolean restoringTrackInfo;
		// Restores dialog contents, the refresh state and expandability saved by
		// onSaveInstanceState.
		if (instanceState != null)
		{
			restoringTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = instanceState.getString("LastBad7Html");
			pendingItem = instanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
			statusText = instanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check the intent for extra data.
		intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading or expanding, an expandable list is loaded and
		// any other list is built here; otherwise its result arrives later through
		// PlaylistManagerReceiver.
		if (!Audio350577_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio350577_track_types, R.array.Audio350577_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis;
				// One day: 86,400,000 ms.
				maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringTrackInfo)
				{
					// A track info dialog is being restored after a configuration change,
					// so do not let the stored playlist expire now.
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable list is built straight from the four track arrays and shown at
				// once.
				Playlist.PlaylistBuilder builder;
				builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio350577/playlist_816789_697570_350577";
				builder = builder.addTracks(this, R.array.Audio350577_track_files, R.array.Audio350577_track_titles, R.array.Audio350577_track_descriptions, R.array.Audio350577_track_types);
				builder.buildMode = Playlist.BuildMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after a configuration change the saved
			// flags are kept, and a running expand shows its progress again.
			if (instanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio350577_track_types, R.array.Audio350577_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio350577_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Initialize and load the ad into the ad view.
		AdHelper.loadBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout)
		);
		Display display;
		display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog fills it each time it is shown. Closing
	 * the info dialog with OK or back clears showingTrackInfo so it is not restored after
	 * rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the running loader and forgets the
					// item.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Pins the share item as an action when sharing is enabled and removes it otherwise. The
	 * refresh item exists only when needRefreshAction is set, and a refresh requested before the
	 * menu existed shows its progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info loader and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position and state are saved before the list is rebuilt from resources.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String description;
			description = "";
			// Prefers the service's now-playing text plus the current item's URI when shareable;
			// without a service track it describes this list's current item, and if the text is
			// still empty it uses the source label.
			if ((audioService != null) && audioService.hasTrack())
			{
				String humanCurrent;
				humanCurrent = audioService.getNowPlayingText();
				if ((humanCurrent != null) && (humanCurrent.length() > 0)
						&& !humanCurrent.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, humanCurrent);
				}
				AudioItem currentItem;
				currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isShareable())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				description = describeItem(playlist.getCurrentItem());
			}
			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, SourceLabels.getLabel(this, labelResId));
			}
			Intent shareIntent;
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items apply the mode and still pass to the superclass, since handled
			// stays false.
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state every time the screen leaves the
		// foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
	 * loader that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			TextView textView;
			if (showingTrackInfo && (trackInfoView != null))
			{
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title;
					// A null or empty title shows the track_has_no_title text.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
					{
						title = getString(R.string.track_has_no_title);
					}
					else
					{
						title = trackInfoTitle;
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream info and description each show their heading,
				// divider and text only when the value is non-empty, and hide all three otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView;
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the new text is laid out,
							// restoring the offset saved before rotation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem theItem = pendingItem;
			if (theItem != null)
			{
				// Live items fetch stream metadata unless their URI equals lastBadHtml, in which
				// case empty info is shown at once.
				if (theItem.type.isLive())
				{
					if (isNewHtml(theItem.uri))
					{
						pendingItem = theItem;
						MetadataLoader task = new MetadataLoader(new Audio350577FetchListener(this, theItem));
						pendingTask = task;
						task.execute(new String[]{theItem.uri});
						return;
					}
					showTrackInfo(theItem, ShoutcastInfo.empty());
					return;
				}
				pendingItem = theItem;
				// Shared by the asset and file loaders; it replaces the progress dialog with the
				// info dialog, falling back to the item's title when the tags give none.
				final TrackInfoListener infoListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						String title = info.title;
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : theItem.title;
						trackInfoAlbum = info.album;
						trackInfoArtist = info.artist;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = theItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (theItem.isAsset())
				{
					AssetInfoLoader assetTask;
					assetTask = new AssetInfoLoader(infoListener);
					pendingTask = assetTask;
					try
					{
						String sourceUri = theItem.uri;
						// The playlist is still loading when a rotation brings this dialog back.
						String folder = (playlist != null) ? playlist.folder : "Audio350577/playlist_816789_697570_350577";
						String path;
						// A null or empty folder means the URI is already the asset path; folder
						// "A" and URI "b.mp3" open "A/b.mp3".
						if ((folder != null) && !"".equals(folder))
						{
							path = folder + "/" + sourceUri;
						}
						else
						{
							path = sourceUri;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the fetch is abandoned and an
						// Audio350577ShowTrackInfoRunnable for the item is posted instead.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio350577ShowTrackInfoRunnable(this, theItem));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read from their URI.
				FileInfoLoader task;
				task = new FileInfoLoader(infoListener);
				pendingTask = task;
				task.execute(new String[]{theItem.uri});
				return;
			}
			// Without a pending item the progress dialog is removed in a posted runnable and an
			// error toast shown.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						Toast.makeText(Audio350577.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem;
		SubMenu shuffleModeSubmenu;
		Playlist.PlaylistMode shuffleMode;
		MenuItem shuffleItem;
		int shuffleItemId;

		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				shuffleMode = getShuffleMode();
				shuffleItemId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = shuffleModeSubmenu.findItem(shuffleItemId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem;
		SubMenu repeatModeSubmenu;
		Playlist.RepeatMode repeatMode;
		MenuItem repeatItem;
		int repeatItemId;
		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				repeatMode = getRepeatMode();
				repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				repeatItem = repeatModeSubmenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types requestSetSound used; a grant runs setAsSound with
	 * the stored index. A denied or empty result does nothing, and the pending request is cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * On returning to the screen an expandable list is reconciled with the manager: EXPANDED
	 * expands again, SAVED reloads with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistManagerStatus status;
			status = Audio350577_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise
	 * TrackInfoScrollY is not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless it is bound or a bind is pending, and registers
	 * each local receiver only if it is not yet registered; onStop undoes each step.
	 * updateServiceUi runs at once with whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Read on each start so a changed preference takes effect.
		playbackMethod = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateServiceUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved when leaving the screen, unless the manager is saving or
		// expanding it.
		if (playlistExpandable && !Audio350577_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The bind-requested flag is cleared with the binding, also of a bind still pending, so
		// onStart binds again next time.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The setters look these views up again when next needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts blinking again after the next bind.
		blinkTimer.stop();
	}

	/**
	 * A bgColor of -1 leaves the controls' background unchanged; the foreground color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// Don't apply the color here to the whole toolbar.
		// We'll color the music controls instead.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout musicControls;
			musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(fgColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			if ("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED take the manager's cached list,
	 * carry over the stored modes, sync it into the service and redraw; LOADED also saves it and
	 * refreshes the controls. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new list only if it is running the same list or none.
				boolean listMatches = true;
				// Decided against the old list before it is replaced: true only with a service
				// whose list is null or matches the current one.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					listMatches = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode shuffleMode;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get the latest playlist from the loader.
				Playlist loadedPlaylist;
				loadedPlaylist = Audio350577_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Transfer the latest repeat and shuffle modes to the new playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (listMatches)
					{
						// listMatches is true only with a service, so audioService is non-null
						// here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateServiceUi();
					if ((audioService != null) && isPlayingCurrent()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						// If the service is paused,
						// start blinking the "current" time display.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean listMatches = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					listMatches = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode shuffleMode;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get the latest playlist from the loader.
				Playlist loadedPlaylist;
				loadedPlaylist = Audio350577_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Transfer the latest repeat and shuffle modes to the new playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (listMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString;
				statusString = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistManagerStatus status;
					// valueOf throws when the status name is not a PlaylistManagerStatus.
					status = PlaylistManagerStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only a failed expand stops the refresh progress; save and load errors leave
					// the screen as it is.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors player broadcasts in the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			// Every broadcast is ignored while the service runs a list other than this screen's.
			if (!isPlayingCurrent())
			{
				return;
			}
			if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString;
				stateString = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.STATE");
				intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
				// Preparing shows the new title, the pause button and a zeroed position.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stop blanks a real title but leaves the no_track text alone.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updateServiceUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the elapsed time until the next state
				// change.
				case Paused:
					updatePlayPauseButtons(false);
					// Start blinking the "current" time display.
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so they show the current track's
				// state.
				RecyclerView.Adapter coreListAdapter;
				coreListAdapter = recyclerView.getAdapter();
				if (coreListAdapter != null)
				{
					coreListAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress;
					progress = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText;
				newText = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked when the service is
				// stopped and a real title is on screen.
				if ((newText != null) && (newText.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				else
				{
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
			}
			else if (!"com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR".equals(action))
			{
				String errorText;
				errorText = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Background pass that makes cache entries agree with the files on disk and with the player.
	 * It returns whether any entry changed, and the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio350577 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean synced = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CachePolicy.keepCached();
				boolean bulkCacheEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean listMatchesAudioService;
					listMatchesAudioService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioServiceItem;
					// When the service runs another list, items are compared with
					// AudioItem.empty() instead of its current item.
					audioServiceItem = listMatchesAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listCount;
					listCount = activity.playlist.size();
					for (int listIndex = 0; (listIndex < listCount) && !isCancelled(); ++listIndex)
					{
						AudioItem playlistItem = activity.playlist.getItem(listIndex);
						if (playlistItem != null)
						{
							String playlistSourceUri = playlistItem.uri;
							boolean itemMatchesAudioService;
							itemMatchesAudioService = playlistItem.matches(audioServiceItem);
							if (activity.cacheService.contains(playlistSourceUri))
							{
								CacheItem item = activity.cacheService.getItem(playlistSourceUri);
								// A locked entry is unlocked when caching is off or its file is
								// gone; a downloaded entry is locked when its file exists and
								// otherwise reset to NONE.
								if (item.locked)
								{
									// Unlock the item if its file is gone.
									if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName)))
									{
										activity.cacheService.setItemLocked(playlistSourceUri, false);
										synced = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemLocked(playlistSourceUri, true);
									}
									else
									{
										activity.cacheService.setItemState(playlistSourceUri, CacheItem.CacheState.NONE);
									}
									synced = true;
								}
								CacheItem.CacheState status;
								status = item.state;
								// With auto-download on, queued remote non-live items are
								// downloaded; PLAYING or STREAMING entries other than the
								// service's current track become STOPPED.
								if (bulkCacheEnabled && (status == CacheItem.CacheState.QUEUED))
								{
									if (playlistItem.isRemote() && !playlistItem.type.isLive())
									{
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!listMatchesAudioService || !itemMatchesAudioService))
								{
									activity.cacheService.setItemState(playlistSourceUri, CacheItem.CacheState.STOPPED);
									synced = true;
								}
							}

							// Mirror the service's state for the item it is playing.
							if (listMatchesAudioService && itemMatchesAudioService)
							{
								CacheItem.CacheState serviceState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										serviceState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										serviceState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									serviceState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(playlistSourceUri, serviceState);
								synced = true;
							}
						}
					}
				}
				else
				{
					// Without a service only locking and download state are checked; entries
					// needing no change skip the changed flag through continue.
					int listCount;
					listCount = activity.playlist.size();
					for (int listIndex = 0; (listIndex < listCount) && !isCancelled(); ++listIndex)
					{
						AudioItem playlistItem = activity.playlist.getItem(listIndex);
						if (playlistItem != null)
						{
							String playlistSourceUri = playlistItem.uri;
							if (activity.cacheService.contains(playlistSourceUri))
							{
								CacheItem item = activity.cacheService.getItem(playlistSourceUri);
								if (item.locked)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										continue;
									}
									activity.cacheService.setItemLocked(playlistSourceUri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemLocked(playlistSourceUri, true);
									}
									else
									{
										activity.cacheService.setItemState(playlistSourceUri, CacheItem.CacheState.NONE);
									}
								}
								synced = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}
			return new Boolean(synced);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean synced = (Boolean)result;
			if (!isCancelled() && synced && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
