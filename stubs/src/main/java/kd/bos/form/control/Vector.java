// Stand-in for the Kingdee Cosmic platform: an icon button (a vector image the user clicks).
package kd.bos.form.control;

public class Vector extends Button {
}
