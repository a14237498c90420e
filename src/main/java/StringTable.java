/*
 * Reads the whole resource into bytes in the constructor, decodes it as UTF-8 and splits it on
 * '\n', storing each accepted line in a Hashtable keyed by Integer; getString afterwards only
 * looks entries up.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Texts by number, read from a UTF-8 resource of lines "number=text"; "\n" in a text is a line
 * break. A number with no text gives "".
 */
public class StringTable {
    private Hashtable strings = new Hashtable();

    public StringTable(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            StringBuffer buf = new StringBuffer();
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            // The appended '\n' lets the last line be parsed even when the resource does not end
            // with a line break.
            String all = new String(bytes.toByteArray(), "UTF-8") + "\n";
            int start = 0;
            for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start)) {
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                // trim() has already removed any '\r'; lines without '=', with '=' first or
                // starting with '#' are skipped.
                if (eq > 0 && line.charAt(0) != '#') {
                    buf.setLength(0);
                    for (int i = eq + 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        // Only backslash followed by n becomes a break: "3=a\nb" stores "a", a
                        // break, then "b"; other backslashes are kept.
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                            buf.append('\n');
                            i++;
                        } else {
                            buf.append(c);
                        }
                    }
                    // A repeated number replaces the earlier text; a number that does not parse
                    // throws, ending the parse with earlier entries kept.
                    strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), buf.toString());
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("Cannot read " + resource);
        }
    }

    public String getString(int id) {
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }
}
