// Stand-in for the Kingdee Cosmic platform: a date-time field's control and the range the user may pick from.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    /**
     * This stub only stores the bounds; the platform's control also limits the dates the picker
     * offers.
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
