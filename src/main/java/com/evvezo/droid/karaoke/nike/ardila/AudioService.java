/*
 * Owns one MediaPlayer at a time and walks a Playlist with it. A start intent picks the track,
 * play() builds and prepares a player, and onPrepared starts it. Completion or an error advances
 * the list and plays again. Every state change goes through setState, which broadcasts
 * STATE_CHANGED and enters or leaves the foreground; track changes, errors and seeks have their
 * own local broadcasts. A PLAY for a playlist it does not hold waits in pendingId until the
 * playlist manager's worker calls onPlaylistLoaded, which reaches the live instance through the
 * static running field and moves to the main thread.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist in the background. Screens bind to it for its state, drive it with
 * start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Preparing lasts from prepareAsync to onPrepared; Paused keeps the player, while Stopped has
     * released it.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PACKAGE_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The created service, reached by the playlist managers' callbacks. */
    private static AudioService running;

    /** Tracks skipped in a row after playback errors; at the playlist's size playback stops. */
    public int startIndex;

    /**
     * Null after release; every track gets a new instance.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The item in the player; null when stopped. */
    private AudioItem item;
    /**
     * Set when a cacheable track's data source is its downloaded file, which makes isStreaming
     * false.
     */
    private boolean fromCache;
    /**
     * Set by a transient focus loss or by a bound screen, and used up by the next focus gain.
     */
    private boolean resumeRequested;
    /** A PLAY request waiting for its playlist to load. */
    private String pendingId;
    /**
     * The track to start once the pending playlist arrives; -1 means the list's current track, or
     * its first.
     */
    private int pendingIndex;

    /**
     * Registered only while a PLAY waits for a load; a PLAYLIST_NOT_LOADED or ERROR broadcast from
     * the manager ends the wait.
     */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dropPending();
        }
    };

    /** Called on a playlist manager's worker after a LOAD; plays a request waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The posted runnable changes the service's fields on the main thread, where its player
        // and intent callbacks also run, never on the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A list nobody waits for is ignored. Example: a PLAY for "b" after one for "a"
                // leaves pendingId "b", so a late "a" does nothing.
                if (service != null && loaded.id != null && loaded.id.equals(service.pendingId)) {
                    service.dropPending();
                    // pendingIndex survives dropPending, which clears only the id and the
                    // receiver.
                    service.playlist = loaded;
                    service.start(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker with the list as it was before expansion; a stopped
     * service drops it, so the next hand-over installs the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Compared by identity, so only that exact old instance is dropped; a playing or
                // paused service keeps it, because the track in the player belongs to it.
                if (service != null && service.playlist == old && service.isStopped())
                    service.playlist = null;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any callback can look for the service; cleared in onDestroy.
        running = this;
        // Notification channels exist only from API 26 on; the foreground notification is posted
        // to this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // Neither the player nor the pending receiver outlives the service.
        release();
        dropPending();
        // A newer instance may already have replaced this one, so only its own reference is
        // cleared.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives "" and a missing action gives "null" through String.valueOf, so
        // neither matches an action and nothing happens.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(getPlayAction()))
            onPlay(intent);
        else if (action.equals(getPauseAction()))
            pause();
        else if (action.equals(getStopAction()))
            stop();
        else if (playlist != null && action.equals(getPrevAction())) {
            // PREVIOUS and NEXT move the playlist's index first and start reads it back; if the
            // move lands on the paused item, that item resumes.
            playlist.previous();
            start(playlist.getCurrentIndex());
        } else if (playlist != null && action.equals(getNextAction())) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            start(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it; only a new intent starts it
        // again.
        return START_NOT_STICKY;
    }

    /** A request for another playlist waits for its playlist manager to load it. */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID");
        // No id, or the id of the list already held, plays from the current list at once.
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            start(index);
            return;
        }
        // Any earlier wait is dropped first, so only the newest request is kept and the receiver
        // is never registered twice.
        dropPending();
        pendingId = id;
        pendingIndex = index;
        String prefix = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
        // Sending the manager's load intent asks it to load the list and later call
        // onPlaylistLoaded; a cancelled intent means no load will come.
        try {
            ((PendingIntent) intent.getParcelableExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            dropPending();
        }
    }

    private void dropPending() {
        pendingId = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
    }

    /** Plays track index (-1: the current one, or the first); a paused track resumes. */
    private void start(int index) {
        if (playlist == null)
            return;
        // Example: index -1 with current index 4 plays track 4; with current index -1 it plays
        // track 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // The same item resumes from its position when paused and replays when stopped; while it
        // is preparing or playing, nothing is done.
        boolean loaded = AudioItem.areSame(item, playlist.getItem(index));
        if (loaded && isPaused())
            resume();
        else if (!loaded || isStopped())
            play(index);
    }

    /** Loads track index into a new player; an invalid index stops. */
    private void play(int index) {
        // The old player is freed before the index moves, so at most one player exists.
        release();
        playlist.setCurrentIndex(index);
        item = playlist.getCurrentItem();
        // An index with no item stops the service instead of playing.
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for each track, so isStreaming never reports the previous track's source.
        fromCache = false;
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder, or to the assets root when
                // the folder is empty.
                AssetFileDescriptor fd = getAssets().openFd(
                        playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has taken the data source by now, so the descriptor can be closed.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // A cacheable remote file plays from its downloaded copy when there is one;
                // otherwise its URI goes to the player to stream.
                fromCache = item.isCacheable() && cache != null && cache.isDownloaded(item.uri);
                player.setDataSource(fromCache ? cache.getPath(item.uri) : item.uri);
            }
        } catch (IOException e) {
            // A source that cannot be opened is handled like a playback error.
            skip();
            return;
        }
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        // Preparing already puts the service in the foreground, before any audio plays.
        setState(State.Preparing);
        // onPrepared or onError follows once preparation ends.
        player.prepareAsync();
    }

    /** Moves past a track that cannot be played; stops with ERROR once all failed in a row. */
    private void skip() {
        // Example with three tracks and startIndex 0: tracks 0, 1 and 2 fail in turn, the count
        // reaches 3, which is the size, and playback stops with ERROR.
        int failed = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // An advance that leaves the index where it was would retry the same track, so that stops
        // too.
        if (++startIndex >= playlist.size() || playlist.getCurrentIndex() == failed) {
            stop();
            send(event("ERROR").putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", getString(R.string.file_error)));
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of failures.
        startIndex = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // If the playlist's new index has no item, play stops the service.
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        skip();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    /** Transient losses ask for a resume on the next gain. */
    @Override
    public void onAudioFocusChange(int change) {
        // Every loss code is negative; only the permanent AUDIOFOCUS_LOSS leaves resumeRequested
        // false, so a transient or ducking loss resumes on the next gain.
        if (change < 0 && isPlaying()) {
            pause();
            resumeRequested = change != AudioManager.AUDIOFOCUS_LOSS;
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && resumeRequested && isPaused()) {
            resumeRequested = false;
            resume();
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    private void resume() {
        // Focus is requested before every start, including resumes after a pause.
        audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Pausing while preparing, paused or stopped does nothing.
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        item = null;
        audioManager().abandonAudioFocus(this);
        setState(State.Stopped);
        // The service ends once nothing is still bound to it.
        stopSelf();
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
    }

    /** Broadcasts the state; the notification keeps the service in the foreground while it plays. */
    private void setState(State newState) {
        state = newState;
        // Preparing and Playing hold the foreground with the notification; Paused leaves the
        // foreground but keeps the notification, and Stopped removes it.
        if (newState == State.Preparing || newState == State.Playing)
            startForeground(NOTIFICATION_ID, notification());
        else
            stopForeground(newState == State.Stopped);
        // PLAYER_TYPE is always 0 from this service.
        send(event("STATE_CHANGED").putExtra(PACKAGE_PREFIX + "extra.STATE", newState.name())
                .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private Notification notification() {
        // Tapping opens the activity class named by the playlist, flagged as coming from the
        // notification; only the Preparing and Playing states call this, and both come after play
        // has set the playlist and the item.
        Intent open = new Intent().setClassName(this, playlist.activityClassName)
                .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private static Intent event(String name) {
        // Every event carries the default category, so receivers whose filter lists
        // CATEGORY_DEFAULT match it.
        return new Intent(PACKAGE_PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the list's index; playback does not change. */
    public void setPlaylist(Playlist playlist) {
        // A bound screen can hand over its list without touching the player.
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True for a live stream, or a remote file not played from the cache. */
    public boolean isStreaming() {
        // Example: a downloaded cacheable file plays with fromCache true and is not streaming; the
        // same file before its download finishes is streaming.
        return item != null && (item.type.isLiveStream() || (item.isCacheable() && !fromCache));
    }

    public boolean hasTrack() {
        // Preparing counts as no track, so position and duration are never read from an unprepared
        // player.
        return isPlaying() || isPaused();
    }

    /** In ms; -1 without a track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a track, or for a live stream. */
    public int getDuration() {
        return hasTrack() && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return item == null ? "" : item.title;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on the playlist object, so anyone holding the same instance sees the
        // change.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            send(event("POSITION_CHANGED").putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    /**
     * The action names are fixed strings under the package prefix; onStartCommand compares
     * incoming actions against them.
     */
    public String getPlayAction() {
        return PACKAGE_PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE_PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE_PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PACKAGE_PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PACKAGE_PREFIX + "audio.action.NEXT";
    }
}
