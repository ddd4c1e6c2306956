/*
 * Editor for aspiration samplers. The data panel shows only a fixed description, so load and save
 * have nothing to transfer. New samplers start with an empty name at a free point, and their
 * position is edited through a free-point geometry editor.
 */
package eltabex.gui.devices;

import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/** Editor of aspiration samplers: points that sample soot for an aspiration detector. */
public class AspiratorSamplerEditor extends ADevcEditor<AspiratorSampler>
{
    private final guiPanel d_dataPanel = new guiPanel();

    public AspiratorSamplerEditor()
    {
        d_dataPanel.add(new guiLabel(Intl.intl("Samples soot density for an aspiration detector.")));
    }

    @Override
    public String getDesc() { return Intl.intl("Aspiration Sampler"); }

    @Override
    public String getDefName() { return Intl.intl("SAMPLER"); }

    @Override
    public Collection<AspiratorSampler> create()
    {
        // The returned sampler has no name yet; it is only placed at a free point.
        return List.of(new AspiratorSampler("", new FreePointLoc()));
    }

    @Override
    public void load(Collection<AspiratorSampler> devices) { }

    @Override
    public void save(Collection<AspiratorSampler> devices) { }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return new FreePointGeomEditor(); }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }
}
