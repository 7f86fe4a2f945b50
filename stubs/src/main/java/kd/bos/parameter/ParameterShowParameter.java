// Stand-in for the host platform's kd.bos.parameter.ParameterShowParameter: parameter of a parameter form.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter { }
