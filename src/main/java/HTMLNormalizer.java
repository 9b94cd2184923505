/*
 * Rewrites markup in one left-to-right pass run by the constructor: a shared index walks the input
 * while each method appends to one builder, so each method resumes where the previous one stopped.
 * outTagLoop copies text between tags and hands off to inCommentLoop for '<!' or inTagLoop for a
 * tag; inTagLoop sends each attribute to href or attributeLoop and returns after the closing '>'.
 */
import java.io.File;
import java.util.Scanner;

// Regularizes (X)HTML input: escapes stray '<' and '>', escapes '<', '>' and
// '"' inside attribute values, and drops HREF attributes whose relative
// target climbs above the archive.
//
// <tag> = "<" {ws} tagname {ws} ({attribute} {ws})* "/"? ">" .
// <attribute> = attname ("=" attval)? .
// attname = name (* XML form *) .
//
// {ws} means optional whitespace (space, tab, CR, LF, ...).
// Attributes may be repeated.
class HTMLNormalizer {

    public HTMLNormalizer(int archiveLevel, File inputFile, CharSequence input)
    {
        // The number of leading '..' segments an HREF target may have before it is dropped.
        this.level = archiveLevel;
        this.inputFile = inputFile;
        this.input = input;
        result = new StringBuilder(Math.max(10, input.length()));
        index = 0;
        outTagLoop();
    }

    private void outTagLoop() {
        while (index < input.length()) {
            char ch = input.charAt(index++);
            char chNext = index < input.length()? input.charAt(index): '\0';
            // '<' opens a tag only before a letter or '/', e.g. "a < b" becomes "a &lt; b" while
            // "</p>" passes through.
            if (ch == '<') {
                if (chNext == '!') { // Assume comment.
                    result.append(ch);
                    inCommentLoop();
                } else if ('A'<=chNext&&chNext<='Z'
                                || 'a'<=chNext&&chNext<='z' || chNext=='/') {
                    result.append(ch);
                    inTagLoop();
                } else result.append("&lt;");
            } else if (ch == '>') result.append("&gt;");
            else result.append(ch);
        }
    }

    private void inCommentLoop() {
        boolean inComment = false;
        while (index < input.length()) {
            char ch = input.charAt(index++);
            char chNext = index < input.length()? input.charAt(index): '\0';
            // Each '--' pair toggles the flag, so the '>' inside "<!-- a > b -->" is copied and
            // only the '>' after the second pair ends the comment; a doctype with no dashes ends
            // at its first '>'.
            if (ch=='-' && chNext=='-') {
                result.append(ch).append(chNext);
                index++;
                inComment = !inComment;
            } else {
                result.append(ch);
                if (!inComment && ch == '>') return;
            }
        }
    }

    private void inTagLoop() { // After extracting '<'.
        while (index < input.length()) {
            char ch = input.charAt(index);
            if (ch == '>') {
                result.append(ch);
                index++;
                break;
            } else if (Character.isWhitespace(ch) || ch == '/') {
                result.append(ch);
                index++;
            } else if (index + 5 <= input.length()
                  && input.subSequence(index, index+5).toString()
                                                   .equalsIgnoreCase("HREF=")) {
                // The match is case-insensitive and needs '=' right after the name; the tag name
                // itself goes through attributeLoop as a valueless attribute.
                href();
            } else attributeLoop();
        }
    }

    // Drops an HREF attribute whose relative target climbs above the archive.
    private void href() {
        int i = index + 5;
        char q = i < input.length() ? input.charAt(i) : '\0';
        if (q=='\'' || q=='"') i++;
        else q = '\0';
        int j;
        // An unquoted target stops at '>', whitespace or '/'; a quoted one runs to the matching
        // quote or the end of input.
        for (j = i; j < input.length(); j++) {
            char ch = input.charAt(j);
            if (q == '\0' ? (ch=='>' || Character.isWhitespace(ch) || ch=='/')
                          : ch == q) break;
        }
        String target = input.subSequence(i, j).toString();
        if (target.startsWith("..")) {
            int n = 0;
            Scanner dots = new Scanner(target);
            dots.useDelimiter("/");
            // Counts leading '..' segments, e.g. "../../img/a.png" gives 2, which is dropped when
            // level is 1.
            while (dots.hasNext()) {
                String part = dots.next();
                if (!part.equals("..")) break;
                n++;
            }
            if (n > level) {
                System.err.println("warning: beyond-archive href=" + target
                                                          + " in " + inputFile);
                // Skipping the value and its closing quote without appending drops the whole
                // attribute, since HREF= was never copied.
                index = j;
                if (q != '\0') index++;
                return;
            }
        }
        // index still points at HREF, so the attribute is copied with only the escaping applied.
        attributeLoop();
    }

    private void attributeLoop() { // After extracting '<' and maybe an HREF.
        while (index < input.length()) {
            char ch = input.charAt(index);
            // inTagLoop never calls this on '>', whitespace or '/', so the first pass always
            // consumes a character and the tag loop keeps advancing.
            if (ch == '>' || Character.isWhitespace(ch) || ch == '/') return;
            else {
                result.append(ch);
                index++;
            }
            if (ch == '=') break;
        }
        char q = index < input.length() ? input.charAt(index) : '\0';
        if (q=='\'' || q == '"') {
            result.append(q);
            index++;
        } else q = '\0';
        while (index < input.length()) {
            char ch = input.charAt(index);
            // Inside a double-quoted value '"' ends the value, so &quot; comes only from
            // single-quoted or unquoted values, e.g. title='a"b<c' becomes title='a&quot;b&lt;c'.
            if (q == '\0') {
                if (ch=='>' || Character.isWhitespace(ch) || ch=='/') return;
            } else if (ch == q) {
                result.append(ch);
                index++;
                return;
            }
            if (ch == '>') result.append("&gt;");
            else if (ch == '<') result.append("&lt;");
            else if (ch == '"') result.append("&quot;");
            else result.append(ch);
            index++;
        }
    }

    public CharSequence getResult() {return result;}

    private final int level;
    private final File inputFile;
    private final CharSequence input;
    private final StringBuilder result;
    private int index;
}
