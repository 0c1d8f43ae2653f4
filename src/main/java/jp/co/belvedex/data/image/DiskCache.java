/*
 * Maps string keys to files in a two-level cache folder. The digest from
 * MessageDigestAdapter.MD5() picks a subfolder by its first two characters, and the full digest
 * names the file inside it. The constructor builds the folder tree, fileForKey computes a path,
 * and addFileForKey copies an existing file to it. The static imageCacheDir helpers choose a cache
 * root from the storage state that StatusUtils reports.
 */
package jp.co.belvedex.data.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.belvedex.api.MessageDigestAdapter;

public class DiskCache {

  private static final boolean ENABLE_LOG = false;
  private static final boolean LOG = false && ENABLE_LOG;

  static public final String CACHE_IMAGE_DIR = "belvedex_cal_cachedir";

  /**
   * Uses external storage when StatusUtils reports it mounted read-write (a null result) and the
   * device data directory otherwise. The folder is created if it is missing.
   */
  static public File imageCacheDir() {
    File dir = null;
    if (CACHE_IMAGE_DIR != null) {
      String result = StatusUtils.checkSDCardState();
      if (result == null) {
        dir = new File(Environment.getExternalStorageDirectory(), CACHE_IMAGE_DIR);
      } else {
        dir = new File(Environment.getDataDirectory(), CACHE_IMAGE_DIR);
      }
      if (!dir.exists()) {
        dir.mkdir();
      }
    }
    return dir;
  }

  /**
   * Uses the app cache dir when storage is unavailable and the app's external cache dir when it is
   * mounted.
   */
  static public File imageCacheDir(Context context) {
    File dir = null;
    if (CACHE_IMAGE_DIR != null) {
      String result = StatusUtils.checkSDCardState();
      if (result != null) {
        dir = new File(context.getCacheDir(), CACHE_IMAGE_DIR);
      } else {
        dir = new File(context.getExternalCacheDir(), CACHE_IMAGE_DIR);
      }
      if (!dir.exists()) {
        dir.mkdir();
      }
    }
    return dir;
  }

  static public final String IMAGE_DIR = "belvedex_cal";

  private final File cacheDir;

  private final String cacheDirPath;

  private static final MessageDigestAdapter md5 = MessageDigestAdapter.MD5();

  public DiskCache(File cacheDir, int capacityCount, int inCacheSize) {
    this.cacheDir = cacheDir;
    cacheDirPath = this.cacheDir.getAbsolutePath();
    makeCacheDir();
  }

  private void makeCacheDir() {
    if (cacheDir != null) {
      // level1
      if (!cacheDir.exists()) {
        cacheDir.mkdir();
      }
      // level2
      for (int i1 = 0; i1 < 16; i1++) {
        for (int i2 = 0; i2 < 16; i2++) {
          String path = String.format("%s/%x%x", cacheDirPath, i1, i2);
          File f = new File(path);
          if (!f.exists()) {
            f.mkdir();
          }
          else {
            break;
          }
        }
      }
    }
  }

  /**
   * For example, a key whose digest starts with 3f maps to <cacheDir>/3f/<digest>. The file need
   * not exist yet.
   */
  public File fileForKey(String keyString) {
    String md5HexString = md5.digest(keyString);
    String path = String.format("%s/%s/%s", cacheDirPath, md5HexString.substring(0, 2),
        md5HexString);
    return new File(path);
  }

  public boolean fileExistsForKey(String keyString) {
    File file = fileForKey(keyString);
    return file.exists();
  }

  public void addFileForKey(File file, String keyString) {
    File dst = fileForKey(keyString);

    FileChannel srcChannel = null;
    FileChannel dstChannel = null;
    try {
      // Overwrites any file already stored for the key. Errors are only printed and the method
      // returns normally either way, so callers cannot tell whether the copy happened.
      srcChannel = new FileInputStream(file).getChannel();
      dstChannel = new FileOutputStream(dst).getChannel();
      long size = srcChannel.size();
      srcChannel.transferTo(0, size, dstChannel);
      return;
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      if (srcChannel != null && srcChannel.isOpen()) {
        try {
          srcChannel.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (dstChannel != null && dstChannel.isOpen()) {
        try {
          dstChannel.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

}
