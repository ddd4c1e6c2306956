/*
 * Gives crash reports two extra entries: the open model's file name and the configured FDS
 * location.
 */
package eltabex;

import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.gui.CrashCatcher;

/** The model file and the FDS program in use, added to crash reports. */
public final class AdditionalLogParams implements CrashCatcher.ILogParams {
    public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

    private AdditionalLogParams() {
    }

    @Override
    public Map<String, String> getParams() {
        // LinkedHashMap keeps insertion order, so "Model" comes before "FDS" in the report.
        Map<String, String> params = new LinkedHashMap<>();
        EltaBex app = EltaBex.getApp();
        // With no application yet, the "Model" entry is left out.
        if (app != null)
            params.put("Model", String.valueOf(app.getFilename()));
        // String.valueOf writes an unset location as the text "null" instead of throwing.
        params.put("FDS", String.valueOf(PyroPrefs.getFDSLocation()));
        return params;
    }
}
