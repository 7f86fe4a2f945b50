// Stand-in for the host platform's kd.bos.form.ShowType: how a form opens (recorded by the forms runtime).
package kd.bos.form;

public enum ShowType { Modal, NonModal, MainNewTabPage, Floating, InCurrentForm }
