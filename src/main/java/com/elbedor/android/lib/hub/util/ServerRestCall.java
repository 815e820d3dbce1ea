/*
 * Sends REST requests with the Apache DefaultHttpClient and turns the replies into ServerResponse
 * objects. The URL is built from the server string and token kept in UlmHubCommunicationModel.
 * callRestApi picks GET, POST or PUT from a string constant, sends a JSON or file body, and then
 * either reads the reply as text or saves a PNG reply to the given path. I/O failures become
 * no-connection responses there. callAdminScript returns null on failure instead, and
 * callPhpScript only prints the reply.
 */
package com.elbedor.android.lib.hub.util;

import com.elbedor.android.lib.hub.model.UlmHubCommunicationModel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerRestCall {

    public static final String PUT = "PUT";
    public static final String POST = "POST";
    public static final String GET = "GET";
    /**
     * Chooses the POST body: JSON sends the json string, PICTURE uploads the file found at path.
     */
    public static enum DataType {JSON, PICTURE}

    /**
     * Shortcut for a JSON POST; the path is null because no file is involved.
     */
    public ServerResponse callRestApiPost(String restCommand, String json) {
        return callRestApi(POST, restCommand, json, DataType.JSON, null);
    }

    // TODO: Fehler abfangen (zB: falsche Parameter und die API sendet eine Fehlermeldung als Result).

    public ServerResponse callRestApi(String httpCommand, String restCommand, String json, DataType dataType, String path) {

        try{
            // The three parts are joined with no separator, so restCommand and the token string
            // must carry their own slashes or query delimiters.
            String urlServerString = UlmHubCommunicationModel.getServerString();
            String tokenString = UlmHubCommunicationModel.getTokenString();
            String url = new String(urlServerString + restCommand + tokenString);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            long t = System.currentTimeMillis();
            // httpCommand must equal one of the PUT, POST or GET constants exactly, since only
            // these three cases set response.
            if(httpCommand.equals(GET)){
                HttpGet http = new HttpGet(url);
                response = httpclient.execute(http);
            }
            if(httpCommand.equals(POST)){
                HttpPost httpPost = new HttpPost(url);
                // The PICTURE body is the raw bytes of the file at path, so path must name a
                // readable file here.
                if(dataType==DataType.PICTURE){
                    String mimetype = "image/png";
                    httpPost.setHeader("Content-Type:",mimetype);

                    File f = new File(path);
                    FileEntity reqEntity = new FileEntity(f, "binary/octet-stream");
                    httpPost.setEntity(reqEntity);
                }else{
                    // The JSON body is encoded as UTF-8.
                    httpPost.setEntity(new StringEntity(json, "UTF-8"));
                }
                // uploading picture or post command
                response = httpclient.execute(httpPost);
            }
            if(httpCommand.equals(PUT)){
                HttpPut httpPut = new HttpPut(url);
                // Unlike the POST branch, this entity is built without a charset, so the library's
                // default charset applies to the JSON.
                StringEntity entity = new StringEntity(json);
                httpPut.setEntity(entity);
                response = httpclient.execute(httpPut);
            }

            HttpEntity entityResponse = response.getEntity();
            Header[] tmpHeaderArray = response.getAllHeaders();

            // Header.toString() gives "Name: value", so only a header reading exactly
            // "Content-Type: image/png" marks the reply as an image.
            boolean isImage = false;
            for (Header s : tmpHeaderArray) {
                if (s.toString().contains("Content-Type: image/png")) {
                    isImage = true;
                    break;
                }
            }

            // A reply without an entity skips this block and the method returns null.
            if(entityResponse != null) {

                InputStream instream = entityResponse.getContent();
                String str = null;

                // An image reply is written to the same path argument and leaves str null, so the
                // returned body is null in that case.
                if(isImage){
                    convertStreamToPicture(instream, path);
                }else{
                    str = convertStreamToString(instream);
                }

                System.err.println("server response: " + str);

                return new ServerResponse(tmpHeaderArray,str);
            }
        }catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return new ServerResponse(true,e1);
        } catch (IOException e2) {
            e2.printStackTrace();
            return new ServerResponse(true,e2);
        }

        return null;
    }

    /**
     * Always sends a POST whatever httpCommand says, and appends no token to the URL; failures and
     * empty replies return null.
     */
    public ServerResponse callAdminScript(String httpCommand, String adminCommand, String json){


        try{
            String urlServerString = UlmHubCommunicationModel.getServerString();
            String url = new String(urlServerString + adminCommand);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            long t = System.currentTimeMillis();
            HttpPost httpPost = new HttpPost(url);
            StringEntity stringEntity = new StringEntity(json, "UTF-8");
            httpPost.setEntity(stringEntity);
            response = httpclient.execute(httpPost);


            HttpEntity entityResponse = response.getEntity();

            if(entityResponse != null) {

                InputStream instream = entityResponse.getContent();
                String str = convertStreamToString(instream);

                System.err.println("server response: " + str);

                // No headers are kept, so getHeader() on this response returns null.
                return new ServerResponse(null,str);
            }
        }catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * Reads line by line and adds "\n" after every line, including the last, so "a\r\nb" becomes
     * "a\nb\n". The bytes are decoded with the platform default charset, and the stream is closed
     * in the finally block even if a read fails.
     */
    public String convertStreamToString(InputStream inputStream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append((line + "\n"));
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Copies the stream one byte at a time into memory, then writes the whole buffer to filePath,
     * replacing any file already there.
     */
    public void convertStreamToPicture(InputStream inputStream, String filePath) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read = inputStream.read();
        while (read > -1) {
            buffer.write(read);
            read = inputStream.read();
        }

        File file = new File(filePath);
        FileOutputStream foStream = new FileOutputStream(file);
        buffer.writeTo(foStream);
        foStream.flush();
        foStream.close();
        buffer.close();
    }

    /**
     * Sends a GET to the full url given, with no server prefix or token, and only prints the
     * reply. ClientProtocolException and other IOExceptions reach the caller.
     */
    public void callPhpScript(String url) throws ClientProtocolException, IOException {
        try {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet http = new HttpGet(url);

            HttpEntity entityResponse = httpclient.execute(http).getEntity();
            InputStream instream = entityResponse.getContent();
            String str = convertStreamToString(instream);

            System.out.println("server response 'callPhpScript': " + str);

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }
}
