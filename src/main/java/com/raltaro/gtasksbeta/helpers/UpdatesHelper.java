/*
 * Checks a release-notes RSS feed for a different app version and shows a long toast when one is
 * found. run() fetches the feed with getRss(), takes the text after the first "<title>Version " up
 * to the next "<", and compares it with the installed version name from getAppVersionName().
 * getRss() does blocking network I/O, so run() belongs on a background thread, and the toast is
 * posted through ViewHelper.mHandler.
 */
package com.raltaro.gtasksbeta.helpers;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.ViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdatesHelper implements Runnable{
	static final String rssUrl="http://feeds.feedburner.com/PostsOfReleaseNotes?format=xml";
	static final String tag = "<title>Version ";
	private ContextWrapper activity;
	
	public UpdatesHelper(ContextWrapper activity) {
		this.activity = activity;
	}
	/**
	 * Returns null for a non-200 status, a missing entity or a read error; failures while
	 * executing the request propagate to run().
	 */
	static StringBuilder getRss( ) throws ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet( rssUrl);

		// Execute the request
		HttpResponse response;
		StringBuilder buf = null;

		response = httpclient.execute(request);
		// Get hold of the response entity
		StatusLine statusLine = response.getStatusLine();
		int statCode = statusLine.getStatusCode();				
		if (HttpStatus.SC_OK != statCode)
			return buf;
		HttpEntity ent = response.getEntity();

		if (ent == null)
			return buf;

		buf = new StringBuilder(8192);


		try {
			InputStream is = ent.getContent();
			// Read the content stream
			BufferedReader r = new BufferedReader(new InputStreamReader(is),8192);
			String l = "";
			// readLine strips line breaks, so lines are joined directly; the tag search does not
			// depend on them.
			while ((l = r.readLine()) != null) {
				buf.append(l);
			}
			
		ent.consumeContent();
		
		} catch (IOException eCon) {
			eCon.printStackTrace();
			return null;
		} finally {
			// releases the connection and its stream, after a read error too
			httpclient.getConnectionManager().shutdown();
		}

		return buf;

	}
	

	/**
	 * Falls back to the initial value when the package lookup fails.
	 */
	String getAppVersionName() {
		String versionName = "";
		try {
		    PackageManager pm = activity.getPackageManager();
		    PackageInfo pi;
		    pi = pm.getPackageInfo(activity.getPackageName(), 0);
		    versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return versionName;
	}
	
	public void run() {
		try {
			StringBuilder rss = getRss();
			System.out.println( rss	);
			// no feed content (bad status or empty response)
			if (rss == null)
				return;
			int tagPos = rss.indexOf(tag);
			// no version title in the feed
			if (tagPos < 0)
				return;
			// Searching from tagPos+1 skips the "<" of "<title>", so for "<title>Version
			// 1.2</title>" the end lands on "</title>" and feedVersion is "1.2".
			int tagPosEnd = rss.indexOf("<", tagPos+1);
			System.out.println(""+tagPos + " " + tagPosEnd);
			String feedVersion = rss.substring(
					tagPos + tag.length()
					, tagPosEnd
					);
			System.out.println("Sub:" + feedVersion +"|");
			// Any difference shows the notice, not only a newer feed version, since the strings
			// are compared for equality rather than order.
			if (!TextUtils.equals(
					getAppVersionName()
					, feedVersion)) {
				// a Toast is made and shown on the UI thread
				ViewHelper.mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, R.string.notif_new_version,
						        Toast.LENGTH_LONG).show();
					}
				});
				System.out.println("R.string.notif_new_version");
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
