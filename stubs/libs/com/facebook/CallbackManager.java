// Stand-in for the Facebook SDK's CallbackManager: the sign-in and share stand-ins answer their
// callbacks directly, so no activity result is theirs.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
