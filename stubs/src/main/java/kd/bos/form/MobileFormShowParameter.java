// Stand-in for the host platform's kd.bos.form.MobileFormShowParameter: parameter of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter { }
