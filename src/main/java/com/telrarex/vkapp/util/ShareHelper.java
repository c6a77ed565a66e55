/*
 * Downloads a post image into a file on a background task, then, back on the main thread, either
 * shares it through a chooser or shows a saved notice. Both paths go through download, which runs
 * the given follow-up only when the whole copy succeeded; otherwise it shows a failure toast.
 */
package com.telrarex.vkapp.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telrarex.vkapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shares or saves a post image, downloading it first.
 */
public class ShareHelper {

    /**
     * Downloads the image into the cache and shares it with the text, as a file of the app's
     * provider (authority: the package name plus ".fileprovider").
     */
    public static void shareImage(final Activity activity, String imageUrl, final String text, final String packageName) {
        // Every share writes to this same cache path, so a later share overwrites the image of an
        // earlier one.
        final File file = new File(new File(activity.getCacheDir(), "shared"), "image.jpg");
        download(activity, imageUrl, file, new Runnable() {
            @Override
            public void run() {
                // The authority must match a declared FileProvider whose paths cover this cache
                // folder, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, packageName + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A null title gives the chooser its default title.
                activity.startActivity(Intent.createChooser(intent, null));
            }
        });
    }

    /**
     * Downloads the image into the pictures folder, under the app's folder and the given name.
     */
    public static void saveImage(final Activity activity, String imageUrl, String folder, String name) {
        // Saving again under the same folder and name overwrites the earlier file.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        download(activity, imageUrl, new File(dir, name + ".jpg"), new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.msg_image_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void download(final Activity activity, final String url, final File file, final Runnable done) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Creates the folder on first use; if that fails, opening the file fails below and
                // the task returns false.
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, so the loop stops on any result
                    // that is not positive.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (Exception e) {
                    // A bad URL, a network error or a file error all end here and lead to the
                    // failure toast.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // onPostExecute runs on the main thread, so the follow-up can start an activity or
                // show a toast.
                if (ok) {
                    done.run();
                } else {
                    Toast.makeText(activity, R.string.msg_image_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
