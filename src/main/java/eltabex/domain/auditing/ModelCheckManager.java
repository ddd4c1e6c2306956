/*
 * Holds the document's ModelCheck objects in a Composite typed to ModelCheck; the no-argument
 * constructor names it with the translated label "Model Checks".
 */
package eltabex.domain.auditing;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of model checks. */
public class ModelCheckManager extends Composite<ModelCheck>
{
    private static final long serialVersionUID = 1L;

    public ModelCheckManager() { this(Intl.intl("Model Checks")); }

    public ModelCheckManager(String name) { super(name, ModelCheck.class); }
}
