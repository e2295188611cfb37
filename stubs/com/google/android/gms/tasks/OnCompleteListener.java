// Stand-in for Play services Tasks (not served here): called when a task finishes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
