/*
 * Runs a single HTTPS GET on a background AsyncTask and parses the response body as JSON. The
 * parsed value, or the failure, is reported through WebServiceListener when the task finishes.
 */
package com.altelix.android.altelix.webview.web;

import android.os.AsyncTask;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class WebService
{
    /**
     * Only the static execute() entry point is meant to be used.
     */
    private WebService()
    {
        // never construct
    }

    public static void execute(String urlStr, WebServiceListener listener)
    {
        Debug.Log("WebService - execute(" + urlStr + ") - calling web service, delegating to background thread.");

        // send to background thread
        new WebServiceInstance(urlStr, listener).execute();
    }

    /**
     * AsyncTask runs doInBackground off the main thread and then runs onPostExecute on the main
     * thread, so the listener callbacks run on the main thread.
     */
    private static final class WebServiceInstance extends AsyncTask<String, Void, JSONValue>
    {
        private final WebServiceListener listener;
        private final String urlStr;

        public WebServiceInstance(String urlStr, WebServiceListener listener)
        {
            this.listener = listener;
            this.urlStr = urlStr;
        }

        @Override
        protected JSONValue doInBackground(String... cmd)
        {
            Debug.Log("WebService - execute(" + this.urlStr + ") - calling web service in background thread.");

            try
            {
                URL url = new URL(this.urlStr);
                // The cast needs an https URL; a plain http URL throws ClassCastException, which
                // is caught below, so the result is null and onError is called.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-length", "0");
                urlConnection.setUseCaches(false);
                urlConnection.setAllowUserInteraction(false);
                // Both timeouts are in milliseconds, so 100000 means 100 seconds each.
                urlConnection.setConnectTimeout(100000);
                urlConnection.setReadTimeout(100000);

                urlConnection.connect();

                int status = urlConnection.getResponseCode();

                Debug.Log("WebService - execute(" + this.urlStr + ") - connection opened - " + status);

                switch (status)
                {
                    // Only status 200 is accepted; any other code, including other 2xx codes,
                    // falls to default and yields null.
                    case 200:
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
                        {
                            String line;
                            while ((line = br.readLine()) != null)
                            {
                                // readLine strips line endings, so each line gets "\n" back and
                                // the body always ends with a newline; for example "a\r\nb"
                                // becomes "a\nb\n".
                                sb.append(line);
                                sb.append("\n");
                            }
                        }

                        Debug.LogError("WebService - execute(" + this.urlStr + ") - success, delegating callback to main thread.");
                        return JSON.getNewReader().parse(sb.toString());
                    default:
                        Debug.LogError("WebService - execute(" + this.urlStr + ") - Error - invalid response - " + status);
                        urlConnection.disconnect();
                        break;
                }
            }
            catch (Exception ex)
            {
                Debug.LogError("WebService - execute(" + this.urlStr + ") - Exception - " + ex.getMessage());
            }

            // Reached on any non-200 status or any exception, and signals failure to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(JSONValue result)
        {
            super.onPostExecute(result);

            // A null result covers every failure path, and also the case where the parser itself
            // returns null.
            if(result != null)
            {
                this.listener.onComplete(result);
                return;
            }

            this.listener.onError();
        }
    }


    public interface WebServiceListener
    {
        void onComplete(JSONValue value);
        void onError();
    }
}
