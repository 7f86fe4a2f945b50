// Stand-in for the host platform's kd.bos.list.MobileListShowParameter: parameter of a mobile list form.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter { }
