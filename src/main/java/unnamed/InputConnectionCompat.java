package unnamed;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class InputConnectionCompat {
    public static InputConnection createWrapper(
        InputConnection inputConnection,
        EditorInfo editorInfo,
        androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener listener
    ) {
        return androidx.core.view.inputmethod.InputConnectionCompat.createWrapper(inputConnection, editorInfo, listener);
    }
}
