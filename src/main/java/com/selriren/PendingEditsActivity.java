/*
 * Fetches the signed-in user's record from the API and lists their contributions that are not
 * VALID. Control takes three hops: the token task completes, then an OkHttp call is enqueued and
 * answered on a background thread, then the result is posted to the main thread through
 * mainHandler, because only the main thread may touch views. Every failure on the way ends in
 * showContributions(null), so the screen shows the error, the empty message or the list.
 */
package com.selriren;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lists the signed-in user's contributions that are not valid yet, from POST /v1/users.
 */
public class PendingEditsActivity extends AppCompatActivity {

    /**
     * Bound to the main looper so that callbacks on OkHttp's threads can hand work to the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView message;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        message = findViewById(R.id.message);
        list = findViewById(R.id.list);
        // With no signed-in user no request is sent; the message shows the sign-in prompt and the
        // list stays empty.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            message.setText(R.string.sign_in_required);
            return;
        }
        message.setText(R.string.pending_contributions);
        FirebaseAuth.getInstance().getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                // getResult throws if the token task failed; that and any error while building the
                // request are caught below and shown as the fetch error.
                try {
                    UserRequest userRequest = new UserRequest();
                    userRequest.setIdToken(task.getResult().getToken());
                    // The body carries both the ID token and the device's messaging token.
                    userRequest.setFcmToken(FirebaseInstanceId.getInstance().getToken());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), MapsActivity.moshi.adapter(UserRequest.class).toJson(userRequest));
                    // An unset api_host leaves a URL with no scheme, which Request.Builder
                    // rejects; the catch below shows that as the error.
                    Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + "/v1/users").post(body).build();
                    // enqueue returns at once, and the callbacks run on an OkHttp worker thread,
                    // so they must not touch views directly.
                    MapsActivity.client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure passes null, which selects the error message.
                            showContributions(null);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Stays null unless parsing gets through, so any exception, including
                            // a body that doesn't parse or a null contributions list, ends as the
                            // error message.
                            List<String> items = null;
                            try {
                                UserResponse userResponse = MapsActivity.moshi.adapter(UserResponse.class).fromJson(response.body().string());
                                // Created only after parsing succeeds, so an empty list means the
                                // user has nothing pending, not a failure.
                                items = new ArrayList<>();
                                for (Contribution c : userResponse.getContributions()) {
                                    // Calling equals on the constant tolerates a null state, which
                                    // counts as pending here.
                                    if (!EntityState.VALID.equals(c.getState())) {
                                        // Formats the type's name and the coordinates into one
                                        // line; the argument order must match the
                                        // pending_contribution_item string.
                                        items.add(getString(R.string.pending_contribution_item, c.getType().getNameResource(getApplicationContext()), c.getLat(), c.getLng()));
                                    }
                                }
                            } catch (Exception e) {
                                items = null;
                            } finally {
                                // In finally, so the connection is released even when parsing
                                // throws.
                                response.close();
                            }
                            showContributions(items);
                        }
                    });
                } catch (Exception e) {
                    // Failures before the call is enqueued also end as the error message.
                    showContributions(null);
                }
            }
        });
    }

    /**
     * items null means the call failed.
     */
    private void showContributions(final List<String> items) {
        // Posted to the main thread because this is called from OkHttp's threads; items is final
        // so the Runnable can capture it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items == null) {
                    message.setText(R.string.fetch_edits_error);
                } else if (items.isEmpty()) {
                    message.setText(R.string.no_pending_contributions);
                } else {
                    // When the list is shown, the message keeps the text set in onCreate as its
                    // header.
                    list.setAdapter(new ArrayAdapter<>(PendingEditsActivity.this, android.R.layout.simple_list_item_1, items));
                }
            }
        });
    }
}
