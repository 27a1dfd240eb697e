/*
 * Helpers that turn content and document URIs into file-system paths and store images on disk.
 * getPath dispatches on the kind of URI. It resolves storage-provider documents by splitting their
 * document id, then asks the matching MediaStore or downloads table for its data column through
 * getDataColumn. saveImage writes a bitmap into a directory and returns its absolute path, and
 * getMusicFolder supplies the app's music directory. saveMusicImageToDisk joins these steps: it
 * fetches a post's remote image with Glide, saves it in that folder and stores the local path back
 * on the Realm post.
 */
package com.bravenex.bravenex.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.models.Post;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

public class FilePathUtils {

    public static final int PERMISSION_REQ = 441;
    /**
     * The scheme prefix of a local file URI.
     */
    public static final String LOCAL_FILES_PREFIX= "file://";

    public static String getPath(Context context, Uri uri ) {


        // Document URIs exist only from KitKat on; on older releases every URI goes to the scheme
        // checks in the else branch.
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // Document URIs (KitKat and later) have to be resolved through their provider
        if (needToCheckUri && DocumentsContract.isDocumentUri( context, uri)) {
            if (isExternalStorageDocument( uri)) {
                final String docId = DocumentsContract.getDocumentId(uri );
                // A document id has the form volume:relative path; "primary:Music/a.mp3" splits
                // into "primary" and "Music/a.mp3", giving the external storage directory plus
                // "/Music/a.mp3". Other volumes fall through to the final null.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase( split[0] )) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            } else if (isDownloadsDocument( uri)) {
                try {
                    // This id must be numeric; Long.valueOf throws on anything else, and the catch
                    // turns that into null.
                    final String id = DocumentsContract.getDocumentId(uri );
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) ), null, null );

                } catch (Exception e) {
                    return null;
                }


            } else if (isMediaDocument( uri )) {
                final String docId = DocumentsContract.getDocumentId(uri );
                // "image:42" gives type "image" and id "42", which is then looked up in the images
                // table with _id=42.
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ( "image".equals( type ) ) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ( "video".equals( type )) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ( "audio".equals( type )) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Any other type, such as "document", has no table here.
                if (contentUri == null) return null;

                return getDataColumn(context, contentUri, "_id=?", new String[]{
                        split[1]
                } );
            }
        } else {
            // Non-document content URIs are queried directly for their data column, while file
            // URIs already carry the path.
            if ( "content".equalsIgnoreCase( uri.getScheme() )) {
                return getDataColumn(context, uri, null, null );
            }
            else if ("file".equalsIgnoreCase( uri.getScheme() )) {
                return uri.getPath();
            }
        }
        return null;
    }

    public static boolean isExternalStorageDocument( Uri uri ) {
        return "com.android.externalstorage.documents".equals( uri.getAuthority() );
    }

    public static boolean isDownloadsDocument( Uri uri ) {
        return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
    }

    public static boolean isMediaDocument( Uri uri ) {
        return "com.android.providers.media.documents".equals( uri.getAuthority() );
    }

    /**
     * Reads the _data column of the first matching row and returns null when the query gives no
     * cursor, no rows or no such column; a null selection matches all rows.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs ) {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {
                column
        };
        String column_value;
        try {
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );
            if ((cursor != null) && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndex( column );
                if (column_index > -1) {
                    column_value = cursor.getString( column_index );
                }
                else {
                    column_value = null;
                    cursor.close();
                }

            } else {
                column_value = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return column_value;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and replaces any file with the same name. Returns
     * null when the directory could not be created or the file could not be written.
     */
    public static String saveImage(Bitmap finalBitmap, String image_name, String savePath) {

        File myDir = new File(savePath);
        boolean success = true;
        if (!myDir.exists()) {
            success = myDir.mkdirs();
        }
        String path = null;
        if (success) {
            File file = new File(myDir, image_name);
            // The path is taken before writing, so the catch below must reset it or a failed write
            // would still return a path.
            path = file.getAbsolutePath();
            try {
                FileOutputStream out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }
        }

        return path;

    }

    /**
     * Returns the app-specific external music directory with a trailing slash so a file name can
     * be appended directly, or null when getExternalFilesDir finds no external storage.
     */
    public static String getMusicFolder() {
        File file = MyApplication.getContext().getExternalFilesDir(
                Environment.DIRECTORY_MUSIC);
        if (file != null) {
            if (!file.exists())
                file.mkdirs();
            if (file.getPath().endsWith("/")) {
                return file.getPath();
            } else {
                return file.getPath() + "/";
            }
        }
        return null;
    }

    public static void saveMusicImageToDisk(final Context context, final Fragment fragment, final int postId) {
        try {
            final Realm realm = Realm.getDefaultInstance();
            final Post post = realm.where(Post.class).equalTo("postId", postId).findFirst();
            // findFirst gives null for an unknown postId, which ends the method before any image
            // is requested.
            if (post == null) return;

            RequestManager requestManager;
            // A non-null context is preferred; the fragment is used only when context is null, so
            // the load then follows that fragment's lifecycle.
            if (context != null)
                requestManager = Glide.with(context);
            else
                requestManager = Glide.with(fragment);

            requestManager.asBitmap().load(post.getImage()).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    String name = post.getImage().split("/")[post.getImage().split("/").length - 1];
                    String folder = FilePathUtils.getMusicFolder();
                    String path = folder == null ? null : saveImage(bitmap, name, folder);
                    // The stored image path changes only once the image is saved, and only inside
                    // a Realm transaction; otherwise the post keeps its remote URL.
                    if (path == null) return;
                    realm.beginTransaction();
                    post.setImage(path);
                    realm.commitTransaction();
                }
            });

        } catch (Exception e) {

        }
    }


}
