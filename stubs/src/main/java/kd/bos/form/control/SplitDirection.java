// Stand-in for the Kingdee Cosmic platform: a panel of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
