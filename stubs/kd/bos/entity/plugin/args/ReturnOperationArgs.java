// Stand-in for the host platform (not the real one): arguments of a lifecycle step that carries no data.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
