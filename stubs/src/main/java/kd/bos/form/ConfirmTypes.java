// Stand-in for the host platform's kd.bos.form.ConfirmTypes: kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes { Default, Save, Delete, Wait, Fail }
