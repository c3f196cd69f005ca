package com.Tortera.hindiasongs;

public final class DialogCallback {

    private DialogCallback() {
    }

    /**
     * Receives a stream lookup's result. A failure is reported with the requested URL and a code:
     * -1 not a 7.html page, -2 I/O error, -3 HTTP status other than 200, -4 bad URL.
     */
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onFailure(String url, int code);
    }
}
