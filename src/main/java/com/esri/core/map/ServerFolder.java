/*
 * Models a server-side folder tree built from JSON listings, where each folder holds child folders
 * and files, and a child's listing is fetched over HTTP when a traversal first reaches it. open
 * walks and loads the tree; download first counts files for progress, then walks again, creating
 * local directories and downloading each file. findFile and findFolder search depth first, loading
 * child listings along the way. Progress travels from each ServerFile through the inner
 * FolderProgressTracker, which adds the running file index and _totalFiles before calling this
 * folder's listener. The loaded and childrenLoaded flags keep a listing from being fetched again.
 */
package com.esri.core.map;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerFolder {

    private ArrayList<ServerFolder> childFolders;
    private ArrayList<ServerFile> files;
    /**
     * Depth from the root, which is 0; it sets the indentation in toString.
     */
    private int folderLevel;
    private ServerFolder parent;
    private String name;
    private String url;
    /**
     * Set by download; it takes precedence over the parent's path in getPath.
     */
    private String downloadPath;
    /**
     * True once a traversal has visited every child's listing; later traversals then only recurse.
     * download resets it.
     */
    private boolean childrenLoaded;
    private UserCredentials credentials;
    private ProgressListener progressListener;
    /**
     * The same tracker is passed down to every nested folder and file during download, so all
     * reports reach this folder's listener.
     */
    private FolderProgressTracker progressTracker = new FolderProgressTracker();
    /**
     * Set when a parsed listing contained "folders" or "files", or after a fetch; a loaded child
     * is not fetched again.
     */
    private boolean loaded;
    /**
     * Computed by countTotalFiles only when a listener is set.
     */
    protected long _totalFiles;

    public interface ProgressListener {
        void reportProgress(long processedFiles, long totalFiles,
                String fileName, long size, long totalSize);
    }

    private ServerFolder(ServerFolder parent) {
        // A child's level is one more than its parent's.
        this.folderLevel = parent != null ? parent.getFolderLevel() + 1 : 0;
        this.parent = parent;
    }

    public ServerFolder(String name) {
        this.name = name;
    }

    /**
     * Expects the parser at START_OBJECT. The parsed name is replaced by folderUrl, so paths below
     * this root start with that string.
     */
    public static ServerFolder fromJson(JsonParser parser, String folderUrl,
            UserCredentials credentials) {
        ServerFolder serverFolder = parseFolder(parser, null, credentials);
        serverFolder.name = folderUrl;
        return serverFolder;
    }

    /**
     * Returns null when not at START_OBJECT; each nested folder gets the same credentials.
     */
    private static ServerFolder parseFolder(JsonParser parser,
            ServerFolder parent, UserCredentials credentials) {
        ServerFolder folder = null;
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            folder = new ServerFolder(parent);
            folder.setCredentials(credentials);
            parseFolderFields(parser, folder, credentials);
        }

        return folder;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public ServerFolder getParent() {
        return parent;
    }

    /**
     * Allocates on first call, so callers never see null, whereas hasFiles reads the field
     * directly and allocates nothing.
     */
    public ArrayList<ServerFolder> getChildFolders() {
        if (childFolders == null) {
            childFolders = new ArrayList<ServerFolder>();
        }

        return childFolders;
    }

    public ArrayList<ServerFile> getFiles() {
        if (files == null) {
            files = new ArrayList<ServerFile>();
        }

        return files;
    }

    public boolean hasFiles() {
        return files != null && !files.isEmpty();
    }

    public int getFolderLevel() {
        return folderLevel;
    }

    /**
     * Same precedence as ServerFile.getPath; after download("out"), this root's path is "out"
     * joined with its name.
     */
    public String getPath() {
        File path = downloadPath != null ? new File(downloadPath, name)
                : parent != null ? new File(parent.getPath(), name) : new File(
                        name);
        return path.getPath();
    }

    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void add(ServerFile child) {
        getFiles().add(child);
    }

    /**
     * Downloads nothing. With cascade false only the direct children's listings are fetched; with
     * true the whole tree is loaded.
     */
    public void open(boolean cascade) throws IOException, EsriSecurityException {
        traverseFolder(cascade, false, null, 0, null);
    }

    public void download(String downloadPath) throws IOException, EsriSecurityException {
        this.downloadPath = downloadPath;
        // Resetting the flag makes this walk pass through the fetch loop again, although children
        // already marked loaded are not refetched.
        this.childrenLoaded = false;
        countTotalFiles();
        traverseFolder(true, true, downloadPath, 0, progressTracker);
    }

    /**
     * Checks this folder's files first by exact name, then each child in order, loading its
     * listing without cascade before recursing. The first match wins; null if none.
     */
    public ServerFile findFile(String fileName) throws IOException {
        ServerFile serverFile = null;
        if (files != null) {
            for (ServerFile file : files) {
                if (fileName.equals(file.getName())) {
                    serverFile = file;
                    break;
                }
            }
        }
        if (serverFile == null && childFolders != null) {
            for (ServerFolder childFolder : childFolders) {
                childFolder.traverseFolder(false, false, getPath(), 0, null);
                serverFile = childFolder.findFile(fileName);
                if (serverFile != null) {
                    break;
                }
            }
        }

        return serverFile;
    }

    /**
     * Direct children are compared by name before any deeper search, so a shallow match beats a
     * deeper one with the same name.
     */
    public ServerFolder findFolder(String folderName) throws IOException {
        ServerFolder foundFolder = null;
        if (childFolders != null) {
            for (ServerFolder childFolder : childFolders) {
                if (childFolder.name.equals(folderName)) {
                    foundFolder = childFolder;
                    break;
                }
            }
            if (foundFolder == null) {
                for (ServerFolder childFolder : childFolders) {
                    childFolder.traverseFolder(false, false, getPath(), 0,
                            null);
                    foundFolder = childFolder.findFolder(folderName);
                    if (foundFolder != null) {
                        break;
                    }
                }
            }
        }

        return foundFolder;
    }

    /**
     * A null destination means this folder. The move is refused when the destination's parent is
     * this folder or the destination has no parent. The holder leaves its old parent's list and is
     * appended to the destination's.
     */
    public boolean moveFolder(ServerFolder holderFolder,
            ServerFolder destinationFolder) {
        boolean moved = false;
        if (destinationFolder == null) {
            destinationFolder = this;
        }
        if (holderFolder != null && destinationFolder != null
                && destinationFolder.parent != this
                && destinationFolder.parent != null) {
            holderFolder.parent.childFolders.remove(holderFolder);
            holderFolder.parent = destinationFolder;
            destinationFolder.childFolders.add(holderFolder);
            moved = true;
        }

        return moved;
    }

    /**
     * Only detaches the folder from its parent's list; nothing on disk is touched.
     */
    public boolean deleteFolder(ServerFolder holderFolder) {
        boolean deleted = false;
        if (holderFolder != null && holderFolder.parent != null) {
            holderFolder.parent.childFolders.remove(holderFolder);
            deleted = true;
        }

        return deleted;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        StringBuilder column = new StringBuilder();
        // Example: root "r" with child "c" holding "f.txt" gives "|_r\r| |_c\r| | |_f.txt\r";
        // child folders print before files.
        for (int i = 0; i < folderLevel; i++) {
            column.append("| ");
        }
        String columnStr = column.toString();
        buffer.append(columnStr);
        buffer.append("|_");
        if (name != null) {
            buffer.append(name);
        } else {
            buffer.append("<root>");
        }
        buffer.append("\r");
        if (childFolders != null) {
            for (ServerFolder childFolder : childFolders) {
                buffer.append(childFolder);
            }
        }
        if (files != null) {
            for (ServerFile file : files) {
                buffer.append(columnStr);
                buffer.append("| |_");
                buffer.append(file);
            }
        }

        return buffer.toString();
    }

    /**
     * Returns the running file count, so files are numbered in download order across the whole
     * tree. The local directory is downloadDirectory joined with this folder's name.
     */
    private long traverseFolder(boolean cascade, boolean downloadFiles,
            String downloadDirectory, long fileCount,
            FolderProgressTracker progress) throws IOException {
        File directory = new File(downloadDirectory, name);
        if (downloadFiles) {
            // Rejects folder names that would leave the download directory, such as "..".
            if (downloadDirectory != null
                    && !isInside(new File(downloadDirectory, ""), directory)) {
                throw new IOException("Invalid folder name: " + name);
            }
            if (!directory.isDirectory()) {
                // mkdir creates one level only; for nested folders the enclosing call made the
                // parent first.
                directory.mkdir();
            }
            if (files != null) {
                for (ServerFile file : files) {
                    file.setProgressListener(progress);
                    // Set before the download so reports from this file carry its 1-based index;
                    // for example, the third file downloaded reports 3.
                    progress.setProcessed(++fileCount);
                    file.download(directory);
                }
            }
        }
        if (childFolders != null) {
            // The first visit fetches each unloaded child's listing and parses it into the
            // existing child object; the parser is closed in finally.
            if (!childrenLoaded) {
                for (ServerFolder folder : childFolders) {
                    JsonParser parser = null;
                    try {
                        if (!folder.isLoaded()) {
                            parser = HttpRequestHandler.getJsonWithCredentials(
                                    folder.getUrl(), null, ServiceCredentials.create(
                                            folder.getUrl(), credentials));
                            parseFolderFields(parser, folder, credentials);
                            // Marked even when the listing held neither folders nor files, so an
                            // empty folder is not fetched again.
                            folder.markLoaded();
                        }
                        if (cascade) {
                            fileCount = folder.traverseFolder(cascade,
                                    downloadFiles, directory.getPath(),
                                    fileCount, progress);
                        }
                    } finally {
                        if (parser != null) {
                            try {
                                parser.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Set only after every child was handled; an exception leaves it false, so the
                // next traversal tries again.
                childrenLoaded = true;
            } else {
                if (cascade) {
                    for (ServerFolder folder : childFolders) {
                        fileCount = folder.traverseFolder(cascade, downloadFiles,
                                directory.getPath(), fileCount, progress);
                    }
                }
            }
        }

        return fileCount;
    }

    private void markLoaded() {
        this.loaded = true;
    }

    private static boolean isInside(File base, File target) throws IOException {
        // Appending the separator stops a sibling directory sharing the base's prefix from
        // matching.
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    private boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Reads fields up to the END_OBJECT of the current object. "folders" and "files" arrays are
     * parsed recursively and mark the folder loaded; other unknown values are skipped whole.
     * Entries are appended to the existing lists.
     */
    private static void parseFolderFields(JsonParser parser,
            ServerFolder folder, UserCredentials credentials) {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (fieldName.equals("folders")) {
                parseChildFolders(parser, folder, credentials);
                folder.markLoaded();
            } else if (fieldName.equals("files")) {
                parseFiles(parser, folder, credentials);
                folder.markLoaded();
            } else if (fieldName.equals("name")) {
                folder.name = parser.getText();
            } else if (fieldName.equals("url")) {
                folder.url = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
    }

    private static void parseChildFolders(JsonParser parser,
            ServerFolder parent, UserCredentials credentials) {
        ArrayList<ServerFolder> childFolders = parent.getChildFolders();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            ServerFolder folder = ServerFolder.parseFolder(parser, parent,
                    credentials);
            childFolders.add(folder);
        }
    }

    private static void parseFiles(JsonParser parser, ServerFolder parent,
            UserCredentials credentials) {
        ArrayList<ServerFile> files = parent.getFiles();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            ServerFile serverFile = ServerFile.fromJson(parser, parent, credentials);
            serverFile.setCredentials(credentials);
            files.add(serverFile);
        }
    }

    /**
     * Runs only when a listener is set. _totalFiles is cleared first, so a failed count leaves 0
     * rather than an old total.
     */
    private void countTotalFiles() {
        if (progressListener != null) {
            _totalFiles = 0;
            try {
                this.open(true);
                _totalFiles = countFiles(0);
            } catch (Exception e) {
                // Even if something goes wrong, we should continue to the
                // files download stage.
            }
        }
    }

    /**
     * Adds this folder's files, then recurses into the children; for example, a root with 2 files
     * and a child with 3 gives 5.
     */
    private long countFiles(long total) {
        ArrayList<ServerFile> files = getFiles();
        total += files.size();
        if (childFolders != null) {
            for (ServerFolder folder : childFolders) {
                total = folder.countFiles(total);
            }
        }

        return total;
    }

    /**
     * Inner class that reads the outer folder's listener and _totalFiles; traverseFolder sets
     * processed before each file.
     */
    private final class FolderProgressTracker implements
            ServerFile.ProgressListener {
        private long processed;

        public final void setProcessed(long processed) {
            this.processed = processed;
        }

        @Override
        public final void reportProgress(String fileName, long size,
                long totalSize) {
            if (progressListener != null) {
                progressListener.reportProgress(processed, _totalFiles,
                        fileName, size, totalSize);
            }
        }
    }
}
