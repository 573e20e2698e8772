// Stand-in for FirebaseUI auth (a sign-in service, not reached here): its sign-in intent opens no
// provider; a test or a run signs the user in on the FirebaseAuth stand-in and answers RC_SIGN_IN.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public final class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class SignInIntentBuilder {
        /**
         * Providers are ignored here; FirebaseUI's builder keeps them and offers them on its
         * sign-in screen.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }

    public static final class IdpConfig {
        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
