/*
 * Converts server time strings: parse returns an Instant and throws on missing or offset-less
 * values, while httpDate returns epoch milliseconds or 0.
 */
package top.fenmetor.justsay;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

final class ServerTimestamp {
    /**
     * Parses only ISO timestamps with an offset (for example Z or +08:00).
     */
    static Instant parse(String value) {
        // Blank text and the literal null in any case throw DateTimeParseException at index 0
        // instead of reaching the parser.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            throw new DateTimeParseException("Missing server timestamp", value == null ? "" : value, 0);
        }
        return OffsetDateTime
                .parse(value.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                .toInstant();
    }

    /**
     * Reads RFC 1123 HTTP dates; blank or unparseable input yields 0 rather than an exception.
     */
    static long httpDate(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return ZonedDateTime
                    .parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant()
                    .toEpochMilli();
        } catch (DateTimeException ignored) {
            return 0;
        }
    }
}
