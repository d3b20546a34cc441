/*
 * Extends the Capacitor WebView so the soft keyboard can commit images. Each input connection it
 * hands out advertises a fixed MIME list and is wrapped with a commit-content listener that
 * receives this view. Two public final helpers read a content URI's bytes under a size cap and
 * deliver base64 data to page script as a window CustomEvent.
 */
package com.quaretro.app;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import com.getcapacitor.CapacitorWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import unnamed.ScriptText;
import unnamed.EvaluateScriptTask;
import unnamed.InputConnectionWrapperTask;

/**
 * WebView subclass that wraps the InputConnection so images committed
 * by the keyboard are forwarded to the page as a `window` CustomEvent.
 */
public class KeyboardMediaWebView extends CapacitorWebView {
    public static final String[] ALLOWED_MIME_TYPES = new String[] {
        "image/gif",
        "image/png",
        "",
        "image/jpeg",
    };

	public KeyboardMediaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The superclass returns null when the view offers no text input; returning early then
        // skips advertising MIME types and building the wrapper.
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        if (inputConnection == null) {
            return null;
        }

        // Tell the keyboard which MIME types this connection accepts.
        EditorInfoCompat.setContentMimeTypes(outAttrs, ALLOWED_MIME_TYPES);

        // The third argument is the OnCommitContentListener that InputConnectionCompat calls when
        // the keyboard commits content; it is given this view.
        return InputConnectionCompat.createWrapper(
            inputConnection,
            outAttrs,
            new InputConnectionWrapperTask(this)
        );
    }

    /**
     * Dispatches the media to the page as an `apos:keyboard-media`
     * window CustomEvent.
     */
    public final void dispatchMediaEvent(String base64, String mime, String filename) {
        // mime must be non-null, while a null filename falls back to "keyboard-image". Backslashes
        // are doubled before the newline escapes are added, so those escapes are not doubled
        // again. Single quotes are dropped rather than escaped, so a filename a'b.png arrives as
        // ab.png.
        String safeMime = mime.replace("\\", "\\\\").replace("'", "").replace("\n", "\\n").replace("\r", "\\r");
        String safeFilename = (filename == null ? "keyboard-image" : filename)
            .replace("\\", "\\\\").replace("'", "").replace("\n", "\\n").replace("\r", "\\r");
        String script = ScriptText.finish(
            new StringBuilder("window.dispatchEvent(new CustomEvent('apos:keyboard-media',{detail:{base64:'")
                .append(base64)
                .append("',mime:'")
                .append(safeMime)
                .append("',filename:'"),
            safeFilename,
            "'}}))"
        );
        // post queues the task on the view's UI thread, so this method can be called from a
        // background thread.
        post(new EvaluateScriptTask(this, script));
    }

    /**
     * Reads the bytes behind a content URI. Returns null above 10 MB
     * or on error.
     */
    public final byte[] readUriBytes(android.net.Uri uri) {
        try {
            java.io.InputStream ins = getContext().getContentResolver().openInputStream(uri);
            if (ins == null) {
                return null;
            }
            // Try-with-resources closes both the stream and the buffer on every exit, including
            // the early null return when the cap is passed.
            try (ins; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0;
                int read;
                while ((read = ins.read(buffer)) != -1) {
                    total += read;
                    // The check comes after each chunk is counted and before it is written, so
                    // exactly 10,485,760 bytes is accepted and one more byte returns null.
                    if (total > 10 * 1024 * 1024) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (Exception e) {
            // Every exception yields null, the same result as the size cap, so callers cannot tell
            // the two cases apart.
            return null;
        }
    }
}
