/*
 * Turns a playlist file into M3UItems in one pass: load pairs each #EXTINF line with its URL line,
 * and parseItem splits the #EXTINF line into name and group. The only state carried between lines
 * is the pending #EXTINF line.
 */
package com.pelratra.iptv.parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an m3u_plus playlist: each #EXTINF line gives an entry whose URL is the next line that is
 * neither blank nor a comment.
 */
public class M3UToolSet {
    /**
     * Captures the quoted value of group-title; an empty value gives an empty string, not null.
     */
    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");

    /**
     * Returns the entries read from the file at path; an unreadable file gives those read so far.
     */
    public static M3UFile load(String path) {
        M3UFile file = new M3UFile();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String info = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming lets indented lines and trailing spaces still match the prefixes
                    // below.
                    line = line.trim();
                    // A second #EXTINF line before any URL replaces the first, so the first entry
                    // is dropped.
                    if (line.startsWith("#EXTINF")) {
                        info = line;
                    } else if (line.length() > 0 && !line.startsWith("#") && info != null) {
                        file.getItems().add(parseItem(info, line));
                        info = null;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * The name follows the first comma outside the quoted attribute values, so both names and
     * attributes may hold commas.
     */
    private static M3UItem parseItem(String info, String url) {
        boolean quoted = false;
        int comma = -1;
        // Example: for #EXTINF:-1 tvg-name="A,B" group-title="News",News One, the comma inside the
        // quotes is skipped and the loop stops at the comma before News One, giving name News One
        // and group News.
        for (int i = 0; i < info.length() && comma < 0; i++) {
            char c = info.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
            }
        }
        String attributes = comma < 0 ? info : info.substring(0, comma);
        // With no unquoted comma, the name is empty and the whole line is searched for
        // group-title.
        String name = comma < 0 ? "" : info.substring(comma + 1).trim();
        Matcher matcher = GROUP_TITLE.matcher(attributes);
        String group = matcher.find() ? matcher.group(1) : null;
        return new M3UItem(name, group, url);
    }
}
