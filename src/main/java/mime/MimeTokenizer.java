/*
 * Splits the whole line into tokens in the constructor; hasNext and next then walk the stored
 * list. For example, type="text/plain" exts=txt gives type, =, text/plain, exts, = and txt.
 */
package mime;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of a .mime.types file into tokens: words separated by white space, "=" as a
 * token of its own, and a double-quoted string as one token without its quotes.
 */
class MimeTokenizer {

    private final List<String> tokens = new ArrayList<>();
    private int position;

    MimeTokenizer(String line) {
        int i = 0;
        int length = line.length();
        while (i < length) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '=') {
                tokens.add("=");
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                // An unclosed quote runs to the end of the line; i then goes past length and the
                // loop stops.
                if (end < 0) {
                    end = length;
                }
                tokens.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                // A word also ends at =, so a=b without spaces still gives three tokens.
                while (i < length && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '=') {
                    i++;
                }
                tokens.add(line.substring(start, i));
            }
        }
    }

    boolean hasNext() {
        return position < tokens.size();
    }

    String next() {
        // Callers check hasNext first; past the end, the list's get throws.
        return tokens.get(position++);
    }
}
