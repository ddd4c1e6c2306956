package eltabex.event;

import java.io.Serializable;

/** An event key whose change does not mark the document as modified (selection, file name...). */
public class NonModifyingEvent implements Serializable
{
    private static final long serialVersionUID = 1L;
}
