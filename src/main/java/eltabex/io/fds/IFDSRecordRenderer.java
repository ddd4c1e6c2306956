package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/** Receives the records a renderer makes, each with the object it was made for (null if none). */
public interface IFDSRecordRenderer {
    /**
     * Implementations must accept a null owner.
     */
    void addRecord(IPyroObject owner, FDSRenderRecord rec);
}
