// Stand-in for Google UMP (com.google.android.ump, served only as an .aar): the parameters of a consent information update.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) { return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
