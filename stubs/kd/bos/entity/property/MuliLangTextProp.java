// Stand-in for the host platform (not the real one): a multilanguage text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(String name) {
        super(name, "mltext", null, null);
    }
}
