/*
 * The lookup runs as an AsyncTask. doInBackground derives the status page URL from the stream URL,
 * fetches it, strips HTML tags, splits the text on commas and fills a TrackInfo. On failure it
 * stores a code in errorCode and returns null. onPostExecute then runs on the main thread and
 * hands the result, or the failure and an empty info, to the listener. The url and errorCode
 * fields carry state from the background step to onPostExecute.
 */
package com.Tortera.hindiasongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page, protocol://host[:port]/7.html, of a live stream. Its text is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Receives a stream lookup's result. A failure is reported with the requested URL and a code:
     * -1 not a 7.html page, -2 I/O error, -3 HTTP status other than 200, -4 bad URL.
     */
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onFailure(String url, int code);
    }

    /**
     * The listener is called only from onPostExecute, so it always runs on the main thread.
     */
    private final Listener listener;
    private String url;
    /**
     * Stays 0 after a success; each failure path sets it before returning null.
     */
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is used; others are ignored.
        url = urls[0];
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(url);
            // The stream's path and query are replaced by /7.html on the same host and port.
            // getPort returns -1 when the URL names no port, and the URL constructor then uses the
            // protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // v1 servers send the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // getResponseCode sends the request, so a connection failure here throws IOException
            // and gives -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String line;

                // readLine drops line breaks, so lines are joined directly and a break inside the
                // text vanishes.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }

            // At most 7 fields, so the song title keeps its commas.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);

            // The tag-stripped text "12,1,30,100,10,128,Song, Part 2" yields seven fields, the
            // last "Song, Part 2"; text with fewer than six commas is taken as not a status page.
            if (fields.length < 7) {
                errorCode = -1;
                return null;
            }

            TrackInfo info = new TrackInfo();
            // A field that is not a plain integer, even after trimming, throws
            // NumberFormatException and gives -1.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = -1;
        } catch (MalformedURLException e) {
            errorCode = -4;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after one of the catches has set errorCode.
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onFailure(url, errorCode);
            // The empty info closes the progress dialog and shows the item's own title and description.
            listener.onTrackInfo(TrackInfo.empty());
        }
    }
}
