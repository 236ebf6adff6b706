/*
 * Holds the filter for reading audit and cube change logs, passed to
 * OlapAuditServiceHelper.search. It can serve as a key because equals compares every filter field,
 * while the log-list hook is left out of both JSON and equality. Values are held as given; only
 * equals reduces dimensions to their codes.
 */
package kd.epm.epbs.business.log.audit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.common.cache.model.Dimension;

/**
 * 审计日志（及多维数据变动日志）的查询条件：体系、立方体、时间范围、用户、操作类型与维度成员
 */
public class AuditLogQueryParam {

    private Long modelId;
    private String cubeNumber;
    private Date startTime;
    private Date endTime;
    /**
     * A null or empty array means no user filter in search.
     */
    private Long[] userIds;
    /** 操作类型编码，逗号分隔 */
    private String transactionTag;
    /**
     * Maps a dimension key to its allowed members. search keeps a row only if, for every key with
     * a non-empty set, the row's member is in that set.
     */
    private Map<String, Set<String>> dimMemberMap;
    private List<Dimension> dimensionList;
    /**
     * Hook for mapping member codes, excluded from JSON and from equality.
     */
    private IOlapLogListFunction function;

    public AuditLogQueryParam() {
    }

    public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long[] getUserIds() {
        return userIds;
    }

    public void setUserIds(Long[] userIds) {
        this.userIds = userIds;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    @JsonIgnore
    public IOlapLogListFunction getFunction() {
        return function;
    }

    @JsonIgnore
    public void setFunction(IOlapLogListFunction function) {
        this.function = function;
    }

    /**
     * Reduces dimensions to their codes, so two lists of different Dimension objects with the same
     * codes in the same order compare equal.
     */
    private List<String> dimensionNumbers() {
        return dimensionList == null ? null : dimensionList.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    /** 条件相同：体系、立方体、时间、用户、操作类型、维度与成员都相同 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuditLogQueryParam)) {
            return false;
        }
        AuditLogQueryParam that = (AuditLogQueryParam) o;
        // userIds is compared element by element in order, so {1,2} and {2,1} are not equal.
        return Objects.equals(modelId, that.modelId) && Objects.equals(cubeNumber, that.cubeNumber)
                && Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime)
                && Arrays.equals(userIds, that.userIds) && Objects.equals(transactionTag, that.transactionTag)
                && Objects.equals(dimMemberMap, that.dimMemberMap) && Objects.equals(dimensionNumbers(), that.dimensionNumbers());
    }

    @Override
    public int hashCode() {
        // Uses only some of the fields that equals compares, so equal objects always share a hash
        // code.
        return Objects.hash(modelId, cubeNumber, startTime, endTime, transactionTag, dimMemberMap);
    }
}
