package com.Valrotro.DJ.Aisyah.Super.Bass;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page of a live stream (the stream's URI followed by /7.html, whose
 * body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE) and hands the parsed status to the
 * listener. A failed fetch first hands the stream's URI and a code to
 * {@link FetchListener#onError}: {@link #ERROR_IO} when the server cannot be read,
 * {@link #ERROR_NOT_STATUS} when the page is not a status page, else the HTTP status; then
 * {@link ShoutcastInfo#empty()} to {@link FetchListener#onResult}, so the dialog still opens.
 */
final class MetadataLoader extends InfoTask<String, ShoutcastInfo> {
    /**
     * Both codes are negative, so they can never be mistaken for an HTTP status.
     */
    static final int ERROR_IO = -1;
    static final int ERROR_NOT_STATUS = -3;

    /** onError is called on the loader's thread, onResult on the main thread. */
    interface FetchListener {
        void onResult(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    private final FetchListener listener;

    MetadataLoader(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    uri.endsWith("/") ? uri + "7.html" : uri + "/7.html").openConnection();
            try {
                // This sends the request. A connection failure throws IOException here and is
                // reported as ERROR_IO.
                int httpStatus = connection.getResponseCode();
                if (httpStatus != HttpURLConnection.HTTP_OK) {
                    listener.onError(uri, httpStatus);
                    return ShoutcastInfo.empty();
                }
                StringBuilder page = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                // With a 1024-char buffer, read returns at least one char or -1, so the loop ends
                // only at the end of the stream.
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    page.append(buffer, 0, n);
                }
                ShoutcastInfo info = parse(page.toString());
                if (info != null) {
                    return info;
                }
                // Falls through to the last return, so onResult still gets the empty status.
                listener.onError(uri, ERROR_NOT_STATUS);
            } finally {
                // Disconnects on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(uri, ERROR_IO);
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }

    /** The status in the page's text, or null; the song title may hold commas. */
    private static ShoutcastInfo parse(String html) {
        // Strips the tags, then splits into at most 7 fields. "<body>1,1,5,100,1,128,A, B</body>"
        // gives the title "A, B".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // A count that is not a number means the page is not a status page.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
