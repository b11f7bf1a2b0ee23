package kd.bos.metadata.dao;

// Stand-in for the host platform (not its real code): the kinds of metadata.
public enum MetaCategory {
    Entity
}
