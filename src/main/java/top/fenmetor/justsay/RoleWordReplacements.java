/*
 * Turns a markdown note into word-replacement rules, applies them to reply text, and turns edited
 * entries back into that note. parse accepts two-column table rows and arrow lines and ignores
 * headings, blockquotes, fenced blocks and HTML comments. It silently drops bad or duplicate rules
 * and returns them longest source first. readRules restores note order for editing, while apply
 * scans the reply left to right in the longest-first order. writeRules refuses, with a message,
 * any entry that parse would drop or alter, so saved rules read back unchanged.
 */
package top.fenmetor.justsay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RoleWordReplacements {
    private RoleWordReplacements() {}

    /**
     * Re-sorts by order because parse returns rules longest-first, so entries come back in the
     * order they appear in the note.
     */
    static List<Entry> readRules(String markdown) {
        List<Rule> rules = parse(markdown);
        rules.sort(Comparator.comparingInt(rule -> rule.order));
        List<Entry> entries = new ArrayList<>();
        for (Rule rule : rules) entries.add(new Entry(rule.source, rule.replacement));
        return entries;
    }

    /**
     * Validates trimmed values and emits a two-column table, e.g. ("a", "b") becomes the row "| a
     * | b |". The first invalid entry throws IllegalArgumentException with a user-facing message,
     * and nothing is returned.
     */
    static String writeRules(List<Entry> entries) {
        if (entries.size() > 200) {
            throw new IllegalArgumentException("最多保存 200 条替换规则。");
        }
        StringBuilder text = new StringBuilder(
                "# 违禁词替换\n\n| 替换前 | 替换后 |\n| --- | --- |\n"
        );
        Set<String> seen = new HashSet<>();
        for (Entry input : entries) {
            String source = input.source.trim();
            String replacement = input.replacement.trim();
            if (source.isEmpty() || replacement.isEmpty()
                    || source.length() > 80
                    || replacement.length() > 80) {
                throw new IllegalArgumentException("替换前和替换后都必须填写，且不超过 80 个字。");
            }
            if (source.equals(replacement)) {
                throw new IllegalArgumentException("替换前后不能相同。");
            }
            if (source.contains("|") || replacement.contains("|")
                    || source.contains("\n") || replacement.contains("\n")
                    || source.contains("\r") || replacement.contains("\r")) {
                throw new IllegalArgumentException("词语不能包含竖线或换行。");
            }
            // These forms would be skipped by parse as a header or divider, or changed by unquote,
            // so they are refused to keep a save and reload identical.
            if (source.equals("替换前") || replacement.equals("替换后")
                    || source.matches(":?-{3,}:?") || replacement.matches(":?-{3,}:?")
                    || !unquote(source).equals(source) || !unquote(replacement).equals(replacement)) {
                throw new IllegalArgumentException("词语不能使用表头、分隔线或成对引号，请直接填写词语本身。");
            }
            // Duplicates are judged on the trimmed source, matching parse, which keeps only the
            // first.
            if (!seen.add(source)) {
                throw new IllegalArgumentException("“" + source + "”已经添加过。");
            }
            text.append("| ").append(source).append(" | ").append(replacement).append(" |\n");
        }
        return text.toString();
    }

    /**
     * A null or empty reply or blank markdown returns the reply unchanged.
     */
    static String apply(String reply, String markdown) {
        if (reply == null || reply.isEmpty()
                || markdown == null || markdown.trim().isEmpty()) {
            return reply;
        }
        List<Rule> rules = parse(markdown);
        if (rules.isEmpty()) return reply;
        StringBuilder answer = new StringBuilder(reply.length());
        int cursor = 0;
        // At each position the first matching rule wins; because rules are longest-first, "ab"→"X"
        // beats "a"→"Y", so "abc" becomes "Xc". Inserted replacements are not rescanned, so rules
        // do not chain.
        while (cursor < reply.length()) {
            Rule matched = null;
            for (Rule rule : rules) {
                if (cursor + rule.source.length() <= reply.length()
                        && reply.regionMatches(
                        cursor, rule.source, 0, rule.source.length()
                )) {
                    matched = rule;
                    break;
                }
            }
            if (matched != null) {
                answer.append(matched.replacement);
                cursor += matched.source.length();
            } else {
                answer.append(reply.charAt(cursor));
                cursor++;
            }
        }
        return answer.toString();
    }

    private static List<Rule> parse(String markdown) {
        List<Rule> rules = new ArrayList<>();
        if (markdown == null || markdown.trim().isEmpty()) return rules;
        Set<String> sources = new HashSet<>();
        boolean insideFence = false;
        boolean insideComment = false;
        // Splitting on \n and then trimming also removes a trailing \r from CRLF text.
        for (String raw : markdown.split("\n")) {
            String line = raw.trim();
            // An HTML comment is skipped up to the line that closes it.
            if (insideComment || !insideFence && line.startsWith("<!--")) {
                // A comment that opens and closes on one line skips only that line; any text after
                // --> on the closing line is dropped as well.
                insideComment = !line.contains("-->");
                continue;
            }
            // Any line starting with ``` toggles the fence, so one with an info string such as
            // ```md also opens it.
            if (line.startsWith("```")) {
                insideFence = !insideFence;
                continue;
            }
            if (insideFence || line.isEmpty() || line.startsWith("#")
                    || line.startsWith(">") || line.startsWith("<!--")) continue;
            String source;
            String replacement;
            if (line.startsWith("|") && line.endsWith("|")) {
                // Outer pipes are stripped and the -1 limit keeps empty cells, so "| a | b |"
                // gives two cells; rows with more or fewer columns are skipped.
                String[] pieces = line.substring(1, line.length() - 1).split("\\|", -1);
                if (pieces.length != 2) continue;
                source = pieces[0].trim();
                replacement = pieces[1].trim();
            } else {
                if (line.startsWith("- ")) line = line.substring(2).trim();
                // Separators are tried in the fixed priority =>, →, ->, and only the first
                // occurrence splits, so "a => b -> c" maps a to "b -> c".
                String separator = line.contains("=>") ? "=>"
                        : line.contains("→") ? "→" : line.contains("->") ? "->" : null;
                if (separator == null) continue;
                int cut = line.indexOf(separator);
                source = line.substring(0, cut).trim();
                replacement = line.substring(cut + separator.length()).trim();
            }
            source = unquote(source);
            replacement = unquote(replacement);
            // Invalid rows are skipped rather than reported; the table header and divider rows
            // fall out here, and a repeated source keeps its first rule.
            if (source.isEmpty() || replacement.isEmpty() || source.length() > 80
                    || replacement.length() > 80 || source.equals(replacement)
                    || source.equals("替换前") || replacement.equals("替换后")
                    || source.matches(":?-{3,}:?") || replacement.matches(":?-{3,}:?")
                    || !sources.add(source)) {
                continue;
            }
            // order is the rule's index among accepted rules; reading stops once 200 are accepted.
            rules.add(new Rule(source, replacement, rules.size()));
            if (rules.size() == 200) break;
        }
        // Longest source first with ties by order, which apply relies on for longest-match
        // replacement.
        rules.sort(Comparator.comparingInt((Rule rule) -> rule.source.length()).reversed()
                .thenComparingInt(rule -> rule.order));
        return rules;
    }

    /**
     * Removes one matching pair of curly or straight, double or single quotes and trims the
     * inside, e.g. “ a ” gives a; strings shorter than two characters are returned as they are.
     */
    private static String unquote(String value) {
        if (value.length() < 2) return value;
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        if ((first == '“' && last == '”') || (first == '‘' && last == '’')
                || (first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    static final class Entry {
        final String source;
        final String replacement;

        Entry(String source, String replacement) {
            this.source = source;
            this.replacement = replacement;
        }
    }

    private static final class Rule {
        final String source;
        final String replacement;
        final int order;

        Rule(String source, String replacement, int order) {
            this.source = source;
            this.replacement = replacement;
            this.order = order;
        }
    }
}
