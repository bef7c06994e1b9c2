// Stand-in for the host platform (not the real one): when a validator runs: Last ones after all the others.
package kd.bos.entity.validate;

public enum ValidatePriority {
    Default, Last
}
