/*
 * Sends one HTTP POST on a background thread that the constructor starts, and keeps the outcome
 * for callers to poll. The thread stores responseCode, responseHeaders and bytes in that order. If
 * any step throws, it stores error instead. It writes isDone last. Because isDone is volatile and
 * written after the other fields, a caller that reads isDone() as true also sees every value the
 * thread stored; before that, the getters may return 0 or null.
 */
package blake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WWW {
    /**
     * Separator for both the request header string and responseHeaders. Names and values
     * alternate, so "A", SPLIT, "1", SPLIT, "B", SPLIT, "2" means A=1 and B=2.
     */
    public static final String SPLIT = "\u2469";
    /**
     * Volatile, so the write at the end of run() also publishes the fields written before it to
     * the polling thread.
     */
    private volatile boolean isDone;
    private byte[] bytes;
    private String error;
    private int responseCode;//http response code
    private String responseHeaders;//http response headers(name/value pairs joined with SPLIT)

    public WWW(
            final String uri
            ,final byte[] postDataBytes
            , final String header
    ) {
        new Thread() {
            public void run() {
                // The do/while(false) runs the body exactly once, and isDone is set after it
                // whether the try finished or the catch ran.
                do {
                    HttpURLConnection con = null;
                    OutputStream os = null;
                    InputStream is = null;
                    ByteArrayOutputStream baos = null;
                    byte[] data = null;
                    try {

                        URL url = new URL(uri);

                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        con.setUseCaches(false);
                        con.setDoOutput(true);
                        con.setDoInput(true);

                        if (header != null) {
                            String[] namesAndValues = header.split(WWW.SPLIT);

                            // With an odd number of pieces, such as three, no header is added at
                            // all, so a name is never paired with the wrong value.
                            if (namesAndValues.length % 2 == 0) {
                                for (int i = 0; i < namesAndValues.length; i += 2) {
                                    con.addRequestProperty(namesAndValues[i], namesAndValues[i + 1]);
                                }
                            }
                        }

                        os = con.getOutputStream();
                        os.write(postDataBytes);
                        os.close();
                        os = null;

                        // The code and headers are stored before the body is read, so they stay
                        // available even when getInputStream throws. HttpURLConnection throws
                        // there for error statuses such as 404, and error is then set as well.
                        WWW.this.responseCode=con.getResponseCode();
                        Set<Map.Entry<String, List<String>>> fields=con.getHeaderFields().entrySet();
                        StringBuilder responseHeader = new StringBuilder();
                        for(Map.Entry<String, List<String>> entry: fields) {
                            if(entry.getKey()==null){//the status line
                                continue;
                            }
                            if(responseHeader.length()>0){
                                responseHeader.append(WWW.SPLIT);
                            }
                            responseHeader.append(entry.getKey());
                            responseHeader.append(WWW.SPLIT);
                            // getHeaderField(key) returns only the last value of a repeated
                            // header, so each name appears once with a single value.
                            responseHeader.append(con.getHeaderField(entry.getKey()));
                        }
                        WWW.this.responseHeaders = responseHeader.toString();

                        is = con.getInputStream();
                        baos = new ByteArrayOutputStream();
                        // Reads in 1 MiB chunks until read returns -1, so the whole body is held
                        // in memory before bytes is set.
                        data = new byte[1024 * 1024];
                        while (true) {
                            int len = is.read(data);
                            if (len == -1) {
                                break;
                            } else {
                                baos.write(data, 0, len);
                            }
                        }
                        WWW.this.bytes = baos.toByteArray();

                        baos.close();
                        baos = null;

                        is.close();
                        is = null;

                        con.disconnect();

                    } catch (Exception e) {
                        e.printStackTrace();
                        WWW.this.error = e.toString();
                        // A stream is closed here only if it was opened and not already closed and
                        // nulled on the try path. Close failures are ignored so that the
                        // connection is still disconnected.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception e2) {
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e2) {
                            }
                        }
                        if (baos != null) {
                            try {
                                baos.close();
                            } catch (Exception e2) {
                            }
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                } while (false);
                WWW.this.isDone = true;
            }

        }.start();
    }

    public int getResponseCode(){
        return this.responseCode;
    }

    public String getResponseHeaders(){
        return this.responseHeaders;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public String getError() {
        return this.error;
    }

    public boolean isDone() {
        return this.isDone;
    }

}
