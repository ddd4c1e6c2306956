package eltabex.domain.auditing;

import java.util.List;

/** The rule is kept when the check's description finds nothing; each thing found is a problem. */
public class ResultsEmptyCondition implements ModelCheck.ICondition
{
    private static final long serialVersionUID = 1L;

    @Override
    public List<ModelWarning> evaluate(ModelCheck check, List<ModelCheck.Finding> found)
    {
        // One warning per finding, with its text and objects; finding nothing gives no warnings.
        return found.stream().map(f -> new ModelWarning(check, f.text(), f.objs())).toList();
    }

    @Override
    public boolean equals(Object obj) { return obj instanceof ResultsEmptyCondition; }

    /**
     * All instances are equal, so they all share one hash.
     */
    @Override
    public int hashCode() { return 1; }
}
