// Stands in for OkGo's file callback (a small replacement written from the app's calls): the body
// is saved into the given folder, under the given name, else the name the server or the URL gives.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Exception {
        String name = destFileName;
        String disposition = response.header("Content-Disposition");
        if (name == null && disposition != null && disposition.contains("filename=")) {
            name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "");
        }
        if (name == null) {
            java.util.List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        if (name.isEmpty()) name = "download";
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, name);
        long total = response.body().contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                final Progress progress = new Progress(done, total);
                Request.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress(progress);
                    }
                });
            }
        }
        return file;
    }
}
