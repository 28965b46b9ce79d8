/*
 * Shows one fixed playlist of tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives the bound AudioService by sending it action intents through
 * startService. onCreate either builds the playlist straight from resource arrays or asks the
 * PlaylistManager to load or expand it. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, unbinds and unregisters them again. Shuffle and repeat
 * modes are stored in SharedPreferences and copied into both the local and the service playlist.
 * Row context menus route by group id to ringtone setting, sharing, track-info lookups and cache
 * actions, and CacheSyncTask reconciles cache records in the background.
 */
package com.mivorio.dev783800.app1072122;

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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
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
 * The activity registers itself as the click listener for the control buttons and as both adapter
 * callbacks, so refreshList passes this three times when it creates the AudioListAdapter. Most
 * state lives in fields that lifecycle methods and broadcast receivers share, so the order of
 * onCreate, onStart and the service connections decides which fields are set when a method runs.
 */
public class Audioplayer_1601900041_985b376f8e extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // Sound types offered in the context menu; they double as permission request codes
    private static final int SOUND_RINGTONE = 1;
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked only in onActivityResult. The
     * sound-type codes 1 to 3 are used with the runtime storage permission instead, and they reach
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day, used as the playlist cache age limit.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * A value of -1 means no ringtone request is waiting. Both fields are set before any
     * permission prompt and cleared on every way out, so a later result never acts on a row the
     * user did not choose this time.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneTarget = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1601900041_985b376f8e_activity_title);
    }

    /**
     * Stays -1 until onCreate stores the default name id; the share actions use it for their
     * fallback text when no track text can be built.
     */
    int appNameId = -1;

    /**
     * Starts as STREAM and is replaced in each onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * A single Toast is created lazily by showToast and then reused, so a new message replaces the
     * one on screen rather than waiting behind it.
     */
    private Toast toast = null;
    /**
     * Set when the cache service connects and cleared in onStop or on disconnect; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;

    private int toolbarColor;
    /**
     * Mostly opaque white until applyThemeColors replaces it; the shuffle and repeat indicators
     * use primaryColor for an active mode and secondaryColor for an inactive one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private CacheSyncTask cacheSyncTask;


    /**
     * Lowercasing the fixed text gives "audio_event" on each call.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list scroll position and the player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev783800.app1072122.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when no mode has been stored, and null only when no preferences object is
     * available. valueOf throws IllegalArgumentException if the stored text is not the name of a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    /**
     * The stored preference always wins. The fallbacks, in order the local playlist, then the
     * service, then SEQUENTIAL, are reached only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode: OFF when nothing is stored, null only without a preferences
     * object.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    /**
     * Falls back to the local playlist, then the service, then OFF, only when no stored value can
     * be read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Holds the URL of the last live stream whose metadata lookup returned no result, and is saved
     * under the "LastBad7Html" key. It is volatile, so a write made on any thread is visible to
     * the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must go through the PlaylistManager, which enables the refresh
     * action, saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, refreshList or onServiceConnected starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingInstance;

    /**
     * A null URL returns false, so it is treated like a known bad stream. For example, with
     * lastBadHtml "u" and html "u" the result is false and onPrepareDialog shows empty stream info
     * without querying again.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return  html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Stores the type and row first, so the permission callbacks can resume the request. With the
     * storage permission granted, the sound is set at once and the pending fields are cleared.
     * Otherwise either a rationale dialog is shown or the permission is requested with the sound
     * type as the request code, and onRequestPermissionsResult maps that code back to a ringtone
     * type.
     */
    private void setRingtoneOrSound(final int type, final int position)
    {
        // Writing the sound file needs the external storage permission
        this.pendingRequestType = type;
        this.pendingRingtoneTarget = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after the user has denied the permission once without
            // choosing never to be asked again, so the reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, the same type stored
                                // above, so onRequestPermissionsResult picks the matching sound
                                // type.
                                ActivityCompat.requestPermissions(Audioplayer_1601900041_985b376f8e.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear both fields, so a later
                                // permission result cannot reuse a stale row.
                                pendingRequestType = -1;
                                pendingRingtoneTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRingtoneTarget = -1;
                    }
                });
                // Returns with the pending fields still set; the dialog buttons or its cancel
                // listener decide what happens next.
                return;
            }
            // The pending fields stay set here, and onRequestPermissionsResult uses them and then
            // clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the menu's sound type to the RingtoneManager type. Any other value sets nothing,
        // but the pending fields are still cleared below.
        switch(type)
        {
            case SOUND_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SOUND_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SOUND_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRingtoneTarget = -1;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; startRefreshProgress checks it before expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a progress display was asked for but could not be shown yet because the menu item
     * did not exist. It is saved in the bundle, so the progress reappears after recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefresh;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState to
     * capture the description's scroll offset.
     */
    private View trackInfoView;

    private CacheItemHolder cacheItemHolder;
    /**
     * Text shown in the track-info dialog. fillTrackInfo fills these fields, and they round-trip
     * through the bundle so the dialog can be rebuilt after the activity is recreated.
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
     * Item whose information is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup;
     * it is saved as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The lookup task now running; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    BlinkTask pendingTask;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last title text, kept even when the view is missing, so it can be saved in the bundle and
     * compared with the placeholder text.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * bindingPending stops a second bindService while a connection is still in progress. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Exactly one of the two buttons is visible. isPlaying is forced to false while the service
     * plays some other playlist; for example, if the service is playing playlist B while this
     * screen shows A, the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }
    
    /**
     * statusText is updated even when the title view is missing, so the text survives for saving
     * and later comparisons.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }
    
    /**
     * -1 means no track is waiting to be auto-played.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Creates the adapter on first use, with this activity in all three listener roles, and
     * afterwards only swaps its playlist. It then restores the scroll position and handles
     * autoplay. A track index from the intent comes before autoPlayPending, and playback starts
     * only when the service is stopped, or paused on another playlist. For example, with index 3
     * and the service paused on this same playlist, nothing plays, but the index is still cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1601900041_985b376f8e, audioCacheService));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Without a bound service, autoplay waits; onServiceConnected runs the same check once the
        // connection exists.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
            }
            else
                return;
            // Cleared after one attempt, whether or not playback was started.
            autoPlayPending = false;
        }
    }

    /**
     * Reads the activity-scoped default preferences, not the file from getPrefs. Row 0 is used
     * when nothing has been saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, for example while the list is
     * empty. It also stores the player state and the current index, and writes synchronously with
     * commit. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    // Playlist

    private Playlist playlist;

    
    // ***** Menu *****
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Keeps the share item in the action bar when sharing is enabled and removes it otherwise.
        // The refresh item is kept only for playlists that need refreshing. A refresh that started
        // before the menu existed is shown now, and the base class finishes the menu through its
        // three-argument overload.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        
        if (this.needRefresh)
        {
            // The item is stored before startRefreshProgress runs, because that method expands
            // only a non-null item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                this.startRefreshProgress();
        }
        else
        {
            // Nulling the field keeps startRefreshProgress and stopRefreshProgress away from the
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu items follow mode changes made with
     * the indicator buttons. Any shuffle mode other than SEQUENTIAL checks the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is checked by default, which also covers any repeat mode not listed below.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Cases that set handled return true at once. The shuffle items change the mode but leave
     * handled false, so the item is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();
        Intent intent = null;
        switch(id)
        {
            case R.id.goto_current_track:
                // getCurrentIndex returns -1 when there is no current track, so a toast is shown
                // instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in this order: the service's now-playing text when a track
                // is prepared, then the local current item through buildNowPlayingText, then a
                // line naming the app.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is left out, so the share text never says it is
                    // listening to no track.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";
                    nowPlaying = title;

                    // If it's a live_url track, add the track's url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        // A space is added only between a non-empty title and the URL; for example
                        // "Listening to X" becomes "Listening to X <url>", and an empty title
                        // leaves just the URL.
                        if (title.length() > 0) 
                            title = title + " ";
                        nowPlaying = title + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, Texting.getName(this, appNameId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Sends the stop command whenever a service is bound, even if it is playing another
            // playlist.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;  
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }
    
    
    
    // ***** View.OnClickListener *****
    
    @Override
    public void onClick(final View v)
    {
        // Play hands this screen's playlist to the service before sending the play intent, so the
        // service plays these tracks from the current index, or 0 without a playlist. Previous and
        // next go to the service only while it plays this playlist. Otherwise they move the local
        // cursor and redraw the rows without starting playback.
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service playlist must be set before the play intent arrives, because the
                // intent carries only a track index.
                this.audioService.setPlaylist(playlist);
                this.audioService.flowMode = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also proves audioService is non-null, so it can be
            // dereferenced here.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Only the local cursor moves; nothing is played until the user presses play.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast for the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode)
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
    
   
    // ***** Incoming broadcasts *****
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        // Overrides
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Mirrors the service's playback state in the controls, but only while the service is playing
     * this screen's playlist. Broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        // Overrides
        
        /**
         * <p>Handle broadcast messages from the AudioService.</p>
         * @param context Context of receiver.
         * @param intent Intent from AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Returns early, so a broadcast about another playlist never overwrites this screen's
            // controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.STATE");
                intent.getIntExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and resets the time to 0:00. Playing starts the
                // seek-bar polling through updateSeekBar. Paused makes the current time blink.
                // Stopped resets the position and clears the title.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackTitleBlink();
                        // The title is cleared only when it is not the no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so the adapter can refresh its marker for
                // the playing track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is shown only once the seek bar has been found; the same value is
                // formatted into the current-time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev783800.app1072122.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. When the service is stopped and
                // the title already holds real text, the new text is blanked; for example, a
                // stopped player showing "Song A" that receives "Song B" ends with an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !(statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.TRACK_CHANGED".equals(action))
            {
            } 
            else if ("com.mivorio.dev783800.app1072122.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }
    
    /**
     * Handles replies from the PlaylistManager. A loaded or expanded playlist is taken from the
     * manager's shared holder and given this screen's modes. A missing cached playlist starts an
     * expansion, and an expansion error only stops the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        // Overrides
        
        /**
         * <p>Handles broadcasts from the PlaylistManager.</p>
         * @param context Context of receiver.
         * @param intent Intent from the PlaylistManager.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            boolean playNewPlaylist = false;

            String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so the match compares the
                // service's playlist with the old local one. It is true when the service has no
                // playlist or is playing this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    playNewPlaylist = true;
                // The repeat and shuffle modes must be copied into the newly loaded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its playlist over through this static holder rather than in
                // the broadcast.
                final Playlist existingPlaylist = Audioplayer_1601900041_985b376f8e_PlaylistManager.getLastPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merged before refreshList, so the list opens with the service's playing
                    // track as current.
                    mergeExistingPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The adopted playlist, with its new modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (playNewPlaylist)
                    {
                        // playNewPlaylist can be true only when audioService was non-null, so no
                        // null check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.flowMode = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink for a track that was paused while the list was reloading.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            
            else if ("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, except nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. The progress
                // stops even when no playlist is found.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    playNewPlaylist = true;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist existingPlaylist = Audioplayer_1601900041_985b376f8e_PlaylistManager.getLastPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExistingPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.flowMode = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text.
                final String statusString = intent.getStringExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING: //Error occurred while expanding list.
                            stopRefreshProgress();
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
        
        // Overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            
        }
    }
    

    // **** Incoming broadcasts ****
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    
    /**
     * One click listener serves both buttons, so callers must switch on the button id. Back or a
     * touch outside the dialog reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * Below API 23, writing system settings is granted at install time, so the check is skipped.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Only the positive button opens the system page. Its result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS, which resumes through setRingtoneOrSound. Every other outcome clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        // On Marshmallow (API 23) we must request permission to modify system settings
        this.pendingRequestType = type;
        this.pendingRingtoneTarget = position;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open at this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev783800.app1072122"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                default:
                    pendingRequestType = -1;
                    pendingRingtoneTarget = -1;
                    break;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRingtoneTarget = -1;
            }
        });
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and a ringtone needs telephony. Then SetRingtoneService receives
     * the item, the playlist folder and the type. Each failure shows a toast, most of them naming
     * the sound type.
     */
    private void setAsRingtone(final int position, final int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position))
                item = this.playlist.getItem(position);
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony; notification and alarm sounds are allowed without
                // it.
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for anything except the three RingtoneManager types; every
     * caller here passes one of those constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeStringResourceId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeStringResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeStringResourceId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeStringResourceId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeStringResourceId);
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. Playback starts only
     * when the adapter has that row and the service is bound; otherwise only the cursor changes.
     * When the service is not bound yet, it is bound with the same play intent.
     */
    private void playTrackAt(final int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        // Assumes the list view exists, which onCreate sets up before any playback can be
        // requested.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.flowMode = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                this.updateSeekBar();
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. Every other mode
     * resets the drawable and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it. The service playlist is reshuffled
     * only when its order differs from the local one, so a shared playlist is not shuffled twice.
     * The indicator is updated, the mode is stored, and the message, if any, is shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local playlist, there is no order to compare, so the service playlist is
                // always reshuffled.
                if (this.playlist != null ? !servicePlaylist.hasSameShuffle(this.playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after this reads the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            this.showToast(msg);
    }

    /**
     * OFF is drawn with the secondary tint; ONE_TRACK and ALL_TRACKS use their own icons with the
     * primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the local playlist, then the indicator and the stored
     * preference follow, so getRepeatMode returns the new value from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            this.showToast(msg);
    }

    /**
     * Reads both modes through the getters, so the stored preferences decide the indicators.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Empty or null messages are ignored. Reusing one Toast with setText makes a fast second tap
     * replace the first message.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no toolbar colour is known, so the primary colour is taken from the
     * toolbar theme's primary text colour. If there is no theme, the previous field value stays.
     * The secondary colour is derived from the primary through the same theme, or equals it
     * without a theme. The local primaryColor hides the field of the same name until it is copied
     * over.
     */
    private void applyThemeColors(final int defaultColor)
    {

        int primaryColor = defaultColor;
        if (primaryColor == Color.WHITE)
        {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = primaryColor;
            }
        }
        else
            this.primaryColor = primaryColor;

        // Without a toolbar theme, the indicators get the same tint as the other controls.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            final Context themed = ThemeUtils.getThemedContext(this, theme);
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(themed, this.primaryColor);
        }

        // The indicators get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator retint them per mode later.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.primaryColor);
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.primaryColor);
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null)
            indicatorShuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null)
            indicatorRepeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }
    

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() 
    {        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
     */
    private final static boolean isExternalStorageMounted() 
    {   
        String state = Environment.getExternalStorageState();  
        if(Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }
    
    /**
     * True only with a bound service, a local playlist, and a service playlist that matches it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Builds a playlist with this screen's id, modes and owner class, and places it in the
     * manager's shared holder before starting the service. The EXPAND intent then carries the four
     * track resource arrays and the file name, and asks for a save after expanding. The refresh
     * progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        // Re-populate the Playlist
        Intent intent = new Intent("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1601900041_985b376f8e_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1601900041_985b376f8e/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audioplayer_1601900041_985b376f8e_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1601900041_985b376f8e_track_files);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1601900041_985b376f8e_track_titles);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1601900041_985b376f8e_track_descriptions);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1601900041_985b376f8e_track_types);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audioplayer_1601900041_985b376f8e_playlist.json");
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    
    /**
     * Runs on a background thread and compares each row's cache record with the files in the cache
     * directory and with the service's playback state. It returns a Boolean saying whether any
     * record changed, and onPostExecute redraws the rows only in that case. The player field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1601900041_985b376f8e player;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean foundChanges = false;
            // With no playlist or cache service, it reports no changes.
            if (this.player.playlist != null && this.player.audioCacheService != null)
            {
                final boolean storageAvailable = NetworkUtils.isDownloadAllowed();
                final boolean connected = NetworkUtils.isAutoDownloadEnabled();
                if (this.player.audioService != null)
                {
                    AudioItem currentItem;
                    // When the service is playing another playlist, AudioItem.empty() is used as
                    // the current item, so fileMatch is false for every row and no row is marked
                    // as playing.
                    boolean isPlayingCurrent = this.player.playlist.matches(this.player.audioService.getPlaylist());
                    if (isPlayingCurrent)
                        currentItem = this.player.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = this.player.playlist.size();
                    int index = 0;
                    while (index < count)
                    {
                        if (this.isCancelled())
                            break;
                        AudioItem item = this.player.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean fileMatch = item.isSameAs(currentItem);
                            if (this.player.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = this.player.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when storageAvailable
                                // is false or its file is gone.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && this.player.cacheFileExists(cacheItem.fileName)))
                                    {
                                        this.player.audioCacheService.setItemFlag(uri, false);
                                        foundChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && this.player.cacheFileExists(cacheItem.fileName))
                                        this.player.audioCacheService.setItemFlag(uri, true);
                                    else
                                        this.player.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    foundChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are downloaded only when connected is true, and
                                // only for cacheable tracks that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                        this.player.audioCacheService.downloadFile(item.url);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingCurrent || !fileMatch))
                                {
                                    this.player.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    foundChanges = true;
                                }
                            }
                            if (isPlayingCurrent && fileMatch)
                            {
                                // For example, isPlaying true with isStreaming false gives
                                // PLAYING; isPlaying false with isPaused true gives PAUSED;
                                // neither gives null, and the record is left as it is.
                                CacheItem.CacheState state = this.player.audioService.isPlaying() ? this.player.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING : (this.player.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
                                if (state != null)
                                {
                                    this.player.audioCacheService.setItemState(uri, state);
                                    foundChanges = true;
                                }
                            }
                        }
                        index++;
                    }
                }
                else
                {
                    // Without a bound service, only the file checks run; no playback states are
                    // changed and no downloads are started.
                    int count = this.player.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        // Checked once per row, so cancel(true) from onStop ends the loop early.
                        if (this.isCancelled())
                            break;
                        AudioItem item = this.player.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (this.player.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = this.player.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && this.player.cacheFileExists(cacheItem.fileName)))
                                    {
                                        this.player.audioCacheService.setItemFlag(uri, false);
                                        foundChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && this.player.cacheFileExists(cacheItem.fileName))
                                        this.player.audioCacheService.setItemFlag(uri, true);
                                    else
                                        this.player.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    foundChanges = true;
                                }
                            }
                        }
                    }
                }
            }
             
            return foundChanges;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean foundChanges = (Boolean)result;
            // A cancelled task or an unchanged set of records causes no redraw.
            if (!this.isCancelled() && foundChanges)
                if (this.player.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.player.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    
    // ***** Fields *****
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time text between visible and invisible. blinkVisible starts
     * false, so the first run hides the text. startBlink and resetTrackTitleBlink start and stop
     * the runs.
     */
    private DelayedRunnable blinkTask = new DelayedRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * On connection, the service is taken from the binder's reference, which can return null. If
     * the service has no playlist, or an empty one, it gets this screen's playlist. If the service
     * is playing a matching playlist, this screen adopts the service's own instance instead. A
     * service playlist that matches neither case is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.flowMode = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Sharing the service's instance means cursor and shuffle changes made by the
                    // service appear in the rows without copying.
                    playlist = servicePlaylist;
                    audioService.flowMode = 0;
                    audioService.setAutoStart(false);
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A pending autoplay is run here because refreshList may have run before the
                // service was bound, and it needs the service to start anything. The index from
                // the intent takes priority over autoPlayPending. As in refreshList, it never
                // interrupts playback in progress.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no service was obtained, since the indicators depend only on the
            // stored modes.
            updateModeIndicators();
        }
            
        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is selected before this screen's own cache file is merged into it;
     * the tracks' cache records are then synced.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1601900041_985b376f8e_cache.dat");
            // If the adapter does not exist yet, refreshList passes audioCacheService to the
            // adapter's constructor instead.
            if (recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheItemHolder(audioCacheService);
            // A new task starts on each connection; onStop cancels the one still running.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.player = Audioplayer_1601900041_985b376f8e.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so polling stops on
     * pause or stop. A position of -1 shows 0:00, and SeekBar clamps the negative progress to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Posting on the seek bar runs the next update on the UI thread; once the field is
                // nulled in onStop, the chain stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stops the blink and makes the current-time text visible again; nothing happens while that
     * view has not been looked up.
     */
    private void resetTrackTitleBlink()
    {
        if (blinkTask != null)
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    private void startBlink()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Looks the seek bar up again on each call. While the service plays this playlist, the bar is
     * enabled. If a track is prepared, the bar's maximum is set to the duration, the position,
     * total time and, when needed, the title are filled, and polling starts while playing.
     * Otherwise every control is reset to placeholders.
     */
    private void updateSeekBar()
    {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    // Init seek bar
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed when the title view or statusText is missing, or when
                    // statusText is the placeholder. A null statusText makes the first part true,
                    // so equals is never called on null.
                    if (!(trackTitleView != null && statusText != null)  || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = this.audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Polling starts only here and in progressUpdater, and only while the service
                    // is playing.
                    if (this.audioService.isPlaying())
                        seekBar.postDelayed(this.progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the previous one on each call. A drag by the user seeks
                // only while this playlist is playing, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // (unused)
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // (unused)
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                // The service is absent or playing another playlist, so the controls fall back to
                // placeholders and the rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
               
                this.resetTrackTitleBlink();
                
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from the background sync task. It is false for a missing service or a null or empty
     * name, so new File is never built from an empty name.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return this.audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(this.audioCacheService.getCacheDirPath(), fileName).exists();
    }

    /**
     * Carries the service's playing track over into a newly loaded playlist, then hands that
     * playlist to the service. When the service playlist equals the old local one, the index is
     * not searched but the player state is still copied. When it differs and does not match the
     * new playlist either, the method returns without handing anything over.
     */
    private void mergeExistingPlaylist(final Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // Called before isEqualTo, which it prepares for.
                Playlist.prepareCompare();
                if (!currentPlaylist.isEqualTo(this.playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own cursor is used only if it points at the item now playing.
                    // For example, if service index 2 holds a different item and the playing item
                    // sits at row 5 of the new list, the search below returns 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        // Find the playing track in the new playlist
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, or after the merge above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.flowMode = 0;
        }
    }
    
    /**
     * Inflates the controls, wires the buttons and the list, restores saved state and picks the
     * autoplay index. Then it decides where the playlist comes from. An expandable playlist is
     * loaded from the manager's cache, a fixed one is built at once from the resource arrays, and
     * while the manager is already busy, the result arrives later by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1601900041_985b376f8e_activity_title);

        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsViewStub.inflate();
            if (controlsView == null)
                controlsViewStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this list; later methods use it without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appNameId == -1)
            this.appNameId = Texting.getDefaultNameId(this);

        // Initialize
        boolean showingDialog = false;

        // Restore saved instance state
        if (savedInstanceState != null)
        {
            // showingDialog is true when the track-info dialog was open or a lookup was in flight.
            // The load then passes 0 instead of the one-day limit.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Set before the load below, because it decides the cache age limit passed there.
            this.showingTrackInfo = showingDialog;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.autoPlayTrackIndex = savedInstanceState.getInt("AutoPlayTrack", -1);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                showingDialog = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                this.setTrackTitle(statusText);

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. The index is consumed by refreshList or onServiceConnected,
            // whichever can act first. A recreated activity takes it from the bundle instead.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so only an explicit track index can trigger autoplay.
        this.autoPlayPending = false;

        // No new request is sent while the manager is loading or expanding; its broadcast reaches
        // the receiver registered in onStart.
        if (!Audioplayer_1601900041_985b376f8e_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audioplayer_1601900041_985b376f8e_track_types,
                                                 R.array.Audioplayer_1601900041_985b376f8e_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A normal launch accepts a cached playlist up to one day old, that is 86,400,000
                // ms.
                this.startPlaylistLoad(!this.showingTrackInfo && !showingDialog ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                // Fixed playlists are built synchronously and shown at once; no refresh action or
                // manager round trip is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1601900041_985b376f8e/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audioplayer_1601900041_985b376f8e_track_files,
                        R.array.Audioplayer_1601900041_985b376f8e_track_titles,
                        R.array.Audioplayer_1601900041_985b376f8e_track_descriptions,
                        R.array.Audioplayer_1601900041_985b376f8e_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start computes these flags; after recreation, the values restored from
            // the bundle stay.
            if (savedInstanceState == null)
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audioplayer_1601900041_985b376f8e_track_types,
                                                       R.array.Audioplayer_1601900041_985b376f8e_track_files);
            // Shows the progress again when an expansion is still running from before.
            if (Audioplayer_1601900041_985b376f8e_PlaylistManager.isExpanding(this))
                this.startRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            this.displayRotation = defaultDisplay.getRotation();

        // White means no toolbar colour is known yet; onToolbarSwatchReady applies real colours
        // later.
        applyThemeColors(Color.WHITE);
    }


    /**
     * Ids passed to showDialog, removeDialog and the dialog callbacks below.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Builds the two managed dialogs. The track-info dialog clears showingTrackInfo when closed
     * with OK or cancelled. Cancelling the progress dialog cancels the lookup and removes the
     * dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(this.trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(final DialogInterface dialog, final int whichButton)
                                 {
                                     showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    showingTrackInfo = false; 
                                 }
                             })
                             .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only an active lookup is cancelled; pendingItem is cleared with it so a
                        // recreated activity does not restart it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }   
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * For the track-info dialog, each field's heading, divider and text are shown only when the
     * field has text, and the title falls back to a fixed string. For the progress dialog, a
     * lookup task is started each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled until the dialog is flagged as showing and its view exists.
                if (!(this.showingTrackInfo && this.trackInfoView != null))
                    return;
                
                // Update title
    
                final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    
                // Update artist

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                
                // Update album

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Update year
                
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Update shoutcast info
                
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                
                // Update description
    
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the text; it
                            // restores the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                return;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use MetadataTask unless their URL is the last one that failed,
                // assets use AssetInfoTask on an opened file descriptor, and other tracks use
                // StreamInfoTask. With no item, the dialog is removed in a later message.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.source.isLiveStream()) {
                        if (isDifferentFromLastBad(item.url))
                        {
                            pendingItem = item;
                            BlinkListener callback = new BlinkListener()
                            {
                                @Override
                                public void onBlink(final Object state)
                                {
                                }

                                @Override
                                public void onComplete(final Object task, final Object result, final Exception exception)
                                {
                                    StreamInfo info = (StreamInfo) result;
                                    if (info == null) {
                                        // Remember the failing stream so it is not queried again
                                        lastBadHtml = item.url;
                                        info = StreamInfo.empty();
                                    }
                                    // A failed lookup still opens the dialog, with empty stream
                                    // information.
                                    showTrackInfo(item, info);
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        BlinkListener callback = new BlinkListener()
                        {
                            @Override
                            public void onBlink(final Object state)
                            {
                            }

                            @Override
                            public void onComplete(final Object task, final Object result, final Exception exception)
                            {
                                // The task's result is not used; the dialog shows only the item's
                                // own fields.
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                final String folder = this.playlist.folder;
                                // For example, folder "audio" and url "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves the URL unchanged.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Removal is posted because this code runs inside onPrepareDialog
                                // for the same dialog.
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(Audioplayer_1601900041_985b376f8e.DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Audioplayer_1601900041_985b376f8e.DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
        } 
    }

    /**
     * Clears the pending lookup first, then posts the rest to the handler, so the dialog work runs
     * on the main thread whatever thread called back. It removes the progress dialog, fills the
     * fields, resets the scroll offset and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Audioplayer_1601900041_985b376f8e.DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Without info, or with the empty info instance (compared by reference), only the item title
     * is used and the stream block is empty. Otherwise the song title is appended after a blank
     * line, and a five-line block gives server status, listeners, peak, maximum and bitrate.
     * Artist, album and year are always emptied, so onPrepareDialog hides those groups.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info)
    {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Any non-zero server status is shown as online.
            String serverStatus = getString(info.serverStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            StringBuilder shoutcastBuilder = new StringBuilder();
            shoutcastBuilder.append(serverStatus).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels any running lookup so its callback does not post a dialog for a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A non-white primary colour becomes the controls' background. The complementary colour is
     * passed on as the tint, and white there again means applyThemeColors derives the tint from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int complementaryColor)
    {
        if (primaryColor != Color.WHITE)
        {
            this.toolbarColor = primaryColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColors(complementaryColor);
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }
    
    /**
     * Request codes are the sound types set in setRingtoneOrSound. Only the first result is
     * checked, because a single permission is requested. The pending fields are cleared after
     * every result, including denials and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingRingtoneTarget, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case SOUND_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingRingtoneTarget, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case SOUND_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingRingtoneTarget, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingRingtoneTarget = -1;
    }

    /**
     * The result code is ignored and the permission is queried again instead. Resuming through
     * setRingtoneOrSound rather than setAsRingtone means the storage permission is still
     * checked afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                // Both values must still be set, since a cancelled prompt clears them.
                if (this.pendingRequestType != -1 && this.pendingRingtoneTarget != -1)
                    setRingtoneOrSound(this.pendingRequestType, this.pendingRingtoneTarget);
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingRingtoneTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are listed in a string resource array rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    
    /**
     * Asks the manager for the playlist saved under this screen's file name, no older than the
     * given age. The reply arrives at PlaylistManagerReceiver, and a missing playlist leads to
     * expansion there.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs)
    {
        // Get the cached playlist
        final Intent intent = new Intent("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.action.LOAD", null, this, Audioplayer_1601900041_985b376f8e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audioplayer_1601900041_985b376f8e_playlist.json");
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    
    /**
     * Expands the refresh item's action view when it exists. Otherwise it records the request, so
     * onCreateOptionsMenu shows the progress once the item is created; refreshInProgress therefore
     * means still waiting to be shown.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        this.refreshInProgress = pending;
    }

    /**
     * Clears the waiting flag even when no menu item exists, so a later menu creation does not
     * show the progress.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshInProgress = false;
    }

    /**
     * The playlist goes into the manager's shared holder before the SAVE intent is sent; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.action.SAVE", null, this, Audioplayer_1601900041_985b376f8e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audioplayer_1601900041_985b376f8e_playlist.json");
        Audioplayer_1601900041_985b376f8e_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }


    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; only a year
     * gives "Song (1999)"; album "B" with year "1999" gives "Song (B, 1999)". A shareable URL is
     * appended after a space. Without a title, only the URL is used. The result is always wrapped
     * in the listening-to string.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                nowPlayingText = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                final String uri = item.url;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keys mirror those read in onCreate. The pending item is saved only while a lookup is
     * running, and the scroll offset only while the info dialog and its view exist.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putInt("AutoPlayTrack", this.autoPlayTrackIndex);
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Stored in the field as well, so a later onPrepareDialog on this instance scrolls
                // to the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless a binding exists or is
     * pending, and binds the cache service. It registers three local receivers, which get
     * broadcasts only from inside this app process. The final updateSeekBar shows placeholders
     * until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if necessary
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev783800.app1072122.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Set up the broadcast receiver for incoming SetRingtoneService broadcasts
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        // Set up the broadcast receiver for incoming PlaylistManager broadcasts
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Set up the broadcast receiver for incoming AudioService broadcasts
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        this.updateSeekBar();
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


    @Override
    public void onStop()
    {
        super.onStop();

        // Save the current playlist
        if (this.playlistExpandable && !Audioplayer_1601900041_985b376f8e_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // Cancel the cache sync task
        if (this.cacheSyncTask != null)
        {
            // cancel(true) interrupts the background loop, which also checks isCancelled at each
            // row.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when a binding is pending too, since bindService was called in that case as
        // well.
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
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
        // The cached views are dropped, so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved at each pause, so restoreListPosition in refreshList returns to the same rows.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists check the manager's status. EXPANDED expands again, and SAVED
        // reloads the cached copy with the one-day limit.
        if (this.playlistExpandable)
        {
            // Read and process the playlist status (handle SAVED and EXPANDED states)
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audioplayer_1601900041_985b376f8e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad area is looked up again and reloaded when the base activity asks for a delayed ad
        // load.
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);
    }

    /**
     * The group id selects the action and the item id carries the playlist row. Groups 1, 2, 3, 4,
     * 6 and the cache actions 11-19 are the ones onItemContextMenu adds, and each case must keep
     * the same number.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id holds the playlist row, so an id of -1 is not one of these row actions and
        // goes to the base class.
        final int index = item.getItemId();
        final int groupId = item.getGroupId();
        Intent intent = null;

        if (index == -1)
            return super.onContextItemSelected(item);
        switch (groupId)
        { 
            // Ringtone, notification and alarm first make sure system settings can be written,
            // then setRingtoneOrSound checks the storage permission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings())
                        this.setRingtoneOrSound(SOUND_RINGTONE, index);
                    else
                        this.requestWriteSettingsPermission(SOUND_RINGTONE, index);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings())
                        this.setRingtoneOrSound(SOUND_NOTIFICATION, index);
                    else
                        this.requestWriteSettingsPermission(SOUND_NOTIFICATION, index);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings())
                        this.setRingtoneOrSound(SOUND_ALARM, index);
                    else
                        this.requestWriteSettingsPermission(SOUND_ALARM, index);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            final String text = buildNowPlayingText(audioItem);
                            // Falls back to a line naming the app when the built text is empty.
                            final String shareText = text.length() == 0 ? getString(R.string.listening_to, Texting.getName(this, this.appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        // pendingItem must be set first, because onPrepareDialog reads it to start
                        // the lookup.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIds.next().
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        final int requestCode = RequestIds.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev783800.app1072122.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1601900041_985b376f8e_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TITLE", title);
                        // The playlist is saved first, and a PendingIntent that reloads the same
                        // file is attached to the play intent.
                        savePlaylist();
                        final Intent loadIntent = Audioplayer_1601900041_985b376f8e_PlaylistManager.createLoadIntent(this, "Audioplayer_1601900041_985b376f8e_playlist.json");
                        playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly with the play intent;
                            // otherwise a DOWNLOAD command with AUTOPLAY true starts the service
                            // and carries the same intent.
                            if (this.audioCacheService != null)
                                this.audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Same download without autoplay; a bound cache service is called
                        // directly.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            this.audioCacheService.downloadFile(audioItem.url);
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                        this.audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case 14:
            // Playing a cached copy and streaming share one path; playTrackAt starts the service
            // either way.
            case 15:
                this.playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (this.audioService != null) {
                    if (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(index)) {
                            this.audioService.flowMode = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (this.audioService != null) {
                    if (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(index)) {
                            this.audioService.flowMode = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // For the current track of this playlist, the service seeks to 0 and the cached
                // size is reset. For any other row, only the size stored under the track key is
                // reset, and that needs a bound cache service. The rows are redrawn whenever
                // something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.flowMode = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemSize(this.playlist.getTrackKey(index), 0);
                        handled = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getTrackKey(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through a bound cache service directly; otherwise a DELETE
                        // command starts the service.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else
                            this.audioCacheService.deleteCache(audioItem.url);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    } 

    @Override
    public void onItemClick(final int index)
    {
        // Play audio item at index
        if (index < 0)
            return;
        // Negative indexes are ignored above, so only real rows are played.
        this.playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(final ContextMenu menu, final int position)
    {
        // An invalid row gets no items at all. Track info comes first and needs a non-null item.
        // The ringtone entry also needs telephony, and share, notification and alarm depend only
        // on their flags.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneEnabled && this.hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache actions (groups 11-19) that apply to the row
            CacheItem cacheItem = item != null && this.audioCacheService != null ? this.audioCacheService.getItem(item.url) : CacheItem.empty();
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                // A cached track offers play and delete; a queued or downloading one offers only
                // cancel; any other offers download-and-play, download and stream.
                if (cacheItem.cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(15, position, 0, R.string.audio_context_menu_stream);
                }
            }
            // isPlayingCurrentPlaylist proves audioService is non-null, and when isCurrentTrack is
            // false the calls below are skipped.
            final boolean isCurrentTrack = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
            if (isCurrentTrack && this.audioService.isPlaying())
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (isCurrentTrack && !this.audioService.isStopped())
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // && binds tighter than ||, so this reads (isCurrentTrack && not stopped) || size > 0.
            // For example, a row that is not current but has a cached size of 120 still gets the
            // reset entry.
            if (isCurrentTrack && !this.audioService.isStopped() || cacheItem.size > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }
}
