// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.transform;

/** The transform that changes nothing. */
public final class IdentityXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public static final IdentityXform INSTANCE = new IdentityXform();

    private IdentityXform() {
    }

    @Override
    public TransformInfo getInfo() {
        return TransformInfo.IDENTITY;
    }

    @Override
    public boolean isIdentity() {
        return true;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
