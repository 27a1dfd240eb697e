/*
 * Wraps one shared Retrofit service with callback-style helpers for GET, PUT, DELETE, POST, login
 * and multipart upload calls against a single base URL. Each helper builds or reuses the cached
 * Services proxy, enqueues the call and reports back through a listener. HTTP errors and network
 * failures are turned into a BasicResponse or LoginInfo whose status is "error" with a localized
 * message. An OkHttp interceptor stamps every request with the saved locale and the bearer header
 * cached in MyApplication, and most response handlers inspect headers to post a logout event or
 * reset a stored chat password. refreshToken reuses the login path to swap in new tokens once the
 * stored ones are old enough.
 */
package com.bravenex.bravenex.api;

import android.support.annotation.NonNull;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.events.UserLogoutEvent;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.LoginInfo;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class APIService {
    /**
     * Status value written into locally built error responses by getErrorResponse.
     */
    public static final String ERROR_RESPONSE = "error";
    public static final String SUCCESS_RESPONSE = "success";

    private static APIService apiService;
    /**
     * Built lazily by createService and reused for the life of the singleton.
     */
    private Services services;

    private APIService() {
    }

    /**
     * The first call builds the client and proxy; every later call returns the cached proxy,
     * whatever serviceClass or timeOut it is given.
     */
    public Services createService(Class<Services> serviceClass, int timeOut) {

        if (services != null)
            return services;

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                // Runs on every request, so language and header changes take effect on the next
                // call without rebuilding the client.
                Request request = chain.request();

                // "fa" matches the default used by setLanguageFromPref, so server and UI fall back
                // to the same language.
                String locale = MyApplication.getFromPreferences("locale");
                if (locale == null)
                    locale = "fa";

                // Example: with saved locale "en", a request to api/posts goes out as
                // api/posts?lang=en; existing query parameters are kept.
                HttpUrl newUrl = request.url().newBuilder()
                        .addQueryParameter("lang", locale)
                        .build();

                // header() replaces any value already set; before login getApiKey() returns "", so
                // the Authorization header is sent empty.
                request = request.newBuilder()
                        .url(newUrl)
                        .header("X-Requested-With", "XMLHttpRequest")
                        .header("platform", "android")
                        .header("Authorization", MyApplication.getApiKey())
                        .header("API-Version", "2.2")
                        .build();
                return chain.proceed(request);
            }

        });

        // The read timeout comes from the caller, while the connect timeout is fixed at 20
        // seconds.
        OkHttpClient client = clientBuilder.readTimeout(timeOut, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
        // Gson maps JSON bodies onto BasicResponse and LoginInfo.
        services = new Retrofit.Builder().client(client)
                .baseUrl("https://app.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceClass);
        return services;
    }

    /**
     * Ordinary requests use a 20-second read timeout.
     */
    public Services createService(Class<Services> serviceClass) {
        return createService(serviceClass, 20);
    }

    public void refreshToken() {
        // Returns silently when there is no header, no saved time or no refresh token.
        if (MyApplication.getApiKey().equals("") || MyApplication.getFromPreferences("time") == null || MyApplication.getFromPreferences("refresh_token") == null)
            return;

        // The pattern matches Date.toString(), which writes English day and month names, hence
        // Locale.US; text that does not parse ends the method.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        Date oldDate;
        try {
            oldDate = sdf.parse(MyApplication.getFromPreferences("time"));
        } catch (ParseException e) {
            return;
        }
        Date currentDate = new Date();

        // Refresh only once the stored token is at least 270 days old
        long diff = currentDate.getTime() - oldDate.getTime();
        // Counts whole days: a time stored 280 days and 5 hours ago gives 280 and passes the
        // check, while 269 days returns early.
        float dateCount = TimeUnit.MILLISECONDS.toDays(diff);
        if (dateCount < 270)
            return;

        HashMap<String, String> fields = new HashMap<>();
        fields.put("refresh_token", MyApplication.getFromPreferences("refresh_token"));
        // Empty query map; the refresh token travels as a form field.
        loginRequest("https://app.example/api/token/refresh", new HashMap<String, String>(), fields, new LoginRequestListener() {
            @Override
            public void onResponse(final LoginInfo loginInfo) {
                // Only a non-error status carrying both tokens updates storage; writing a new time
                // restarts the 270-day count.
                if (loginInfo.getStatus() != null && !loginInfo.getStatus().equalsIgnoreCase("error"))
                    if (loginInfo.getToken() != null && loginInfo.getRefreshToken() != null) {
                        MyApplication.putTokenToPreferences(loginInfo.getToken());
                        MyApplication.putToPreferences("refresh_token", loginInfo.getRefreshToken());
                        MyApplication.putToPreferences("time", new Date().toString());
                    }
            }
        });
    }

    /**
     * Called from every response handler except the one in loginRequest.
     */
    private void parseHeaders(Headers headers) {
        String userActivation = headers.get("User-Is-Active");
        // Example: a value of "0" posts a logout event, while "1" or an absent header does
        // nothing.
        if (userActivation != null && !userActivation.contains("1"))
            EventBus.getDefault().post(new UserLogoutEvent(true));


        String chatKey = headers.get("Custom-C-Ver");
        if (chatKey != null) {
            String oldKey = MyApplication.getFromPreferences("chatKeyVersion");
            // A new key version removes the stored chat password, since putString with null
            // deletes the key, and records the version so the reset happens once per change.
            if (oldKey == null || !chatKey.equalsIgnoreCase(oldKey)) {
                MyApplication.putToPreferences("chatKeyVersion", chatKey);
                MyApplication.putToPreferences("chatPassword", null);
            }
        }

    }

    /**
     * Lazy singleton: the first call creates the instance and later calls return it.
     */
    public static APIService getInstance() {
        if (apiService == null)
            apiService = new APIService();
        return apiService;
    }


    public interface Services {

        @GET
        Call<BasicResponse> simpleGetRequest(@Url String url, @QueryMap HashMap<String, String> parameters);

        @FormUrlEncoded
        @PUT
        Call<BasicResponse> simplePutRequest(@Url String url, @QueryMap HashMap<String, String> parameters, @FieldMap HashMap<String, String> fields);

        @DELETE
        Call<BasicResponse> simpleDeleteRequest(@Url String url, @QueryMap HashMap<String, String> parameters);

        @FormUrlEncoded
        @POST
        Call<BasicResponse> simplePostRequest(@Url String url, @QueryMap HashMap<String, String> parameters, @FieldMap HashMap<String, String> fields);

        @FormUrlEncoded
        @POST
        Call<LoginInfo> loginRequest(@Url String url, @QueryMap HashMap<String, String> parameters, @FieldMap HashMap<String, String> fields);

        @Multipart
        @POST
        Call <BasicResponse> simpleUploadRequest(
                @Url String url,
                @PartMap HashMap<String, RequestBody> params,
                @Part List<MultipartBody.Part> file);

        @Streaming
        @GET
        Call<ResponseBody> download(@Url String fileUrl);

        /**
         * The path is relative to the base URL, the same one createUrl builds; HEAD fetches only
         * the headers.
         */
        @HEAD("posts/{userID}/{filename}")
        Call<Void> getMusicFileHeaders(@Path("userID") String userID, @Path("filename") String filename);

    }

    /**
     * An error of -1 means a network failure and picks the connection message; any other value,
     * such as HTTP 404 or 500, picks the server message.
     */
    private BasicResponse getErrorResponse(int error) {
        String connectionErrorMessage;
        String serverErrorMessage;

        String locale = MyApplication.getFromPreferences("locale");
        if (locale == null)
            locale = "fa";

        // These defaults apply to "fa" and to any locale other than "ru" and "en".
        connectionErrorMessage = "اشکال در اتصال به اینترنت";
        serverErrorMessage = "خطایی رخ داده لطفا بعدا امتحان کنید";
        if (locale.equals("ru")) {
            connectionErrorMessage = "Ошибка подключения к интернету";
            serverErrorMessage = "Ошибка при выполнении операции";
        } else if (locale.equals("en")) {
            connectionErrorMessage = "Please check your internet connection";
            serverErrorMessage = "In issue; please try again";
        }

        BasicResponse basicResponse = new BasicResponse();
        basicResponse.setStatus(ERROR_RESPONSE);
        if (error == -1)
            basicResponse.setMessage(connectionErrorMessage);
        else
            basicResponse.setMessage(serverErrorMessage);
        return basicResponse;
    }

    /**
     * Returns the enqueued call so callers can cancel it; the listener receives either the parsed
     * body or a synthesized error response.
     */
    public Call<BasicResponse> simpleGetRequest(String url, HashMap<String, String> queryParameters, final BasicResponseListener basicResponseListener) {

        Services services = createService(Services.class);
        Call<BasicResponse> call = services.simpleGetRequest(url, queryParameters);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call,
                                   @NonNull retrofit2.Response<BasicResponse> response) {

                parseHeaders(response.headers());
                // isSuccessful covers codes 200–299; other codes go through getErrorResponse with
                // that code.
                if (response.isSuccessful())
                    basicResponseListener.onResponse(response.body());
                else
                    basicResponseListener.onResponse(getErrorResponse(response.code()));
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                // Network failures and body conversion errors land here and are reported as
                // connection problems.
                basicResponseListener.onResponse(getErrorResponse(-1));
            }
        });
        return call;
    }

    public Call<BasicResponse> simplePutRequest(String url,
                                        HashMap<String, String> queryParameters,
                                        HashMap<String, String> params,
                                        final BasicResponseListener basicResponseListener) {

        Services services = createService(Services.class);
        Call<BasicResponse> call = services.simplePutRequest(url, queryParameters, params);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call,
                                   @NonNull retrofit2.Response<BasicResponse> response) {
                parseHeaders(response.headers());
                if (response.isSuccessful())
                    basicResponseListener.onResponse(response.body());
                else
                    basicResponseListener.onResponse(getErrorResponse(response.code()));
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                basicResponseListener.onResponse(getErrorResponse(-1));
            }
        });

        return call;
    }

    /**
     * Unlike the other helpers it returns nothing, so callers cannot cancel the delete.
     */
    public void simpleDeleteRequest(String url, HashMap<String, String> queryParameters, final BasicResponseListener basicResponseListener) {

        Services services = createService(Services.class);
        Call<BasicResponse> call = services.simpleDeleteRequest(url, queryParameters);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call,
                                   @NonNull retrofit2.Response<BasicResponse> response) {
                parseHeaders(response.headers());
                if (response.isSuccessful())
                    basicResponseListener.onResponse(response.body());
                else
                    basicResponseListener.onResponse(getErrorResponse(response.code()));
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                basicResponseListener.onResponse(getErrorResponse(-1));
            }
        });

    }

    /**
     * Same flow as simpleGetRequest, with params sent as form fields.
     */
    public Call simplePostRequest(String url,
                                    HashMap<String, String> queryParameters,
                                    HashMap<String, String> params,
                                    final BasicResponseListener basicResponseListener) {

        Services services = createService(Services.class);
        Call<BasicResponse> call = services.simplePostRequest(url, queryParameters, params);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call,
                                   @NonNull retrofit2.Response<BasicResponse> response) {
                parseHeaders(response.headers());
                if (response.isSuccessful())
                    basicResponseListener.onResponse(response.body());
                else
                    basicResponseListener.onResponse(getErrorResponse(response.code()));
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                basicResponseListener.onResponse(getErrorResponse(-1));
            }
        });

        return call;
    }

    /**
     * Every outcome reaches the listener as a LoginInfo, so callers check its status instead of
     * handling a separate error path.
     */
    public void loginRequest(String url,
                             HashMap<String, String> queryParameters,
                             HashMap<String, String> params,
                             final LoginRequestListener loginRequestListener) {

        Services services = createService(Services.class);

        Call<LoginInfo> call = services.loginRequest(url, queryParameters, params);

        call.enqueue(new Callback<LoginInfo>() {
            @Override
            public void onResponse(@NonNull Call<LoginInfo> call,
                                   @NonNull retrofit2.Response<LoginInfo> response) {
                if (response.isSuccessful())
                    loginRequestListener.onResponse(response.body());
                else {
                    // Starts from the connection message, then replaces it with the raw error body
                    // text when the server sent one.
                    BasicResponse basicResponse = getErrorResponse(-1);
                    if (response.errorBody() != null)
                        basicResponse.setMessage(Utils.convertByteStreamToString(response.errorBody().byteStream()));
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setStatus(basicResponse.getStatus());
                    loginInfo.setMessage(basicResponse.getMessage());
                    loginRequestListener.onResponse(loginInfo);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginInfo> call, @NonNull Throwable t) {
                BasicResponse basicResponse = getErrorResponse(-1);
                // The failure is wrapped in a LoginInfo carrying status "error" so the listener
                // always gets one result type.
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setStatus(basicResponse.getStatus());
                loginInfo.setMessage(basicResponse.getMessage());
                loginRequestListener.onResponse(loginInfo);
            }
        });
    }

    public Call simpleUploadRequest(String url,
                                    HashMap<String, RequestBody> params,
                                    List<MultipartBody.Part> file,
                                    final BasicResponseListener basicResponseListener) {

        // Uploads default to a 200-second read timeout.
        return simpleUploadRequest(url, params, file, 200, basicResponseListener);
    }

    public Call simpleUploadRequest(String url,
                                    HashMap<String, RequestBody> params,
                                    List<MultipartBody.Part> file,
                                    int timeout,
                                    final BasicResponseListener basicResponseListener) {

        Services services = createService(Services.class, timeout);
        Call<BasicResponse> call = services.simpleUploadRequest(url, params, file);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call,
                                   @NonNull retrofit2.Response<BasicResponse> response) {
                parseHeaders(response.headers());
                if (response.isSuccessful())
                    basicResponseListener.onResponse(response.body());
                else
                    basicResponseListener.onResponse(getErrorResponse(response.code()));
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                basicResponseListener.onResponse(getErrorResponse(-1));
            }
        });

        return call;
    }


    /**
     * Example: createUrl("a.mp3", 7) yields posts/7/a.mp3 under the base URL, the same path
     * getMusicFileHeaders requests.
     */
    public String createUrl(String filename, int id) {
        return "https://app.example/posts/" + id + "/" + filename;
    }


    /**
     * Receives either the server's body or an error response built by getErrorResponse.
     */
    public interface BasicResponseListener {
        void onResponse(BasicResponse basicResponse);
    }

    public interface DataLoaderListener {
        void loadData(int page);
    }

    /**
     * Called by loginRequest with a LoginInfo, either parsed from the server or wrapping an error
     * status and message.
     */
    public interface LoginRequestListener {
        void onResponse(LoginInfo loginInfo);
    }

    public interface DataLoadingStateGetter {
        DataLoadingState getLoadingState();
    }
}
