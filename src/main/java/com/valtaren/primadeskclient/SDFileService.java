/*
 * A singleton that lists one local folder as Document entries. getFolder reads a single level with
 * File.listFiles. Each Document gets the absolute path, a content id taken from File.hashCode, the
 * name, a date in the default locale's format, and the size as a decimal string. A folder's size
 * is the recursive total from getFolderSize. No state is kept between calls.
 */
package com.valtaren.primadeskclient;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SDFileService {
  private static final String LOG_TAG = "SDDocumentService";
  private static final SDFileService sInstance = new SDFileService();

  /** Constructor */
  private SDFileService() {

  }

  /** Retrieve singleton instance for the SDFileService */
  public static SDFileService getInstance() {
      return sInstance;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }


  public List<Document> getFolder(String rootFolder) {
      List<Document> documents = new ArrayList<Document>();
      // A null or empty path, or a folder that listFiles cannot read (it returns null), yields an
      // empty list.
      if(!Utils.isEmpty(rootFolder)) {
          File folder = new File(rootFolder);
          File[] files = folder.listFiles();
          if (files != null) {
              for (File file : files) {

                  Document doc = new Document();
                  doc.setValtaRenPath(file.getAbsolutePath());
                  // File.hashCode depends on the path, so the same file gets the same id on every
                  // call.
                  doc.setContentId(String.valueOf(file.hashCode()));
                  boolean isDirectory = file.isDirectory();
                  doc.setIsFolder(isDirectory);
                  doc.setIsLocalFile(true);
                  doc.setName(file.getName());
                  Date lastModified = new Date(file.lastModified());
                  doc.setDateString(DateFormat.getDateInstance().format(lastModified));
                  if(!isDirectory) {
                      long size = file.length();
                      doc.setSize(String.valueOf(size));
                  }
                  else {
                      long foldersize = getFolderSize(file);
                      doc.setSize(String.valueOf(foldersize));
                  }

                  documents.add(doc);
              }
          }
      }
      return documents;
  }

  public static long getFolderSize(File dir) {
      long size = 0;
      // listFiles returns null for a non-directory or unreadable one, and such an entry adds 0.
      // Example: 100 bytes in a file plus a subfolder holding a 50-byte file gives 150.
      if( dir.listFiles() != null) {
          for (File file : dir.listFiles()) {
              if (file.isFile()) {
                  size += file.length();
              } else
                  size += getFolderSize(file);
          }
      }
      return size;
  }

}
