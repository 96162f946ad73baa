/*
 * Talks to a JSON backend over HTTP, and keeps downloaded files and GET responses as cache files
 * in the app's private files directory. A single shared instance reads its base URL and optional
 * uuid from manifest meta-data in initialize, which loadFile, request and downloadFile call
 * whenever initialized is false. request builds the URL and hands it to RequestTask, an AsyncTask
 * that either reads a cached response or performs the call, then reports through JsonCallback.
 * loadFile hands a URL to FileTask, which runs the synchronous downloadFile in the background and
 * reports through FileCallback. Cache entries are named "cache-" plus a Base64 SHA-1 of the URL,
 * and their freshness is judged by file modification time.
 */
package net.melronex.appcore.connector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class for connecting to a JSON API backend.
 */

public class Connector
{
	private static final String TAG=Connector.class.getName();

    /**
     * Protected so that getInstance is the usual way in, while subclasses can still be created.
     */
    protected Connector()
    {
    }

    /**
     * Creates the instance lazily under the class lock. initialize may set instance back to null,
     * and the next call then builds a fresh one.
     */
    public static Connector getInstance()
    {
        synchronized (Connector.class)
        {
            if (Connector.instance==null) Connector.instance=new Connector();
            return Connector.instance;
        }
    }

    /**
     * Runs downloadFile on the calling thread and blocks until any download has finished. It
     * returns the cache file name, or null when downloadFile reported an error or no name.
     */
    public String getCachedFileName(Context context, String url, Date age)
    {
        final StringBuilder name= new StringBuilder();
        downloadFile(context,url,age,new FileCallback()
        {
            @Override
            public void onStart() {}

            @Override
            public void onComplete(String error, String fileName)
            {
                // downloadFile can pass a file name together with an error after a non-200
                // response, so the error is checked first.
                if (error==null && fileName!=null)
                {
                    name.append(fileName);
                }
            }
        });
        return (!name.toString().isEmpty() ? name.toString() : null);
    }

    /**
     * Returns at once. The download or cache lookup runs in a FileTask, and the callback gets the
     * outcome from onPostExecute.
     */
    public void loadFile(final Context context, String url, final Date age, FileCallback callback)
    {
        if (initialized || initialize(context))
        {
            new FileTask(context,callback,age).execute(new String[]{url});
        }
        else
        {
            String error=context.getString(net.melronex.appcore.R.string.connector_notInitialized);
            callback.onComplete(error,null);
        }
    }

    /**
     * The URL is built from baseUrl, command and the device language. For example, command "items"
     * with language "en" gives baseUrl + "/items?lang=en", plus "&uuid=..." when a uuid is set.
     */
    public void request(final Context context, Connector.HttpMethod method, final String command,
                        final HashMap<String,String> params, final JsonCallback callback)
    {
        if (initialized || initialize(context))
        {
            String url=String.format("%s/%s?lang=%s",
                baseUrl,
                command,
                Locale.getDefault().getLanguage());
            if (uuid!=null) url+="&uuid="+uuid;

            // A "cmd" entry always goes in the query string, even for POST.
            if (params.containsKey("cmd"))
            {
                try {
                    url+="&cmd="+URLEncoder.encode(params.get("cmd"),"UTF-8");
                    // Removes the entry from the caller's own map, so it is not sent a second time
                    // as a body or query parameter by RequestTask.
                    params.remove("cmd");
                }
                catch (Exception e) { Log.e(TAG,e.getLocalizedMessage(),e); }
            }

            new RequestTask(context,callback,method,params).execute(new String[]{url});
        }
        else
        {
            String error=context.getString(net.melronex.appcore.R.string.connector_notInitialized);
            callback.onResponse(error,null);
        }
    }

