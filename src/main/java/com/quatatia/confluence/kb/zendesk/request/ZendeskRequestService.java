/*
 * Sends requests to the Zendesk Help Center API through the inherited httpClient. The get, post,
 * put, delete and upload methods follow the same steps: reload credentials from the settings
 * service, build the full URL from the stored base URL plus the help center prefix, then add a
 * Basic Authorization header. Post and put also send the body as UTF-8 JSON written by Jackson.
 * The credentials field is state shared by getEndOfPoint and getToken, so reloadCredentials must
 * run before either one. Uploads send a multipart body and return the status and body text, then
 * release the connection.
 */
package com.quatatia.confluence.kb.zendesk.request;

import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.settings.ZSettingsService;

import java.io.InputStream;
import java.net.URI;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class ZendeskRequestService extends ZRequestService {
    /**
     * Prefix that getEndOfPoint places between the base URL and every endpoint.
     */
    private final String HELP_CENTER_API = "/api/v2/help_center";
    /**
     * Null until the first reloadCredentials call and replaced on every request, so a change in
     * settings applies from the next call on.
     */
    private ZendeskCredentials credentials = null;

    public ZendeskRequestService(ZSettingsService zdSettings) {
        super(zdSettings);
    }

    @Override
    public HttpResponse get(HttpGet request, String eop) throws Exception {
        // Must come before getEndOfPoint, which reads credentials; on the first call the field is
        // still null and would throw NullPointerException.
        reloadCredentials();
        eop = getEndOfPoint(eop);

        // Replaces whatever URI the caller set with the absolute URL just built.
        request.setURI(new URI(eop));
        signRequest(request);
        // The response comes back with its entity unread, so the caller must consume it and
        // release the connection.
        HttpResponse response = httpClient.execute(request);

        return response;
    }

    private void reloadCredentials() throws ZGeneralSecurityException {
        // Throws ClassCastException if the settings service returns credentials of another type.
        credentials = (ZendeskCredentials) zdSettings.getCredentials();
    }

    @Override
    public HttpResponse post(HttpPost request, String eop, Object body) throws Exception {

        reloadCredentials();
        eop = getEndOfPoint(eop);

        request.setURI(new URI(eop));
        signRequest(request);

        // Jackson writes the body to a JSON string; a null body becomes the text null.
        String objectAsJson = new ObjectMapper().writeValueAsString(body);

        // Encodes explicitly as UTF-8 to match the charset declared in the header below.
        ByteArrayEntity entity = new ByteArrayEntity(objectAsJson.getBytes("UTF-8"));
        request.setEntity(entity);
        // setHeader replaces any Content-type the caller already put on the request.
        request.setHeader("Content-type", "application/json; charset=utf-8");

        HttpResponse response = httpClient.execute(request);

        return response;
    }

    @Override
    public HttpResponse put(HttpPut request, String eop, Object body) throws Exception {

        reloadCredentials();
        eop = getEndOfPoint(eop);

        request.setURI(new URI(eop));
        signRequest(request);

        // Same JSON encoding and header as post.
        String objectAsJson = new ObjectMapper().writeValueAsString(body);

        ByteArrayEntity entity = new ByteArrayEntity(objectAsJson.getBytes("UTF-8"));
        request.setEntity(entity);
        request.setHeader("Content-type", "application/json; charset=utf-8");

        HttpResponse response = httpClient.execute(request);

        return response;
    }

    @Override
    public HttpResponse delete(HttpDelete request, String eop) throws Exception {

        reloadCredentials();
        eop = getEndOfPoint(eop);

        request.setURI(new URI(eop));
        signRequest(request);
        HttpResponse response = httpClient.execute(request);

        return response;
    }

    @Override
    public void signRequest(HttpRequest request) {
        // addHeader, not setHeader, so signing one request twice gives it two Authorization
        // headers; credentials must already be loaded.
        request.addHeader("Authorization", getToken());
    }

    private String getToken() {
        // Zendesk API-token form, for example user "ann" and token "xyz" give "ann/token:xyz"
        // before Base64.
        String token = credentials.getUser() + "/token:" + credentials.getApiToken();
        // getBytes() uses the JVM default charset, so non-ASCII user names encode according to the
        // platform.
        String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(token.getBytes());
        return basicAuth;
    }

    private String getEndOfPoint(String eop) {
        String url = credentials.getUrl();
        // A leading slash is not doubled: both "articles.json" and "/articles.json" become base
        // URL + "/api/v2/help_center/articles.json"; a null eop throws NullPointerException.
        if (eop.startsWith("/")) {
            return url + HELP_CENTER_API + eop;
        }
        return url + HELP_CENTER_API + "/"  + eop;
    }

    /**
     * Uploads a file to zendesk using the help center APIs
     *
     * @param eop the help center end of point.
     * @param is the input stream with the file contents.
     * @param fileName the filename.
     * @param inLine a boolean indicating if the attachment is shown inline
     */
    public ZUploadResponse uploadFileToZendeskHelpCenter(String eop, InputStream is, String fileName, boolean inLine)
            throws Exception {

        // The credentials are reloaded first, because getEndOfPoint and signRequest both read them.
        reloadCredentials();
        eop = getEndOfPoint(eop);
        HttpPost httpPost = new HttpPost(eop);

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // Browser-compatible mode writes part headers the way a browser form upload does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The stream is read when the request executes; the caller still owns it and closes
            // it.
            builder.addBinaryBody("file", is, ContentType.DEFAULT_BINARY, fileName);
            // The inline flag is sent as the text "true" or "false".
            builder.addTextBody("inline", Boolean.toString(inLine));

            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);

            // Signed after the entity is set; no Content-type is set by hand because the multipart
            // entity supplies its own, boundary included.
            signRequest(httpPost);
            HttpResponse response = httpClient.execute(httpPost);

            logger.info("uploading result, fileName: " + fileName + "..." + response.getStatusLine().getStatusCode());

            // The body is read fully into a string here, before the finally block releases the
            // connection.
            return new ZUploadResponse(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
        } finally {
            // Runs on success and on failure, so the pooled connection is returned either way.
            httpPost.releaseConnection();
        }
    }

    /**
     * An inner, non-static class, so every instance is tied to an enclosing ZendeskRequestService;
     * it carries the raw HTTP status and body text of an upload.
     */
    public class ZUploadResponse {
        private int httpCode;

        private String httpBody;

        public ZUploadResponse(int httpCode, String httpBody) {
            this.httpCode = httpCode;
            this.httpBody = httpBody;
        }

        public int getHttpCode() {
            return this.httpCode;
        }

        public void setHttpCode(int httpCode) {
            this.httpCode = httpCode;
        }

        public String getHttpBody() {
            return this.httpBody;
        }

        public void setHttpBody(String httpBody) {
            this.httpBody = httpBody;
        }

    }
}
