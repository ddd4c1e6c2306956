/*
 * Turns FDS namelist text into FDSParseRecord objects in two stages. parse scans characters to
 * find each '&NAME ... /' record, tracking the line number and whether it is still at the start of
 * a line. It hands each body to parseBody, which tokenizes it, groups the tokens into FIELD=value
 * runs, and stores them through store after toValue has made them text, Boolean or Double. With a
 * warning report, a record that cannot be read is reported and skipped; without one, the first
 * such record throws FDSParseException. Reading may stop at a given record type, which is not
 * returned.
 */
package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;

/**
 * Reads FDS namelist text: records "&NAME KEY=value, KEY2='text', ARR(1:3)=1,2,3 /". Text outside
 * records (a record starts with '&' as the first character of a line) is a comment.
 */
public final class FDSGrammar {
    /**
     * Must match the whole key token: group 1 is the name, group 2 the first index and group 3 the
     * end of a first range. Further comma-separated dimensions are accepted but not captured, so
     * MATL_ID(2:3) gives MATL_ID, 2 and 3, and IJK(1,2) gives IJK and 1.
     */
    private static final Pattern KEY = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)\\s*(?:\\(\\s*([0-9]+)\\s*(?::\\s*([0-9]+))?\\s*(?:,\\s*[0-9]+(?:\\s*:\\s*[0-9]+)?\\s*)*\\))?");
    /** A value with a repeat count, e.g. 3*0.5 or 2*'GYPSUM'. */
    public static final Pattern REPEAT = Pattern.compile("([0-9]+)\\*(.*)");

    private FDSGrammar() {}

    /**
     * @param source   a name for the text (e.g. the file), used in messages; may be null
     * @param warnings receives problems that do not stop reading (unknown records/fields, repeated fields)
     * @param specs    the known record types; may be null or empty to accept all
     * @param stopType reading stops at a record of this type (e.g. "TAIL"); may be null
     */
    public static List<FDSParseRecord> parse(String text, String source, FDSWarningReport warnings,
            Map<String, FDSRecordSpec> specs, String stopType) throws FDSParseException {
        List<FDSParseRecord> records = new ArrayList<>();
        int n = text.length();
        int line = 1;
        // Stays true while only whitespace has been seen since the last newline or the start of
        // the text. Only then does '&' begin a record, so an '&' after other text on a line is
        // comment text.
        boolean lineStart = true;
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\n') {
                line++;
                lineStart = true;
                i++;
                continue;
            }
            if (lineStart && c == '&') {
                int startLine = line;
                int j = i + 1;
                // The name runs over letters, digits and '_', so '&OBST XB=...' gives OBST and
                // leaves j at the start of the body.
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'))
                    j++;
                String type = text.substring(i + 1, j).toUpperCase();
                // A bare '&', as in '& OBST', is reported and only the '&' is skipped; clearing
                // lineStart makes the rest of that line comment text.
                if (type.isEmpty()) {
                    warn(warnings, source, startLine, "", Intl.intl("A record name must follow '&'."));
                    i++;
                    lineStart = false;
                    continue;
                }
                // find the closing '/' outside quotes
                int k = j;
                // Holds the open quote character while inside quoted text and 0 outside, so a '/'
                // or '&' in ID='A/B' does not end the record.
                char quote = 0;
                while (k < n) {
                    char ck = text.charAt(k);
                    if (quote != 0) {
                        if (ck == quote)
                            quote = 0;
                    } else if (ck == '\'' || ck == '"') {
                        quote = ck;
                    } else if (ck == '/') {
                        break;
                    } else if (ck == '&' && isLineStart(text, k)) {
                        break;
                    }
                    if (ck == '\n')
                        line++;
                    k++;
                }
                if (k >= n || text.charAt(k) != '/') {
                    // a malformed record is skipped; reading goes on at the next one
                    warn(warnings, source, startLine, type, String.format(Intl.intl("The &%s record has no closing '/'."), type));
                    // Resuming at k with lineStart set lets the '&' found there start the next
                    // record; at the end of the text the loop ends.
                    i = k;
                    lineStart = true;
                    continue;
                }
                // The stop type is checked only after a closing '/' is found, and the stop record
                // itself is not returned.
                if (stopType != null && type.equalsIgnoreCase(stopType))
                    break;
                FDSRecordSpec spec = specs == null ? null : specs.get(type);
                FDSParseRecord rec = new FDSParseRecord(type, spec, startLine);
                // An unknown type is warned about only when specs are non-empty and a report
                // exists; the record is still read and returned.
                if (specs != null && !specs.isEmpty() && spec == null && warnings != null)
                    warnings.addWarning(new FDSParseWarning(rec, String.format(Intl.intl("Unknown record type &%s."), type), ""));
                rec.setText(text.substring(i, k + 1));
                try {
                    // A body error drops only this record; source is passed as null because the
                    // exception message already holds the source and line.
                    parseBody(text.substring(j, k), rec, spec, source, warnings);
                    records.add(rec);
                } catch (FDSParseException e) {
                    warn(warnings, null, startLine, type, e.getMessage());
                }
                // Text after '/' on the same line is comment, since lineStart stays false until
                // the next newline.
                i = k + 1;
                lineStart = false;
                continue;
            }
            if (!Character.isWhitespace(c))
                lineStart = false;
            i++;
        }
        return records;
    }

    /** Reports a record that cannot be read; without a report the text is rejected as a whole. */
    private static void warn(FDSWarningReport warnings, String source, int line, String type, String msg) throws FDSParseException {
        // Without a report, the problem ends reading of the whole text.
        if (warnings == null)
            throw error(source, msg, line);
        warnings.addWarning(new FDSParseWarning(line, type, msg, Intl.intl("Skipping the record.")));
    }

    /**
     * True when only whitespace lies between pos and the previous newline or the start of the
     * text, so the '&' in '  &MISC' counts.
     */
    private static boolean isLineStart(String text, int pos) {
        for (int p = pos - 1; p >= 0; p--) {
            char c = text.charAt(p);
            if (c == '\n')
                return true;
            if (!Character.isWhitespace(c))
                return false;
        }
        return true;
    }

    /** Splits the record body into tokens: quoted strings, '=', ',' and words. */
    private static List<String> tokenize(String body, FDSParseRecord rec, String source) throws FDSParseException {
        List<String> toks = new ArrayList<>();
        int n = body.length();
        int i = 0;
        while (i < n) {
            char c = body.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '=' || c == ',') {
                toks.add(String.valueOf(c));
                i++;
            } else if (c == '\'' || c == '"') {
                // The token keeps both quotes so that later steps can tell text from keys, numbers
                // and logicals.
                int e = body.indexOf(c, i + 1);
                if (e < 0)
                    throw error(source, String.format(Intl.intl("Unterminated text in the &%s record."), rec.getType()), rec.getLine());
                toks.add(body.substring(i, e + 1));
                i = e + 1;
            } else {
                // A word stops before a quote, so 2*'GYPSUM' becomes the tokens 2* and 'GYPSUM'.
                int s = i;
                // Counting parentheses keeps an index such as XYZ(1, 3) in one token despite its
                // space and comma.
                int depth = 0;
                while (i < n) {
                    char ci = body.charAt(i);
                    if (ci == '(')
                        depth++;
                    else if (ci == ')')
                        depth--;
                    else if (depth == 0 && (Character.isWhitespace(ci) || ci == '=' || ci == ',' || ci == '\'' || ci == '"'))
                        break;
                    i++;
                }
                toks.add(body.substring(s, i));
            }
        }
        return toks;
    }

    private static void parseBody(String body, FDSParseRecord rec, FDSRecordSpec spec, String source,
            FDSWarningReport warnings) throws FDSParseException {
        List<String> toks = tokenize(body, rec, source);
        int i = 0;
        while (i < toks.size()) {
            String keyTok = toks.get(i);
            if (keyTok.equals(",")) {
                i++;
                continue;
            }
            Matcher m = KEY.matcher(keyTok);
            // Each field needs a token matching KEY in full, followed by '='; a stray value or a
            // key at the end of the body fails the record.
            if (!m.matches() || i + 1 >= toks.size() || !toks.get(i + 1).equals("="))
                throw error(source, String.format(Intl.intl("Expected FIELD=value in the &%s record, found \"%s\"."), rec.getType(), keyTok), rec.getLine());
            String key = m.group(1).toUpperCase();
            i += 2;
            List<Object> values = new ArrayList<>();
            while (i < toks.size()) {
                String t = toks.get(i);
                if (t.equals(",")) {
                    i++;
                    continue;
                }
                // A value run ends at the next unquoted token followed by '=', which is the next
                // key. For example, UVW=0.1,0.2 COLOR='RED' gives UVW two values.
                if (i + 1 < toks.size() && toks.get(i + 1).equals("=") && !t.startsWith("'") && !t.startsWith("\""))
                    break;
                // An '=' in value position, as in A==1, fails the record.
                if (t.equals("="))
                    throw error(source, String.format(Intl.intl("Unexpected '=' in the &%s record."), rec.getType()), rec.getLine());
                Matcher r = REPEAT.matcher(t);
                if (r.matches()) {
                    String rv = r.group(2);
                    // A bare count like 2* takes the following quoted token as its value, so 3*0.5
                    // adds 0.5 three times and 2*'GYPSUM' adds GYPSUM twice.
                    if (rv.isEmpty() && i + 1 < toks.size() && (toks.get(i + 1).startsWith("'") || toks.get(i + 1).startsWith("\"")))
                        rv = toks.get(++i);
                    Object v = toValue(rv);
                    // A count of 0 adds nothing, which can leave the field with no values.
                    for (int k = Integer.parseInt(r.group(1)); k > 0; k--)
                        values.add(v);
                } else {
                    values.add(toValue(t));
                }
                i++;
            }
            if (values.isEmpty())
                throw error(source, String.format(Intl.intl("%s has no value in the &%s record."), key, rec.getType()), rec.getLine());
            // Unknown fields are warned about only when the spec lists fields; the value is stored
            // anyway.
            if (spec != null && !spec.fields.isEmpty() && !spec.fields.containsKey(key) && warnings != null)
                warnings.addWarning(new FDSParseWarning(rec, String.format(Intl.intl("Unknown field %s."), key), ""));
            store(rec, key, m.group(2), values, warnings);
        }
    }

    private static void store(FDSParseRecord rec, String key, String firstIx, List<Object> values, FDSWarningReport warnings) {
        Object old = rec.get(key);
        // Builds on a copy of any earlier value, so indexed assignments to one key combine without
        // a repeat warning. For example, XYZ=1 followed by XYZ(3)=5,6 gives [1.0, null, 5.0, 6.0].
        if (firstIx != null) {
            // indexed assignment, e.g. XYZ(2)=... or MATL_ID(1:2)=...: fill an array from that index
            FDSArray<Object> arr = old instanceof FDSArray<?> a ? new FDSArray<>(a)
                    : old != null ? new FDSArray<>(List.of(old)) : new FDSArray<>();
            // FDS indices are 1-based; index 0 is treated as 1, so both start at element 0.
            int ix = Math.max(1, Integer.parseInt(firstIx)) - 1;
            for (Object v : values)
                arr.setAt(ix++, v);
            rec.put(key, arr);
            return;
        }
        if (old != null && warnings != null)
            warnings.addWarning(new FDSParseWarning(rec, String.format(Intl.intl("%s is given more than once."), key),
                    Intl.intl("Using the last value.")));
        // One value is stored unwrapped and several as an FDSArray, so a field may hold a scalar
        // or an array depending on how it was written.
        rec.put(key, values.size() == 1 ? values.get(0) : new FDSArray<>(values));
    }

    /** @return a quoted token as text, a logical as Boolean, a number as Double, else the token itself. */
    static Object toValue(String t) {
        if (t.length() >= 2 && (t.charAt(0) == '\'' || t.charAt(0) == '"'))
            return t.substring(1, t.length() - 1);
        String u = t.toUpperCase();
        // Logicals are matched regardless of case, so .true., t and True all give Boolean.TRUE.
        if (u.equals(".TRUE.") || u.equals("T") || u.equals(".T.") || u.equals("TRUE"))
            return Boolean.TRUE;
        if (u.equals(".FALSE.") || u.equals("F") || u.equals(".F.") || u.equals("FALSE"))
            return Boolean.FALSE;
        try {
            // A D exponent becomes E, so 1.5D3 gives 1500.0; any other non-number is returned as
            // the original token with its case kept.
            return Double.valueOf(u.replace('D', 'E'));
        } catch (NumberFormatException e) {
            return t;
        }
    }

    private static FDSParseException error(String source, String msg, int line) {
        return new FDSParseException(source == null ? msg : source + ": " + msg, line);
    }
}
