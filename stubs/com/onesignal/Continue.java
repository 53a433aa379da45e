// Stand-in for OneSignal (com.onesignal, served only as an .aar): wraps a Java callback for its suspending calls.
package com.onesignal;

import java.util.function.Consumer;

public class Continue {
    /**
     * The SDK returns a Kotlin Continuation, not a Consumer.
     */
    public static <R> Consumer<ContinueResult<R>> with(Consumer<ContinueResult<R>> onFinished) {
        return onFinished;
    }
}
