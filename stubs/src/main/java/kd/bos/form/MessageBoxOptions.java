// Stand-in for the host platform's kd.bos.form.MessageBoxOptions: buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions { OK, OKCancel, YesNo, YesNoCancel }
