/*
 * Runs one HTTP request per task on AsyncTask's background thread and reports the outcome by
 * broadcast. doInBackground reads the first PostParam and takes id entries out of its map. It
 * picks an endpoint from the type code and sets the headers. It then writes either a url-encoded
 * form body or a multipart body of files, built through ImageFile and addImageContent. The JSON
 * reply fills a PostResult, which onPostExecute broadcasts on the main thread together with the
 * type code. setContext and setHttpRequestType must be called before execute, because the context
 * and the method are read while the request is built.
 */
package com.quanotra.mitube.interfaces.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quanotra.mitube.interfaces.Public;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries one method setting and one context; the type code in each PostParam chooses
 * the endpoint and the body format.
 */
public class PostData extends AsyncTask<PostData.PostParam, Void, PostData.PostResult>  {

    /**
     * Passed to setRequestMethod, and it also decides whether output is enabled and whether
     * url-encoded types write a body at all; POST until setHttpRequestType changes it.
     */
    private String HTTP_REQUEST_TYPE = "POST";
    private final static String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
    private final static String CONTENT_TYPE_MULTI_PART_FORM_DATA = "multipart/form-data";

    /**
     * Form field name given to every part of a photo upload.
     */
    private final static String ATTACHMENT_KEY = "attachment";

    /**
     * Form field name given to every part of a location or NMEA file upload.
     */
    private final static String LOCATION_FILE_KEY = "location";

    private static final String TWO_HYPHENS = "--";
    /**
     * The same constant goes into the Content-Type header and into each part delimiter, so the
     * server can split the body only because both agree.
     */
    private static final String BOUNDARY = "****************fD4fH3gL0hK7aI6";
    private static final String LINE_END = "\r\n";
    /**
     * Placed between key=value pairs, never before the first one.
     */
    private static final String PARAM_LINK = "&";

    public PostData(){

    }

    /**
     * A method name that HttpURLConnection rejects makes setRequestMethod throw a
     * ProtocolException, which is an IOException; the handler in doInBackground catches it and the
     * result stays unsuccessful.
     */
    public void setHttpRequestType(String requestType){
        HTTP_REQUEST_TYPE = requestType;
    }

    /**
     * Runs on the main thread with the object returned by doInBackground; with no context set,
     * nothing is broadcast.
     */
    @Override
    protected void onPostExecute(PostData.PostResult postResult) {

        if (postResult != null){
            if(context != null) {

                Bundle extras = new Bundle();
                extras.putBoolean(PostData.SECTION_HTTP_POST_RESULT, postResult.returnResult);
                extras.putString(PostData.SECTION_HTTP_POST_DATA, postResult.returnStr);
                extras.putInt(PostData.SECTION_HTTP_POST_TYPE, postResult.postType);

                // Receivers of BC_HTTP_POST_FEEDBACK tell requests apart by the
                // SECTION_HTTP_POST_TYPE extra, since every request type uses the same action.
                Public.broadcastWithExtra(context, "BC_HTTP_POST_FEEDBACK", extras);
            }
        }

        super.onPostExecute(postResult);
    }

