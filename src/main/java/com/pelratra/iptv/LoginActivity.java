/*
 * Logs a subscriber into an IPTV panel and loads their channel playlist before opening the player.
 * A button press, or a saved login after a one-second delay, runs callInit. callInit posts the
 * entered credentials to panel_api.php, stores status and dates in the shared preferences, and
 * records each available channel's name and category in pOrderList. Unless the account has
 * expired, callChannel downloads an M3U playlist into temp.m3u. parseM3U then groups its items by
 * group title into Global.g_allGroups, with a leading "All Category" group sorted by position in
 * pOrderList, and starts TVPlayerActivity.
 */
package com.pelratra.iptv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratra.iptv.adapter.SpinnerCountryAdapter;
import com.pelratra.iptv.model.Global;
import com.pelratra.iptv.model.M3UGroup;
import com.pelratra.iptv.model.Order;
import com.pelratra.iptv.netutil.CommonAsyncTask;
import com.pelratra.iptv.netutil.WebServiceClient;
import com.pelratra.iptv.parser.M3UFile;
import com.pelratra.iptv.parser.M3UItem;
import com.pelratra.iptv.parser.M3UToolSet;
import com.pelratra.iptv.utils.Interlude;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
	LinearLayout mainbglayout, loading;
	Spinner spn_country;
	List<String> countryArrayList;
	SpinnerCountryAdapter spn_country_adapter = null;

	TextView tv_activate;

	EditText edt_username, edt_password;
	Button activate_enter, activate_reset;

	Button update_check;

	private String strRes;

	private CommonAsyncTask mAsyncTask = null;
	private JSONArray objResArray;
	private JSONObject objRes;
	
	
	boolean isInitSpinner = true;
	
	/**
	 * Channel order as the server listed it; getPosition uses each entry's index as a sort key, so
	 * callInit must fill this before parseM3U sorts.
	 */
	ArrayList<Order> pOrderList = new ArrayList<Order>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mainbglayout = (LinearLayout) findViewById(R.id.mainbg);
		loading = (LinearLayout) findViewById(R.id.loading);
		spn_country = (Spinner) findViewById(R.id.spn_country);
		tv_activate = (TextView) findViewById(R.id.tv_activate);
		edt_username = (EditText) findViewById(R.id.edt_username);
		edt_password = (EditText) findViewById(R.id.edt_password);

		activate_enter = (Button) findViewById(R.id.activate_enter);

		activate_enter.setOnClickListener(this);

		loading.setVisibility(View.GONE);

		// Saved credentials exist only after parseM3U has loaded a playlist with at least one
		// item, since that is the only place they are written.
		if (Global.spGlobal.getString("username", "").length() != 0)
		{
			edt_username.setText(Global.spGlobal.getString("username", ""));
			edt_password.setText(Global.spGlobal.getString("password", ""));
		}
		else
		{
			edt_username.setText("");
			edt_password.setText("");
		}

		// The "login" flag is written together with the credentials; when set, login runs again
		// automatically after 1000 ms without a button press.
		if (Global.spGlobal.getBoolean("login", false))
		{
			loading.setVisibility(View.VISIBLE);

			tv_activate.setText(getResources().getString(R.string.activating));

			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					callInit();
				}
			}, 1000L);
		}
	}

	/**
	 * The request runs in onTaskExecuting and keeps the parsed reply in objRes for onTaskFinish to
	 * read; any exception there, including a reply that is not JSON, returns false and ends in the
	 * "no setting information" toast.
	 */
	public void callInit()
	{
		loading.setVisibility(View.VISIBLE);

		mAsyncTask = new CommonAsyncTask(this, false, new CommonAsyncTask.asyncTaskListener()
		{
			@Override
			public Boolean onTaskExecuting()
			{
				try
				{
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("username", edt_username.getText().toString()));
					postParameters.add(new BasicNameValuePair("password", edt_password.getText().toString()));

					WebServiceClient wsClient = new WebServiceClient(LoginActivity.this);
					objRes = new JSONObject(wsClient.sendDataToServer(Global.SERVER_URL + "panel_api.php", postParameters));
					
					if (objRes == null)
						return false;
				}
				catch (Exception e)
				{
					return false;
				}
				return true;
			}

			@Override
			public void onTaskFinish(Boolean result)
			{
				loading.setVisibility(View.GONE);

				if (result)
				{
					try
					{
						JSONObject objUser = objRes.getJSONObject("user_info");

						if (objUser != null)
						{
							Global.edGlobal.putString("status", objUser.getString("status"));
							
							// A null exp_date is stored as "Forever"; otherwise the server value
							// is in seconds, so it is multiplied by 1000 for getDate, e.g.
							// 1700000000 becomes 1700000000000 ms.
							if( objUser.isNull("exp_date"))
							{
								Global.edGlobal.putString("exp_date", "Forever");
							}
							else 
							{
								Global.edGlobal.putString("exp_date", getDate(objUser.getLong("exp_date") * 1000, "yyyy-MM-dd"));
							}
							
							Global.edGlobal.putString("created_at", getDate(objUser.getLong("created_at") * 1000, "yyyy-MM-dd"));
							Global.edGlobal.commit();

							JSONObject obj = objRes.getJSONObject("available_channels");
							// Cleared first so that a repeated login does not append a second copy
							// of the channel list.
							pOrderList.clear();

							Iterator<String> iter = obj.keys();
							while (iter.hasNext())
							{
								String key = iter.next();
								// An entry that is not an object or has no name is skipped by the
								// empty catch, and the remaining channels are still read.
								try
								{
									JSONObject objChannel = obj.getJSONObject(key);
									
									Order order = new Order();
									order.name = objChannel.getString("name");
									
									if(!objChannel.isNull("category_name"))
									{
										order.category_name = objChannel.getString("category_name");
									}
									else 
									{
										// An empty category makes getPosition match this order
										// only against playlist items that have no group title.
										order.category_name = "";
									}
									pOrderList.add(order);
									
									
								}
								catch (JSONException e)
								{
								}
							}
							
							// Current time in whole seconds, matching the unit of exp_date. The
							// check reads exp_date from the top level of the reply, not from
							// user_info, so when that key is absent or null the playlist download
							// always proceeds.
							long current = (long) (System.currentTimeMillis() / 1000.0);
							if ((!objRes.isNull("exp_date")) && (current >= objRes.getLong("exp_date")))
							{
								tv_activate.setText(getResources().getString(R.string.activate_expired));
							}
							else
							{
								callChannel();
							}
						}
					}
					catch (JSONException e)
					{
						Toast.makeText(LoginActivity.this, "JSON Format Error from Server", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
				else
				{
					Toast.makeText(LoginActivity.this, "There is no setting information", Toast.LENGTH_SHORT).show();
				}

			}
		});
		mAsyncTask.execute();
		
	}


	
   /**
    * Formats epoch milliseconds in the device's default time zone and locale, so one timestamp can
    * print as different days on devices in different zones.
    */
   public static String getDate(long milliSeconds, String dateFormat) 
   { 
       // Create a DateFormatter object for displaying date in specified format. 
       SimpleDateFormat formatter = new SimpleDateFormat(dateFormat); 
 
       // Create a calendar object that will convert the date and time value in milliseconds to date. 
        Calendar calendar = Calendar.getInstance(); 
        calendar.setTimeInMillis(milliSeconds); 
        return formatter.format(calendar.getTime()); 
   }

	/**
	 * The credentials are passed through Uri.encode so characters such as '&' or spaces cannot
	 * break the query string of the playlist URL.
	 */
	public void callChannel()
	{
		tv_activate.setText(getResources().getString(R.string.activating));
		
		File filesDir = getFilesDir();
	    File file = new File(filesDir, "temp.m3u");
	    if (file.exists ())
	    {
	    }
	    
	    
		new PlaylistDownloadTask(this,
				Global.SERVER_URL + "get.php?username=" + Uri.encode(edt_username.getText().toString()) + "&password="
						+ Uri.encode(edt_password.getText().toString()) + "&type=m3u_plus&output=ts").execute();
	}


	
	/**
	 * Reads the temp.m3u file written by PlaylistDownloadTask; the grouping runs as an Interlude
	 * task, and its callback decides whether to open the player.
	 */
	public void parseM3U()
	{
		File filesDir = getFilesDir();
	    File file = new File(filesDir, "temp.m3u");
	    
	    //"file" is the path of the downloaded M3U file
	    final String path = file.getAbsolutePath();

		 final ArrayList<M3UGroup> groups = new ArrayList<>();
		    // let use Interlude to execute the task in background and give feedback to user
		    Interlude interlude = new Interlude(this, new Interlude.Task( false ) {
		      final HashMap<String, ArrayList<M3UItem>> map = new HashMap<String, ArrayList<M3UItem>>();

		      @Override
		      public void execute() {
		        // load the playlist into memory
		        M3UFile m3ufile = M3UToolSet.load(path);

		        // With no items, the credentials are not saved and g_allGroups is left unchanged.
		        if (m3ufile.getItems().isEmpty())
		        	tv_activate.setText("There is no channel");
		        else
		        {
		        	Global.edGlobal.putString("username", edt_username.getText().toString());
		        	Global.edGlobal.putString("password", edt_password.getText().toString());
		        	Global.edGlobal.putBoolean("login", true);
		        	Global.edGlobal.commit();

		        	
			        // now build a HashMap by groupTitle/category

			        M3UGroup allGroup = new M3UGroup();
			        allGroup.groupName = "All Category";
			        // walk in all found tracks
			        for (M3UItem item : m3ufile.getItems()) {
			          // Items are bucketed by exact group title; those without one all share the
			          // "No Group Title" bucket.
			          if (item.getGroupTitle() != null) {
			            ArrayList<M3UItem> list;

			            if (map.containsKey(item.getGroupTitle())) { // already added, put the item in the same group
			              list = map.get(item.getGroupTitle());
			            }
			            else { // no group found, create a new one with groupTitle as key
			              list = new ArrayList<>();
			              map.put(item.getGroupTitle(), list);
			            }

			            list.add(item);
			            
			            
			          }
			          
			          else {
			            // this is a special case, no group assigned to this item
			            // we simply assign it to the group named "No Group Title"
			            // and it will contain all items without group.
			            ArrayList<M3UItem> list;

			            if (map.containsKey("No Group Title")) {
			              list = map.get("No Group Title");
			            }
			            else {
			              // let's create the group
			              list = new ArrayList<>();
			              map.put("No Group Title", list);
			            }

			            list.add(item);
			          }
			        }

			        // now the hashmap is complete let populate the groups

			        Global.g_allGroups.clear();
		        	
			        // HashMap iteration order is unspecified, so the order of the per-title groups
			        // in g_allGroups does not follow the playlist; only the All group is sorted.
			        Set<String> keyset = map.keySet();
			        Iterator<String> it = keyset.iterator();
			        while (it.hasNext()) {
			          String key = it.next(); // key is the group name
			          M3UGroup groupItem = new M3UGroup(); // create a group to hold the items
			          groupItem.groupName = key;
			          Collections.addAll(groupItem.items, map.get(key).toArray(new M3UItem[0]));
			          // Every item of every bucket is also added to allGroup, so it holds each
			          // playlist item exactly once.
			          allGroup.items.addAll(groupItem.items);
			          
			          Global.g_allGroups.add(groupItem); // add it to our result
			        }
			        
					// Collections.sort is stable, so items with no matching order all share the
					// same position and keep their playlist order after the matched ones.
					Collections.sort(allGroup.items, new CustomComparator());
					
			        // Inserted at index 0 so "All Category" is always the first group.
			        Global.g_allGroups.add(0, allGroup);
		        }
		      }
		    });

		    interlude.setCallback(new Interlude.Callback() {
		      @Override
		      public void onCompleted() {
			      // Any group present opens the player and finishes this activity so back does not
			      // return here; otherwise the expired message is shown.
			      if (Global.g_allGroups.size() == 0)
			          tv_activate.setText(getResources().getString(R.string.activate_expired));
		    	  else
		        {
		        	Intent intent = new Intent(LoginActivity.this, TVPlayerActivity.class);
					startActivity(intent);
					finish();
		        }
		      }
		    });
		    

		    interlude.excute();

		    
	}

	
    /**
     * Orders items ascending by getPosition; two items with the same position compare as equal.
     */
    public class CustomComparator implements Comparator<M3UItem> { 
        @Override 
        public int compare(M3UItem o1, M3UItem o2) { 
           
        	int nPos1 = getPosition(o1);
        	int nPos2 = getPosition(o2);
        	
        	if(nPos1 < nPos2)
        		return -1;
        	else if(nPos1 > nPos2)
        		return 1;
        	else
        		return 0;
        } 
    } 

    /**
     * Returns the index of the first order whose name equals the channel name and whose category
     * equals the group title; orders with an empty category match only items with a null group
     * title. With no match the result is size+1, e.g. 4 for three orders, placing the item after
     * all matched ones.
     */
    public int getPosition(M3UItem item)
    {
    	int nRes = pOrderList.size()+1;
    	
		for (int i = 0; i < pOrderList.size(); i++)
		{
			Order order = pOrderList.get(i);
			
			if(order.category_name.length() > 0)
			{
				if ((order.category_name.equals(item.getGroupTitle()))&&(order.name.equals(item.getChannelName())))
				{
					nRes = i;
					break;
				}
			}
			else
			{
				if ((item.getGroupTitle() == null)&&(order.name.equals(item.getChannelName())))
				{
					nRes = i;
					break;
				}
			}
		}
    	
    	return nRes;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}


	@Override
	public void onClick(View v)
	{
		if (v == activate_enter)
		{
			// If either field is empty, only the activate_code_empty message is shown and no
			// request is sent.
			if ((edt_username.getText().length() == 0) || (edt_password.getText().length() == 0))
			{
				tv_activate.setText(getResources().getString(R.string.activate_code_empty));
			}
			else
			{
				callInit();
			}
		}
		
	}



	
	/**
	 * Downloads the URL into temp.m3u, replacing any earlier file; the background step returns
	 * "done" on success and an empty string after an exception.
	 */
	class PlaylistDownloadTask extends AsyncTask<Void, Void, String>
	{
		Context context;
		ProgressDialog mProgressDialog;
		String url;

		public PlaylistDownloadTask(Context context, String url)
		{
			this.context = context;
			this.url = url;

		}

		@Override
		protected void onPreExecute()
		{
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			return downloadPlaylist();
		}

		private String downloadPlaylist()
		{
			String result = "";
			try
			{
				
				
				URL url = new URL(this.url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				File filesDir = getFilesDir();
			    File file = new File(filesDir, "temp.m3u");
			    
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = urlConnection.getInputStream();

				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// read returns -1 at end of stream, ending the loop; data is copied in chunks of
				// up to 1024 bytes.
				while ((bufferLength = inputStream.read(buffer)) > 0)
				{
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.close();
				inputStream.close();
				urlConnection.disconnect();

				return "done";
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result)
		{
			loading.setVisibility(View.GONE);

			// Only a completed download leads to parsing; any other result shows the error toast
			// and leaves the login screen as it is.
			if(result.equals("done"))
			{
				parseM3U();
			}
			else
			{
				Toast.makeText(context, "Error while downloading...", Toast.LENGTH_LONG).show();
			}
		}
	}
}
