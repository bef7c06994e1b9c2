// Stand-in for the host platform (not the real one): an enabled language.
package kd.bos.inte.api;

public class EnabledLang {

    public String number;

    public EnabledLang(String number) {
        this.number = number;
    }
}
