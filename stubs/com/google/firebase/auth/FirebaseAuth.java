// Stand-in for Firebase Auth (a sign-in service, not reached here): a user is signed in only by a
// test's or a run's own call to signIn; the ID token names that user, as the API stand-in reads it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signIn(String displayName) {
        currentUser = new FirebaseUser(displayName);
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) {
            return Tasks.forException(new IllegalStateException("No user is signed in"));
        }
        return Tasks.forResult(new GetTokenResult("id-token:" + currentUser.getDisplayName()));
    }
}
