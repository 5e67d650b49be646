package com.elveria.client.jdbc.core;

import cz.shade.org.apache.commons.csv.CSVFormat;
import cz.shade.org.apache.commons.csv.CSVParser;
import cz.shade.org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a chunk of a text result into rows of field strings, null for SQL NULL (the field \N).
 * TEXT: a row per line, fields split at ',', a backslash escapes the next character ("\n" and "\r"
 * stand for the line breaks). CSV: RFC 4180 with double quotes.
 */
public class CZLazySimpleSerDe {
    public enum FileFormat {
        TEXT,
        CSV
    }

    private static final String NULL_SEQUENCE = "\\N";
    private static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.builder().setNullString(NULL_SEQUENCE).build();

    private final FileFormat format;

    CZLazySimpleSerDe(FileFormat format) {
        this.format = format;
    }

    List<String[]> deserialize(String chunk) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        if (format == FileFormat.CSV) {
            try (CSVParser parser = CSV_FORMAT.parse(new StringReader(chunk))) {
                for (CSVRecord record : parser) {
                    rows.add(record.values());
                }
            } catch (IOException | RuntimeException e) {
                throw new SQLException("invalid csv result: " + e.getMessage(), e);
            }
            return rows;
        }
        List<String> fields = new ArrayList<>();
        int start = 0;
        // The end of the chunk ends the last line; an empty last line (after a final '\n') is no row.
        for (int i = 0; i <= chunk.length(); i++) {
            char c = i < chunk.length() ? chunk.charAt(i) : '\n';
            if (c == '\\') {
                i++;
            } else if (c == ',' || c == '\n') {
                String raw = chunk.substring(start, Math.min(i, chunk.length()));
                fields.add(raw.equals(NULL_SEQUENCE) ? null : unescape(raw));
                start = i + 1;
                if (c == '\n') {
                    if (fields.size() > 1 || !raw.isEmpty()) {
                        rows.add(fields.toArray(new String[0]));
                    }
                    fields.clear();
                }
            }
        }
        return rows;
    }

    private static String unescape(String raw) {
        if (raw.indexOf('\\') < 0) {
            return raw;
        }
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                c = raw.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
