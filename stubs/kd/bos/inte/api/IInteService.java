// Stand-in for the host platform (not the real one): internationalisation service.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getEnabledLang();
}
