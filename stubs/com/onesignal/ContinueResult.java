// Stand-in for OneSignal (com.onesignal, served only as an .aar): the result a Continue callback receives.
package com.onesignal;

public class ContinueResult<R> {
    private final boolean success;
    private final R data;
    private final Throwable throwable;

    ContinueResult(boolean success, R data, Throwable throwable) {
        this.success = success;
        this.data = data;
        this.throwable = throwable;
    }

    public boolean isSuccess() { return success; }
    public R getData() { return data; }
    public Throwable getThrowable() { return throwable; }
}
