/*
 * A singleton PhotoServiceInterface over the MediaStore's external images, where an album is an
 * image bucket keyed by its display name. getAlbums makes one pass over every image row. It counts
 * images per bucket and keeps the parent folder of each bucket's first image, then builds one
 * Album per bucket. getPhotos takes that bucket name as albumId, queries only that bucket's rows
 * and turns each row's _ID into a content URI. Both methods return an empty list when the cursor
 * is null or has no rows, and close the cursor in either case.
 */
package com.valtaren.primadeskclient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SDPhotoService implements PhotoServiceInterface {
  private static final String LOG_TAG = "SDPhotoService";
  private static final SDPhotoService sInstance = new SDPhotoService();

  /** Constructor */
  private SDPhotoService() {
  }

  /** Retrieve singleton instance for the SDPhotoService */
  public static SDPhotoService getInstance() {
      return sInstance;
  }


  /**
   * Prevents the singleton class from being cloned. Cloning a singleton class will
   * create a new instance of that class which defeats the purpose of a singleton.
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /** {@inheritDoc} */
  @Override
  public List<Album> getAlbums(Context context, String contentProviderId) {
    List<Album> albums = new ArrayList<Album>();
    // A null context gives an empty list without querying.
    if(context != null) {
        ContentResolver cr = context.getContentResolver();
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.Media.DATA};

        Uri uriPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor photoCursor = cr.query(uriPhotos, projection, null, null, null);
        if( photoCursor != null  &&  photoCursor.moveToFirst() ) {
                Log.i(LOG_TAG, " Album count="+photoCursor.getCount());

                int idColumn = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketColumn = photoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int dataColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                // Insertion-ordered maps: map holds bucket name to image count, and mapPaths holds
                // bucket name to folder path.
                HashMap <String , Integer> map = new LinkedHashMap< String , Integer>();
                HashMap <String , String> mapPaths = new LinkedHashMap< String , String>();
                do {
                    String id=photoCursor.getString(idColumn);
                    String name=photoCursor.getString(bucketColumn);
                    String data=photoCursor.getString(dataColumn);
                    Log.i(LOG_TAG, " bucket="+name
                                    + "  id="+id
                    );
                    // The count is only logged; Album never receives it.
                    Integer c=1;
                    if( map.containsKey( name ) ) {
                        c=map.get(name);
                        c++;
                        // Removing before re-putting moves the key to the end of the
                        // LinkedHashMap, so albums end up ordered by each bucket's last row.
                        // Example: rows A, B, A leave the order B, A.
                        map.remove(name);
                    }
                    else {
                        // Stored only for a bucket's first row; later images in the same bucket
                        // never change the path, even if they sit in another folder.
                        String path = new File(data).getParent();
                        mapPaths.put( name, path);
                    }
                    map.put(name, c);

                } while (photoCursor.moveToNext());
                photoCursor.close();

                Iterator<String> it = map.keySet().iterator();
                Album album;
                while( it.hasNext() ) {
                    String name = it.next();
                    Integer c = map.get(name);
                    album = new Album();
                    // The display name serves as both id and name, so getPhotos can filter on it.
                    // Buckets with equal names in different folders merge into one album.
                    album.setAlbumId(name);
                    album.setalbumName(name);
                    album.setProvider(contentProviderId);
                    album.setThumbnailImageURL("");
                    album.setValtaRenPath(mapPaths.get(name));
                    albums.add(album);
                    Log.i(LOG_TAG, " Album name=" + name
                            + "  count=" + c
                    );
                }
        } else if (photoCursor != null) {
                photoCursor.close();
        }
    }
    return albums;
  }

    @Override
    public ArrayList<Photo> getPhotos(Context context, String contentProviderId, String albumId) {

        ArrayList<Photo> photolist = new ArrayList<Photo>();

        // Unlike getAlbums, context is not checked here, so it must be non-null.
        ContentResolver cr = context.getContentResolver();
                Uri uriPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        final String []projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.PICASA_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MINI_THUMB_MAGIC};
        // sqlEscapeString quotes the name and doubles inner quotes, so a name such as Bob's
        // becomes 'Bob''s' and still forms a valid WHERE clause.
        final String where = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = "+ DatabaseUtils.sqlEscapeString(albumId);
        Cursor photoCursor = MediaStore.Images.Media.query(cr, uriPhotos, projection, where, null);
        if( photoCursor != null  &&  photoCursor.moveToFirst() ) {
                int idColumn = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketColumn = photoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                do {
                    int id=photoCursor.getInt(idColumn );

                    Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id );
                    Photo photo = new Photo();
                    photo.setProviderId(contentProviderId);
                    photo.setAlbumId(photoCursor.getString(bucketColumn));
                    photo.setContentId(String.valueOf(id));
                    photo.setThumbnailURL(photoUri.toString());
                    photo.setPhotoURL(photoUri.toString());
                    if (GlobalUtilities.isDebugBuild()){
                        Log.d(LOG_TAG, photo.toString());
                    }
                    photolist.add(photo);
                } while (photoCursor.moveToNext());
                photoCursor.close();
        } else if (photoCursor != null) {
                photoCursor.close();
        }

        return photolist;
    }

}
