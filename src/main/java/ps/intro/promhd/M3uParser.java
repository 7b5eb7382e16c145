package ps.intro.promhd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads an M3U playlist: each #EXTINF line gives a title and tvg-logo, and the next line that is
 * not blank or a # line gives its URL.
 */
public class M3uParser {
    private static final String EXTINF = "#EXTINF:";
    private static final String LOGO_ATTR = "tvg-logo=\"";

    public ArrayList<M3uEntry> parse(InputStream stream) throws IOException {
        ArrayList<M3uEntry> entries = new ArrayList<M3uEntry>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        M3uEntry pending = null;
        String line;

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(EXTINF)) {
                // A previous #EXTINF still waiting for its URL is dropped.
                pending = parseExtInf(line.substring(EXTINF.length()));
            } else if (line.length() == 0 || line.startsWith("#")) {
                continue;
            } else if (pending != null) {
                pending.url = line;
                entries.add(pending);
                pending = null;
            }
        }

        reader.close();
        return entries;
    }

    /**
     * The title is the text after the first comma outside double quotes; the logo is looked for
     * in the attributes before it.
     */
    private M3uEntry parseExtInf(String info) {
        boolean inQuotes = false;
        int comma = -1;

        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                comma = i;
                break;
            }
        }

        String attributes = comma < 0 ? info : info.substring(0, comma);
        M3uEntry entry = new M3uEntry();
        entry.name = comma < 0 ? "" : info.substring(comma + 1).trim();
        entry.logo = "";
        int start = attributes.indexOf(LOGO_ATTR);
        if (start >= 0) {
            start += LOGO_ATTR.length();
            int end = attributes.indexOf('"', start);
            entry.logo = end < 0 ? attributes.substring(start) : attributes.substring(start, end);
        }

        return entry;
    }

    public static class M3uEntry {
        private String name;
        private String url;
        private String logo;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getLogo() {
            return logo;
        }
    }
}
