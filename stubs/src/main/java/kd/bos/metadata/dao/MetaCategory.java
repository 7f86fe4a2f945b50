// Stand-in for the host platform's kd.bos.metadata.dao.MetaCategory: category of a metadata item.
package kd.bos.metadata.dao;

public enum MetaCategory { Form, Entity }
