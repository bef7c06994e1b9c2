/*
 * One node of a parent tree built over a batch of positions. It holds the position id, the parent
 * id, the operation's row and the child nodes, which a caller fills through the live list that
 * getSubNodeList returns. setErrorByParent walks down from a failed node and flags its
 * descendants, so rows whose isErrorFlag is set can be reported or skipped.
 */
package kd.hrmp.hbpm.business.utils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A position in the batch's parent tree.
 */
public class PositionNodeEntity {

    private final Long positionId;

    private final Long parentId;

    private final ExtendedDataEntity extendedDataEntity;

    private final List<PositionNodeEntity> subNodeList = new ArrayList<>();

    private boolean errorFlag;

    public PositionNodeEntity(Long positionId, Long parentId, ExtendedDataEntity extendedDataEntity) {
        this.positionId = positionId;
        this.parentId = parentId;
        this.extendedDataEntity = extendedDataEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public List<PositionNodeEntity> getSubNodeList() {
        return subNodeList;
    }

    /**
     * Marks every descendant as failed because of its parent; visited holds the ids already marked.
     */
    public void setErrorByParent(Set<Long> visited) {
        for (PositionNodeEntity sub : subNodeList) {
            // Set.add returns false for an id already marked, so a cycle in the child lists ends
            // instead of recursing forever, and a subtree reached twice is walked once.
            if (visited.add(sub.positionId)) {
                sub.errorFlag = true;
                sub.setErrorByParent(visited);
            }
        }
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }
}
