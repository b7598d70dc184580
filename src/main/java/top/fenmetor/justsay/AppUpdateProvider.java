/*
 * Serves the one downloaded update package, stored under the app's files directory, to other apps
 * through a single fixed content URI, read-only. apk gives the file location that other code
 * writes to and validates. file maps the accepted URI to that file and rejects any other URI, or a
 * missing file, with FileNotFoundException. openFile and query both go through file, so an
 * installer can open the stream and read its display name and size. insert, update and delete are
 * refused.
 */
package top.fenmetor.justsay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class AppUpdateProvider extends ContentProvider {
  static File apk(Context context) {
    return new File(context.getFilesDir(), "updates/update.apk");
  }

  // Only the single downloaded update package is served.
  private File file(Uri uri) throws FileNotFoundException {
    // Only an exact match of this whole URI is accepted. For example, the same URI with ?x=1
    // appended compares unequal and is rejected.
    String expected = "content://" + getContext().getPackageName() + ".updates/package.apk";
    if (!uri.equals(Uri.parse(expected))) throw new FileNotFoundException();
    File file = apk(getContext());
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode "r" passes, so "w" or "rw" fail before the file is touched.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = file(uri);
      // A null projection asks for the default columns, here name and size.
      if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      // Columns other than name and size stay null in the row instead of failing the query.
      for (int i = 0; i < projection.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "JustSay-update.apk";
        if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException error) {
      // An unknown URI or an absent file yields a null cursor rather than an exception.
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
