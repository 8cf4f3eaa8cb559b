/*
 * Stand-in for the Intercom chat SDK (see Intercom): the user that the app registers.
 */
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId;
    private String email;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }
}
