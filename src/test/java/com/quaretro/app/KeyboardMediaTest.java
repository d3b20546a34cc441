/*
 * Checks the keyboard content path end to end. The WebView's input connection advertises the
 * allowed MIME types, a committed image URI is read through the content resolver, and the page
 * gets a CustomEvent script with the Base64 data, MIME type and filename. It also checks how
 * filenames are escaped and that an unreadable URI is refused without any script.
 */
package com.quaretro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardMediaTest {
    /**
     * Commits uri as one image/png item with the read-grant flag, as a keyboard would, and returns
     * whether the connection accepted it.
     */
    private static boolean commit(InputConnection connection, EditorInfo editorInfo, Uri uri) {
        InputContentInfoCompat content = new InputContentInfoCompat(uri, new ClipDescription("sticker", new String[] {"image/png"}), null);
        return InputConnectionCompat.commitContent(connection, editorInfo, content,
            InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null);
    }

    @Test
    public void committedImageReachesThePage() throws Exception {
        AppHost.launch();
        EditorInfo editorInfo = new EditorInfo();
        // onCreateInputConnection fills editorInfo, which afterwards lists the MIME types the view
        // accepts.
        InputConnection connection = AppHost.webView().onCreateInputConnection(editorInfo);
        assertArrayEquals(KeyboardMediaWebView.ALLOWED_MIME_TYPES, EditorInfoCompat.getContentMimeTypes(editorInfo));

        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri uri = Uri.parse("content://com.example.keyboard/stickers/cat.png");
        // Robolectric's content resolver serves these bytes for this URI, standing in for the
        // keyboard's provider.
        shadowOf(AppHost.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        assertTrue(commit(connection, editorInfo, uri));
        // run(0) lets posted work finish and records the resulting script before the last one is
        // checked.
        AppHost.run(0);
        assertEquals("window.dispatchEvent(new CustomEvent('apos:keyboard-media',{detail:{base64:'"
            + Base64.encodeToString(image, Base64.NO_WRAP) + "',mime:'image/png',filename:'cat.png'}}))",
            AppHost.scripts.get(AppHost.scripts.size() - 1));

        // The last segment decodes to a, a backslash, n, a newline and .png; in the script, the
        // backslash must come out doubled and the newline as backslash-n.
        Uri named = Uri.parse("content://com.example.keyboard/stickers/a%5Cn%0A.png");
        shadowOf(AppHost.activity.getContentResolver()).registerInputStream(named, new ByteArrayInputStream(image));
        assertTrue(commit(connection, editorInfo, named));
        AppHost.run(0);
        assertTrue(AppHost.scripts.get(AppHost.scripts.size() - 1).endsWith("filename:'a\\\\n\\n.png'}}))"));

        int sent = AppHost.scripts.size();
        // No stream is registered for this URI, so the commit is refused and the script count
        // stays the same.
        assertFalse(commit(connection, editorInfo, Uri.parse("content://com.example.keyboard/stickers/none.png")));
        AppHost.run(0);
        assertEquals(sent, AppHost.scripts.size());
    }
}
