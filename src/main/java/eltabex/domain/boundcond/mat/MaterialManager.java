/*
 * Holds the document's Material objects in a Composite typed to Material; the no-argument
 * constructor names it with the translated label "Materials".
 */
package eltabex.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of materials. */
public class MaterialManager extends Composite<Material>
{
    private static final long serialVersionUID = 1L;

    public MaterialManager() { this(Intl.intl("Materials")); }

    public MaterialManager(String name) { super(name, Material.class); }
}
