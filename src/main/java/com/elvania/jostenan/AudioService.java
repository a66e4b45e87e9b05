package com.elvania.jostenan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The music player. It plays the tracks of one playlist with a {@link MediaPlayer}: asset tracks
 * from the playlist's asset folder, remote files from the offline cache when it holds them
 * complete, everything else from the network. Screens bind it to read its state and start it with
 * the play, pause, stop, previous and next actions; it tells them what happens through local
 * broadcasts.
 */
public class AudioService extends Service {
    /** The player's states: Preparing, then Playing and Paused in turn, until Stopped. */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.elvania.jostenan.audio.action.START";
    static final String ACTION_PLAY = "com.elvania.jostenan.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.elvania.jostenan.audio.action.PAUSE";
    static final String ACTION_STOP = "com.elvania.jostenan.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.elvania.jostenan.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.elvania.jostenan.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.elvania.jostenan.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.elvania.jostenan.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.elvania.jostenan.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elvania.jostenan.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.elvania.jostenan.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.elvania.jostenan.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.elvania.jostenan.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.elvania.jostenan.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.elvania.jostenan.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.elvania.jostenan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.elvania.jostenan.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.elvania.jostenan.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.elvania.jostenan.broadcast.ERROR";

    /**
     * The running service, set in onCreate and cleared in onDestroy, so the playlist managers'
     * worker threads can hand it the playlist that an autoplay request waits for.
     */
    private static volatile AudioService instance;

    /** How often a failed track is tried again before the player stops. */
    private static final int MAX_RETRIES = 1;

    /** Retries spent on the current track; the screens reset it before each command. */
    public int retryCount;

    /**
     * Playlist-loaded callbacks arrive on worker threads and are posted here, so
     * playPendingRequest runs on the main thread like the commands and player listeners. The
     * fields are never touched from two threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /** The track loaded into the player, null when stopped. */
    private AudioItem loadedItem;
    private boolean prepared;
    private boolean streaming;
    /** Whether the track being prepared starts once it is prepared. */
    private boolean playWhenPrepared;
    /** Whether a track prepared without a play command (previous, next) starts at once. */
    private boolean autoPlay = true;
    private String nowPlayingText = "";
    /** The playlist index last reported with TRACK_CHANGED. */
    private int reportedIndex = -1;

    /** An autoplay request waiting for its playlist to be loaded: the playlist id, or null. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the binder of the app's cache service hands the service over.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A player that was released and replaced can still deliver a callback. Only the
            // current player is obeyed, which is why releasePlayer clears the field before
            // releasing.
            if (mp != player) {
                return;
            }
            prepared = true;
            if (playWhenPrepared) {
                mp.start();
                setState(State.Playing);
            } else {
                setState(State.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // Playlist decides what follows (repeat modes); shuffle is already its order.
            retryCount = 0;
            if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_END)) {
                prepareTrack(playlist.getCurrentIndex(), true);
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // The detail reads "(what, extra)", for example "(1, -5)".
                onPlaybackError("(" + what + ", " + extra + ")");
            }
            // Handled: no completion call follows.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Until the cache service connects, cacheService is null and every remote file is streamed
        // from the network.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points to this service, so a newer instance is never cleared
        // by an older one.
        if (instance == this) {
            instance = null;
        }
        stopPlayback();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Dropping the waiting request keeps a playlist that finishes loading later from
            // starting after STOP.
            pendingPlaylistId = null;
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // ACTION_START only keeps the service running.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** @param autoPlay whether a track prepared by previous or next starts at once */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    State getState() {
        return state;
    }

