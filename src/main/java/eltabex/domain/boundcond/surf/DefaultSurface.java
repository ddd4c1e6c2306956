/*
 * Stands in for the model's default surface by forwarding most surface queries to the surface that
 * the domain's miscellaneous simulation parameters name as the default. When there is no such
 * surface, it falls back to the superclass values given at construction. getDependentSurf looks up
 * that linked surface on every call, and resolveValue either applies a getter to it or runs the
 * fallback. Once added to a domain, the object observes surfaces and the miscellaneous parameters.
 * update turns relevant changes into a change event of its own, so anything tracking this object
 * hears when the default is reassigned or the linked surface is edited.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.PyroMod;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.Tag;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Dummy surface representing the model&#39;s default surface.
 */
public class DefaultSurface extends Surface implements IEventObserver {

    static final long serialVersionUID=1;
    /**
     * The fixed name belongs to this object itself; the given description is only the fallback
     * that getSurfDesc returns while no default surface is linked.
     */
    public DefaultSurface(SurfDescStatic desc) {
        super("<Default>");
        setSurfDesc(desc);
    }

    /**
     * Empty both when the object is not in a domain and when the parameters hold no default
     * surface; the lookup is repeated on each call, so a reassigned default takes effect at once
     * without any cached copy.
     */
    private Optional<Surface> getDependentSurf() {
        if (getDomain() == null)
            return Optional.empty();
        return Optional.ofNullable(getDomain().getSimParams().getMisc().getSurfDefault());
    }

    /**
     * With assertions enabled, reaching the fallback raises AssertionError; with them disabled,
     * the supplier's value is returned instead.
     */
    private <T> T resolveValue(Function<Surface,T> ifConnected, Supplier<T> superVal) {
        Optional<Surface> depSurf=getDependentSurf();
        if (depSurf.isPresent())
            return ifConnected.apply(depSurf.get());
        assert false;
        return superVal.get();
    }

    public String getDefaultSurfaceName() {
        return resolveValue(NamedPyroObject::getName, ()->"");
    }

    @Override public IMatAttrs getAttributes() { return resolveValue(Surface::getAttributes, ()->super.getAttributes()); }

    @Override public Material getAppearance() { return resolveValue(Surface::getAppearance, ()->super.getAppearance()); }

    @Override public Color getColor() { return resolveValue(Surface::getColor, ()->super.getColor()); }

    /**
     * The record type is forwarded to the linked surface, or to the superclass when there is no
     * linked surface.
     */
    @Override public CustomFDSProps getCustomFDSProps(final String recType) {
        return resolveValue(s->s.getCustomFDSProps(recType), ()->super.getCustomFDSProps(recType));
    }

    @Override public void getCustomFDSTypes(Collection<String> recTypes) {
        // Same forwarding as resolveValue, but without its assertion on the fallback path.
        getDependentSurf().ifPresentOrElse(s->s.getCustomFDSTypes(recTypes), ()->super.getCustomFDSTypes(recTypes));
    }

    @Override public String getFYI() { return resolveValue(Surface::getFYI, ()->super.getFYI()); }

    @Override
    public void takeDepSnapshot(final DepList deps) {
        //intentionally records no dependencies
    }

    @Override
    public Set<Tag> getTags() {
        return resolveValue(Surface::getTags, ()->super.getTags());
    }

    @Override
    public ISurfDesc getSurfDesc() {
        return resolveValue(Surface::getSurfDesc, ()->super.getSurfDesc());
    }

    @Override
    public boolean isForceWrite() {
        return resolveValue(AWriteablePyroObject::isForceWrite, ()->super.isForceWrite());
    }

    /**
     * Any two DefaultSurface instances compare equal, whatever their descriptions or linked
     * surfaces.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DefaultSurface;
    }

    @Override
    public boolean isPredefined() {
        // True when the linked surface's name matches any predefined surface; with no linked
        // surface every check yields false.
        for (PredefSurf psurf : PredefSurf.values())
            if (isPredefined(psurf))
                return true;
        return false;
    }

    @Override public boolean isPredefined(PredefSurf psurf) {
        return resolveValue(depSurf->theUtil.equal(depSurf.getName(), psurf.name), ()->false);
    }

    @Override public String toString() { return getDependentSurf().map(Object::toString).orElse(""); }
    @Override
    protected void addToDomain(final PyroMod domain, final IPyroObject parent) {
        super.addToDomain(domain, parent);

        // Surface changes and miscellaneous parameter changes are both observed, and
        // removeFromDomain drops the two subscriptions together with removeObserverInDomain.
        domain.getEvents().addObserverInDomain(this, Surface.class, false, false, EventChannel.EVT_GENERAL);
        domain.getEvents().addObserverInDomain(this, SimParams.Misc.class, true, true, EventChannel.EVT_GENERAL);
    }

    @Override
    protected void removeFromDomain(final PyroMod domain) {
        domain.getEvents().removeObserverInDomain(this);
        super.removeFromDomain(domain);
    }

    private static final Predicate<Object> s_rejectSel=Filters.reject(PyroMod.EVT_SEL);
    @Override
    public void update(Events events) {
        // The pause is closed by try-with-resources after changedEvt, so both the superclass
        // handling and this object's own change event happen inside it.
        try (IDomainObject.EventPause pause=openPause()) {
            super.update(events);
            if (isChangeEvt(events))
                changedEvt();
        }
    }

    /**
     * A change to the miscellaneous parameters always counts, since it may reassign the default
     * surface; a change to the linked surface counts only for events left after s_rejectSel
     * filters out PyroMod.EVT_SEL.
     */
    private boolean isChangeEvt(Events events) {
        final PyroMod domain=getDomain();
        if (domain == null)
            return false;

        if (events.isChanged(domain.getSimParams().getMisc()))
            return true;

        Optional<Surface> depSurf=getDependentSurf();
        return depSurf.map(surf->events.isChanged(surf, s_rejectSel)).orElse(false);
    }

    /**
     * Checks whether a surface is exactly of class {@code DefaultSurface}.
     * @param surf surface to check
     * @return {@code true} if surface is a default surface, {@code false} otherwise
     */
    public static boolean isDefaultSurface(Surface surf) {
        // Compares exact classes, so a subclass of DefaultSurface yields false; a null argument
        // throws NullPointerException.
        return Objects.equals(surf.getClass(), DefaultSurface.class);
    }

}
