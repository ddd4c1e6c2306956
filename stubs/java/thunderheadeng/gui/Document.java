// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import thunderheadeng.util.Events;

/** The document an Application edits; Application.createDocument builds it. */
public interface Document {
    Events getEvents();
}
