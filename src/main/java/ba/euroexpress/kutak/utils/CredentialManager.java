package ba.euroexpress.kutak.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import ba.euroexpress.kutak.client.model.server.UserRole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the server's token and what it says about its user. The token is JWT-style:
 * base64url(header) "." base64url(payload) "." signature, the payload a JSON object with "sub"
 * (username), "role" (a UserRole name) and "permissions" (an array of permission ids such as
 * "EVENTS").
 */
public class CredentialManager {

    private static final String PREFERENCES = "credentials";
    private static final String PREFERENCE_TOKEN = "token";

    /**
     * One instance for the whole process, shared by every activity.
     */
    private static final CredentialManager instance = new CredentialManager();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Volatile because the HTTP interceptor reads it on network threads without the lock.
     */
    private volatile String token;
    private UserRole userRole;
    /**
     * Never null; replaced rather than cleared.
     */
    private List<String> userPermissions = new ArrayList<>();

    private Context context;
    private OkHttpClient httpClient;
    private Picasso picasso;

    public static CredentialManager getCredentialManager() {
        return instance;
    }

    /**
     * Keeps the token and reads the role and permissions from its payload.
     */
    public synchronized void login(String token) {
        // Kept even if the payload cannot be read, leaving a logged-in user with no role and no
        // permissions.
        this.token = token;
        this.userRole = null;
        // A new list, so a list handed out earlier by getUserPermissions is left unchanged.
        this.userPermissions = new ArrayList<>();

        try {
            // Part 1 is the payload; a token without a dot, or a null token, throws and is caught
            // below.
            String[] parts = token.split("\\.");
            // URL_SAFE reads '-' and '_'; NO_PADDING accepts a payload without trailing '='.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JsonNode claims = new ObjectMapper().readTree(payload);

            if (claims.hasNonNull("role")) {
                // An unknown role name throws here, and then no permissions are read either.
                userRole = UserRole.valueOf(claims.get("role").asText());
            }
            // A missing "permissions" key gives an empty node, so nothing is added.
            for (JsonNode permission : claims.path("permissions")) {
                userPermissions.add(permission.asText());
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("Token payload could not be read: {}", e.getMessage());
        }
    }

    public synchronized void logout() {
        this.token = null;
        this.userRole = null;
        this.userPermissions = new ArrayList<>();
    }

    /**
     * Not synchronized; it reads only the volatile token.
     */
    public boolean isLoggedIn() {
        return token != null;
    }

    /**
     * Null when logged out.
     */
    public synchronized UserRole getUserRole() {
        return userRole;
    }

    /**
     * Empty when logged out.
     */
    public synchronized List<String> getUserPermissions() {
        // The same list object stays in use until the next login or logout replaces it.
        return userPermissions;
    }

    /**
     * Saves the current token (none after a logout) so restore finds it after a restart.
     */
    public void backup(Context context) {
        // The application context is kept, so no activity is held after it ends.
        this.context = context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Storing null removes the key, so after a logout restore finds no token; apply writes in
        // the background.
        preferences.edit().putString(PREFERENCE_TOKEN, token).apply();
    }

    /**
     * Logs in again with the token that backup saved, if there is one.
     */
    public void restore(Context context) {
        this.context = context.getApplicationContext();
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PREFERENCE_TOKEN, null);
        if (saved != null) {
            // Runs on every activity creation through BaseActivity, parsing the token each time.
            login(saved);
        }
    }

    /**
     * Every request carries the language and, while logged in, the token; both are read when the
     * request is sent.
     */
    public synchronized OkHttpClient getHttpClient() {
        // Built once; the interceptor reads the token per request, so login and logout take effect
        // without a rebuild.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder requestBuilder = chain.request().newBuilder()
                                .header("Accept-Language", LocaleManager.getInstance().getLocale());
                        // Read once into a local, so the null check and the header see the same
                        // token.
                        String current = token;
                        if (current != null) {
                            requestBuilder.header("Authorization", "Bearer " + current);
                        }
                        return chain.proceed(requestBuilder.build());
                    })
                    .build();
        }
        return httpClient;
    }

    /**
     * Loads images through getHttpClient(); needs the context that restore or backup got.
     */
    public synchronized Picasso getPicasso() {
        if (picasso == null) {
            // context is set by restore or backup; BaseActivity calls restore in onCreate.
            picasso = new Picasso.Builder(context)
                    .downloader(new Downloader() {
                        @Override
                        public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
                            okhttp3.Response response = getHttpClient()
                                    .newCall(new Request.Builder().url(uri.toString()).build())
                                    .execute();
                            if (!response.isSuccessful()) {
                                // Closed before throwing, so the failed response releases its
                                // connection.
                                response.close();
                                throw new Downloader.ResponseException(response.code() + " " + response.message(),
                                        networkPolicy, response.code());
                            }
                            // Marked as not from cache; the length is -1 when the server sends
                            // none.
                            return new Downloader.Response(response.body().byteStream(), false,
                                    response.body().contentLength());
                        }

                        @Override
                        public void shutdown() {
                        }
                    })
                    .build();
        }
        return picasso;
    }
}
