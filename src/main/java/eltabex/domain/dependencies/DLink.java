package eltabex.domain.dependencies;

/** How strongly a dependent object is tied to an object it references. */
public enum DLink
{
    /** The dependent survives the loss of the target; the reference is repointed or cleared. */
    WEAK,
    /** The dependent cannot exist without the target: it goes when the target goes. */
    STRONG,
    /** The target may not be removed while the dependent uses it (or removal cascades). */
    REQUIRED
}
