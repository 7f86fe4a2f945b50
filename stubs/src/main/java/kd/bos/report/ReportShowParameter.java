// Stand-in for the host platform's kd.bos.report.ReportShowParameter: parameter of a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter { }
