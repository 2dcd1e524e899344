/*
 * Part of the web service stand-in (stubs/server), a test-side replacement for the company's web
 * service that the HolosDrivers app talks to. Not the real service and not part of the app.
 * This file reads the stand-in's data file (stubs/server/data.ini).
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file: sections "[type]" or "[type id]", each followed by "key=value" lines; "#" starts
 * a comment line. Values relative to the moment the file is loaded:
 * "@+N" / "@-N" = now plus / minus N minutes as HH:mm (kept within the same day),
 * "@now" = now as HH:mm, "@today" = today's date as dd/MM/yyyy.
 */
final class StandInData {

    /** One section of the file, with its values in file order. */
    static final class Section {
        final String type;
        final String id;
        final Map<String, String> values = new LinkedHashMap<>();

        Section(String type, String id) {
            this.type = type;
            this.id = id;
        }

        /** The value of the key, or "" when the section does not have it. */
        String get(String key) {
            String value = values.get(key);
            return value == null ? "" : value;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final List<Section> sections;

    private StandInData(List<Section> sections) {
        this.sections = sections;
    }

    static StandInData load(File file) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        List<Section> sections = new ArrayList<>();
        Section current = null;
        int lineNumber = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNumber++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] header = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                current = new Section(header[0], header.length > 1 ? header[1].trim() : "");
                sections.add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq < 0) {
                throw new IOException(file + ":" + lineNumber + ": expected [section] or key=value");
            }
            current.values.put(line.substring(0, eq).trim(), resolve(line.substring(eq + 1).trim(), now));
        }
        return new StandInData(sections);
    }

    private static String resolve(String value, LocalDateTime now) {
        if (value.equals("@today")) {
            return now.format(DATE);
        }
        if (value.equals("@now")) {
            return now.format(TIME);
        }
        if (value.matches("@[+-]\\d+")) {
            long minutes = Long.parseLong(value.substring(1));
            LocalDateTime shifted = now.plusMinutes(minutes);
            if (!shifted.toLocalDate().equals(now.toLocalDate())) {
                return (minutes > 0 ? LocalTime.of(23, 59) : LocalTime.MIDNIGHT).format(TIME);
            }
            return shifted.format(TIME);
        }
        return value;
    }

    /** Every section of the type, in file order. */
    List<Section> all(String type) {
        List<Section> found = new ArrayList<>();
        for (Section section : sections) {
            if (section.type.equals(type)) {
                found.add(section);
            }
        }
        return Collections.unmodifiableList(found);
    }

    /** The section of the type whose id matches ignoring case, or null. */
    Section find(String type, String id) {
        for (Section section : sections) {
            if (section.type.equals(type) && section.id.equalsIgnoreCase(id)) {
                return section;
            }
        }
        return null;
    }
}
