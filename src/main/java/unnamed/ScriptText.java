/*
 * Appends filename and then tail to builder and returns the text.
 */
package unnamed;

public class ScriptText {
    public static String finish(StringBuilder builder, String filename, String tail) {
        return builder.append(filename).append(tail).toString();
    }
}
