// Stand-in for the Kingdee Cosmic platform: a date range (start and end date) in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field {
}
