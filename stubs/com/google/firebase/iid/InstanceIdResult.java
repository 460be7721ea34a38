/* Stand-in for Firebase's instance id result (com.google.firebase.iid.InstanceIdResult), for builds and tests without Firebase. */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
