package unnamed;

import android.webkit.WebView;

/** Evaluates a script in the WebView on its UI thread. */
public class EvaluateScriptTask implements Runnable {
    private final WebView view;
    private final String script;

    public EvaluateScriptTask(WebView view, String script) {
        this.view = view;
        this.script = script;
    }

    @Override
    public void run() {
        view.evaluateJavascript(script, null);
    }
}
