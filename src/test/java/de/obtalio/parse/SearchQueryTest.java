package de.obtalio.parse;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import static org.junit.jupiter.api.Assertions.*;

class SearchQueryTest {

    private static boolean matches(String query, boolean regex, String text) {
        return SearchQuery.parse(query, regex).matches(text.toLowerCase(Locale.ROOT));
    }

    private static List<String> found(SearchQuery q, String text) {
        return q.find(text, 10).stream().map(r -> text.substring(r[0], r[1])).toList();
    }

    @Test
    void termsPhrasesAndExclusions() {
        String text = "Order 4711 for Meier GmbH was CANCELLED";
        assertTrue(matches("meier order", false, text));
        assertFalse(matches("meier invoice", false, text), "every term must occur");
        assertTrue(matches("\"meier gmbh\"", false, text));
        assertFalse(matches("\"gmbh meier\"", false, text), "a phrase keeps its word order");
        assertFalse(matches("order -cancelled", false, text));
        assertTrue(matches("order -\"cancelled later\"", false, text));
        assertTrue(matches("-invoice", false, text), "exclusions alone still filter");
        assertTrue(SearchQuery.parse(" \"\" ", false).isEmpty());
        assertFalse(SearchQuery.parse("-x", false).isEmpty());

        SearchQuery q = SearchQuery.parse("cancel \"order 4711\" -meier", false);
        assertEquals(List.of("Order 4711", "CANCEL"), found(q, text));
        assertEquals(1, q.find(text, 1).size());
    }

    @Test
    void regexIsOneCaseInsensitiveExpression() {
        assertTrue(matches("order\\s+47\\d\\d", true, "ORDER 4711"));
        assertFalse(matches("^4711", true, "order 4711"));
        assertEquals(List.of("ID=7", "id=42"), found(SearchQuery.parse("id=\\d+", true), "ID=7 and id=42"));
        assertEquals(List.of(), found(SearchQuery.parse("x*", true), "abc"), "empty matches are not marked");
        assertThrows(PatternSyntaxException.class, () -> SearchQuery.parse("(open", true));
    }
}
