package eltabex.domain.tags;

import eltabex.domain.NamedPyroObject;

/** A user-defined label that taggable objects refer to; tags live under the model's TagRoot. */
public class Tag extends NamedPyroObject
{
    private static final long serialVersionUID = 1L;

    /**
     * TagRoot looks tags up by name, so the name is what identifies a tag.
     */
    public Tag(String name)
    {
        super(name);
    }
}
