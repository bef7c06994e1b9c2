// Stand-in for the host platform (not the real one): stops an operation to ask the user; the answer comes back in option interactionconfirmresult.
package kd.bos.entity.operate.interaction;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class KDInteractionException extends RuntimeException {

    private final String interactionKey;

    public KDInteractionException(String interactionKey, InteractionContext interactionContext) {
        super(interactionContext.getOperateInfos().stream().map(OperateErrorInfo::getMessage)
                .collect(Collectors.joining("\n")));
        this.interactionKey = interactionKey;
    }

    public String getInteractionKey() {
        return interactionKey;
    }
}
