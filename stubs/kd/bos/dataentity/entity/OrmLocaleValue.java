// Stand-in for the host platform (not the real one): value of a multilanguage property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
