package eltabex.domain.appearance;

/**
 * Wraps an appearance so that it can be a hash key by contents: two wrappers are equal when their
 * appearances are pseudo-equal (same attributes, textures and size).
 */
final class HashMaterial
{
    private final Material d_material;

    HashMaterial(Material material) { d_material = material; }

    Material get() { return d_material; }

    /**
     * Hashes with pseudoHashCode so pseudo-equal wrappers share a bucket; it must stay consistent
     * with pseudoEquals.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof HashMaterial h && d_material.pseudoEquals(h.d_material);
    }

    @Override
    public int hashCode() { return d_material.pseudoHashCode(); }
}
