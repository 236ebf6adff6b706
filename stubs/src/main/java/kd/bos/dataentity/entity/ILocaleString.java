// Stand-in for the Kingdee Cosmic platform: multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
