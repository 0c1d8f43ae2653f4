/*
 * Maps the external storage state to a user-facing Japanese message. It returns null only when the
 * medium is mounted read-write, and DiskCache takes that null as the signal to use external
 * storage.
 */
package jp.co.belvedex.data.image;

import android.os.Environment;

public class StatusUtils {

  public static String checkSDCardState() {
    String status = Environment.getExternalStorageState();
    String errorMessage = null;
    if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
      errorMessage = null;
    } else if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
      errorMessage = "SDカードが読み取り専用・書き込み不可です";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
      errorMessage = "SDカードが装着されていません";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
      errorMessage = "USBストレージとしてPCなどにマウントされています";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
      errorMessage = "SDカードが不適切に取り外されています";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
      errorMessage = "SDカードのチェック中です";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
      errorMessage = "SDカードにサポートされていないファイルシステムを利用されています";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
      errorMessage = "SDカードをマウントすることができません";
    } else if (status.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
      errorMessage = "SDカードをマウントすることができません";
    } else {
      errorMessage = "何らかの理由でSDカードが利用不可能です";
    }
    return errorMessage;
  }

}
