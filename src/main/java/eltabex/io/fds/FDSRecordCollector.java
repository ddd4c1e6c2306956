package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

/** Keeps the rendered records in order, and grouped by the object they were made for. */
public class FDSRecordCollector implements IFDSRecordRenderer {
    private final FDSRenderProps d_props;
    private final List<FDSRenderRecord> d_records = new ArrayList<>();
    /**
     * A LinkedHashMap keeps owners in the order of their first record, and it accepts null as an
     * owner key.
     */
    private final Map<IPyroObject, List<FDSRenderRecord>> d_recordMap = new LinkedHashMap<>();

    public FDSRecordCollector(FDSRenderProps props) {
        d_props = props;
    }

    public FDSRenderProps getProps() { return d_props; }

    @Override
    public void addRecord(IPyroObject owner, FDSRenderRecord rec) {
        d_records.add(rec);
        // Each record goes into both the flat list and its owner's list, so both views hold the
        // same objects.
        d_recordMap.computeIfAbsent(owner, o -> new ArrayList<>()).add(rec);
    }

    /**
     * Read-only views: later addRecord calls show through them.
     */
    public List<FDSRenderRecord> getRecords() { return Collections.unmodifiableList(d_records); }

    /** @return the records by owning object in first-rendered order; the null key holds records without owner. */
    public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap() { return Collections.unmodifiableMap(d_recordMap); }
}
