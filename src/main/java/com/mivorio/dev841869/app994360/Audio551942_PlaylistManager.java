/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService and reports each
 * outcome through local broadcasts. Load, expand and save intents are handled one at a time in
 * onHandleIntent. A cancel intent is caught earlier, in onStartCommand on the main thread, where
 * it sets a flag and cancels whichever loader or expander is active. The last loaded or expanded
 * playlist lives in a static field, so expand and save act on what an earlier load produced. Each
 * status change goes through setStatus, which persists it to private shared preferences so other
 * components can poll progress through the static getStatus helpers.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551942_PlaylistManager extends IntentService
{
	/**
	 * Extras use EXTRA_PREFIX, which differs from this prefix, so receivers must use the EXTRA_
	 * constants rather than build extra names from this value.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev841869.app994360.Audio551942.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev841869.app994360.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread,
	 * hence volatile; it also supplies EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save (and the expander by each expand); volatile so the cancel path
	 * on the main thread sees the worker's newest instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once cancelled this service instance stays cancelled for every
	 * intent it handles afterwards.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a stopped service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio551942_PlaylistManager() 
	{
		super("Audio551942_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	 public void onCreate() {
	     super.onCreate();

	     //Initialize broadcast manager.
	     broadcastManager = LocalBroadcastManager.getInstance(this);
	 }
	 
	 
	 @Override
	 public void onDestroy()
	 {
		 // During a save the loader is the one writing the file, so it is left running; otherwise
		 // a loading or pending loader is marked cancelled by setting its state directly.
		 if (status != PlaylistStatus.SAVING && loader != null)
		 {
			 if (loader.isLoading() || loader.isPending())
				 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 
		 if (expander != null)
		 {
			 if (expander.isRunning() || expander.isPending())
				 expander.cancel();
		 }
		 
		 super.onDestroy();
	 }

	 
	 /**
	  * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	  * instead of waiting behind the work it is meant to stop; the cancel intent is still passed
	  * on and later ignored by onHandleIntent.
	  */
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		 if (intent != null)
		 {
			 String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action))
			 {
				 cancelled = true;
				 if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 if (expander != null)
					 expander.cancel();
				 // stopSelf leads to onDestroy, which repeats the loader and expander cancellation
				 // checks.
				 stopSelf();
			 }
		 }
		 
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		 if (intent != null)
		 {
			 final String action = intent.getAction();

			 if (ACTION_LOAD.equals(action))
			 {
				 setStatus(PlaylistStatus.LOADING);
				 final String filename = intent.getStringExtra(EXTRA_FILENAME);
				 // Without the extra the limit is one day; createLoadIntent passes 0, which turns
				 // off the staleness test in loadPlaylist.
				 final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				 if (filename != null && !"".equals(filename))
				 {
					 Playlist playlist = null;

					 playlist = loadPlaylist(filename, maxAgeMillisecs);

					//Test to see if we've been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancellation wins even when a playlist was returned; the error broadcast
						// carries CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells the
						// receiver why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				 }
				 else
				 {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
				 }
			 }
			 else if (ACTION_EXPAND.equals(action))
			 {
				 setStatus(PlaylistStatus.EXPANDING);
				 // Taken into a local so the source cannot change under the expansion if the
				 // static field is reassigned.
				 final Playlist originalPlaylist = currentPlaylist;
				 if (originalPlaylist != null)
				 {
					 String playlistId = originalPlaylist.id;
					 final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					 final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					 final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 
					 final String savefilename = intent.getStringExtra(EXTRA_FILENAME);
					 // Requires a true flag and a filename not equal to ""; a null filename passes
					 // this test, and savePlaylist then reports ERROR_SAVING.
					 final boolean saveafterexpanding = !"".equals(savefilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					 
					 Playlist playlist = null;
					 
					//Test to see if we've been cancelled
					if (cancelled )
					{
						// Checked before any work, so a cancel that arrived during an earlier
						// intent also stops this expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (originalPlaylist != null)
					 {
						 final Resources res = getResources();
						 if (res != null)
						 {
							 // Kept in the field so a cancel from the main thread can reach it
							 // while addTracks runs.
							 expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							 if (expander != null)
							 {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Artist, genre, album and artwork are copied onto the expander before
								// the resource arrays are passed to addTracks.
								expander.artist = originalPlaylist.artist;
								expander.genre = originalPlaylist.genre;
								expander.album = originalPlaylist.album;
								expander.artwork = originalPlaylist.artwork;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							 }
						 }
					 }
					
					 //Test to see if we've been cancelled
					 if (expander != null && expander.isCancelled())
					 {
						 // A cancel seen after building discards the new playlist and keeps
						 // currentPlaylist unchanged.
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null,playlistId);
					 }
					 else if (playlist != null)
					 {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs on this same worker thread, so PLAYLIST_SAVED always
							// follows PLAYLIST_EXPANDED.
							if (saveafterexpanding)
								savePlaylist(playlist, savefilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				 }
				 else
				 {
					 // Nothing has been loaded yet, so the error carries neither filename nor
					 // playlist id.
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null,null);
				 }
			 }
			 else if (ACTION_SAVE.equals(action))
			 {
				 setStatus(PlaylistStatus.SAVING);
				 // Saves whatever the static field holds; if it is null, savePlaylist reports
				 // ERROR_SAVING.
				 savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			 }
			 else if (ACTION_CANCEL.equals(action))
			 {
				 //Cancelling is handled in onStartCommand.
			 }
		 }
	}

	/**
	 * Returns a playlist only when the file was read without cancel or failure and is fresh
	 * enough, setting FRESH; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND,
	 * or still LOADING if the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist retval = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)	
		{
			try
			{
				 // Captured before reading so the time spent reading does not count toward the
				 // age.
				 long now = System.currentTimeMillis();
				 loader.readFromFile(this, filename);
				 if (!loader.isCancelled() && !loader.hasFailed())
				 {
					 long age = now - loader.timestamp;
					 
					 // With maxage 86400000 and a timestamp two days old, age is 172800000, above
					 // the limit, so STALE; a timestamp in the future gives negative age and is
					 // also stale; maxage 0 or less skips the test.
					 if (maxage > 0 && (age < 0 || age > maxage))
						 setStatus(PlaylistStatus.STALE);
					 else
					 {
						 retval = loader.createPlaylist(Audio551942_PlaylistManager.this);
						 setStatus(PlaylistStatus.FRESH);
						 AudioService.onPlaylistLoaded(retval);
					 }
				 }
				 else if (loader.hasFailed())
					 setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it; success broadcasts PLAYLIST_SAVED with the
	 * filename, while an IOException or missing playlist or filename broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	
		//See if we have everything we need
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{			
				if (loader != null)
				{
					loader.writeToFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so another component calling getStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		//Store the new status in the preferences
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev841869.app994360.Audio551942.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it reports the last run even after the service has stopped;
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev841869.app994360.Audio551942.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			retval = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean retval = false;
		
		PlaylistStatus status = getStatus(context);
		retval = status == PlaylistStatus.EXPANDING;
		
		return retval;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean retval = false;
		
		PlaylistStatus status = getStatus(context);
		retval = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return retval;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean retval = false;
		
		PlaylistStatus status = getStatus(context);
		retval = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return retval;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Max age 0 means the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent retval = new Intent(Audio551942_PlaylistManager.ACTION_LOAD, null, context, Audio551942_PlaylistManager.class);
		retval.putExtra(Audio551942_PlaylistManager.EXTRA_FILENAME, filename);
		retval.putExtra(Audio551942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return retval;
	}
	
	/**
	 * Reads the status field, so callers set the status first to have it carried in EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
