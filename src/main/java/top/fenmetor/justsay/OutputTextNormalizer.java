package top.fenmetor.justsay;

final class OutputTextNormalizer {
    private static final String TERMINAL = "。．.，,、；;：:！!…‥";

    private OutputTextNormalizer() {}

    /**
     * Strips the whole trailing run of sentence punctuation and white space, stopping at a question
     * mark, so "真的吗？！" gives "真的吗？" and a second pass changes nothing. Null gives "".
     */
    static String removeTerminalPunctuationExceptQuestion(String text) {
        if (text == null) return "";
        int end = text.length();
        while (end > 0) {
            char c = text.charAt(end - 1);
            if (!Character.isWhitespace(c) && TERMINAL.indexOf(c) < 0) break;
            end--;
        }
        return text.substring(0, end);
    }
}
