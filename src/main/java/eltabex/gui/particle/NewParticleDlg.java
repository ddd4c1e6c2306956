/*
 * Asks for the type and name of a new particle class, owned by whatever window is active when it
 * is built. The type combo and its labels are shared with ParticleParamPanel. Names are checked
 * against the ParticleList and, when a model is given, against its Particle name registry. create
 * builds the particle from the chosen name and type once the name has passed validation.
 */
package eltabex.gui.particle;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.NewTypeDlg;

import thunderheadeng.gui.guiComboBox;

/** Asks for the kind (tracer, liquid droplet, solid) and name of a new particle class. */
public class NewParticleDlg extends NewTypeDlg<Particle, Particle.Type>
{
    private static final long serialVersionUID = 1L;

    public NewParticleDlg(ParticleList mgr)
    {
        // getActiveWindow returns null when no window of the application is active, in which case
        // the dialog has no owner.
        super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            Intl.intl("New Particle"), mgr, Intl.intl("Particle Type:"), typeCombo());
        pack();
    }

    /** A chooser of the particle kinds, shown by their readable names. */
    static guiComboBox<Particle.Type> typeCombo()
    {
        guiComboBox<Particle.Type> cb = new guiComboBox<>(Particle.Type.values());
        // Only Particle.Type values are swapped for their labels; anything else is rendered as
        // given.
        cb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                Object text = value instanceof Particle.Type t ? typeLabel(t) : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        return cb;
    }

    static String typeLabel(Particle.Type type)
    {
        // A switch expression over the enum with no default: adding a Type constant fails
        // compilation until it gets a label here.
        return switch (type) {
            case TRACER -> Intl.intl("Tracer");
            case LIQUID -> Intl.intl("Droplet");
            case SOLID -> Intl.intl("Solid");
        };
    }

    @Override
    protected String getNameSuggestion(PyroMod domain, Particle.Type type)
    {
        String base = typeLabel(type);
        // The first free name wins: "Tracer", then "Tracer 2", "Tracer 3"; there is never a
        // "Tracer 1".
        for (int i = 1; ; i++)
        {
            String name = i == 1 ? base : base + " " + i;
            if (!isUsed(domain, name))
                return name;
        }
    }

    private boolean isUsed(PyroMod domain, String name)
    {
        if (getManager().get(name) != null)
            return true;
        // Each step is null-checked before the next call, so a missing model or registry just
        // means no clash.
        return domain != null && domain.getNames() != null && domain.getNames(Particle.class) != null
            && domain.getNames(Particle.class).isRegistered(name);
    }

    @Override
    protected void validateName(PyroMod domain, Particle.Type type, String name) throws Exception
    {
        // Whitespace-only names are rejected. The uniqueness test uses the trimmed name, so "
        // Tracer " clashes with "Tracer".
        if (name.trim().isEmpty())
            throw new Exception(Intl.intl("A name must be specified."));
        if (isUsed(domain, name.trim()))
            throw new NameInUseException();
    }

    /** @return a new particle class of the chosen kind and name, in its kind's default colour */
    public Particle create()
    {
        // The sampling factor 1 matches the editor panel's default.
        Particle p = new Particle(getSelectedName(), getSelectedType(), new Output(1), null);
        // The colour is set after construction because the default depends on the particle's type.
        p.setColoring(new ConstColoring(p.getDefaultColor()));
        return p;
    }
}
