// Stand-in for the analysis engine: a namespace of property definitions kept in memory, a region
// of its parent.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyDefinition;
import com.callerio.jeb.core.properties.IPropertyDefinitionGroup;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyDefinitionManager implements IPropertyDefinitionManager {
    private final PropertyDefinitionManager parent;
    private final String region;
    private final String description;
    private final int flags;
    private final List<IPropertyDefinitionManager> children = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();

    /** A root, the namespace "". */
    public PropertyDefinitionManager() {
        this(null, null, null, 0);
    }

    /** A region of the parent, added to the parent's children. */
    public PropertyDefinitionManager(PropertyDefinitionManager parent, String region, String description, int flags) {
        this.parent = parent;
        this.region = region;
        this.description = description;
        this.flags = flags;
        groups.put("", new Group(""));
        if(parent != null) {
            parent.children.add(this);
        }
    }

    /**
     * Define a property of this namespace.
     * 
     * @param group its group, "" for the default group
     */
    public void addDefinition(String group, String name, IPropertyType type, String description, int flags) {
        groups.computeIfAbsent(group, Group::new).definitions.add(new Definition(name, type, description, flags));
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getNamespace() {
        return parent == null ? "" : parent.getNamespace() + "." + region;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public boolean isRoot() {
        return parent == null;
    }

    @Override
    public IPropertyDefinitionManager getParent() {
        return parent;
    }

    @Override
    public List<IPropertyDefinitionManager> getChildren() {
        return children;
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public List<IPropertyDefinitionGroup> getGroups() {
        return new ArrayList<>(groups.values());
    }

    @Override
    public List<IPropertyDefinition> getDefinitions() {
        List<IPropertyDefinition> r = new ArrayList<>();
        for(Group g : groups.values()) {
            r.addAll(g.definitions);
        }
        return r;
    }

    private static class Group implements IPropertyDefinitionGroup {
        private final String name;
        private final List<IPropertyDefinition> definitions = new ArrayList<>();

        Group(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isDefaultGroup() {
            return name.isEmpty();
        }

        @Override
        public List<IPropertyDefinition> getDefinitions() {
            return definitions;
        }
    }

    private static class Definition implements IPropertyDefinition {
        private final String name;
        private final IPropertyType type;
        private final String description;
        private final int flags;

        Definition(String name, IPropertyType type, String description, int flags) {
            this.name = name;
            this.type = type;
            this.description = description;
            this.flags = flags;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public IPropertyType getType() {
            return type;
        }

        @Override
        public int getFlags() {
            return flags;
        }
    }
}