    /**
     * Fills baseUrl and uuid on the shared instance, not on this. Each value is read only while it
     * is still null, so values already set are kept on later calls.
     */
    public boolean initialize(Context context)
    {
        boolean retval = true;

        try
        {
            final ApplicationInfo appInfo=context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (instance.baseUrl == null)
            {
                instance.baseUrl = (String) appInfo.metaData.get("net.melronex.appcore.BaseUrl");
            }

            // A numeric manifest value arrives as Integer, so both forms are accepted. Values of
            // any other type leave uuid null.
            Object uuidValue=appInfo.metaData.get("net.melronex.appcore.Uuid");
            if (uuidValue!=null && instance.uuid==null)
            {
                if (uuidValue instanceof String)
                {
                    instance.uuid=(String)uuidValue;
                }
                else if (uuidValue instanceof Integer)
                {
                    instance.uuid = ((Integer)uuidValue).toString();
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            retval = false;
            // Without a base URL the singleton is dropped, so getInstance builds a new one next
            // time.
            if (instance.baseUrl==null) Connector.instance = null;
        }
        return retval;
    }

    /**
     * Uses the same key and freshness rule as downloadFile, but never touches the network.
     */
    public boolean isCached(Context context, String fileUrl, Date age)
    {
        boolean retval=false;
        File fileStream = null;
        // For a wrapped URL such as "proxy?id=1&url=a%2Fb.png", only "a/b.png" is hashed. Only %2F
        // and %3A are decoded, which makes the key match the plain file URL.
        int ind = fileUrl.lastIndexOf("&url=");
        if (ind != -1)
        {
            fileUrl = fileUrl.substring(ind + 5).replaceAll("%2F", "/").replaceAll("%3A", ":");
        }
        String key = null;
        try
        {
            // SHA-1 gives 20 bytes, which become 28 Base64 characters. trim drops the newline that
            // Base64.DEFAULT appends, and '/' is replaced because it cannot appear in a file name.
            key = Base64.encodeToString(
                MessageDigest
                    .getInstance("SHA-1")
                    .digest(fileUrl.getBytes("UTF-8")), Base64.DEFAULT).replace('/', '_').trim();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) { key = null; }

        final String fileKey = (key != null ? "cache-" + key : null);
        if (fileKey != null) fileStream = context.getFileStreamPath(fileKey);
        // With an explicit age, the file must be modified at or after that instant. Without one,
        // it must be no older than DEFAULT_CACHE_AGE, which is 5*60*60*1000 = 18,000,000 ms, or
        // five hours.
        if (fileStream != null &&
            (fileStream.exists() &&
             ((age != null && fileStream.lastModified() >= age.getTime()) ||
              (age == null && fileStream.lastModified() >= (new Date()).getTime() -
                Connector.DEFAULT_CACHE_AGE))))
        {
            retval=true;
        }
        return retval;
    }

    /**
     * Synchronous: it does the network I/O on the calling thread and calls onComplete before
     * returning.
     */
    public void downloadFile(Context context, String fileUrl, Date age, FileCallback callback)
    {
        String fileName=null, error=null;

        if (initialized || initialize(context))
        {
            try
            {
                // First check cache
                int ind = fileUrl.lastIndexOf("&url=");
                if (ind != -1)
                {
                    fileUrl = fileUrl.substring(ind + 5).replaceAll("%2F", "/").replaceAll("%3A", ":");
                }
                String key = null;
                try
                {
                    key = Base64.encodeToString(
                        MessageDigest .getInstance("SHA-1").digest(fileUrl.getBytes("UTF-8")),
                        Base64.DEFAULT).replace('/', '_').trim();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) { key = null; }

                // The same key serves as the cache file name that is returned to the caller.
                fileName = (key != null ? "cache-" + key : null);

                File fileStream = (fileName != null ? context.getFileStreamPath(fileName) : null);
                // A fresh cached copy skips the network, so onStart is not called in this case.
                if (fileStream != null && fileStream.exists() &&
                    ((age != null && fileStream.lastModified() >= age.getTime()) ||
                        (age == null && fileStream.lastModified() >= (new Date()).getTime() - DEFAULT_CACHE_AGE)))
                {
                    Log.d(TAG, String.format("Using cached file %s for %s", fileName, fileUrl));
                }
                else
                {
                    fileUrl = Uri.parse(fileUrl).toString();

                    Log.d(TAG, String.format("Downloading file %s to %s", fileUrl, fileName));

                    // onStart signals that a real download is about to begin.
                    if (callback != null) callback.onStart();

                    URL url = new URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        // The body is copied in 4096-byte chunks straight into the cache file,
                        // replacing any stale copy.
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
                        {
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = in.read(buffer)) > 0)
                            {
                                out.write(buffer, 0, count);
                            }
                        }
                        catch (IOException e)
                        {
                            // A file cut short would pass for a fresh cached copy later.
                            context.deleteFile(fileName);
                            throw e;
                        }
                    }
                    else
                    {
                        // On a non-200 status, the error body text becomes part of the error
                        // message. fileName stays set in this case.
                        InputStream err = connection.getErrorStream();
                        StringBuilder builder = new StringBuilder();
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = err.read(buffer)) > 0)
                        {
                            builder.append(new String(buffer, 0, count));
                        }
                        error = String.format(context.getString(net.melronex.appcore.R.string.connector_fileDownloadError), builder.toString());
                        Log.e(TAG, error);
                        err.close();
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, including the rethrown copy error, reports the URL and clears
                // fileName.
                error = String.format(context.getString(net.melronex.appcore.R.string.connector_fileDownloadError), fileUrl);
                Log.e(TAG, error, e);
                fileName = null;
            }
        }
        else
        {
            error = context.getString(net.melronex.appcore.R.string.connector_notInitialized);
            // Returns early so that onComplete is not called a second time below.
            callback.onComplete(error,null);
            return;
        }

