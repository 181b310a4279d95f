// Stand-in for Play services' OnCompleteListener (used by the Google Pay stand-in).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