    @Override
    protected PostData.PostResult doInBackground(PostData.PostParam... post) {

        // Returned unchanged by every early exit (no parameters, a type not handled below, missing
        // ids), so those cases report failure with an empty message.
        PostResult postResult = new PostResult(PostData._POST_TYPE_UNKNOWN, false, "");

        HttpURLConnection conn = null;
        URL url = null;

        // Only the first parameter is used; any further ones are ignored.
        if(post.length > 0) {

            // This is the caller's own map, not a copy, so the id removals below change it;
            // whatever entries remain become the form fields or the list of file paths.
            Map<Object, Object> postData = post[0].param;
            postResult.postType = post[0]._t;

            DataOutputStream dos = null;
            BufferedReader reader = null;

            // Starts true and is then ANDed with the HTTP status check and with the JSON error
            // flag.
            boolean returnResult = true;
            // Treated as an error until the response says otherwise
            boolean errorResult = true;
            String errorMessage = "";

            try {

                // Each of the four id keys is taken out so it is used in the URL path and not sent
                // in the body; the values must be Strings, or the cast throws a ClassCastException
                // that the RuntimeException handler rethrows.
                String wantId = "";
                if(postData != null) {
                    if (postData.containsKey("want_id")) {
                        wantId = (String) postData.get("want_id");
                        postData.remove("want_id");
                    }
                }

                String replyId = "";
                if(postData != null) {
                    if (postData.containsKey("reply_id")) {
                        replyId = (String) postData.get("reply_id");
                        postData.remove("reply_id");
                    }
                }

                String shareId = "";
                if(postData != null) {
                    if (postData.containsKey("share_id")) {
                        shareId = (String) postData.get("share_id");
                        postData.remove("share_id");
                    }
                }

                String attachmentId = "";
                if(postData != null) {
                    if (postData.containsKey("attachment_id")) {
                        attachmentId = (String) postData.get("attachment_id");
                        postData.remove("attachment_id");
                    }
                }

                // The default branch returns early for any code not listed here, including
                // _POST_TYPE_UNKNOWN. Only the reply-later types and edit text stop when an id is
                // missing. The delete-reply, reply-report, reply-helpful and attachment-view types
                // log the missing id and still build the URL with an empty path segment.
                switch (postResult.postType) {
                    default:
                        return postResult;
                    case _POST_TYPE_ADD_REPLY_LATER:
                    case _POST_TYPE_DELETE_REPLY_LATER:
                        // With want_id "42" the path becomes wants/42/reply_later; an empty or
                        // missing id returns the failed result before any connection is opened.
                        if(wantId != null && !wantId.isEmpty()) {
                            url = new URL("https://api.example/mitubews/v1/wants/{want_id}/reply_later".replace("{want_id}", wantId));
                        }
                        else{
                            Log.e("PostData","No want id found!");
                            return postResult;
                        }
                        break;
                    case _POST_TYPE_LOGIN:
                        url = new URL("https://api.example/mitubews/v1/login");
                        break;
                    case _POST_TYPE_REGISTER:
                        url = new URL("https://api.example/mitubews/v1/login");
                        break;
                    case _POST_TYPE_RESEND_VERIFIED_EMAIL:
                        url = new URL("https://api.example/mitubews/v1/login/identify");
                        break;
                    case _POST_TYPE_MY_PROFILE:
                    case _POST_TYPE_UPDATE_PROFILE:
                        url = new URL("https://api.example/mitubews/v1/profile");
                        break;
                    case _POST_TYPE_WANT_DATA:
                        url = new URL("https://api.example/mitubews/v1/wants");
                        break;
                    case _POST_TYPE_WANT_REPORT:
                        url = new URL("https://api.example/mitubews/v1/wants/{want_id}/reporting".replace("{want_id}", wantId));
                        break;
                    case _POST_TYPE_FOLLOW:
                        url = new URL("https://api.example/mitubews/v1/wants/{want_id}/following".replace("{want_id}", wantId));
                        break;
                    case _POST_TYPE_WANT_DELETE:
                        url = new URL("https://api.example/mitubews/v1/wants/{want_id}".replace("{want_id}", wantId));
                        break;
                    case _POST_TYPE_SHARE_DELETE:
                        url = new URL("https://api.example/mitubews/v1/shares/{share_id}".replace("{share_id}", shareId));
                        break;
                    case _POST_TYPE_WANT_REPLY_DATA:
                        url = new URL("https://api.example/mitubews/v1/wants/{want_id}/replies".replace("{want_id}", wantId));
                        break;
                    case _POST_TYPE_REPLY_REPLY:
                        url = new URL("https://api.example/mitubews/v1/replies/{reply_id}".replace("{reply_id}", replyId));
                        break;
                    case _POST_TYPE_DELETE_REPLY:
                        if(replyId == null || replyId.equals("")){
                            Log.e("PostData","No reply id found!");
                        }
                        url = new URL("https://api.example/mitubews/v1/replies/{reply_id}".replace("{reply_id}", replyId));
                        break;
                    case _POST_TYPE_REPLY_REPORT:
                        if(replyId == null || replyId.equals("")){
                            Log.e("PostData","No reply id found!");
                        }
                        url = new URL("https://api.example/mitubews/v1/replies/{reply_id}/reporting".replace("{reply_id}", replyId));
                        break;
                    case _POST_TYPE_REPLY_HELPFUL:
                        if(replyId == null || replyId.equals("")){
                            Log.e("PostData","No reply id found!");
                        }
                        url = new URL("https://api.example/mitubews/v1/replies/{reply_id}/reporting".replace("{reply_id}", replyId));
                        break;
                    case _POST_TYPE_PHOTO:
                        url = new URL("https://api.example/mitubews/v1/attachments");
                        break;
                    case _POST_TYPE_ATTACHMENT_VIEW:
                        if(attachmentId == null || attachmentId.equals("")){
                            Public.LogE("PostData - No attachment id found!");
                        }
                        url = new URL("https://api.example/mitubews/v1/attachments/{attach_id}/viewing".replace("{attach_id}", attachmentId));
                        break;
                    case _POST_TYPE_LOCATION_FILE:
                        url = new URL("https://api.example/mitubews/v1/locations");
                        break;
                    case _POST_TYPE_SHARE_DATA:
                        url = new URL("https://api.example/mitubews/v1/shares");
                        break;
                    case _POST_TYPE_SHARE_REPORT:
                        url = new URL("https://api.example/mitubews/v1/shares/{share_id}/reporting".replace("{share_id}", shareId));
                        break;
                    case _POST_TYPE_SUBSCRIBE:
                    case _POST_TYPE_UN_SUBSCRIBE:
                        url = new URL("https://api.example/mitubews/v1/subscriptions");
                        break;
                    case _POST_TYPE_UPLOAD_NMEA:
                        url = new URL("https://api.example/mitubews/v1/locations/shares/{share_id}".replace("{share_id}", shareId));
                        break;
                    case _POST_TYPE_SHARE_REPLY_DATA:
                        url = new URL("https://api.example/mitubews/v1/shares/{share_id}/replies".replace("{share_id}", shareId));
                        break;
                    case _POST_TYPE_EDIT_TEXT:
                        // Ids are checked in the order want, share, reply: a map holding share_id
                        // "7" and reply_id "9" edits share 7.
                        if(!wantId.isEmpty()){
                            url = new URL("https://api.example/mitubews/v1/wants/{want_id}".replace("{want_id}", wantId));
                        }
                        else if(!shareId.isEmpty()){
                            url = new URL("https://api.example/mitubews/v1/shares/{share_id}".replace("{share_id}", shareId));
                        }
                        else if(!replyId.isEmpty()){
                            url = new URL("https://api.example/mitubews/v1/replies/{reply_id}".replace("{reply_id}", replyId));
                        }
                        else{
                            Log.e("PostData","Do not find any id for editing");
                            return postResult;
                        }
                        break;
                }

                // url is non-null here, because every case above either assigns it or returns.
                Log.d("PostData", url.toString());

                conn = (HttpURLConnection) url.openConnection();

                //Set time out
                conn.setConnectTimeout(5000);
                // Connect and read each wait at most 5000 ms; a timeout raises
                // SocketTimeoutException, an IOException, and the request ends as failed.
                conn.setReadTimeout(5000);

                conn.setDoInput(true);
                // Output is enabled only for POST and PUT, so a caller that switched to another
                // method sends form types without a body.
                conn.setDoOutput(HTTP_REQUEST_TYPE.equals("POST") || HTTP_REQUEST_TYPE.equals("PUT"));
                conn.setUseCaches(false);

                conn.setRequestMethod(HTTP_REQUEST_TYPE);
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Accept-Language", Public.getLocalURL(context, ""));

                //If user already login, then we add auth string
                if(Public.getAccount(context).isLogin() && postResult.postType != _POST_TYPE_REGISTER) {
                    conn.setRequestProperty("Authorization", Public.getAccount(context).getAuthStr());
                }

                // Form types send url-encoded text and accept anything. Photos are sent multipart
                // and expect an image back. Location and NMEA files are sent multipart and expect
                // plain text.
                switch (postResult.postType) {
                    default:
                        Log.w("PostData", "Unknown Post Type");
                        break;
                    case _POST_TYPE_LOGIN:
                    case _POST_TYPE_REGISTER:
                    case _POST_TYPE_RESEND_VERIFIED_EMAIL:
                    case _POST_TYPE_MY_PROFILE:
                    case _POST_TYPE_UPDATE_PROFILE:
                    case _POST_TYPE_WANT_DATA:
                    case _POST_TYPE_WANT_REPORT:
                    case _POST_TYPE_FOLLOW:
                    case _POST_TYPE_WANT_DELETE:
                    case _POST_TYPE_SHARE_DELETE:
                    case _POST_TYPE_WANT_REPLY_DATA:
                    case _POST_TYPE_REPLY_REPLY:
                    case _POST_TYPE_DELETE_REPLY:
                    case _POST_TYPE_REPLY_REPORT:
                    case _POST_TYPE_REPLY_HELPFUL:
                    case _POST_TYPE_ATTACHMENT_VIEW:
                    case _POST_TYPE_ADD_REPLY_LATER:
                    case _POST_TYPE_DELETE_REPLY_LATER:
                    case _POST_TYPE_SHARE_DATA:
                    case _POST_TYPE_SHARE_REPORT:
                    case _POST_TYPE_SUBSCRIBE:
                    case _POST_TYPE_UN_SUBSCRIBE:
                    case _POST_TYPE_SHARE_REPLY_DATA:
                    case _POST_TYPE_EDIT_TEXT:
                        conn.setRequestProperty("Content-Type", CONTENT_TYPE_URL_ENCODED);
                        conn.setRequestProperty("Accept", "*/*");
                        break;
                    case _POST_TYPE_PHOTO:
                        // The boundary named here must match the delimiter lines that
                        // addImageContent and the closing writes produce.
                        conn.setRequestProperty("Content-Type",
                                CONTENT_TYPE_MULTI_PART_FORM_DATA + "; boundary=" + BOUNDARY);
                        conn.setRequestProperty("Accept", "application/image");
                        break;
                    case _POST_TYPE_LOCATION_FILE:
                    case _POST_TYPE_UPLOAD_NMEA:
                        conn.setRequestProperty("Content-Type", CONTENT_TYPE_MULTI_PART_FORM_DATA + "; boundary=" + BOUNDARY);
                        conn.setRequestProperty("Accept", "text/plain");
                        break;
                }

                // All request properties must be set before this call; setting one after
                // connecting throws IllegalStateException.
                conn.connect();

                // Multipart uploads always write a body; url encoded text only for POST and PUT
                if (HTTP_REQUEST_TYPE.equals("POST") || HTTP_REQUEST_TYPE.equals("PUT")
                        || postResult.postType == _POST_TYPE_PHOTO
                        || postResult.postType == _POST_TYPE_LOCATION_FILE
                        || postResult.postType == _POST_TYPE_UPLOAD_NMEA) {

                    // Opening the output stream is what carries the body on this connection;
                    // nothing is sent until the response code is requested.
                    dos = new DataOutputStream(conn.getOutputStream());

                    switch (postResult.postType) {
                        case _POST_TYPE_LOGIN:
                        case _POST_TYPE_REGISTER:
                        case _POST_TYPE_RESEND_VERIFIED_EMAIL:
                        case _POST_TYPE_MY_PROFILE:
                        case _POST_TYPE_UPDATE_PROFILE:
                        case _POST_TYPE_WANT_DATA:
                        case _POST_TYPE_WANT_REPORT:
                        case _POST_TYPE_FOLLOW:
                        case _POST_TYPE_WANT_DELETE:
                        case _POST_TYPE_SHARE_DELETE:
                        case _POST_TYPE_WANT_REPLY_DATA:
                        case _POST_TYPE_REPLY_REPLY:
                        case _POST_TYPE_DELETE_REPLY:
                        case _POST_TYPE_REPLY_REPORT:
                        case _POST_TYPE_REPLY_HELPFUL:
                        case _POST_TYPE_ATTACHMENT_VIEW:
                        case _POST_TYPE_ADD_REPLY_LATER:
                        case _POST_TYPE_DELETE_REPLY_LATER:
                        case _POST_TYPE_SHARE_DATA:
                        case _POST_TYPE_SHARE_REPORT:
                        case _POST_TYPE_SUBSCRIBE:
                        case _POST_TYPE_UN_SUBSCRIBE:
                        case _POST_TYPE_SHARE_REPLY_DATA:
                        case _POST_TYPE_EDIT_TEXT:
                        {
                            // Entries with a null key or value are left out, because
                            // addUrlEncodedText calls toString on both. The pairing of the two
                            // iterators relies on keySet and values walking the map in the same
                            // order.
                            Map<Object, Object> urlPostData = new HashMap<>();

                            if(postData != null) {
                                Iterator<Object> iteratorKeys = postData.keySet().iterator();
                                Iterator<Object> iteratorValue = postData.values().iterator();

                                while (iteratorKeys.hasNext() && iteratorValue.hasNext()) {
                                    Object key = iteratorKeys.next();
                                    Object value = iteratorValue.next();

                                    if (key != null && value != null) {
                                        urlPostData.put(key, value);
                                    }
                                }
                            }

                            // flush pushes the buffered body bytes through before the response is
                            // requested.
                            addUrlEncodedText(urlPostData, dos);
                            dos.flush();
                            break;
                        }
                        case _POST_TYPE_PHOTO:
                        {
                            // Every remaining map value is treated as a file path, so after the
                            // ids are removed the map must hold only paths. The array has one slot
                            // per entry, and each part is named "attachment" and sends
                            // upload-progress broadcasts.
                            ImageFile[] imageFiles = new ImageFile[postData.size()];

                            int i = 0;

                            for(Object locationKey : postData.values()){

                                String locationFileName = locationKey.toString();

                                imageFiles[i] = new ImageFile(locationFileName, ATTACHMENT_KEY);

                                i++;
                            }

                            addImageContent(imageFiles, dos, true);
                            // The closing delimiter is the boundary with two hyphens on each side;
                            // it tells the server that no more parts follow.
                            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
                            dos.flush();
                            break;
                        }
                        case _POST_TYPE_LOCATION_FILE:
                        case _POST_TYPE_UPLOAD_NMEA: //Upload NMEA File
                        {
                            // Same layout as the photo upload, but the parts are named "location"
                            // and no progress is broadcast.
                            ImageFile[] imageFiles = new ImageFile[postData.size()];

                            int i = 0;

                            for(Object locationKey : postData.values()){

                                String locationFileName = locationKey.toString();

                                imageFiles[i] = new ImageFile(locationFileName, LOCATION_FILE_KEY);

                                i++;
                            }

                            addImageContent(imageFiles, dos, false);
                            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
                            dos.flush();
                            break;
                        }
                    }
                }

                // Asking for the code completes the request and waits for the reply; only 200 and
                // 201 count as success.
                int respCode = conn.getResponseCode();
                boolean isSuccess = (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_CREATED);

                returnResult = returnResult && isSuccess;

                // Codes of 400 and above are read from the error stream. If that stream is null,
                // getInputStream is used; for an error code it throws an IOException, which is
                // caught below.
                InputStream responseStream = respCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (responseStream == null) responseStream = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(responseStream));
                String oneLine;
                String message = "";
                StringBuilder response = new StringBuilder();
                // Lines are joined back with CRLF; the whole text must be one JSON object,
                // otherwise a JSONException leaves the result false.
                while ((oneLine = reader.readLine()) != null) {
                    response.append(oneLine).append(LINE_END);
                }

                message = response.toString();

                JSONObject rltObject = new JSONObject(message);
                // Example: a reply of {"error":false} with status 200 gives a true result and
                // returnStr holding the whole body. {"error":true,"message":"x"} gives false with
                // "x". A reply with no "error" key gives false with the raw body.
                if (rltObject.has("error") && !rltObject.isNull("error")) {
                    errorResult = rltObject.getBoolean("error");
                }
                // The raw reply text, trailing CRLF included, is the default message; the
                // "message" field replaces it only when the reply reports an error.
                errorMessage = message;
                if (errorResult && rltObject.has("message") && !rltObject.isNull("message")) {
                    errorMessage = rltObject.getString("message");
                }

                returnResult = returnResult && !errorResult;
                postResult.returnResult = returnResult;
                postResult.returnStr = errorMessage;

            }
            catch (IOException | JSONException e){
                // I/O and JSON failures leave returnResult at its initial false and returnStr
                // empty, unless the message was already filled in.
                e.printStackTrace();
            }
            catch (RuntimeException e){
                // addImageContent wraps write failures in a RuntimeException with an IOException
                // cause, so those are handled as I/O failures. Any other runtime exception
                // propagates out of doInBackground.
                if (!(e.getCause() instanceof IOException)) throw e;
                e.printStackTrace();
            }
            finally {

                // Runs on every exit, early returns included; any path that left errorResult true
                // forces the result to false, while a completed success path is unchanged.
                postResult.returnResult = postResult.returnResult && !errorResult;

                try {
                    // The streams are closed before disconnect releases the connection; a close
                    // failure is printed and does not stop the disconnect.
                    if(dos != null){
                        dos.close();
                    }
                    if(reader != null){
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(conn != null){
                    conn.disconnect();
                }
            }
        }

        return postResult;
    }

    /**
     * Each file becomes one part: a boundary line, a Content-Disposition line with the form name
     * and file name, a Content-Type line from the extension, a blank line, the raw bytes and CRLF.
     * The caller writes the closing delimiter. A file that cannot be read is sent as an empty
     * part.
     */
    private void addImageContent(ImageFile[] imageFileArray, DataOutputStream dos, boolean isNotifySpeedRunning){
        for(int i = 0 ; i < imageFileArray.length ; i++) {

            StringBuilder split = new StringBuilder();
            split.append(TWO_HYPHENS + BOUNDARY + LINE_END);
            split.append("Content-Disposition: form-data; name=\"" + imageFileArray[i].getFormName() + "\"; filename=\"" + imageFileArray[i].getFileName() + "\"" + LINE_END);
            split.append("Content-Type: " + imageFileArray[i].getContentType() + LINE_END);
            split.append(LINE_END);

            try {
                dos.writeBytes(split.toString());
                dos.write(imageFileArray[i].getData(), 0, imageFileArray[i].getData().length);
                dos.writeBytes(LINE_END);

                if(isNotifySpeedRunning) {
                    if (context != null) {

                        Bundle extras = new Bundle();
                        // Integer percent of files already written: with 3 files the broadcasts
                        // carry 33, 66 and 100.
                        extras.putInt(PostData.SECTION_HTTP_UPLOAD_PERCENT, (i + 1) * 100 / imageFileArray.length);

                        Public.broadcastWithExtra(context, "BC_HTTP_UPLOAD_PERCENT", extras);
                    }
                }
            }
            catch (IOException ioEx){
                // Wrapping lets the IOException leave this method without a throws clause;
                // doInBackground recognises it by its cause.
                throw new RuntimeException(ioEx);
            }
        }
    }

    /**
     * Builds key=value pairs joined by "&", each side URL-encoded as UTF-8, so {"name":"a b"}
     * becomes name=a+b. writeBytes keeps only the low byte of each char, which works because the
     * encoded text is plain ASCII.
     */
    private void addUrlEncodedText(Map<Object,Object> textData, DataOutputStream dos){

        StringBuilder sb = new StringBuilder();

        Iterator<Object> iteratorKeys = textData.keySet().iterator();
        Iterator<Object> iteratorValue = textData.values().iterator();

        try{
            while(iteratorKeys.hasNext() && iteratorValue.hasNext()){
                Object key = iteratorKeys.next();
                Object value = iteratorValue.next();

                // An "&" goes before every pair except the first, judged by whether anything has
                // been appended yet.
                if(!sb.toString().equals("")) {
                    sb.append(PARAM_LINK);
                }

                String key_url_encoded = URLEncoder.encode(key.toString(), "utf-8");
                String value_url_encoded = URLEncoder.encode(value.toString(),"utf-8");
                sb.append(key_url_encoded).append("=").append(value_url_encoded);
            }

            String sbStr = sb.toString();

            try {
                dos.writeBytes(sbStr);
            } catch (IOException e) {
                // A write failure is only printed, so the request goes on and the response status
                // and JSON decide the result.
                e.printStackTrace();
            }
        }
        catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Pairs a local file path with the multipart field name; the file is read only when getData is
     * called.
     */
    public static class ImageFile{

        private String key;
        private String fullPath;
        private String filename;
        public ImageFile(String fullPath, String key) {

            this.fullPath = fullPath;
            this.key = key;
            // The name is derived once and then reused for both the part header and the content
            // type.
            this.filename = getFileNameByFullPath(this.fullPath);
        }
        public String getFormName() {
            return key;
        }
        private  String getFileNameByFullPath(String fullName) {

            // Backslashes are turned into slashes and the last segment is taken:
            // "/sdcard/a/pic.jpg" gives "pic.jpg". A bare "pic.jpg" splits into one element and
            // gives "", which then maps to text/plain.
            String temp [] = fullName.replaceAll("\\\\","/").split("/");

            String name = "";

            if (temp.length > 1) {
                name = temp[temp.length - 1];
            }

            return name;
        }

        public String getFileName() {
            return filename;
        }

        public String getContentType() {
            return PostData.getContentType(filename);
        }

        public byte[] getData() {
            // Reads the whole file into memory in 4096-byte chunks; the try-with-resources closes
            // the stream on every path.
            try (FileInputStream fis = new FileInputStream(fullPath)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] b = new byte[4096];
                int n;
                while ((n = fis.read(b)) != -1)
                    bos.write(b, 0, n);
                return bos.toByteArray();
            }
            catch (FileNotFoundException ex){
                ex.printStackTrace();
                // A missing or unreadable file yields an empty array, so the part is still
                // written, with no content.
                return new byte[0];
            }
            catch (IOException ex){
                ex.printStackTrace();
                return new byte[0];
            }
        }
    }

    /**
     * Returns the content type for the extension of the given filename, "text/plain" if it is not a known image type.
     */
    public static String getContentType(String filename) {

        String contentType = "";

        // The extension keeps its dot and is upper-cased, so case does not matter: "photo.JpG"
        // gives ".JPG" and image/jpeg. A name with no dot gives an empty extension.
        int dotIndex = filename.lastIndexOf('.');
        String extension = dotIndex >= 0 ? filename.substring(dotIndex) : "";
        extension = extension.toUpperCase();

        if ((extension.equals(".JPEG")) || (extension.equals(".JPG"))) {
            contentType = "image/jpeg";
        } else if ((extension.equals(".PNG"))) {
            contentType = "image/png";
        } else if ((extension.equals(".GIF"))) {
            contentType = "image/gif";
        } else {
            contentType = "text/plain";
        }
        return contentType;
    }

    //-------------------------------------- Function about FeedBack --------------------------------------
    public static class PostParam{
        /**
         * Holds the id entries, which are removed during the request, plus either the form fields
         * or the file paths to upload.
         */
        public Map<Object,Object> param;
        /**
         * One of the _POST_TYPE codes; it selects the endpoint, the headers and the body format.
         */
        public int _t;
    }

    public static class PostResult{
        /**
         * Written by doInBackground and read by onPostExecute after the background work finishes.
         */
        public PostResult(int _postType, boolean _returnResult, String _returnStr){
            postType = _postType;
            returnResult = _returnResult;
            returnStr = _returnStr;
        }

        public int postType;
        /**
         * True only when the status is 200 or 201 and the JSON reply carries "error" set to false.
         */
        public boolean returnResult;
        /**
         * Holds either the raw reply text or, when the server reports an error, its "message"
         * field.
         */
        public String returnStr = "";
    }

    //-------------------------------------- Declare Public Variables --------------------------------------
    public static final int
            _POST_TYPE_UNKNOWN                  = 0,
            _POST_TYPE_LOGIN                    = 100,
            _POST_TYPE_REGISTER                 = 200,
            _POST_TYPE_MY_PROFILE               = 300,
            _POST_TYPE_WANT_DATA                = 400,
            _POST_TYPE_FOLLOW                   = 500,
            _POST_TYPE_WANT_REPLY_DATA          = 600,
            _POST_TYPE_PHOTO                    = 700,
            _POST_TYPE_ATTACHMENT_VIEW          = 710,
            _POST_TYPE_WANT_REPORT              = 800,
            _POST_TYPE_REPLY_REPORT             = 900,
            _POST_TYPE_DELETE_REPLY             = 1000,
            _POST_TYPE_REPLY_HELPFUL            = 1100,
            _POST_TYPE_ADD_REPLY_LATER          = 1200,
            _POST_TYPE_DELETE_REPLY_LATER       = 1300,
            _POST_TYPE_LOCATION_FILE            = 1400,
            _POST_TYPE_WANT_DELETE              = 1500,
            _POST_TYPE_SHARE_DATA               = 1600,
            _POST_TYPE_SHARE_REPORT             = 1700,
            _POST_TYPE_SHARE_DELETE             = 1800,
            _POST_TYPE_SUBSCRIBE                = 1900,
            _POST_TYPE_UN_SUBSCRIBE             = 2000,
            _POST_TYPE_UPDATE_PROFILE           = 2100,
            _POST_TYPE_UPLOAD_NMEA              = 2200, //For Upload NMEA File
            _POST_TYPE_SHARE_REPLY_DATA         = 2300,
            _POST_TYPE_EDIT_TEXT                = 2400, //Editing a Want, share or reply
            _POST_TYPE_REPLY_REPLY              = 2500,
            _POST_TYPE_RESEND_VERIFIED_EMAIL    = 2600;

    /**
     * Bundle keys for the broadcast extras: the upload-percent key goes with
     * BC_HTTP_UPLOAD_PERCENT, and the other three go with BC_HTTP_POST_FEEDBACK.
     */
    public static final String
            SECTION_HTTP_UPLOAD_PERCENT         = "SECTION_HTTP_UPLOAD_PERCENT",
            SECTION_HTTP_POST_TYPE              = "SECTION_HTTP_POST_TYPE",
            SECTION_HTTP_POST_DATA              = "SECTION_HTTP_POST_DATA",
            SECTION_HTTP_POST_RESULT            = "SECTION_HTTP_POST_RESULT";

    //-------------------------------------- Declare Private Variables --------------------------------------
    private Context context;

    /**
     * The context is used for the broadcasts, the account and Authorization lookup and the
     * Accept-Language value, so it must be set before execute.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
