// Stand-in for the Kingdee Cosmic platform: a date field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {
}
