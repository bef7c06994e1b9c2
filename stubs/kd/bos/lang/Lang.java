// Stand-in for the host platform (not the real one): languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String code) {
        return valueOf(code);
    }
}
