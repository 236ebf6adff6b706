// Stand-in for the Kingdee Cosmic platform: the core filter a basic-data controller adds to its lookup.
package kd.bos.form.field.events;

public class BaseDataCustomControllerEvent {
}
