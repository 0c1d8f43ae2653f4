/*
 * Stores and reads raw byte arrays as files in the app's private files/cal_data folder, which
 * imageDir resolves once and recreates when missing. saveByteData writes bytes to a uniquely named
 * file in a per-prefix subfolder and returns its path. getByteData or getByteDataAtOnce read such
 * files back. EXIF orientation is read by passing the bytes through such a temporary file, because
 * ExifInterface is built from a path here. Caught I/O errors are printed and turned into null,
 * false or -1 instead of being thrown.
 */
package jp.co.belvedex.data.image;

import android.content.Context;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ファイル操作Utility
 *
 */
public class ByteArrayUtils {

  private static final boolean ENABLE_LOG = false;
  private static final boolean LOG = false && ENABLE_LOG;

  /**
   * Shared by every caller and assigned only inside the synchronized imageDir.
   */
  private static File DATA_DIR = null;

  public static final String DATA_DIR_PATH = "cal_data/";

  /**
   * Returns false both when no file exists at path and when the deletion fails; context is not
   * used.
   */
  public static boolean deleteImageFile(Context context, String path) {
    File f = new File(path);
    if (f.exists()) {
      return f.delete();
    }
    return false;
  }

  /**
   * Creates or overwrites the file at path, whose parent folders must already exist. Returns true
   * once write and flush have succeeded, and a later close error does not change that.
   */
  public static boolean saveByteDataToPath(Context context, byte[] data, String path) {
    boolean success = false;
    FileOutputStream out = null;
    try {
      File f = new File(path);
      out = new FileOutputStream(f);
      out.write(data);
      out.flush();
      success = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return success;
  }

  public static String saveByteData(Context context, byte[] data, String prefix,
      String suffix) {
    String path = null;

    // File.createTempFile rejects prefixes shorter than three characters, so a null or short
    // prefix such as "ab" falls back to "pre_".
    if (prefix == null || prefix.length() < 3) {
      prefix = "pre_";
    }

    // The prefix also names a subfolder: with "pre_" the file lands in files/cal_data/pre_/. mkdir
    // makes only that last level, which works because imageDir has just ensured cal_data exists.
    File dir = imageDir(context);
    if (prefix != null && prefix.length() > 0) {
      dir = new File(dir, prefix);
    }
    if (!dir.exists()) {
      dir.mkdir();
    }

    FileOutputStream out = null;
    try {
      // createTempFile builds a new name from prefix, a random part and suffix (".tmp" when suffix
      // is null), so repeated saves with the same prefix get distinct files.
      File f = File.createTempFile(prefix, suffix, dir);
      out = new FileOutputStream(f);
      out.write(data);
      out.flush();
      path = f.getAbsolutePath();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return path;
  }

  /**
   * Returns null when no EXIF data could be read at all; otherwise returns the orientation tag, or
   * ORIENTATION_NORMAL when the tag is absent.
   */
  public static Integer getExifOrientationFromByteData(Context context, byte[] data) {
    ExifInterface exif = getExifInterfaceFromByteData(context, data);
    Integer orientation = null;
    if (exif != null) {
      orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
    }
    return orientation;
  }

  public static ExifInterface getExifInterfaceFromByteData(Context context, byte[] data) {
    ExifInterface exif = null;
    if (data != null) {
      // The bytes go to a temporary file under cal_data/pre_/ first, and that file is deleted once
      // it has been parsed.
      String path = ByteArrayUtils.saveByteData(context, data, null, null);
      if (path != null && path.length() > 0) {
          try {
            exif = new ExifInterface(path);
            if (exif != null) {
              deleteImageFile(context, path);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
    return exif;
  }

  /**
   * Performs one read into the caller's buffer, filling at most byteData.length bytes, and returns
   * that read's count. -1 means a missing file, an I/O error or an empty file.
   */
  public static int getByteDataAtOnce(String filePath,byte[] byteData) {
    int length = -1;
    FileInputStream in = null;
    File f = new File(filePath);
    try {
      in = new FileInputStream(f);
      length = in.read(byteData);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return length;
  }

  public static byte[] getByteData(String filePath) {
    byte[] byteData = null;
    FileInputStream in = null;
    ByteArrayOutputStream bout = null;
    File f = new File(filePath);
    try {
      in = new FileInputStream(f);
      bout = new ByteArrayOutputStream();
      // Reads in 1024-byte chunks until read returns -1, so an empty file yields an empty array
      // while a missing or unreadable file yields null.
      byte[] buf = new byte[1024];
      int length = in.read(buf);

      while (length >= 0) {
        bout.write(buf, 0, length);
        length = in.read(buf);
      }
      byteData = bout.toByteArray();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (bout != null) {
        try {
          bout.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return byteData;
  }

  /**
   * Shares the class lock with imageDir, so a deletion cannot interleave with a caller that is
   * resolving or recreating the folder. The next imageDir call makes the folder again.
   */
  synchronized public static boolean deleteImageDir(Context context) {
    File dir = imageDir(context);
    return deleteDir(dir);
  }

  /**
   * Works depth-first: files and subfolders go first so that the folder is empty before its own
   * delete. The result reflects only that final delete, which fails if any child was not removed.
   */
  private static boolean deleteDir(File dir) {
    boolean success = false;
    if (dir != null && dir.isDirectory()) {
      File[] list = dir.listFiles();
      for (File f : list) {
        if (f.isFile()) {
          f.delete();
        } else if (f.isDirectory()) {
          deleteDir(f);
        }
      }
      success = dir.delete();
    }
    return success;
  }

  /**
   * Resolves files/cal_data once and caches it, so the first caller's context decides the path.
   * The folder is made again whenever it is missing, as after deleteImageDir.
   * synchronized keeps concurrent first calls from racing.
   */
  synchronized private static File imageDir(Context context) {
    if (DATA_DIR == null) {
      DATA_DIR = new File(context.getFilesDir(), DATA_DIR_PATH);
    }
    if (!DATA_DIR.exists()) {
      DATA_DIR.mkdir();
    }
    return DATA_DIR;
  }

  /**
   * No instances are made; every member is static.
   */
  private ByteArrayUtils() {
  }

}
