/*
 * Fetches an ad by id, or the app's config file, over HTTP and reports the result to the shared
 * static AdCallback. fetchAd and fetchConfigJson enqueue their calls on OkHttp worker threads,
 * while fetchAdSync blocks its caller. Each fetch builds a new client into the static httpClient
 * field. The tag passed to handleResponse is the caller's type for ads and "BDD_JSON" for the
 * config, so one callback can tell the replies apart.
 */
package app.ads.config;

import android.app.Activity;
import android.content.Intent;

import com.news.quwen.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every fetch reports, when the call completes, to the callback set when it was started, though
 * another caller may set its own meanwhile. setCallback must run first, or onFailure throws on the
 * worker thread.
 */
public class AdLoader {
    /**
     * Overwritten by every fetch, so it only ever holds the most recently built client.
     */
    public static OkHttpClient httpClient;
    /**
     * A single callback shared by all fetch methods and every caller.
     */
    public static AdCallback callback;


    public static AdCallback getCallback() {
        return callback;
    }

    /**
     * 广告加载拉取
     */
    public static void fetchAd(Activity activity, String id, String type){
        httpClient = new OkHttpClient();
        final AdCallback target = getCallback();
        Request.Builder builder = new Request.Builder();
        // addQueryParameter percent-encodes each value, so an id containing spaces or '&' still
        // arrives as one parameter.
        HttpUrl.Builder build = HttpUrl.parse("http://ad.provider.example/index.php").newBuilder();
        build.addQueryParameter("s", "ad")
                .addQueryParameter("c", "home")
                .addQueryParameter("m", "getAd")
                .addQueryParameter("id", id);
        builder.url(build.build());
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                target.handleFailure(e);
                System.out.println(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try{
                    // Only status 200 reaches the callback. Any other status, such as 404 or 204,
                    // opens MainActivity and finishes the calling activity instead.
                    if(response.code() == 200){
                        // The response is passed on unread and unclosed, so the handler owns its
                        // body.
                        target.handleResponse(response, type);
                    }else{
                        Intent intent =new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }catch (Exception e){
                    // Exceptions from the handler or from the activity switch are printed here and
                    // dropped, so the caller is never told about them.
                    e.printStackTrace();
                }
            }
        });
    }

    public static void setCallback(AdCallback callback) {
        AdLoader.callback = callback;
    }

    public static void fetchConfigJson() {
        httpClient = new OkHttpClient();
        final AdCallback target = getCallback();
        Request.Builder builder = new Request.Builder();
        builder.url("https://bucket.storage.example/app/config.json");
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                target.handleFailure(e);
                System.out.println(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any other status is a failure without an exception, as in fetchAdSync.
                if(response.code() == 200){
                    target.handleResponse(response, "BDD_JSON");
                }else{
                    // The exception passed here is null, so handlers must accept a null argument.
                    target.handleFailure(null);
                }
            }
        });
    }

    /**
     * A blocking variant of fetchAd: execute waits on the calling thread, so on Android this must
     * run off the main thread.
     */
    public static void fetchAdSync(Activity activity, String id, String type){
      try {
          httpClient = new OkHttpClient();
          Request request = new Request.Builder()
                  .url("http://ad.provider.example/index.php?s=ad&c=home&m=getAd&id="+ id)
                  .get()
                  .build();
          Response response=  httpClient.newCall(request).execute();
          // isSuccessful accepts any 2xx status, but only 200 is passed to the callback below. A
          // 204, for example, still leads to MainActivity.
          if (response.isSuccessful()) {
              try{
                      if(response.code() == 200){
                          // The callback field is read only when the response arrives, not
                          // captured when the call starts as in the async methods.
                          AdLoader.callback.handleResponse(response, type);
                      }else{
                          Intent intent =new Intent(activity, MainActivity.class);
                          activity.startActivity(intent);
                          activity.finish();
                      }
                  }catch (Exception e){
                      e.printStackTrace();
                  }
          }else{
              // Statuses outside 2xx report a failure with a null exception and do not switch
              // activity, unlike fetchAd.
              AdLoader.callback.handleFailure(null);
          }
      }catch (Exception e){
          // Network errors thrown by execute end up here: they are printed and the callback is not
          // called.
          e.printStackTrace();
      }
    }
}
