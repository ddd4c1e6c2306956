package eltabex.domain.tags;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The manager of the model's tags. */
public class TagRoot extends Composite<Tag>
{
    private static final long serialVersionUID = 1L;

    public TagRoot()
    {
        this(Intl.intl("Tags"));
    }

    public TagRoot(String name)
    {
        super(name, Tag.class);
    }

    /** @return every tag by name, in tree order. */
    public Map<String, Tag> getNameToTagMap()
    {
        Map<String, Tag> map = new LinkedHashMap<>();
        for (Tag tag : flatten())
            map.putIfAbsent(tag.getName(), tag);
        return map;
    }

    /** @return the existing tags with the given names; unknown names are ignored. */
    public Set<Tag> getTagsForTagStrings(Collection<String> names)
    {
        // The map is rebuilt on every call, so this always reflects the current tree.
        Map<String, Tag> map = getNameToTagMap();
        Set<Tag> tags = new LinkedHashSet<>();
        // Repeated names give a single tag, and the result follows the order of the names given.
        for (String name : names)
        {
            Tag tag = map.get(name);
            if (tag != null)
                tags.add(tag);
        }
        return tags;
    }
}
