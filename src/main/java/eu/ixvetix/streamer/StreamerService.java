/*
 * Runs one streamer command per incoming intent on the IntentService worker thread: reads the
 * integer "action" extra and calls start, stop or bitrate change on the RtmpStreamer singleton,
 * printing any exception so the service keeps handling later intents.
 */
package eu.ixvetix.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import eu.ixvetix.streamer.manager.Constants;

public class StreamerService extends IntentService{
	
	private static final String TAG = "StreamerService";
	
	public StreamerService() {
		super("StreamerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int scope = intent.getExtras().getInt("action");
		
		// action codes: 0 = stop, 1 = start, 2 = change bitrate
		switch (scope)
		{
		case Constants.ACTION_START_STREAMER:
			try 
			{ 
				RtmpStreamer.getInstance().start(); 
			} 
			catch (Exception e) 
			{ 
				e.printStackTrace();  
			}
			break;
		case Constants.ACTION_STOP_STREAMER:
			try 
			{ 
				RtmpStreamer.getInstance().stop(); 
			} 
			catch (Exception e) 
			{	
				e.printStackTrace(); 
			}
			break;
		case Constants.ACTION_CHANGE_BITRATE:
			try 
			{ 
				RtmpStreamer.getInstance().changeVideoBitRate(); 
			} 
			catch (Exception e) 
			{
				e.printStackTrace(); 
			}
			break;
		}

		// Reached for every intent, including codes no case matches, which only get logged.
		Log.e(TAG, "onHandleIntent with scope: " + scope);
	}
}
