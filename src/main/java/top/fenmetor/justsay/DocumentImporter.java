/*
 * Reads a user-picked file through a ContentResolver and returns its display name with Markdown
 * text. read resolves the name and accepts only four extensions. It reads at most 12 MB of bytes,
 * then hands them to plain UTF-8 decoding, a DOCX body extractor or a PDF string-literal scanner.
 * Non-Markdown text is put under a level-one heading built from the file name without its
 * extension. Text that is empty after trimming raises IllegalArgumentException.
 */
package top.fenmetor.justsay;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

final class DocumentImporter {
    /**
     * readLimited checks this against the running byte total: 12 * 1024 * 1024 = 12,582,912 bytes.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;

    /**
     * Result of read: the name as resolved by displayName, and the Markdown body.
     */
    static final class Imported {
        final String sourceName;
        final String markdown;

        Imported(String sourceName, String markdown) {
            this.sourceName = sourceName;
            this.markdown = markdown;
        }
    }

    static Imported read(ContentResolver resolver, Uri uri) throws Exception {
        String name = displayName(resolver, uri);
        // The extension keeps its dot and is lowercased, so "Notes.DOCX" gives ".docx". A name
        // without a dot gives "" and fails the check below.
        String type = extension(name);
        if (!type.equals(".md") && !type.equals(".txt") && !type.equals(".docx") && !type.equals(".pdf")) {
            throw new IllegalArgumentException("仅支持 MD、TXT、DOCX 和 PDF 文件。");
        }
        byte[] raw;
        try (InputStream input = resolver.openInputStream(uri)) {
            // openInputStream can return null for some providers, so null is treated as an
            // unreadable file.
            if (input == null) throw new FileNotFoundException("无法读取所选文件。");
            raw = readLimited(input);
        }
        String text;
        if (type.equals(".md") || type.equals(".txt")) {
            text = new String(raw, StandardCharsets.UTF_8);
        } else if (type.equals(".docx")) {
            text = extractDocx(raw);
        } else {
            text = extractPdf(raw);
        }
        // Whitespace-only output counts as empty, for example a DOCX with no text inside t
        // elements.
        if (text.trim().isEmpty()) {
            throw new IllegalArgumentException("文件中没有可导入的正文，当前资料未改变。");
        }
        // Markdown is kept verbatim and untrimmed. Other types become "# name\n\ntext\n", so
        // "plan.txt" holding " hi " gives "# plan\n\nhi\n".
        String markdown = type.equals(".md") ? text : "# " + withoutExtension(name) + "\n\n" + text.trim() + "\n";
        return new Imported(name, markdown);
    }

    /**
     * Prefers the provider's DISPLAY_NAME, trimmed. Otherwise it uses the file-name part of the
     * URI's last path segment, or a fixed default ending in .md when there is no segment.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String value = column >= 0 ? cursor.getString(column) : null;
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
        }
        String last = uri.getLastPathSegment();
        // getName drops any directory prefix, so "primary:Download/a.txt" gives "a.txt".
        return last == null ? "专业资料.md" : new File(last).getName();
    }

    /**
     * Copies in 8 KB chunks and checks the total before writing. A file of exactly MAX_BYTES
     * passes; one byte more fails without buffering the chunk that crossed the limit.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read, total = 0;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > MAX_BYTES) throw new IOException("文件不能超过 12 MB。");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Finds the word/document.xml entry and pull-parses it straight from the zip stream. Only text
     * inside elements named t is collected, and each closing t adds a newline, so separate runs
     * land on separate lines.
     */
    private static String extractDocx(byte[] raw) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!"word/document.xml".equals(entry.getName())) continue;
                XmlPullParser parser = Xml.newPullParser();
                // After getNextEntry, the zip stream yields only the current entry's bytes, so the
                // parser sees just document.xml.
                parser.setInput(zip, "UTF-8");
                StringBuilder text = new StringBuilder();
                boolean inText = false;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG
                            && "t".equals(parser.getName())) inText = true;
                    else if (parser.getEventType() == XmlPullParser.TEXT && inText) text.append(parser.getText());
                    else if (parser.getEventType() == XmlPullParser.END_TAG
                            && "t".equals(parser.getName())) {
                        inText = false;
                        text.append('\n');
                    }
                }
                // Returns at the first matching entry; later entries are not read.
                return text.toString();
            }
        }
        // Reached only when no entry has exactly that name.
        throw new IOException("DOCX 文档正文不存在。");
    }

    /**
     * Decodes the bytes as UTF-8 and takes each parenthesised literal; the pattern lets a
     * backslash escape a closing parenthesis. "(Hello) Tj (a\)b) Tj" gives "Hello\na)b". Blank
     * chunks are skipped, and only \( and \) are unescaped.
     */
    private static String extractPdf(byte[] raw) {
        String source = new String(raw, StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("\\((?<text>(?:\\\\.|[^)])*)\\)").matcher(source);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String chunk = matcher.group("text").replace("\\(", "(").replace("\\)", ")");
            if (!chunk.trim().isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(chunk);
            }
        }
        return text.toString();
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // A name like ".md" yields ".md", so it is still accepted by read.
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    private static String withoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name like ".md" whole, so the heading is never built from an
        // empty stem.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
