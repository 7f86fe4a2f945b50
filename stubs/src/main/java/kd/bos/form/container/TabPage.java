// Stand-in for the host platform's kd.bos.form.container.TabPage: a page of a tab control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Control { }
