/*
 * Reads the content a keyboard commits by its URI through the KeyboardMediaWebView and encodes the
 * bytes as Base64. It then dispatches them to the page with the first MIME type of the description
 * and the URI's last path segment as the filename. It returns true only when the bytes were read
 * and dispatched.
 */
package unnamed;

import android.os.Bundle;
import android.util.Base64;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.quaretro.app.KeyboardMediaWebView;

/** Hands content that the keyboard commits to the page. */
public class InputConnectionWrapperTask implements InputConnectionCompat.OnCommitContentListener {
    private final KeyboardMediaWebView view;

    public InputConnectionWrapperTask(KeyboardMediaWebView view) {
        this.view = view;
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat info, int flags, Bundle opts) {
        // A temporary read grant is requested only when the flags ask for it, and failing to get
        // it rejects the content.
        boolean granted = (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0;
        if (granted) {
            try {
                info.requestPermission();
            } catch (Exception e) {
                return false;
            }
        }
        // The finally releases a grant that was taken on every exit, including a null read or a
        // thrown error.
        try {
            byte[] bytes = view.readUriBytes(info.getContentUri());
            // A null read leaves nothing to send, so the commit is reported as not handled.
            if (bytes == null) {
                return false;
            }
            view.dispatchMediaEvent(
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                info.getDescription().getMimeType(0),
                info.getContentUri().getLastPathSegment()
            );
            return true;
        } finally {
            if (granted) {
                info.releasePermission();
            }
        }
    }
}