        if (callback!=null) callback.onComplete(error,fileName);
    }

    /**
     * Goes through the same path as loadFile, so a cached copy newer than age is still reused.
     */
    public void reloadFile(Context context, String fileName, Date age, FileCallback callback)
    {
        loadFile(context, fileName, age, callback);
    }

    public static enum HttpMethod
    {
        GET,
        POST
    }

    /**
     * Reports the result of a file load or download.
     */
    public static interface FileCallback
    {
        /**
         * Called only when a download is about to start; with FileTask it runs on the background
         * thread.
         */
        void onStart();
        /**
         * On success, error is null and fileName names a file readable through
         * Context.openFileInput.
         */
        void onComplete(String error, String fileName);
    }

    public static interface JsonCallback
    {
        /**
         * RequestTask calls this from doRequest, which runs on the background thread, not the UI
         * thread.
         */
        void onResponse(String error, JSONObject json);
    }

	// Field definitions
	public static SimpleDateFormat dateFormat=
	    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Shared singleton; initialize reads and writes the fields of this instance.
     */
    protected static Connector instance;
	protected boolean initialized;
	/**
	 * Checked only before reading a cached GET response. Writing a GET response to the cache does
	 * not depend on it.
	 */
	protected boolean cacheEnabled;
	protected String baseUrl;
	protected String uuid;

    // Constants
    protected static final long DEFAULT_CACHE_AGE=5*60*60*1000;

	/**
	 * Makes dateFormat read and write times in UTC rather than in the device zone.
	 */
	static
	{
		Connector.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Runs one JSON request per execute call. Its callback is invoked from the background thread,
	 * and onResult later receives the parsed object on the UI thread.
	 */
	protected class RequestTask extends AsyncTask
	{
		public RequestTask(Context context, JsonCallback callback,
		                   HttpMethod method, HashMap<String,String> params)
		{
            this.callback=callback;
			this.context=context;
            this.method=method;
            this.params=params;
		}

        /**
         * Every path calls onResponse once. A reported error is guarded by the finished flag, so
         * the fallback branch at the end does not call it again.
         */
        protected JSONObject doRequest(final String... urls)
        {
            final boolean post=(method==HttpMethod.POST);
            String error = null;
            JSONObject json = null;

            if (urls.length != 1)
            {
                error = String.format(Locale.ENGLISH,
                    "Unexpected number of arguments: %d", urls.length);
            }
            else
            {
                try
                {
                    String url = urls[0];
                    StringBuilder msg = new StringBuilder("");
                    if (params != null)
                    {
                        for (Map.Entry<String, String> e : params.entrySet())
                        {
                            if (e.getValue() != null)
                            {
                                // Only values are URL-encoded. For example, {a: "x y"} gives
                                // "&a=x+y", and entries with null values are skipped.
                                msg.append("&").append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
                            }
                        }
                    }

                    //Cache retrieval
                    String key = null;
                    try
                    {
                        // The key covers the URL and the parameters, so GET requests with
                        // different parameters are cached separately.
                        key = Base64.encodeToString(
                            MessageDigest
                                .getInstance("SHA-1")
                                .digest((url + msg.toString()).getBytes("UTF-8")), Base64.DEFAULT).replace('/', '_')
                            .trim();
                    }
                    catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
                    {
                        key = null;
                    }

                    String cacheFile = (key != null ? "cache-" + key : null);

                    StringBuilder response = null;
                    if (!post && Connector.this.cacheEnabled && cacheFile != null)
                    {
                        File fileStream = context.getFileStreamPath(cacheFile);
                        Date now = new Date();
                        // Cached responses expire after one day, separate from DEFAULT_CACHE_AGE.
                        if (fileStream.exists() && (fileStream.lastModified() >= (now.getTime() - DateUtils.DAY_IN_MILLIS)))
                        {
                            // A response written within the last day is read back line by line. A
                            // read failure falls through to a network request.
                            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(cacheFile)));
                            response = new StringBuilder();
                            try
                            {
                                String input;
                                while ((input = in.readLine()) != null)
                                {
                                    response.append(input).append("\n");
                                }
                                in.close();
                            }
                            catch (IOException e)
                            {
                                response = null;
                            }
                        }
                    }

                    if (response == null)
                    {
                        // The URL already contains "?lang=", so appending msg, which starts with
                        // "&", keeps the GET query well formed.
                        URL requestUrl = new URL(url+ (post ? "" : msg.toString()));
                        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                        // Output is enabled only when there is a body to send.
                        connection.setDoOutput(post && msg.length()>0);
                        connection.setRequestMethod(method.toString());
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.8 (KHTML, like Gecko) Version/9.1.3 Safari/601.7.8");
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(15000);
                        Log.d(TAG, String.format("Sending %s request: %s",method,requestUrl));
                        connection.connect();
                        // The POST body also starts with "&", for example "&a=1&b=2".
                        if (post && msg.length() > 0)
                        {
                            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                            wr.writeBytes(msg.toString());
                            wr.flush();
                            wr.close();
                        }
                        // For error statuses, HttpURLConnection throws here, and the request ends
                        // in the IOException catch with connector_requestError.
                        InputStream is = connection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                        response = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null)
                        {
                            response.append(line).append("\n");
                        }
                        in.close();
                        // A response that is not 200 but still delivered a body is passed on as
                        // the error text.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        {
                            error = response.toString();
                        }
                        else if (!post && cacheFile != null)
                        {
                            // The body is written to the cache before it is parsed, so a body with
                            // success false is also served from the cache for the next day.
                            FileOutputStream fos = context.openFileOutput(cacheFile, Context.MODE_PRIVATE);
                            byte[] buffer = response.toString().getBytes("UTF-8");
                            fos.write(buffer);
                            fos.close();
                        }
                    }
                    if (error == null)
                    {
                        try
                        {
                            json = new JSONObject(response.toString());
                            // A reply is rejected only when it carries an "error" field. Without
                            // one, the object is kept, and the check on "success" below decides
                            // the outcome.
                            if (!json.has("success") || !json.getBoolean("success") || !json.has("result"))
                            {
                                if (json.has("error"))
                                {
                                    error = json.getString("error");
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            error = context.getString(net.melronex.appcore.R.string.connector_noJson);
                            Log.e(TAG, String.format("JSON exception for response: %s%n", response.toString()), e);
                        }
                    }
                }
                catch (IOException e)
                {
                    error = context.getString(net.melronex.appcore.R.string.connector_requestError);
                    Log.e(TAG,error,e);
                }
            }

            // Reports the error and clears json, so that only one callback follows.
            if (error != null)
            {
                // Something was wrong, return error
                finished=true;
                callback.onResponse(error,null);
                json=null;
            }

            if (json != null)
            {
                // We have a parsed result, return it
                try
                {
                    // A missing "success" field throws here, and the caller gets
                    // connector_requestError. When success is true but "result" is absent, the
                    // object is still passed on.
                    boolean success = json.getBoolean("success");
                    if (success)
                    {
                        callback.onResponse(null,json);
                    }
                    else
                    {
                        String err = json.getString("error");
                        error = err;
                        Log.w(TAG, err);
                        callback.onResponse(error,null);
                    }
                }
                catch (JSONException e)
                {
                    Log.w(TAG,"JSONException triggered",e);
                    callback.onResponse(context.getString(net.melronex.appcore.R.string.connector_requestError),null);
                }
            }
            else if (!finished)
            {
                // Something was wrong still, return error
                callback.onResponse(context.getString(net.melronex.appcore.R.string.connector_requestError),null);
            }

            // Returned to onPostExecute, which hands it to onResult; it is null on any error.
            return json;
        }

		/**
		 * Hook that subclasses can override; it runs on the UI thread after the callback has
		 * already fired.
		 */
		protected void onResult(JSONObject json) { }

		// AsyncTask Overrides
		@Override
		protected Object doInBackground(Object[] urls) { return doRequest((String[])urls); }

		@Override
		protected void onPostExecute(Object o) { onResult((JSONObject)o); }

        // Field Definitions
        private boolean finished=false;
		/**
		 * Receives the outcome from the background thread.
		 */
		private JsonCallback callback;
        private Context context;
        private HttpMethod method;
        private HashMap<String,String> params;
	}

	/**
	 * Runs downloadFile off the UI thread, then delivers the outcome to the callback on the UI
	 * thread through onPostExecute.
	 */
	protected class FileTask extends AsyncTask
	{
		FileTask(Context context, FileCallback callback, Date age)
		{
            this.context=context;
            this.callback=callback;
            this.date=age;
		}

		/**
		 * downloadFile is synchronous, so name and this.error are filled before they are read.
		 * onStart is forwarded from the background thread.
		 */
		protected String fetchFile(final String... urls)
		{
            String error = null, cachedFileName = null;

            if (urls.length != 1)
            {
                error = String.format(Locale.ENGLISH,
                    "Unexpected number of arguments: %d", urls.length);
            }
            else
            {
				// The inner callback gathers the outcome into name or error, and it is not passed
				// out directly.
				final String url = urls[0];
                final StringBuilder name = new StringBuilder();
				downloadFile(context, url, date, new FileCallback()
				{
					@Override
					public void onStart()
					{
						// Forwards the start signal only when a real download begins.
						if (callback != null) callback.onStart();
					}

					@Override
					public void onComplete(String error, String fileName)
					{
						if (error == null && fileName != null)
						{
							name.append(fileName);
						}
						else
						{
							// This also covers the case where downloadFile reports both an error
							// and a file name.
							FileTask.this.error = error;
						}
					}
				});
                cachedFileName = name.toString();
                error = this.error;
            }

			// An error always wins, and the file name is dropped.
			if (error != null)
            {
                this.error = error;
    			cachedFileName = null;
            }
			else { this.error = null; }

            return cachedFileName;
		}

		/**
		 * Runs on the UI thread. A null name means failure and passes on the error saved by
		 * fetchFile.
		 */
		protected void onFileLoaded(String fileName)
		{
			if (fileName != null && callback != null)
			{
				callback.onComplete(null,fileName);
			}
			else if (fileName == null && callback != null)
			{
				callback.onComplete(error,null);
			}
		}

		// AsyncTask Overrides
		@Override
		protected Object doInBackground(Object[] urls) { return fetchFile((String[])urls); }

		@Override
		protected void onPostExecute(Object o) { onFileLoaded((String)o); }

		// Field Definitions
        private FileCallback callback;
        private Context context;
        private Date date;
		/**
		 * Written in fetchFile on the background thread and read in onFileLoaded after the task
		 * has completed.
		 */
		private String error;
	}

}
