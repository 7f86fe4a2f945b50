/*
 * Declares an empty public class with no fields or methods.
 */
package kd.imsc.cc.common.model;

public class ContentInstallListModel {
}
