// Stand-in for the Kingdee Cosmic platform: a time range (start and end time) in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field {
}
