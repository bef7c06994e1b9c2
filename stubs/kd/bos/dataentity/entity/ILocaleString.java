// Stand-in for the host platform (not the real one): multilanguage text, language code to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
}
