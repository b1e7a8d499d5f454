package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist one intent at a time on its
 * worker thread, reporting results through local broadcasts and the last status in
 * SharedPreferences.
 */
public class Audio523700_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;
	
    private static final String ACTION_LOAD = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager.action.CANCEL";
    private static final String ACTION_PREFIX = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager";
    /**
     * Broadcast suffixes start with "." so that ACTION_PREFIX + suffix gives a full action such as
     * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ".broadcast.ERROR";
    
    private static final String EXTRA_FILES_RESID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RESID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24); // 1 day
	
	private static final String PREFERENCES_NAME = "com.fenvania.bestpopularsongs_fenvania.Audio523700.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and can be read by other classes in the
	 * package through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcaster;
    
    
    
    /**
     * Includes the trailing dot, so getActionPrefix() + "broadcast.ERROR" equals ACTION_PREFIX +
     * ACTION_BROADCAST_ERROR.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }
    
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    
    /**
     * Returns the last status of the background thread.
     * This method is static and it pulls information from the {@link SharedPreferences}.
     * 
     * @param context {@link ContextWrapper} of the caller
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains(PREFERENCES_KEY_STATUS))
    		status = PlaylistStatus.valueOf(sp.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    
    /**
     * Returns whether the background thread is currently loading or expanding a playlist.
     * This method is static and it pulls information from the {@link SharedPreferences}.
     * 
     * @param context {@link ContextWrapper} of the caller
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns whether the background thread is currently saving a playlist
     * or expanding one, which may be followed by saving it.
     * This method is static and it pulls information from the {@link SharedPreferences}.
     * 
     * @param context {@link ContextWrapper} of the caller
     */
    static boolean isSaving(ContextWrapper context) {
    	// EXPANDING counts as saving because an expand may be followed by a save in the same
    	// intent.
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns whether the background thread is currently expanding a playlist.
     * This method is static and it pulls information from the {@link SharedPreferences}.
     * 
     * @param context {@link ContextWrapper} of the caller
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
	 * Returns an intent that was built using the parameters to this method.
	 * A convenience method for building intents meant to be read by this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio523700_PlaylistManager.ACTION_LOAD, null, context, Audio523700_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the age check in loadPlaylist(), so an intent built here loads
    	// the file however old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    
    
    public Audio523700_PlaylistManager() {
        super("Audio523700_PlaylistManager");
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);

    }
    
    
    @Override
    public void onDestroy() {
    	/* a file task that is still pending or running gets cancelled
    	 * if the service is terminated while not saving.
    	 */
    	if (status != PlaylistStatus.SAVING && fileTask != null) {
    		if (fileTask.isReading() || fileTask.isWriting()) {
    			fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    		}
    	}
    	
    	/* the expand task is cancelled too if it is still pending or running.
    	 */
    	if (expandTask != null) {
    		if (expandTask.isPending() || expandTask.isRunning()) {
    			expandTask.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
    		
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
    			
    			setStatus(PlaylistStatus.LOADING);
    			
	    		final String filename;
	    		final long maxAge;
	    		
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Without this extra, a stored playlist older than one day is reported as STALE.
	    		maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		
	    		Playlist playlist;
	    		
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		playlist = loadPlaylist(filename, maxAge);
	    		
	    		/* when the cancel intent was sent, onStartCommand() quickly sets cancelled
	    		 * to true and then it cancels all tasks and stops this worker. If that
	    		 * intent came after the load finished but before this point in the thread,
	    		 * this completed playlist is thrown away.
	    		 */
	    		if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		if (playlist != null) {
		
		    		if (playlist != null) {
		    			Intent loadedIntent = new Intent();
			    		loadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_LOADED);
			    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Set only after the cancel check, so a cancelled load never replaces the
			    		// current playlist.
			    		currentPlaylist = playlist;
			    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(loadedIntent);
		    		}
	    			
	    			return;
	    		}
	    		
	    		/* the playlist wasn't loaded (playlist is null), so the caller
	    		 * gets the status and filename of this failure.
	    		 */
	    		Intent notLoadedIntent = new Intent();
	    		notLoadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// When open() failed or was flagged without throwing, status is still LOADING at
	    		// this point and that is what gets sent.
	    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(notLoadedIntent);
	    		
	    		return;
	    	}
    		
    		if (ACTION_EXPAND.equals(action)) {
    			
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// the playlist to expand is the one currently held by this service
    			Playlist originalPlaylist = currentPlaylist;
    			
    			if (originalPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
    				return;
    			}
    			
    			String origId = originalPlaylist.id;
	    		Playlist expanded = null;
				
				// A missing extra yields 0, which is never a valid resource ID, so
				// getStringArray() throws Resources.NotFoundException.
				int res_files = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				int res_titles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int res_descs = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
				int res_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still leaves save true; savePlaylist() then sets ERROR_SAVING
				// and broadcasts an error.
				boolean save = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, originalPlaylist.id);
					return;
				}
        		else if (originalPlaylist != null) {
        			Resources res = getResources();
        			if (res != null) {
        				
        				expandTask = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
        				if (expandTask != null) {
        					
        					String[] files = res.getStringArray(res_files);
            				String[] titles = res.getStringArray(res_titles);
            				String[] descs = res.getStringArray(res_descs);
            				String[] types = res.getStringArray(res_types);
            				
        					expandTask.description = originalPlaylist.description;
        					expandTask.author = originalPlaylist.author;
        					expandTask.created = originalPlaylist.created;
        					expandTask.version = originalPlaylist.version;
        					expanded = (expandTask.addTracks(files, titles, descs, types)).build();
        				}
        			}
        		}
        		
        		if (expandTask != null && expandTask.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, origId);
        			return;
        		}

        		if (expanded != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				
    				// AudioService gets the expanded playlist before currentPlaylist is replaced
    				// by it.
    				AudioService.onPlaylistExpanded(expanded);
    				
    				if (expanded != null) {
        				Intent expandedIntent = new Intent();
        	    		expandedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_EXPANDED);
        	    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    		currentPlaylist = expanded;
        	    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        	    		broadcaster.sendBroadcast(expandedIntent);
    				}
    				
    				// The save comes after the EXPANDED broadcast, so receivers see the expanded
    				// playlist before it is written.
    				if (save) {
    					savePlaylist(expanded, filename);
    				}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, origId);
        		}
    			
    			return;
    		}
    		
    		if (ACTION_SAVE.equals(action)) {
    			
    			setStatus(PlaylistStatus.SAVING);
    			
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
	    		// savePlaylist().
	    		savePlaylist(currentPlaylist, filename);
	    		
	    		return;
    		}
    		
    		/* cancel requests are handled in onStartCommand()
    		 */
    		if (ACTION_CANCEL.equals(action)) {
    			return;
    		}
    		
    		
    	}
    }
	
	
	/**
	 * Loads the playlist synchronously from the given file.
	 * Returns null if the file wasn't found, couldn't be read, is older than
	 * the given maximum age or if loading was cancelled.
	 * 
	 * @param filename the file to load the playlist from
	 * @param maxAgeMilliseconds maximum age of the stored playlist, 0 or less for no limit
	 * 
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				long now;
				now = System.currentTimeMillis();
				fileTask.open(Audio523700_PlaylistManager.this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
				
					long age;
					age = now - fileTask.timestamp;
					// A negative age (timestamp in the future) counts as stale. For example, with
					// a max of 86,400,000 a file written 25 hours ago has age 90,000,000 and is
					// rejected.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = fileTask.readPlaylist(Audio523700_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Only a playlist within the age limit reaches AudioService; stale or
						// missing files do not.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
    
    
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any earlier load task, so a later cancel only flags this write.
		fileTask = new Playlist.PlaylistFile(playlist);
		if (fileTask == null) {
			return;
		}
		try {
			fileTask.write(Audio523700_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (saved) {
			Intent savedIntent = new Intent();
    		savedIntent.setAction(Audio523700_PlaylistManager.ACTION_PREFIX + Audio523700_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		savedIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(savedIntent);
			return;
		}
		
		/* if the execution is still here, playlist wasn't saved.
		 */
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
    		final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null)
					fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// The cancel intent is still passed to super below and later ignored in
				// onHandleIntent().
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Broadcasts an error intent carrying the current status and,
	 * when given, the filename and the playlist ID.
	 * 
	 */
	private void broadcastError(String filename, String original_id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so setStatus() must be called before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (original_id != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, original_id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Sets the internal status and also saves it to the shared preferences
	 * so that a recently launched activity can know the current status of the background thread.
	 * 
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
		editor.commit();
	}
    
    

}
