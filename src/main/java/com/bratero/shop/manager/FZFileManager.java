/*
 * Keeps the plug-in's files under one folder in java.io.tmpdir. Static helpers build paths and
 * locate a model's .obj and .mtl files. downloadOrCopy puts a model archive in the resource's
 * local folder, unpackZip extracts it beside itself, and setUploadFolder packs each cart line's
 * archive and preview into id.zip in the main folder. All byte copying goes through copy, which
 * reports progress only when it is given a listener and a known length. deleteMainFolderContent
 * empties the folder but keeps it.
 */
package com.bratero.shop.manager;

import android.content.Context;

import com.bratero.shop.dao.connection.FZOnProgressListener;
import com.bratero.shop.dao.connection.FZSSLHelper;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.utils.FZImageCache;
import com.bratero.shop.utils.FZLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The plug-in's folder: the models it downloads and unpacks, the image cache and the upload zips.
 * It lies in the application's temporary folder (java.io.tmpdir, the app's cache folder on Android).
 */
public class FZFileManager {

    private static final String LOG_TAG = FZFileManager.class.getSimpleName();

    private static final String MAIN_FOLDER = "bratero";

    private static final int BUFFER_SIZE = 8192;

    public static String getFolderPath() {
        // The trailing slash lets callers append names directly, as getCacheFolderPath does.
        return new File(System.getProperty("java.io.tmpdir"), MAIN_FOLDER).getPath() + "/";
    }

    public static String getCacheFolderPath() {
        return getFolderPath() + FZImageCache.CACHE_FOLDER + "/";
    }

    /**
     * Empties the plug-in's folder.
     */
    public static void deleteMainFolderContent() {
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] children = new File(getFolderPath()).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
    }

    /**
     * Children go first, because File.delete fails on a directory that is not empty. Failed
     * deletes are ignored, and those files stay.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The last part of a path or URL: "http://host/files/robot.zip" gives "robot.zip".
     */
    public static String getFilename(String path) {
        if (path == null) {
            return "";
        }
        // Without a slash, lastIndexOf gives -1 and the whole string is returned. A trailing slash
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getObjPath(String folder) {
        return findFile(folder, ".obj");
    }

    public static String getMtlPath(String folder) {
        return findFile(folder, ".mtl");
    }

    /**
     * The first file of the folder with that extension, or the path such a file would have.
     */
    private static String findFile(String folder, String extension) {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                // The match ignores case, so "Robot.OBJ" is found. listFiles has no fixed order,
                // so with several matches any one may come back.
                if (f.isFile() && f.getName().toLowerCase().endsWith(extension)) {
                    return f.getPath();
                }
            }
        }
        // When nothing matches, the result is folder/model.obj or folder/model.mtl, which may not
        // exist.
        return new File(folder, "model" + extension).getPath();
    }

    /**
     * The folder of a model, named after its archive without the extension.
     */
    public String getObjectFolder(String path) {
        String name = getFilename(path);
        int dot = name.lastIndexOf('.');
        // "robot.zip" gives "robot" and "a.b.zip" gives "a.b". ".hidden" has its dot at index 0
        // and is kept whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Puts the model's archive in its folder: a remote path is downloaded, reporting its progress,
     * a local one copied (a file, else an asset of the application).
     */
    public void downloadOrCopy(Context context, FZ3DResource res, FZOnProgressListener listener) throws IOException {
        File folder = new File(res.getLocalFolderPath());
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws.
        folder.mkdirs();
        File target = new File(folder, getFilename(res.getPath()));
        InputStream in;
        long length;
        if (res.isPathRemote()) {
            HttpURLConnection connection = new FZSSLHelper().getHttpURLConnection(res.getPath());
            // Any status other than 200 throws before the target file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed: " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and copy then reports no progress.
            length = connection.getContentLength();
            in = connection.getInputStream();
        } else if (new File(res.getPath()).isFile()) {
            length = new File(res.getPath()).length();
            in = new FileInputStream(res.getPath());
        } else {
            // A path that is neither remote nor an existing file is opened as an application
            // asset. open throws if there is none, and an asset's length is not known here.
            length = -1;
            in = context.getAssets().open(res.getPath());
        }
        // Both streams are closed even when copy throws; the bytes written so far stay in the
        // target file.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            copy(source, out, length, listener);
        }
        FZLogger.d(LOG_TAG, "Model archive in " + target.getPath());
    }

    /** Copies in to out, reporting the share of length copied when length is known. */
    private static void copy(InputStream in, OutputStream out, long length, FZOnProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            if (listener != null && length > 0) {
                // Called after every buffer, so the same percentage can repeat. For example,
                // 500,000 of 2,000,000 bytes gives 25.
                listener.onUpdateProgress((int) (done * 100 / length));
            }
        }
    }

    /**
     * Unpacks the archive zipName of the folder into that folder.
     *
     * @return true when every entry was written
     */
    public boolean unpackZip(String folder, String zipName, Context context) {
        File dir = new File(folder);
        // The archive is read from folder/zipName, and its entries land in the same folder.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // The entry name is taken as a path under the folder: "tex/a.png" becomes
                // folder/tex/a.png.
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created here because archives may list files without their
                    // directory entries.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        // ZipInputStream returns -1 at the end of each entry, so copy reads only
                        // the current one and leaves the stream open.
                        copy(zis, fos, -1, null);
                    }
                }
                zis.closeEntry();
            }
            // Any IOException stops the extraction with false, and the files already written stay.
            return true;
        } catch (IOException e) {
            FZLogger.e(LOG_TAG, "Could not unpack " + zipName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The zip uploaded with an order: for each line, its model archive and its preview image,
     * under the names that the order's lines give (game_base_file, game_control_file).
     *
     * @return the zip
     * @throws UncheckedIOException when it could not be written
     */
    public File setUploadFolder(List<FZCartLine> lines, String id) {
        // Named after the order id; an older zip of the same name is overwritten.
        File zip = new File(getFolderPath(), id + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each name goes in once: a second line of the same model needs no second copy.
            Set<String> names = new HashSet<String>();
            if (lines != null) {
                for (FZCartLine line : lines) {
                    // The entry name comes from the line, and the bytes come from the archive's
                    // local path.
                    addEntry(zos, names, line.getArchiveFile(), new File(line.getArchivePathFile()));
                    // The preview is stored under the last part of its URL or path.
                    addEntry(zos, names, getFilename(line.getImgPreview()), previewFile(line.getImgPreview()));
                }
            }
            // The return happens inside the try, so the stream is closed and the zip finished
            // before the caller gets the file.
            return zip;
        } catch (IOException e) {
            FZLogger.e(LOG_TAG, "Could not write the upload zip: " + e.getMessage());
            // Wrapped so that callers need not declare IOException; the cause is logged first.
            throw new UncheckedIOException(e);
        }
    }

    /** The preview as the image cache keeps it, else the local file it came from. */
    private static File previewFile(String preview) {
        // When the cache has no copy, the preview string is read as a local path.
        File cached = FZImageCache.getImageFromCache(preview);
        return cached != null ? cached : new File(preview);
    }

    private static void addEntry(ZipOutputStream zos, Set<String> names, String name, File file) throws IOException {
        // Set.add is false for a name already stored, so the entry is skipped. A missing file
        // throws FileNotFoundException, and the whole zip fails.
        if (names.add(name)) {
            zos.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, zos, -1, null);
            }
            zos.closeEntry();
        }
    }
}
