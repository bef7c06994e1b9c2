// Stand-in for the host platform (not the real one): platform services by interface (enabled languages from setting kd.langs).
package kd.bos.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        IInteService inteService = () -> Arrays.stream(System.getProperty("kd.langs", "zh_CN,en_US").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).map(EnabledLang::new).collect(Collectors.toList());
        SERVICES.put(IInteService.class, inteService);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
