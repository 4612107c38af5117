// Stand-in for Firebase Storage's StorageReference: one object path, kept as a local file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class StorageReference {
    private final FirebaseStorage storage;
    /** Segments joined by '/', without leading or trailing '/'; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                p.append(p.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        return put(() -> new ByteArrayInputStream(bytes));
    }

    public UploadTask putFile(Uri uri) {
        return put(() -> "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : storage.context.getContentResolver().openInputStream(uri));
    }

    public FileDownloadTask getFile(File destination) {
        // The copy is made before this returns, so the task is already finished, while Firebase
        // Storage downloads in the background.
        File file = file();
        if (!file.isFile()) {
            return new FileDownloadTask(Tasks.forException(notFound()));
        }
        try (InputStream in = new FileInputStream(file)) {
            return new FileDownloadTask(Tasks.forResult(
                    new FileDownloadTask.TaskSnapshot(copy(in, destination))));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(unknown(e)));
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // The URL given is a file Uri of the local copy, while Firebase Storage gives an https
        // download URL.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(notFound());
    }

    private UploadTask put(Callable<InputStream> source) {
        File file = file();
        // The whole copy is made inside this call and the task comes back already finished, while
        // Firebase Storage uploads in the background and reports progress along the way.
        try (InputStream in = source.call()) {
            file.getParentFile().mkdirs();
            copy(in, file);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this, Uri.fromFile(file))));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(unknown(e)));
        }
    }

    private File file() {
        return new File(storage.root, path);
    }

    private static long copy(InputStream in, File to) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(to)) {
            for (int n; (n = in.read(buffer)) != -1; total += n) {
                out.write(buffer, 0, n);
            }
        }
        return total;
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                "Object does not exist at location: " + getPath(), null);
    }

    private StorageException unknown(Exception cause) {
        return new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred: " + cause, cause);
    }
}
