// Stand-in for the Kingdee Cosmic platform: multi-language text, one value per language tag.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
