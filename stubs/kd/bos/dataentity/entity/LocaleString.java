// Stand-in for the host platform (not the real one): multilanguage text built by callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
}
