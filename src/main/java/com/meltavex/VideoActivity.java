/*
 * Downloads a remote property-list catalog on a background thread and flattens it into a list of
 * Video rows, adding one separator row the first time each country title appears, followed by that
 * entry's streams. The list is then shown through VideoAdapter. Tapping a stream row probes for a
 * 240p manifest to choose the URL. If the URL has at least four slash-separated parts, a second
 * thread reads a status reply and either starts VideoPlayer with "url" and "name" extras or shows
 * an unavailable dialog; otherwise the URL goes straight to an ACTION_VIEW intent. The fields
 * urlToCheck, urlToCnt, urlToPlay and videoToPlay carry one tap's state from the click handler
 * into that thread, so a later tap overwrites them.
 */
package com.meltavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoActivity extends Activity 
{
	/**
	 * Shown while the catalog loads; makeInit dismisses it from the worker thread after posting
	 * the list setup to the UI thread.
	 */
	ProgressDialog globalProgDialog;
	Intent intentVideoPlayer;
	Video videoToPlay;

	/**
	 * This and the next two fields are written by the click handler and read by the status thread,
	 * so a second tap before that thread reads them replaces the values it uses.
	 */
	String urlToCheck = "";
	String urlToCnt = "";
	String urlToPlay = "";

	
	/**
	 * Holds rows in catalog order with separators mixed in; the adapter is built on this same
	 * list, so a clicked position indexes it directly.
	 */
	private List videoList;
	/**
	 * Holds the country titles that already have a separator row; the value is always true and
	 * only key presence is checked.
	 */
	private Map<String, Boolean> usedCountries;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		// permitAll lets the manifest probe in onItemClick, which opens a connection on the main
		// thread, run without StrictMode rejecting network access there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) 
		{ //TODO - to make it better!
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		      StrictMode.setThreadPolicy(policy);
		}
		
		
		// When offline, return stops onCreate before any field is set, so makeInit never runs.
		if (!isOnline()) 
		{
			NavUtils.navigateUpFromSameTask(this);
			Toast.makeText(this, "Make sure you are connected to the Internet", Toast.LENGTH_LONG).show();
			this.finish();
			return;
    	}
		videoListView = findViewById(R.id.videoList);
		ctx = this;
		usedCountries = new HashMap<String, Boolean>(); 
		videoList = new ArrayList();
        // Created before the worker starts, so the dismiss at the end of makeInit always finds it.
        globalProgDialog = ProgressDialog.show(VideoActivity.this,"Please wait...", "", true);
        new Thread(new Runnable() 
        {
                public void run() 
                {
                  try
                  {
                	  makeInit();
                  }
                  catch (Exception e) 
                  {e.printStackTrace();}
                }
              }).start();
		
		
	}

	/**
	 * Runs on the worker thread. A getData failure is only logged, so the list is still attached
	 * with whatever rows were added before the exception, possibly none.
	 */
	void makeInit()
	{
          try 
          {
  			getData();
  		
          }
          catch (Exception e) 
          { 
        	  e.printStackTrace();
          }
  		runOnUiThread(new Runnable() 
  		{
		public void run() 
		{
			try	
	          	{
					videoListView.setAdapter(new VideoAdapter(ctx, R.layout.list_row, videoList));
					videoListView.setClickable(true);
					
					// Attach the listener to the AdapterView
					videoListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			    	{
						@Override
						public void onItemSelected(AdapterView<?> listview, View view,
								int position, long id) 
						{
							// Keeps the selected row centred: with a list 800 px tall, the row's
							// top is placed 400 px below the list's top.
							videoListView.setSelectionFromTop(position, (videoListView.getHeight() / 2));
						}
			
			        	
						@Override
						public void onNothingSelected(AdapterView<?> listview) 
						{
						}
					});
		
					videoListView.setOnItemClickListener  ( 
						new AdapterView.OnItemClickListener() 
						{
							  public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
							  {
								  	// Separators are disabled by VideoAdapter.isEnabled; the check
								  	// below also returns early for them.
								  	Video video = (Video) videoList.get(position);
								
								  	if (video.isSeparator()) 
								  		return;
								  	
								  	// Drops the first seven characters as the scheme, so a URL
								  	// ending in /app/name yields a manifest URL ending in
								  	// /app/name_240p/Manifest.
								  	String u = video.getUrl().substring("http://".length(), video.getUrl().length());
								  	String manifestUrl = u + "_240p/Manifest";
								  	
								  	manifestUrl = "http://" + manifestUrl;
								  	
								  	Log.d("STREAM_VIDEO", "onItemClick:" + video.getUrl());

								  	URL url;
								  	videoToPlay = video;
								  	// true when the 240p manifest is empty or unreachable
								  	boolean missing240p = false;
								  	// If the manifest yields at least one line, the 240p stream is
								  	// played. An empty body or an IOException, including no answer
								  	// within 3 s, falls back to the plain URL.
								  	try
								  	{
								  		url = new URL(manifestUrl);
								  		URLConnection connection = url.openConnection();
								  		connection.setConnectTimeout(3000 /* milliseconds */);
								  		connection.setReadTimeout(3000 /* milliseconds */);
								  		BufferedReader s = new BufferedReader(new InputStreamReader(connection.getInputStream()));
								  		String str = s.readLine();
								  		if (str == null)
								  			missing240p = true;
								  		s.close();

								  	}
								  	catch (MalformedURLException e) 
								  	{ 
								  	}
								  	catch (IOException e) 
								  	{
								  		missing240p = true;
								  	}
								  	
								  	// A MalformedURLException leaves missing240p false, so the
								  	// suffix is still added; for example, .../name becomes
								  	// .../name_240p.
								  	String playUrl = video.getUrl();
								  	if (!missing240p)
								  		playUrl += "_240p";
								  	
								  	urlToPlay = playUrl;

									String[] urls = video.getUrl().split("/");
									if (urls.length > 3)
									{
										// The first path segment is sent as the broadcast
										// parameter to both the status query and the count query.
										urlToCheck = "http://streams.example/onoff.php?broadcast=" + urls[3];
										urlToCnt = "http://chat.streams.example/dchat/chatfiles/counting.php?broadcast=" + urls[3];
									    final ProgressDialog progDialog = ProgressDialog.show(VideoActivity.this,"Please wait...", "", true);
									    // Both network reads run off the UI thread; progDialog is
									    // dismissed after them or in the outer catch.
									    Thread t = new Thread(new Runnable() 
									    {
									            public void run() 
									            {
									              try
									              {
									            	    // downloadUrl returns null on an IOException; the
									            	    // InputStreamReader constructor then throws, and the
									            	    // outer catch only dismisses progDialog, so neither
									            	    // the player nor the dialog appears.
									            	    InputStream istream = downloadUrl(urlToCheck);
								                        BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
								                        
								                        String line = "";
								                        Log.d("STREAM_VIDEO", "urlToCheck:" + urlToCheck + ";");
								                        try 
								                        {
								                        	// Skips at most one DOCTYPE line, one "<html" line
								                        	// and one blank line, in that order, to reach the
								                        	// status word. A reply that ends first leaves null.
								                        	line = reader.readLine();
								                        	if (line != null && line.startsWith("<!DOCTYPE"))
								                        		line = reader.readLine();
								                        	if (line != null && line.startsWith("<html"))
								                        		line = reader.readLine();
								                        	if (line != null && line.trim().length() == 0)
								                        		line = reader.readLine();
								                        } 
								                        catch (IOException e) 
								                        {
								                        	e.printStackTrace();
								                        }
								                        istream.close();
								                        
								                        try
								                        {
									                        // The count reply is read and discarded; its
									                        // failures are caught here so they cannot change the
									                        // status decision below.
									                        istream = downloadUrl(urlToCnt);
									                        reader = new BufferedReader(new InputStreamReader(istream));
			
									                        reader.readLine();
									                        istream.close();
									                        
								                        }
								                        catch (Exception e)
								                        {e.printStackTrace();}
								                        
								                        progDialog.dismiss();
								                        
								                        
								                        // Only a status starting with "video" opens the
								                        // player. Anything else, or none, shows the
								                        // unavailable dialog on the UI thread.
								                        if (line != null && line.startsWith("video"))
								                        {
								                        	Log.d("STREAM_VIDEO", "play video:" + urlToPlay);
								                    	    
								                        	// VideoPlayer reads "url" as its stream and "name"
								                        	// as its window title.
								                        	Intent playVideoActivity = new Intent(VideoActivity.this, VideoPlayer.class);

								                        	Bundle b = new Bundle();
															 
															b.putString("url", urlToPlay);
															b.putString("name", videoToPlay.getName()); 
					
															//Add the set of extended data to the intent and start it
															playVideoActivity.putExtras(b); 
															startActivity(playVideoActivity);
								                        }
								                        else
							                        	{
							                        		// The dialog is built on the UI thread because this
							                        		// code runs on the worker thread.
							                        		runOnUiThread(new Runnable() 
											  		        {
											  		        	public void run() 
											  		        	{
											  		        		AlertDialog.Builder alertControl = new AlertDialog.Builder(VideoActivity.this); 
											  	                     alertControl.setMessage("We are sorry, at this moment, the live stream audio from this station is not available.  Possible causes are: Power failure, Internet Outage or any other issues where live transmission is taking place. Please, try again in a few minutes or later.");
											  						 alertControl.setTitle("Warning");
											  						 alertControl.setPositiveButton("OK", null);
											  						 alertControl.setCancelable(true);
											  						 alertControl.create().show();
											  		        	}
											  		        });
										  			  	}
									              }
									              catch (Exception e) 
									              {e.printStackTrace(); progDialog.dismiss();}
									            }
									          });
									    t.start();
									}
									else
									{
										try
										{
											// Handles URLs with fewer than four parts. playUrl may
											// carry the _240p suffix. If no app handles the
											// intent, the exception is caught and logged.
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(playUrl));
											startActivity(i);
										}
										catch (Exception e) 
										{e.printStackTrace();}
									}
							  }
						});
				}
			  	catch (Exception e) 
			  	{e.printStackTrace();}
			  	
	     		
			}
		});
  		// Runs right after the list setup is posted, possibly before that Runnable executes.
  		globalProgDialog.dismiss();
	}
	
    /**
     * Returns false when there is no active network, because getActiveNetworkInfo gives null then;
     * a network that is still connecting counts as online.
     */
    public boolean isOnline() 
    {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) 
        {
            return true;
        }
        return false;
    }
    
    private Context ctx;
    /**
     * Sends a GET with a 15 s connect timeout and a 10 s read timeout. On an IOException it
     * returns null instead of throwing, and callers close the stream they get.
     */
    private InputStream downloadUrl(String url) 
	{
        InputStream is = null;
        HttpURLConnection conn = null;
        try 
        {
			URL urlLocal = new URL(url);
            conn = (HttpURLConnection) urlLocal.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            is = conn.getInputStream();
        } 
        catch (IOException e) 
        {e.printStackTrace();}
        return is;
	}
	

    private ListView videoListView;
    
    /**
     * Expects a root dictionary whose "Churches" array holds dictionaries with "Title", an
     * optional "Country", and a "Streams" array of dictionaries with "Name", "Language", "24/7"
     * and "URL". A missing required key makes toString throw, ending the loop with the rows added
     * so far.
     */
    private void getData() throws Exception 
	{
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(downloadUrl("http://catalog.example/apps/androidsn.plist"));
		
		NSArray channels = (NSArray)rootDict.objectForKey("Churches");
		for (int i = 0; i < channels.getArray().length; i++) 
		{
			NSDictionary currentDictionary = (NSDictionary)channels.getArray()[i];
			String channelCountry = currentDictionary.objectForKey("Title").toString();
	        
			String countryFlag = "";
			try
			{
				// "Italy.png" becomes "italy". Without a '.', the substring throws and countryFlag
				// keeps the value without lowercasing. A missing key leaves it empty.
				countryFlag = currentDictionary.objectForKey("Country").toString();
				countryFlag = countryFlag.toLowerCase().substring(0, countryFlag.indexOf('.'));
			}
			catch (Exception e) 
			{}
			
	        if (!usedCountries.containsKey(channelCountry))
	        {
	        	// Separator rows carry the flag name in the language slot and a null URL;
	        	// VideoAdapter uses that slot as a drawable name.
	        	videoList.add(new Video(channelCountry, countryFlag, false, true, null));
	        	usedCountries.put(channelCountry, true);
	        }

			NSObject[] streams = ((NSArray)currentDictionary.objectForKey("Streams")).getArray();
			for (NSObject no : streams ) 
			{
				currentDictionary = (NSDictionary)no;
				String channel = currentDictionary.objectForKey("Name").toString();
				String channelLang = currentDictionary.objectForKey("Language").toString();
				String channelType = currentDictionary.objectForKey("24/7").toString();
				
		        String channelUrl = currentDictionary.objectForKey("URL").toString();
		            
		        // A stream is marked non-stop only when its "24/7" value reads exactly "true".
		        Video video = new Video(channel, channelLang, "true".equals(channelType), false, channelUrl);
		        videoList.add(video);
			}
		    
		}
	}

	//System method used for a more general access to the PList document 
    private NSDictionary getNSDFromPath(Context c, String pathFromAssets) 
    {
   	 try{
    	 // Parses a plist from the app's assets; any failure is logged and null is returned.
    	 NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(c.getAssets().open(pathFromAssets));
    	 return rootDict;
    	 }catch(Exception e){e.printStackTrace();return null;}
    }
}
