package unnamed;

import android.view.inputmethod.EditorInfo;

import androidx.core.view.inputmethod.EditorInfoCompat;

public class ImageMimeTypes {
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] types) {
        EditorInfoCompat.setContentMimeTypes(editorInfo, types);
    }
}
