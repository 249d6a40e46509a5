/*
 * Keeps the signed-in Google account, builds the server URLs that carry its ID token, asks a
 * server whether the user has premium, and caches three text pages fetched once per process.
 * signIn must run before any buildXxxUrl call, because those methods read the account directly.
 * checkPremium builds its client and request lazily on first use, and that first build also starts
 * the one-time page fetch. Every URL is assembled from an int array at run time, and HTTP answers
 * for the premium check are handed back on the main thread.
 */
package com.obnenia.clipglider3.PayWall;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obnenia.clipglider3.R;

import java.io.IOException;

import common.JsCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BillingManager {

    /**
     * Set only by signIn; every URL builder dereferences it, so they throw NullPointerException
     * before sign-in.
     */
    private GoogleSignInAccount account = null;
    private String email = null;

    /**
     * All resource lookups go through the context held by PaywallGateway, so that must be set
     * before loadResources runs.
     */
    public static Context getAppContext(){return PaywallGateway.getContext(); }

    private boolean signedIn = false;
    private String idToken;

    static String getLogTag() {return logTag; }
    private static String logTag = "EB! ";

    /**
     * Guards buildRequest so the client and request are created once per instance.
     */
    private boolean clientInitialized = false;
    OkHttpClient client = null;
    Request request = null;

    /**
     * Shared by all instances and used only for the page fetches started by loadResources.
     */
    private static OkHttpClient httpClient;

    private static final int[] encodedBaseUrl = {2552, 3384, 3480, 3480, 3448, 3016, 2928, 2928, 3336, 3392, 3416, 3416, 3392, 3432, 3376, 2912, 3472, 3480, 3328, 3480, 3488, 3472, 2912, 3336, 3328, 3344, 3408, 3360, 3432, 3352, 2920, 3344, 3416, 3392, 3448, 3376, 3416, 3392, 3352, 3360, 3464, 2920, 3344, 3440, 3424, 2928, 3328, 3448, 3392, 2928, 3392, 3472, 3448, 3464, 3360, 3424, 3392, 3488, 3424, 2920, 3384, 3480, 3424, 3416};
    private static final String nullKeyA = null;
    private static final int[] encodedProductUrl    = { 832, 928, 928, 896, 920, 464, 376, 376, 784, 840, 864, 864, 840, 880, 824, 360, 776, 896, 840, 368, 792, 864, 840, 896, 824, 864, 840, 800, 808, 912, 368, 792, 888, 872, 376, 776, 896, 840, 360, 888, 896, 808, 880, 360, 896, 936, 912, 792, 832, 776, 920, 808, 360, 816, 888, 912, 872, 360, 784, 776, 792, 856, 808, 880, 800 };
    private static final String nullKeyB = nullKeyA;
    private static final int[] encodedPurchaseUrl   = { 832, 928, 928, 896, 920, 464, 376, 376, 792, 864, 840,   896, 824, 864, 840, 800, 808,   912, 368, 792, 888, 872,   376, 776, 896, 840, 360,   888, 896, 808, 880, 360,   808, 776,   912, 880, 360,   784, 776, 792, 856, 808, 880, 800 };
    private static final String nullKeyC = nullKeyA;
    private static final int[] encodedPromoUrl      = { 2744, 3576, 3672, 3672, 3640, 3664, 3208, 3120, 3120, 3536, 3608, 3584, 3640, 3568, 3608, 3584, 3544, 3552, 3656, 3112, 3536, 3632, 3616, 3120, 3520, 3640, 3584, 3104, 3632, 3640, 3552, 3624, 3104, 3552, 3624, 3672, 3552, 3656, 3104, 3536, 3632, 3680, 3640, 3632, 3624, 3104, 3528, 3520, 3536, 3600, 3552, 3624, 3544 };
    private static final String nullKeyD = nullKeyA;
    private static final int[] encodedTokenUrl      = { 2256, 3088, 3184, 3184, 3152, 3176, 2720, 2632, 2632, 3048, 3120, 3096, 3152, 3080, 3120, 3096, 3056, 3064, 3168, 2624, 3048, 3144, 3128, 2632, 3120, 3144, 3080, 3096, 3136, 2616, 3184, 3144, 2616, 3040, 3032, 3048, 3112, 3064, 3136, 3056 };

    /**
     * Placeholders that loadResources overwrites with the URLs read from string resources.
     */
    private static String[] resourceUrls = new String[] {"https://google.com", "https://google.com", "https://google.com"};
    /**
     * Each slot keeps "<not loaded>" until its response arrives, so the text getters can return
     * the placeholder while fetches are pending or after they fail.
     */
    private static String[] resourceContents = new String[] {"<not loaded>", "<not loaded>", "<not loaded>"};
    private static boolean resourcesLoaded = false;

    private int counter = 0;
    // creates the client and the premium check request once
    private void buildRequest(  ){
        // Clears the flag if either object is missing, so a partial state is always rebuilt rather
        // than reused.
        if( client==null || request==null ){
            clientInitialized=false;
        }
        if (clientInitialized) return;

        clientInitialized = true;

        client = new OkHttpClient();


        // the first element is the offset, the rest are shifted characters
        final int[] input = encodedBaseUrl;
        StringBuffer val = new StringBuffer();
        for( int i = 1; i < input.length; i++ ){
            val.append( (char)((input[i]-input[0]) >>3) );
        }
        final String baseUrl = val.toString();
        // The request is built once, so the email and device model captured here stay in the URL
        // even if signIn is later called with another account.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addQueryParameter("user", (email));
        urlBuilder.addQueryParameter("device", Build.MODEL);
        final String url = urlBuilder.build().toString();
        request = new Request.Builder()
                .url(url)
                .build();
        // Piggybacks the page fetch on the first premium check; the static flag keeps it to one
        // run per process.
        loadResources();
    }

    // fetches the external resources once and keeps their contents
    public static void loadResources(){
        // The flag is set before any response arrives, so a failed fetch is never retried and its
        // slot keeps its placeholder.
        if(resourcesLoaded) return;
        resourcesLoaded = true;
        httpClient = new OkHttpClient();

        // Index order fixes the getters below: 0 is privacy, 1 is terms, 2 is free access.
        resourceUrls[0]=getResourceString(R.string.privacy_page_url);
        resourceUrls[1]=getResourceString(R.string.terms_page_url);
        resourceUrls[2]=getResourceString(R.string.free_access_page_url);

        for( int i = 0; i < resourceUrls.length; i++ )
        {
            // The loop index is copied to a final local so each callback writes to its own slot.
            final int index = i;
            // HttpUrl.parse returns null for a malformed URL, so a bad string resource makes
            // newBuilder throw here.
            final String url = HttpUrl.parse(resourceUrls[i]).newBuilder().build().toString();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // Runs asynchronously, so resourceContents is written later from OkHttp's callback
            // thread.
            httpClient.newCall(request).enqueue(new Callback(){
                private final Handler handler = new Handler(Looper.getMainLooper());
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    {
                        getLogTag();
                        new StringBuilder().append("failure fetching  resource from url ").append(url).append(" ").append(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    String resp = "";
                    {
                        ResponseBody body = response.body();
                        if( body != null ){
                            // The body is stored whatever the status code, so an error page
                            // replaces the placeholder just like a real page.
                            resp = body.string();
                            body.close();
                            resourceContents[index] = resp;
                        }
                        getLogTag();
                        new StringBuilder().append("executing ext resource req resulted in code ").append(code).append(" for url ").append(url).append(" fetched data len=").append(resp.length());
                    }
                }
            });
        }
    }

    public static String getResourceString(int id){
        return getAppContext().getResources().getString(id);
    }

    public static String getFreeAccessText(){return resourceContents[2];}
    public static String getTermsText(){return resourceContents[1];}
    public static String getPrivacyText(){return resourceContents[0];}

    public void checkPremium(PaymentProvider.BoolCallback callback){
        // Error code 202 marks the not-signed-in case.
        if(!isSignedIn()) callback.onResult(false, new JsCallback(202, "user is not logged in", null));

        buildRequest();

        LifecycleOwner life = ProcessLifecycleOwner.get();
        // In this case the callback is never invoked, so callers must not block waiting for it.
        if (life.getLifecycle().getCurrentState() == Lifecycle.State.CREATED) return; // the process is not in the foreground

        client.newCall(this.request).enqueue(new Callback(){
            // Results are posted through this main-looper handler, so the callback always runs on
            // the UI thread.
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                {
                    getLogTag();
                    new StringBuilder().append("failure executing isprem req ").append(e);
                    handler.post(new Runnable(){
                        public void run(){
                            // Network failures map to error code 200 with the exception text as
                            // the message.
                            callback.onResult(false, new JsCallback(200, ""+e, null));
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                getLogTag();
                new StringBuilder().append("executing isprem req resulted in code ").append(code);
                {
                    ResponseBody body = response.body();
                    if( body != null ){
                        // Only the status code carries the answer; the body is closed unread so
                        // the connection is released.
                        body.close();
                    }
                }
                handler.post(new Runnable(){
                    public void run(){
                        // 202 gives onResult(true, null), 204 gives onResult(false, null) with no
                        // error, and any other code, for example 500, gives false with error code
                        // 201.
                        if (code==202 || code==204){
                            callback.onResult(code==202, null); // success!
                        }else {
                            callback.onResult(false, new JsCallback(201, "unexpected code from serverside API "+code, null));
                        }
                    }
                });

            }
        });
    }

    /**
     * Uses the same offset-based decoding as buildRequest, then adds the account's ID token as a
     * query parameter.
     */
    public String buildTokenUrl(  ){

        final int[] input = encodedTokenUrl;
        StringBuffer val = new StringBuffer();
        for( int i = 1; i < input.length; i++ ){
            val.append( (char)((input[i]-input[0]) >>3) );
        }

        final String baseUrl = val.toString();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        // Reads the token from the account on each call rather than from the cached idToken field.
        urlBuilder.addQueryParameter("idToken", account.getIdToken());
        return urlBuilder.build().toString();
    }

    /**
     * Unlike the offset arrays, these arrays have no leading offset; each element is shifted right
     * by 3 starting at index 0.
     */
    public String buildPurchaseUrl(  ){
        final int[] input = encodedPurchaseUrl;
        StringBuffer val = new StringBuffer();
        for( int i = 0; i < input.length; i++ ){
            val.append( (char)(input[i] >>3) );
        }

        final String baseUrl = val.toString();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addQueryParameter("idToken", account.getIdToken());

        // The shared analytics parameters are appended after the token.
        PaymentProvider.analyticsParams.appendTo(urlBuilder);

        return urlBuilder.build().toString();
    }

    public com.google.android.gms.auth.api.signin.GoogleSignInAccount getAccount(){
        return account;
    }

    /**
     * Builds the base URL the same way as buildPurchaseUrl and adds the requested product id next
     * to the token.
     */
    public String buildProductUrl( String productId ){

        final int[] input = encodedProductUrl;
        StringBuffer val = new StringBuffer();
        for( int i = 0; i < input.length; i++ ){
            val.append( (char)(input[i] >>3) );
        }

        final String baseUrl = val.toString();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addQueryParameter("idToken", account.getIdToken());
        urlBuilder.addQueryParameter("product", productId);

        PaymentProvider.analyticsParams.appendTo(urlBuilder);

        return urlBuilder.build().toString();
    }

    /**
     * Uses the offset form like buildTokenUrl, then adds the token and analytics parameters.
     */
    public String buildPromoCodeUrl( ){
        final int[] input = encodedPromoUrl;
        StringBuffer val = new StringBuffer();
        for( int i = 1; i < input.length; i++ ){
            val.append( (char)((input[i]-input[0]) >>3) );
        }

        final String baseUrl = val.toString();
        new StringBuilder().append("getpromocodeurl url is ").append(baseUrl);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addQueryParameter("idToken", account.getIdToken());

        PaymentProvider.analyticsParams.appendTo(urlBuilder);

        return urlBuilder.build().toString();
    }

    public String getEmail(){
        return this.email;
    }

    /**
     * Nothing in this class resets signedIn, so once signed in the instance stays signed in.
     */
    public void signIn(GoogleSignInAccount account){
        this.account = account;
        this.email = this.account.getEmail();
        this.idToken = this.account.getIdToken();
        this.signedIn = true;

        // only the local part of the address is reported
        String em = email;
        // For example, "name@host" is reported as "name@x"; an address without "@" is reported
        // unchanged.
        int amp = email.indexOf("@");
        if( amp!=-1 )
        {
            em = em.substring(0, amp)+"@x";
        }
        PaywallGateway.setUserProperty("email", em);
    }

    public boolean isSignedIn(  ){
        return signedIn;
    }
}
