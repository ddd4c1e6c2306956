/*
 * Base for named controls. A null name falls back to a subclass default. Renames are reported to
 * the domain's name registry before the field changes. Equality and hashing depend only on the
 * stored name.
 */
package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.domain.AWriteablePyroObject;

import thunderheadeng.util.theUtil;

public abstract class AControl extends AWriteablePyroObject implements IControl, Serializable 
{
    static final long serialVersionUID = 1L;
    
    // member data 
    private String d_name = null;

    // no-arg ctor
    public AControl() 
    {
        super(false); 
    }

    public AControl(String name) 
    {
        super(false); 
        d_name = name;
    }

    protected abstract String getDefaultName();

    /**
     * The default name is computed on each call and never stored, so d_name stays null until a
     * name is set explicitly.
     */
    public String getName() { return (d_name == null) ? getDefaultName() : d_name; }
    public void setName(String name)
    {
        // Setting the same name again returns early: no registry update and no change event.
        if (!theUtil.equal(d_name, name))
        {
            // The registry is told of the change while d_name still holds the old name, so it
            // receives both the old and the new value. Controls not attached to a domain skip this
            // step.
            if (getDomain() != null)
                getDomain().getNames(this).updateRegisteredName(d_name, name); // inform Names that name is changing
            d_name = name;
            changedEvt();
        }
    }

//
// Object overrides 
//
    public boolean 
    equals(Object obj) 
    { 
        // Only the stored name is compared. Two unnamed controls of different AControl subclasses
        // are equal here, because both names are null.
        return 
            (obj instanceof AControl) &&
            theUtil.equal(d_name, ((AControl) obj).d_name); 
    }

    public int 
    hashCode() 
    { 
        // hashCode uses only d_name, which keeps it consistent with equals.
        return 0x999384f ^ theUtil.hashCode(d_name); 
    }

    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.IIsComplete#isComplete()
     */
    @Override
    public boolean
    isComplete()
    {
        // Complete means at least one input counted as complete on the input pin. With no
        // connected inputs the count is 0, so the control is incomplete.
        return Util.countNumCompleteInputs(getInputPin()) > 0;
    }
}
