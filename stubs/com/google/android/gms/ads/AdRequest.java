/*
 * Stand-in for the Google Mobile Ads request, which no registry here serves and which is not
 * rebuilt: its builder takes the calls the app makes and builds an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
