// Stand-in for Google Play services' tasks (com.google.android.gms.tasks, served only as an .aar): the listener of a task's end.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