    /** True once a track is prepared: Playing or Paused. */
    boolean isPrepared() {
        return prepared && (state == State.Playing || state == State.Paused);
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the loaded track comes from the network rather than an asset or a cached file. */
    boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    /** The text naming the loaded track, or "" when stopped. */
    String getNowPlayingText() {
        return state == State.Stopped ? "" : nowPlayingText;
    }

    /** @return the play position in ms, -1 when no track is prepared */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** @return the length of the track in ms, -1 when no track is prepared */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Moves the prepared track to a position (ms) and reports it with POSITION_CHANGED. */
    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the player a playlist; the loaded track plays on until the next command. The playlist
     * it replaces is no longer played, so its rows stop offering pause and stop.
     */
    void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** The loaded track, or the playlist's current one when nothing is loaded. */
    AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Called by a playlist manager (worker thread) when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingRequest(loaded);
                }
            });
        }
    }

    /** Called by a playlist manager (worker thread) when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * PLAY: plays a track of the current playlist (TRACK_INDEX, else the current one); a paused
     * track resumes. An autoplay request for a playlist the service doesn't hold waits for the
     * playlist that its PLAYLIST_LOAD_INTENT makes the playlist manager load.
     */
    private void onPlayCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A request for another playlist never plays the current one. Without a load intent it is
        // dropped, and with one it waits; a later request replaces the waiting one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load will not happen, so nothing is left waiting for it.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        pendingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        play(findTrack(playlist, index, title));
    }

    /** Plays the waiting autoplay request once its playlist is loaded. */
    private void playPendingRequest(Playlist loaded) {
        // Only the latest waiting request is served. A loaded playlist with any other id is
        // neither taken nor played.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(findTrack(loaded, pendingIndex, pendingTitle));
        }
    }

    /**
     * @return the index when valid (and of the given title, if any), else the track of that title,
     * else the current track, else the first
     */
    private static int findTrack(Playlist list, int index, String title) {
        // Example: index 2 holds "B" and the title is "C". If row 5 holds "C", the result is 5; if
        // no row holds "C", it is 2. With no title the index is used when it holds a track.
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        if (item != null) {
            return index;
        }
        // Falls back to 0 even for an empty list. play then finds no item and does nothing.
        return list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
    }

    /** Starts the track at the index, resuming it when it is the loaded one. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The loaded track is not reloaded. Preparing just plays once prepared, Paused resumes,
        // and Playing plays on.
        if (state != State.Stopped && AudioItem.same(loadedItem, item)) {
            playlist.setCurrentIndex(index);
            notifyTrackChange();
            if (state == State.Preparing) {
                playWhenPrepared = true;
            } else if (state == State.Paused) {
                player.start();
                playWhenPrepared = true;
                setState(State.Playing);
            }
            return;
        }
        // A newly chosen track gets its full retries.
        retryCount = 0;
        prepareTrack(index, true);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // Becomes Paused once prepared.
            playWhenPrepared = false;
        }
    }

    /**
     * PREVIOUS / NEXT: moves through the playlist. A playing track is followed by the new one
     * playing; a paused one by the new one prepared; a stopped player only moves, unless autoplay.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // && binds tighter: Playing, or Preparing with play pending, or autoPlay. Because autoPlay
        // is true by default, even a stopped player starts the new track.
        boolean start = state == State.Playing || state == State.Preparing && playWhenPrepared || autoPlay;
        boolean load = start || state != State.Stopped;
        // The index moves even when nothing is loaded; then only TRACK_CHANGED is sent.
        boolean moved = forward ? playlist.next(Playlist.AdvanceType.MANUAL) : playlist.previous();
        retryCount = 0;
        if (moved && load) {
            prepareTrack(playlist.getCurrentIndex(), start);
        } else {
            notifyTrackChange();
        }
    }

    /** Loads the track at the index into a new MediaPlayer and prepares it. */
    private void prepareTrack(int index, boolean start) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // The old player is released before the index and state change, so no callback from it can
        // act on the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        loadedItem = item;
        playWhenPrepared = start;
        nowPlayingText = buildNowPlayingText(item);
        // The state goes to Preparing before TRACK_CHANGED and the text broadcast, so receivers of
        // those already see Preparing.
        setState(State.Preparing);
        notifyTrackChange();
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            String cachedPath;
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3". With no folder the
                // uri is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource has taken what it needs from the descriptor, so it can be
                    // closed once the call returns.
                    fd.close();
                }
            } else if ((cachedPath = getCachedPath(item)) != null) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // The result arrives later through preparedListener or errorListener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up goes through the same retry path as a playback error, so
            // the track is set up once more before the player stops.
            onPlaybackError(e.getMessage());
        }
    }

    /** @return the file of a track that the offline cache holds complete, or null */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        // A file counts as cached only when the service is bound, the item is a remote file and
        // the cache knows its uri.
        if (cache == null || !item.isCacheable() || !cache.isInCache(item.uri)) {
            return null;
        }
        CacheItem cacheItem = cache.getCacheItem(item.uri);
        String path = cache.getFilePath(item.uri);
        // The cache must mark the item available and the file must exist on disk; otherwise the
        // track is streamed.
        if (cacheItem != null && cacheItem.available && path != null && path.length() > 0
                && new File(path).exists()) {
            return path;
        }
        return null;
    }

    /** A failed track is tried once more; then the player stops and reports the error. */
    private void onPlaybackError(String detail) {
        // A retry happens only while the failed track is still the playlist's current one, and it
        // keeps the play-or-pause choice. With MAX_RETRIES 1, the first failure reloads the track
        // and the second stops the player.
        if (retryCount < MAX_RETRIES && playlist != null && loadedItem != null
                && AudioItem.same(loadedItem, playlist.getCurrentItem())) {
            retryCount++;
            prepareTrack(playlist.getCurrentIndex(), playWhenPrepared);
            return;
        }
        // The title is read before stopPlayback clears loadedItem.
        String title = loadedItem != null ? loadedItem.title : "";
        stopPlayback();
        String message = getString(R.string.unable_to_play, title + (detail != null ? " " + detail : ""));
        Intent intent = newBroadcast(BROADCAST_ERROR);
        // trim drops the space that stays behind when the title is empty.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message.trim());
        broadcastManager.sendBroadcast(intent);
    }

    /** Releases the player and goes to Stopped. */
    private void stopPlayback() {
        releasePlayer();
        loadedItem = null;
        streaming = false;
        playWhenPrepared = false;
        nowPlayingText = "";
        setState(State.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            // The field is cleared first, so callbacks from the old player fail the mp == player
            // checks.
            MediaPlayer old = player;
            player = null;
            try {
                // reset can throw in some player states. release runs either way.
                old.reset();
            } catch (IllegalStateException e) {
                // Released below anyway.
            }
            old.release();
        }
    }

    /** Goes to the state, keeps the playlist's copy in step and broadcasts a change. */
    private void setState(State newState) {
        if (playlist != null) {
            // The playlist's copy is updated even when the state is unchanged, because it may be a
            // playlist just handed over.
            playlist.playerState = newState;
        }
        if (newState != state) {
            state = newState;
            Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Sends TRACK_CHANGED when the playlist's current index differs from the last one reported. */
    private void notifyTrackChange() {
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        // reportedIndex starts at -1, so the first real index is always reported. Repeated calls
        // for the same index send nothing.
        if (index != reportedIndex) {
            reportedIndex = index;
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The track's title, followed by its album, artist and year in parentheses when known. */
    private static String buildNowPlayingText(AudioItem item) {
        // An empty title shows the uri instead. Example: title "Song", album "Live", artist "Band"
        // and an empty year give "Song (Live, Band)".
        String text = item.title.length() > 0 ? item.title : item.uri;
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {item.album, item.artist, item.year}) {
            if (part != null && part.length() > 0) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(part);
            }
        }
        return details.length() > 0 ? text + " (" + details + ")" : text;
    }
}
