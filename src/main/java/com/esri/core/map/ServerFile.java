/*
 * Represents one file on a server, parsed from a folder listing or built from a URL, and downloads
 * it to local disk. A download streams into a ".part" file beside the target, resumes from that
 * file's current length, and renames it to the final name only when the read loop reaches end of
 * stream without thread interruption. Each 1024-byte chunk is reported through ProgressListener
 * with the bytes so far and the expected size in _downloadSize. getPath uses the directory
 * recorded by download, else the parent folder's path.
 */
package com.esri.core.map;

import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerFile {
    private UserCredentials credentials;
    private ServerFolder parent;
    private ProgressListener progressListener;
    private String name;
    private String url;
    private String downloadDirectory;
    /**
     * Filled from the HTTP entity's content length when the response arrives, then raised by the
     * resume offset; it is 0 until then.
     */
    protected long _downloadSize;

    public ServerFile(ServerFolder parent) {
        this.parent = parent;
    }

    public ServerFile(String url) throws MalformedURLException {
        // Name is the last segment of the URL path; for example, a path "/a/b/data.zip" gives
        // "data.zip". Parent stays null.
        this.name = new File(new URL(url).getPath()).getName();
        this.url = url;
    }

    /**
     * Returns null unless the parser is at START_OBJECT; keeps only name and url and skips any
     * other value whole, nested values included.
     */
    public static ServerFile fromJson(JsonParser parser,
            ServerFolder parent, UserCredentials credentials) {
        ServerFile serverFile = null;
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            serverFile = new ServerFile(parent);
            serverFile.setCredentials(credentials);
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if (fieldName.equals("name")) {
                    serverFile.name = parser.getText();
                } else if (fieldName.equals("url")) {
                    serverFile.url = parser.getText();
                } else {
                    parser.skipChildren();
                }
            }
        }

        return serverFile;
    }

    public String getName() {
        return name;
    }

    public ServerFolder getParent() {
        return parent;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Precedence is download directory, then parent path, then the bare name; for example, parent
     * path "root/sub" and name "x.tif" give "root/sub/x.tif" with the platform separator.
     */
    public String getPath() {
        File path = downloadDirectory != null ? new File(downloadDirectory,
                name) : parent != null ? new File(parent.getPath(), name)
                : new File(name);
        return path.getPath();
    }

    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public String toString() {
        // The trailing "\r" lets ServerFolder.toString put one entry per line.
        return name + "\r";
    }

    public File download(File directory) throws IOException, EsriSecurityException {
        return download(directory, false);
    }

    /**
     * With isFile false, directory is a folder and the file goes into it under its own name; with
     * isFile true, the argument is the target file itself and the part file sits in its parent
     * directory.
     */
    public File download(File directory, boolean isFile) throws IOException, EsriSecurityException {
        File tempFile = null, file = null;
        if (!isFile) {
            this.downloadDirectory = directory.getPath();
            file = new File(directory, name);
            tempFile = new File(directory, name + ".part");
            // Canonical paths catch names that leave the directory, such as "../x", for both the
            // target and the part file.
            if (!isInside(directory, file) || !isInside(directory, tempFile)) {
                throw new IOException("Invalid file name: " + name);
            }
        } else {
            this.downloadDirectory = directory.getParent();
            file = directory;
            tempFile = new File(this.downloadDirectory, file.getName()
                    + ".part");
        }
        // An existing target is returned unchanged with no transfer.
        if (!file.exists()) {
            long startFrom = 0;
            if (tempFile.exists()) {
                // The part file's length is the resume offset; for example, 4096 bytes already
                // saved means reading starts at byte 4096.
                startFrom = tempFile.length();
            } else {
                File parentDir = tempFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                tempFile.createNewFile();
            }

            boolean finishedTransfer = false;
            InputStream is = null;
            RandomAccessFile os = null;
            try {
                // resume the transfer from the size of the partial file
                is = ResourceFetcher.openStreamAt(this.getUrl(), null, startFrom,
                        ServiceCredentials.create(this.getUrl(),
                                credentials),
                        new ResponseListener() {
                            @Override
                            public boolean onResponseInterception(
                                    HttpResponse response) {
                                if (response != null) {
                                    HttpEntity entity = response.getEntity();
                                    if (entity != null) {
                                        _downloadSize = entity
                                                .getContentLength();
                                    }
                                }
                                return false;
                            }
                        });
                os = new RandomAccessFile(tempFile.getAbsoluteFile(), "rw");
                // Adds the resume offset to the length recorded by the listener, so progress
                // totals count the bytes already in the part file.
                _downloadSize += startFrom;
                // Writing continues after the existing bytes instead of overwriting them.
                os.seek(startFrom);
                byte data[] = new byte[1024];
                long totalCount = startFrom;
                for (int count; (count = is.read(data)) != -1;) {
                    // Stopping on interrupt leaves the part file in place for a later resume.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    os.write(data, 0, count);
                    totalCount += count;
                    notifyProgress(totalCount);
                }
                // Stays false if an exception escaped the loop, because this line is then never
                // reached.
                finishedTransfer = !Thread.currentThread().isInterrupted();
            } finally {
                // Close failures are printed, not thrown, so both streams always get a close
                // attempt.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (finishedTransfer) {
                // Without a complete transfer, the part file remains and the returned target does
                // not yet exist.
                tempFile.renameTo(file);
            }
        }

        return file;
    }

    private static boolean isInside(File base, File target) throws IOException {
        // Appending the separator stops a sibling such as "/data/dir2/x" from matching base
        // "/data/dir".
        String basePath = new File(base, "").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void notifyProgress(long totalCount) {
        // With no listener set, progress is dropped.
        if (progressListener != null) {
            progressListener.reportProgress(this.getName(), totalCount,
                    _downloadSize);
        }
    }

    public interface ProgressListener {
        void reportProgress(String fileName, long size, long totalSize);
    }
}
