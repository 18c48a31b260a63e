/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string. send
 * builds a fresh instance for each call. execute configures the connection, adds headers, writes a
 * body for every method except GET, then reads the body only for 200, 201 or 202 replies. For any
 * other status code it returns null. The connection field is the only state shared with cancel,
 * which another thread can call to disconnect. Method names are compared upper-cased, so "post"
 * and "POST" behave alike.
 */
package com.zenlavik.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Separator between multipart parts: each part starts with "--" plus this value, and the body
     * ends with "--" plus this value plus "--".
     */
    private static final String BOUNDARY = "--------------et567z";
    /**
     * Set by execute and read by cancel; it refers to the connection most recently opened by this
     * instance.
     */
    private HttpURLConnection connection;

    /**
     * Uses a throwaway instance, so the caller gets no handle with which to cancel the request.
     */
    public static String send(URL url, String httpMethod, HashMap<String, String> headerFields, HashMap<String, Object> parameters, int timeout) throws IOException {
        return new HttpRequest().execute(url, httpMethod, headerFields, parameters, timeout);
    }

    /**
     * timeout is in milliseconds and applies both to connecting and to each read, where 0 means no
     * limit as HttpURLConnection defines. A null url or method throws IllegalArgumentException. An
     * IOException while writing or reading the body is rethrown after the stream is closed and the
     * connection dropped.
     */
    public String execute(URL url, String httpMethod, HashMap<String, String> headerFields, HashMap<String, Object> parameters, int timeout) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }

        if (httpMethod == null) {
            throw new IllegalArgumentException("httpMethod is null");
        }

        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(httpMethod);
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        if (headerFields != null) {
            for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (!httpMethod.toUpperCase().equals("GET")) {
            connection.setDoOutput(true);
            String contentType;
            // Methods other than PUT and DELETE, such as POST, use multipart and can carry files.
            // PUT and DELETE send URL-encoded pairs, e.g. {a=1, b=x y} becomes "a=1&b=x+y", in map
            // iteration order.
            boolean hasFile = !httpMethod.toUpperCase().equals("PUT") && !httpMethod.toUpperCase().equals("DELETE");
            if (hasFile) {
                contentType = "Multipart/form-data;boundary=" + BOUNDARY;
            } else {
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }
            connection.setRequestProperty("Content-Type", contentType);

            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                if (parameters != null) {
                    for (Map.Entry<String, Object> pair : parameters.entrySet()) {
                        String name = pair.getKey();
                        Object value = pair.getValue();

                        // File values are written only in multipart mode and are left out under
                        // PUT or DELETE. Null values are left out in both modes.
                        if (value != null && value instanceof File) {
                            if (hasFile) {
                                File file = (File) value;
                                // The whole file is loaded into memory before its part is written.
                                byte[] bytes = readFileBytes(file);

                                String sb = "--" +
                                        BOUNDARY +
                                        "\r\n" +
                                        "Content-Disposition: form-data; name=\"" +
                                        name +
                                        "\"; filename=\"" +
                                        file.getName() +
                                        "\"\r\n";
                                // Header text is encoded with the platform default charset, since
                                // getBytes is called without one.
                                dataOutputStream.write((sb + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
                                dataOutputStream.write(bytes, 0, bytes.length);
                                dataOutputStream.write("\r\n".getBytes());
                            }
                        } else if (value != null) {
                            if (hasFile) {
                                String sb = "--" +
                                        BOUNDARY +
                                        "\r\n" +
                                        "Content-Disposition: form-data; name=\"" +
                                        name +
                                        "\"\r\n\r\n";
                                dataOutputStream.write((sb + value.toString() + "\r\n").getBytes());
                            } else {
                                // size() counts bytes written so far, so '&' goes before every pair
                                // except the first, e.g. "a=1&b=2". Names and values are URL-encoded.
                                String encodedPair = URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8");
                                if (dataOutputStream.size() == 0) {
                                    dataOutputStream.write(encodedPair.getBytes());
                                } else {
                                    dataOutputStream.write(("&" + encodedPair).getBytes());
                                }
                            }
                        }
                    }

                    // The closing boundary is added only after at least one part was written, so a
                    // multipart request with no usable parameters sends an empty body.
                    if (hasFile && dataOutputStream.size() > 0) {
                        String end = "--" + BOUNDARY + "--\r\n";
                        dataOutputStream.write(end.getBytes());
                    }
                }

                // Closing the stream ends the request body; the response is requested only
                // afterwards, by getResponseCode.
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch (IOException e) {
                closeQuietly(dataOutputStream);
                connection.disconnect();
                throw e;
            }
        }

        String result = null;
        int responseCode = connection.getResponseCode();
        // Redirects, errors and any other codes leave result null without reading a body.
        if (responseCode == HttpURLConnection.HTTP_OK ||
                responseCode == HttpURLConnection.HTTP_CREATED ||
                responseCode == HttpURLConnection.HTTP_ACCEPTED) {
            int bytesRead;
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream();

                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);

                    // Grow the buffer when a single read fills it
                    if (bytesRead >= buffer.length) {
                        buffer = new byte[buffer.length + 4096];
                    }
                }
                inputStream.close();
            } catch (IOException e) {
                closeQuietly(inputStream);
                connection.disconnect();
                throw e;
            }
            // Decoded with the platform default charset, because toString is given none.
            result = baos.toString();
            baos.close();
        }

        connection.disconnect();

        return result;
    }

    /**
     * Disconnects the connection most recently opened by execute; before any execute call it does
     * nothing.
     */
    public void cancel() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Reads the file in one call sized by available(), and throws IOException when fewer bytes
     * arrive than that count.
     */
    private byte[] readFileBytes(File file) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        int bytesAvailable = bufferedInputStream.available();
        byte[] buffer = new byte[bytesAvailable];
        int bytesRead = bufferedInputStream.read(buffer);
        if (bytesAvailable != bytesRead) {
            throw new IOException("File read error");
        }
        bufferedInputStream.close();
        return buffer;
    }

    /**
     * Used on failure paths so that an error from close does not replace the exception being
     * rethrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
