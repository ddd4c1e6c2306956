package eltabex.gui.fds;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A CSV file FDS writes (CHID_hrr.csv, CHID_devc.csv, CHID_ctrl.csv): a row of units, a row of
 * column names, then one row of numbers per output time. The first column is the time.
 */
public final class FDSCsv
{
    private final List<String> d_units;
    private final List<String> d_names;
    private final List<double[]> d_rows;

    private FDSCsv(List<String> units, List<String> names, List<double[]> rows) {
        d_units = units;
        d_names = names;
        d_rows = rows;
    }

    public static FDSCsv read(File f) throws IOException {
        return parse(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }

    /** Reads the lines of such a file; a row cut short (FDS still writing it) ends the data. */
    public static FDSCsv parse(List<String> lines) throws IOException {
        // Blank lines are dropped first, so the units row is the first non-blank line.
        List<String> nonEmpty = lines.stream().filter(l -> !l.isBlank()).toList();
        if (nonEmpty.size() < 2)
            throw new IOException("Not an FDS CSV file: it needs a units row and a names row.");
        List<String> units = split(nonEmpty.get(0));
        List<String> names = split(nonEmpty.get(1));
        // Data rows are checked against the names row only; the units row must have the same
        // width.
        if (units.size() != names.size())
            throw new IOException("Not an FDS CSV file: the units and names rows differ in length.");
        List<double[]> rows = new ArrayList<>();
        for (int i = 2; i < nonEmpty.size(); i++) {
            List<String> cells = split(nonEmpty.get(i));
            // A row with too few cells, or an empty cell, is taken as cut short. It ends the data,
            // and later rows are ignored. Cells past the last name are ignored.
            if (cells.size() < names.size() || cells.subList(0, names.size()).contains(""))
                break;
            double[] row = new double[names.size()];
            try {
                for (int c = 0; c < row.length; c++)
                    row[c] = Double.parseDouble(cells.get(c).replace('D', 'E').replace('d', 'e'));
            }
            catch (NumberFormatException ex) {
                // Reports a 1-based line number within the file as read, blank lines included.
                throw new IOException(String.format("Line %d: not a number: %s", lines.indexOf(nonEmpty.get(i)) + 1, ex.getMessage()));
            }
            rows.add(row);
        }
        return new FDSCsv(units, names, rows);
    }

    /**
     * Quotes toggle quoting and are dropped, so commas inside quotes stay in the cell. Every cell
     * is trimmed. An empty line yields one empty cell, and "a,,b" yields an empty middle cell.
     */
    private static List<String> split(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            else if (ch == ',' && !quoted) {
                cells.add(cur.toString().trim());
                cur.setLength(0);
            }
            else
                cur.append(ch);
        }
        cells.add(cur.toString().trim());
        return cells;
    }

    public int getColumnCount() { return d_names.size(); }

    public int getRowCount() { return d_rows.size(); }

    public List<String> getNames() { return d_names; }

    public List<String> getUnits() { return d_units; }

    /** @return the column's index, or -1 */
    public int indexOf(String name) { return d_names.indexOf(name); }

    public double get(int row, int column) { return d_rows.get(row)[column]; }

    /** The values of a column, one per row. */
    public double[] column(int column) {
        // A new array is built on every call; changing it does not change the file data.
        double[] v = new double[d_rows.size()];
        for (int r = 0; r < v.length; r++)
            v[r] = d_rows.get(r)[column];
        return v;
    }

    /** The first column: the output times. */
    public double[] times() { return column(0); }
}
