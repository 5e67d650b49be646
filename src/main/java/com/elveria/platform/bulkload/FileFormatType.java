/*
 * Supported staging file formats; the lower-cased constant name becomes the file extension.
 */
package com.elveria.platform.bulkload;

enum FileFormatType {
    PARQUET("PARQUET"), ARROW("ARROW");

    private String format;

    FileFormatType(String text) {
        this.format = text;
    }

    public String getFormat() {
        return this.format;
    }
}
