/*
 * A parsed search: either one regular expression, or terms that must all occur, "quoted phrases"
 * that count as one term and -terms that must not occur. Matching ignores case; matches expects
 * text already lowercased (BrowsedMessage.searchText), find works on the displayed text.
 */
package de.obtalio.parse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SearchQuery {

    private static final Pattern TOKEN = Pattern.compile("(-?)(?:\"([^\"]*)\"?|(\\S+))");

    private final List<String> include;
    private final List<String> exclude;
    /** Regex mode: the expression; term mode: the include terms as alternatives, null if none. */
    private final Pattern pattern;

    private SearchQuery(List<String> include, List<String> exclude, Pattern pattern) {
        this.include = include;
        this.exclude = exclude;
        this.pattern = pattern;
    }

    /** Parses the search text; in regex mode an invalid expression throws PatternSyntaxException. */
    public static SearchQuery parse(String text, boolean regex) {
        int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        if (regex) {
            return new SearchQuery(List.of(), List.of(), text.isEmpty() ? null : Pattern.compile(text, flags));
        }
        List<String> include = new ArrayList<>();
        List<String> exclude = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String term = (m.group(2) != null ? m.group(2) : m.group(3)).toLowerCase(Locale.ROOT);
            if (term.isEmpty()) continue;
            (m.group(1).isEmpty() ? include : exclude).add(term);
        }
        Pattern any = include.isEmpty() ? null : Pattern.compile(include.stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|")), flags);
        return new SearchQuery(include, exclude, any);
    }

    public boolean isEmpty() {
        return pattern == null && exclude.isEmpty();
    }

    /** Whether the lowercased text satisfies the query. */
    public boolean matches(String lowercased) {
        if (include.isEmpty() && exclude.isEmpty()) return pattern != null && pattern.matcher(lowercased).find();
        for (String t : include) if (!lowercased.contains(t)) return false;
        for (String t : exclude) if (lowercased.contains(t)) return false;
        return true;
    }

    /** Up to max hits as [start, end] offsets in text order; excluded terms are never marked. */
    public List<int[]> find(String text, int max) {
        List<int[]> hits = new ArrayList<>();
        if (pattern == null) return hits;
        Matcher m = pattern.matcher(text);
        while (hits.size() < max && m.find()) {
            if (m.end() > m.start()) hits.add(new int[] {m.start(), m.end()});
        }
        return hits;
    }
}
