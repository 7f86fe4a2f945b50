// Stand-in for the host platform's kd.bos.base.MobileBaseShowParameter: parameter of a mobile base data form.
package kd.bos.base;

public class MobileBaseShowParameter extends BaseShowParameter { }
