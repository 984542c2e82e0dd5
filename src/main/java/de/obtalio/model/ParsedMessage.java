/*
 * Result of parsing a message payload: the headers found before the body, the body bytes and their
 * text form, the detected payload type with its display label, a summary, and the format and
 * CCSID. hasRfh2 reports whether any header name starts with MQRFH.
 */
package de.obtalio.model;

import java.util.List;
import java.util.Map;

public record ParsedMessage(
        List<Header> headers,
        /** Body bytes. */
        byte[] body,
        /** Text representation of the body. */
        String text,
        PayloadType type,
        String summary,
        String format,
        int ccsid) {

    /**
     * Fields map each header field name to its value.
     */
    public record Header(String name, Map<String, Object> fields) {
    }

    public enum PayloadType {
        XML("XML"),
        SOAP("SOAP"),
        JSON("JSON"),
        TEXT("Text"),
        DELIMITED("Delimited"),
        FIXED("Fixed length"),
        PCF("PCF"),
        BINARY("Binary"),
        EMPTY("empty");

        public final String label;

        PayloadType(String label) {
            this.label = label;
        }
    }

    public boolean hasRfh2() {
        return headers.stream().anyMatch(h -> h.name().startsWith("MQRFH"));
    }
}
