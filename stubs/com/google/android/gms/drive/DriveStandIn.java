// Stand-in for the Google Drive service behind Google Play services' Drive API (turned down in
// 2019): keeps the app folder in a local folder, named by the system property drive.standin.dir
// (default: <the app's files dir>/drive-standin). Each file is <id>.bin (its contents) and
// <id>.json (title, MIME type, resource id, creation time, custom properties), so another process
// or a wiped app sees the same folder when the property points outside the app's storage.
// A file created with notifyOnCompletion gets its completion event one second after createFile,
// as an upload that takes time does (DriveEventService.deliver).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DriveStandIn implements DriveApi {

    private static final String DIR_PROPERTY = "drive.standin.dir";

    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int INTERNAL_ERROR = 8;
    private static final int RESOURCE_NOT_AVAILABLE = 1502;

    /**
     * The folder, made if missing; null when the client is not connected to Drive or the folder
     * cannot be made.
     */
    static File folder(GoogleApiClient client) {
        if (client == null || !client.hasConnectedApi(Drive.API)) {
            return null;
        }
        String dir = System.getProperty(DIR_PROPERTY);
        File folder = dir != null && dir.length() > 0 ? new File(dir)
                : new File(client.getContext().getFilesDir(), "drive-standin");
        folder.mkdirs();
        return folder.isDirectory() ? folder : null;
    }

    private static int failure(GoogleApiClient client) {
        return client == null || !client.hasConnectedApi(Drive.API) ? SIGN_IN_REQUIRED : INTERNAL_ERROR;
    }

    @Override
    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new LocalFolder();
    }

    @Override
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        // Nothing is fetched, and no rate limit applies. The library refuses syncs requested too
        // often, but this call succeeds whenever folder() finds the folder.
        return new PendingResult<>(new Status(folder(client) != null ? SUCCESS : failure(client)));
    }

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        File folder = folder(client);
        if (folder == null) {
            return new PendingResult<DriveContentsResult>(new ContentsResult(failure(client), null));
        }
        File pending = new File(folder, UUID.randomUUID().toString().replace("-", "") + ".new");
        return new PendingResult<DriveContentsResult>(new ContentsResult(SUCCESS, new LocalContents(pending, true)));
    }

    /**
     * The entry's stored JSON; null when it is gone or unreadable.
     */
    private static JSONObject readEntry(File folder, String localId) {
        File json = new File(folder, localId + ".json");
        if (!json.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(json)) {
            byte[] data = new byte[(int) json.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static Metadata toMetadata(File folder, String localId, JSONObject entry) {
        Map<CustomPropertyKey, String> properties = new HashMap<>();
        JSONArray array = entry.optJSONArray("properties");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject property = array.optJSONObject(i);
            properties.put(new CustomPropertyKey(property.optString("key"), property.optInt("visibility")),
                    property.optString("value"));
        }
        DriveId driveId = new DriveId(localId, entry.optString("resourceId", null));
        return new Metadata(driveId, entry.optString("title", null), properties,
                new File(folder, localId + ".bin").length());
    }

    static final class LocalFolder implements DriveFolder {

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
            final File folder = folder(client);
            if (folder == null) {
                return new PendingResult<DriveApi.MetadataBufferResult>(new BufferResult(failure(client), null));
            }
            final Map<String, JSONObject> entries = new HashMap<>();
            String[] names = folder.list();
            for (String name : names != null ? names : new String[0]) {
                if (name.endsWith(".json")) {
                    String id = name.substring(0, name.length() - ".json".length());
                    JSONObject entry = readEntry(folder, id);
                    if (entry != null) {
                        entries.put(id, entry);
                    }
                }
            }
            // Oldest first, as created.
            List<String> ids = new ArrayList<>(entries.keySet());
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int byTime = Long.compare(entries.get(a).optLong("created"), entries.get(b).optLong("created"));
                    return byTime != 0 ? byTime : a.compareTo(b);
                }
            });
            List<Metadata> children = new ArrayList<>();
            for (String id : ids) {
                children.add(toMetadata(folder, id, entries.get(id)));
            }
            return new PendingResult<DriveApi.MetadataBufferResult>(new BufferResult(SUCCESS, new MetadataBuffer(children)));
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                         DriveContents contents, ExecutionOptions options) {
            File folder = folder(client);
            if (folder == null) {
                return new PendingResult<DriveFileResult>(new FileResult(failure(client), null));
            }
            String localId = UUID.randomUUID().toString().replace("-", "");
            // Here the resource id exists as soon as createFile returns. In the library, a new
            // file's DriveId has no resource id until the file has been uploaded.
            String resourceId = "0B" + UUID.randomUUID().toString().replace("-", "");
            File bin = new File(folder, localId + ".bin");
            File json = new File(folder, localId + ".json");
            try {
                if (contents != null) {
                    ((LocalContents) contents).commitTo(bin);
                } else {
                    new FileOutputStream(bin).close();
                }
                JSONArray properties = new JSONArray();
                for (Map.Entry<CustomPropertyKey, String> property : changeSet.customProperties.entrySet()) {
                    properties.put(new JSONObject()
                            .put("key", property.getKey().getKey())
                            .put("visibility", property.getKey().getVisibility())
                            .put("value", property.getValue()));
                }
                JSONObject entry = new JSONObject()
                        .put("title", changeSet.title)
                        .put("mimeType", changeSet.mimeType)
                        .put("resourceId", resourceId)
                        .put("created", System.currentTimeMillis())
                        .put("properties", properties);
                File written = new File(folder, localId + ".json.tmp");
                try (OutputStream out = new FileOutputStream(written)) {
                    out.write(entry.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!written.renameTo(json)) {
                    throw new IOException("cannot write " + json);
                }
            } catch (IOException | JSONException e) {
                bin.delete();
                return new PendingResult<DriveFileResult>(new FileResult(INTERNAL_ERROR, null));
            }
            DriveId driveId = new DriveId(localId, resourceId);
            if (options != null && options.notifyOnCompletion) {
                List<String> tags = new ArrayList<>();
                if (options.trackingTag != null) {
                    tags.add(options.trackingTag);
                }
                // The event always carries SUCCESS, because every failure has already returned
                // above. The bytes are fully written before this call, unlike a real upload, which
                // can still end in a failed status.
                DriveEventService.deliver(client.getContext(), new CompletionEvent(driveId, SUCCESS, tags, null));
            }
            return new PendingResult<DriveFileResult>(new FileResult(SUCCESS, new LocalFile(driveId)));
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
            File folder = folder(client);
            if (folder == null) {
                return new PendingResult<MetadataResult>(new MetaResult(failure(client), null));
            }
            Metadata metadata = new Metadata(new DriveId(folder.getName(), null), folder.getName(),
                    new HashMap<CustomPropertyKey, String>(), 0);
            return new PendingResult<MetadataResult>(new MetaResult(SUCCESS, metadata));
        }

        /**
         * The app folder itself cannot be deleted.
         */
        @Override
        public PendingResult<Status> delete(GoogleApiClient client) {
            return new PendingResult<>(new Status(folder(client) == null ? failure(client) : INTERNAL_ERROR));
        }
    }

    static final class LocalFile implements DriveFile {

        private final DriveId driveId;

        LocalFile(DriveId driveId) {
            this.driveId = driveId;
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
            File folder = folder(client);
            if (folder == null) {
                return new PendingResult<MetadataResult>(new MetaResult(failure(client), null));
            }
            JSONObject entry = readEntry(folder, driveId.localId);
            Metadata metadata = entry != null ? toMetadata(folder, driveId.localId, entry) : null;
            return new PendingResult<MetadataResult>(new MetaResult(metadata != null ? SUCCESS : RESOURCE_NOT_AVAILABLE, metadata));
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client) {
            File folder = folder(client);
            if (folder == null) {
                return new PendingResult<>(new Status(failure(client)));
            }
            File json = new File(folder, driveId.localId + ".json");
            if (!json.isFile()) {
                return new PendingResult<>(new Status(RESOURCE_NOT_AVAILABLE));
            }
            boolean deleted = json.delete();
            new File(folder, driveId.localId + ".bin").delete();
            return new PendingResult<>(new Status(deleted ? SUCCESS : INTERNAL_ERROR));
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                                DownloadProgressListener listener) {
            File folder = folder(client);
            if (folder == null) {
                return new PendingResult<DriveApi.DriveContentsResult>(new ContentsResult(failure(client), null));
            }
            File bin = new File(folder, driveId.localId + ".bin");
            if (!new File(folder, driveId.localId + ".json").isFile() || !bin.isFile()) {
                return new PendingResult<DriveApi.DriveContentsResult>(new ContentsResult(RESOURCE_NOT_AVAILABLE, null));
            }
            // The contents are local, so they are wholly there at once.
            if (listener != null) {
                listener.onProgress(bin.length(), bin.length());
            }
            return new PendingResult<DriveApi.DriveContentsResult>(new ContentsResult(SUCCESS, new LocalContents(bin, false)));
        }
    }

    /**
     * New contents are written to a pending file that createFile moves into place; opened
     * contents read the entry's file.
     */
    static final class LocalContents implements DriveContents {

        private final File file;
        private final boolean isNew;
        private OutputStream output;
        private InputStream input;

        LocalContents(File file, boolean isNew) {
            this.file = file;
            this.isNew = isNew;
        }

        @Override
        public synchronized OutputStream getOutputStream() {
            if (!isNew) {
                throw new IllegalStateException("contents opened for reading");
            }
            if (output == null) {
                try {
                    output = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return output;
        }

        @Override
        public synchronized InputStream getInputStream() {
            // The library gives an input stream only for contents opened read-only. This stub also
            // gives one for new contents, and it throws IllegalStateException only while the
            // pending file does not exist yet.
            if (input == null) {
                try {
                    input = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return input;
        }

        @Override
        public synchronized void discard(GoogleApiClient client) {
            close();
            if (isNew) {
                file.delete();
            }
        }

        synchronized void commitTo(File target) throws IOException {
            if (!isNew) {
                throw new IllegalArgumentException("only new contents can make a file");
            }
            close();
            if (!file.exists()) {
                new FileOutputStream(file).close();
            }
            if (!file.renameTo(target)) {
                throw new IOException("cannot move " + file + " to " + target);
            }
        }

        private void close() {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            output = null;
            input = null;
        }
    }

    static final class BufferResult implements DriveApi.MetadataBufferResult {

        private final Status status;
        private final MetadataBuffer buffer;

        BufferResult(int statusCode, MetadataBuffer buffer) {
            status = new Status(statusCode);
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public void release() {
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    static final class ContentsResult implements DriveApi.DriveContentsResult {

        private final Status status;
        private final DriveContents contents;

        ContentsResult(int statusCode, DriveContents contents) {
            status = new Status(statusCode);
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DriveContents getDriveContents() {
            return contents;
        }
    }

    static final class FileResult implements DriveFolder.DriveFileResult {

        private final Status status;
        private final DriveFile file;

        FileResult(int statusCode, DriveFile file) {
            status = new Status(statusCode);
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DriveFile getDriveFile() {
            return file;
        }
    }

    static final class MetaResult implements DriveResource.MetadataResult {

        private final Status status;
        private final Metadata metadata;

        MetaResult(int statusCode, Metadata metadata) {
            status = new Status(statusCode);
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Metadata getMetadata() {
            return metadata;
        }
    }
}
