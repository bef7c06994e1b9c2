// Stand-in for the host platform (not the real one): system parameters per org from settings kd.sysparam.<orgId>.<name>.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static Object getParameter(long orgId, String name) {
        return System.getProperty("kd.sysparam." + orgId + "." + name);
    }
}
