package com.elnevia.sdk.android;

import android.content.Context;
import android.os.AsyncTask;

import com.elnevia.apiinstance.ApiInstance;

import java.io.IOException;

/**
 * Builds a W3wAndroidSDK on a background thread; each factory instance may run init() once.
 */
public class W3wAndroidSDKFactory {
    W3wLoadedListener listener;
    Context context;
    String apiKey;
    private boolean initCalled = false;

    /**
     * @param context Your application's or activity's context
     * @param apiKey key handed to the API instance
     * @param listener Callback method for when w3wsdk is ready, called in the UI thread.
     */
    public W3wAndroidSDKFactory(Context context, String apiKey, W3wLoadedListener listener) {
        this.apiKey = apiKey;
        this.listener = listener;
        this.context = context;
    }

    /**
     * init() must be called before the w3w SDK can be used.
     */
    public void init() {
        if (initCalled) {
           // A second call reports failure to the listener rather than throwing, and starts no new
           // task.
           listener.fail(new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one."));
           return;
        }
        initCalled = true;
        InitSdkTask task = new InitSdkTask();
        task.execute();
    }

    private class InitSdkTask extends AsyncTask<Void, Void, W3wAndroidSDK> {
        private Exception error;

        @Override
        protected W3wAndroidSDK doInBackground(Void... params) {
            try {
                long start = System.currentTimeMillis();
                // Loading the data can take long, so it runs off the UI thread; the elapsed time
                // is printed.
                ApiInstance api = new ApiInstance(apiKey, new FileSystemFromAssets(context));
                long elapsed = System.currentTimeMillis() - start;
                System.out.println("Loaded in " + elapsed + " ms");
                return new W3wAndroidSDK(api, context);
            } catch (IOException e) {
                // The failure is reported from onPostExecute, on the UI thread like loaded.
                error = e;
            } catch (ClassNotFoundException e) {
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(W3wAndroidSDK sdk) {
            // Null means loading failed, so fail is called instead of loaded.
            if (sdk != null) {
                listener.loaded(sdk);
            } else {
                listener.fail(error);
            }
        }
    }

}
