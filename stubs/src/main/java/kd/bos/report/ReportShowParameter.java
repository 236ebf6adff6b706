// Stand-in for the Kingdee Cosmic platform: the parameter that opens a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
