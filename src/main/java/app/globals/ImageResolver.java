/*
 * Declares a method that maps a string to a ResultFuture of Uri.
 */
package app.globals;

import android.net.Uri;

import async.ResultFuture;

public class ImageResolver {
    public ResultFuture<Uri> resolveUri(String str) {
        throw null;
    }
}
