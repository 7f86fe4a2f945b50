// Stand-in for the host platform's kd.bos.form.control.OperationColumn: an operation column of a grid (row operations).
package kd.bos.form.control;

public class OperationColumn extends Control { }
