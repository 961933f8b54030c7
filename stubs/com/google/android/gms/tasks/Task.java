// Stand-in for com.google.android.gms.tasks.Task of Google Play services: Google's libraries cannot
// run here. Only the members the app calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract TResult getResult();

    public abstract boolean isSuccessful();
}
