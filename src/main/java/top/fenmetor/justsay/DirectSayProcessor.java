/*
 * Formats a transcript for output: trims it (null becomes empty), applies the role's replacement
 * document, then strips terminal punctuation except question marks.
 */
package top.fenmetor.justsay;

final class DirectSayProcessor {
    private DirectSayProcessor() {}

    static String format(String transcript, String banLexiconMarkdown) {
        String clean = transcript == null ? "" : transcript.trim();
        String normalized = RoleWordReplacements.apply(clean, banLexiconMarkdown);
        return OutputTextNormalizer.removeTerminalPunctuationExceptQuestion(normalized);
    }
}
