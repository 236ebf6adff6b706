// Stand-in for the Kingdee Cosmic platform: a date-time field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
}
