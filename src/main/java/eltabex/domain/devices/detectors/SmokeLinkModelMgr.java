package eltabex.domain.devices.detectors;

import java.util.List;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of smoke detector models. */
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel>
{
    private static final long serialVersionUID = 1L;

    public SmokeLinkModelMgr() { this(Intl.intl("Smoke Detector Models")); }

    public SmokeLinkModelMgr(String name) { super(name, SmokeLinkModel.class); }

    /** @return the first smoke detector model, added with the default settings if there is none */
    public SmokeLinkModel getDefaultModel()
    {
        // On an empty list this adds a model, so calling it can change the document.
        List<SmokeLinkModel> models = flatten();
        if (!models.isEmpty())
            return models.get(0);
        SmokeLinkModel model = new SmokeLinkModel(Intl.intl("Default"));
        add(model);
        return model;
    }
}
