/* Stand-in for Google Play services' task listener (com.google.android.gms.tasks.OnSuccessListener), for builds and tests without Play services. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
