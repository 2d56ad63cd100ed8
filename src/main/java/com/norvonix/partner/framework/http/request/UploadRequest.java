/*
 * Builds a multipart form POST with the params as text parts followed by the files. The body is
 * wrapped in a ProgressRequestBody so the listener hears progress, and the answer comes back
 * through CallbackAdapter. addFile must be called before enqueue, since enqueue reads the files
 * map.
 */
package com.norvonix.partner.framework.http.request;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;
import com.norvonix.partner.framework.http.progress.ProgressRequestBody;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multipart form POST: the params as text parts, then the files; the listener's onProgress
 * hears the bytes sent.
 */
public class UploadRequest extends ParamRequest<UploadRequest> {

    /**
     * Created on the first addFile; keeps files in the order added, and a repeated key replaces
     * the earlier file.
     */
    private Map<String, File> files;

    public UploadRequest(HttpClient client) {
        super(client);
    }

    public UploadRequest addFile(String key, File file) {
        if (files == null) {
            files = new LinkedHashMap<>();
        }
        files.put(key, file);
        return this;
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                // Text parts go in before any file part, in the params map's own order.
                for (String key : params.keySet()) {
                    multipart.addFormDataPart(key, params.get(key));
                }
            }
            if (files != null) {
                for (String key : files.keySet()) {
                    File file = files.get(key);
                    // Each file part takes the file's own name and the generic type
                    // application/octet-stream; the file's bytes are read only when the body is
                    // sent.
                    multipart.addFormDataPart(key, file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file));
                }
            }
            Request.Builder request = new Request.Builder().url(url);
            addHeaders(request, headers);
            if (tag != null) request.tag(tag);
            // The listener is passed to the wrapper as well, so the same object gets onProgress
            // while sending and the outcome afterwards.
            request.post(new ProgressRequestBody(multipart.build(), listener));
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Upload enqueue error:" + e.getMessage());
            // Setup errors go to the listener with status 0 on the calling thread.
            listener.onFailure(0, e.getMessage());
        }
    }
}
