/*
 * Keeps the members picked in a dimension-member selector in the page cache under one fixed key.
 * The value is a map from key to SelectedMember, turned into JSON, gzip-compressed and
 * Base64-serialized. Callers fill the map with the put helpers, store it with cacheSelectMemberNew
 * and read it back with getSelectedIdsFromCache. An older form that holds each member as a list of
 * eight strings is converted by selectMembersToNew before it is stored. Storing a null or empty
 * map removes the key, so a later read returns a new empty map.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员标准F7 缓存 已选择的 接口
 *
 */
public interface ISelectedF7Cache {
    /**
     * Each list is read by position: 0 id, 1 number, 2 name, 3 scope, 4 type, 5 long number, 6
     * level, 7 exclude flag (only "1" means true). For example, ["101","A01","Cash","0"] sets id
     * 101, number A01, name Cash and scope 0, and leaves the later fields unset. Positions past 7
     * are ignored. Non-numeric text at 0, 3 or 6 throws NumberFormatException.
     */
    default Map<String, SelectedMember> selectMembersToNew(Map<String, List<String>> selectMembers) {
        Map<String, SelectedMember> _selectMembers = new HashMap<>(16);
        // A null input gives an empty map, which cacheSelectMemberNew then treats as a request to
        // remove the cached value.
        if(selectMembers != null) {
            for (Map.Entry<String, List<String>> entry : selectMembers.entrySet()) {
                List<String> values = entry.getValue();
                SelectedMember selectedMember = new SelectedMember();
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    if (i == 0) {
                        selectedMember.setId(Long.parseLong(value));
                    } else if (i == 1) {
                        selectedMember.setNumber(value);
                    } else if (i == 2) {
                        selectedMember.setName(value);
                    } else if (i == 3) {
                        selectedMember.setScope(Integer.parseInt(value));
                    } else if (i == 4) {
                        selectedMember.setType(value);
                    } else if (i == 5) {
                        selectedMember.setLongNumber(value);
                    } else if (i == 6) {
                        selectedMember.setLevel(Integer.parseInt(value));
                    }  else if (i == 7) {
                        selectedMember.setExclude("1".equals(value));
                    }
                }
                // The incoming key is kept as it is and is not rebuilt from the parsed id.
                _selectMembers.put(entry.getKey(),selectedMember);
            }
        }
        return _selectMembers;
    }
    /**
     *  缓存已经选择的成员
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache , Map<String, List<String>> selectMembers) {
        cacheSelectMemberNew(pageCache, selectMembersToNew(selectMembers));
    }

    /**
     *  缓存已经选择的成员
     */
    default void cacheSelectMemberNew(@NotNull IPageCache pageCache , Map<String, SelectedMember> selectMembers) {
        if(selectMembers == null || selectMembers.isEmpty()) {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        } else {
            // Encoding order is JSON, then gzip, then Base64. getSelectedIdsFromCache undoes these
            // steps in reverse, so any change here must be mirrored there.
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectMembers))));
        }
    }

    /**
     * 从缓存中获取保存的 已选择的成员
     */
    default LinkedHashMap<String, SelectedMember> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        LinkedHashMap<String, SelectedMember> selectMembers;
        // A missing or empty cache value gives an empty LinkedHashMap, never null.
        if(StringUtils.isNotEmpty(_cacheStr)){
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            // The cast depends on getSelectMemberType describing a LinkedHashMap of SelectedMember
            // values, so an override must keep that shape.
            selectMembers = (LinkedHashMap<String, SelectedMember>) JSONUtils.parse(_cacheStr, getSelectMemberType());
        } else{
            selectMembers = new LinkedHashMap<>(16);
        }
        return selectMembers;
    }

    /**
     * 转换类型
     */
    default TypeReference getSelectMemberType() {
        return new TypeReference<LinkedHashMap<String, SelectedMember>>() {};
    }



    /**
     * Every element must be a DynamicObject or the cast fails. Entries are keyed by
     * String.valueOf(id), not by getSelectMemberPk, and a member whose key is already present
     * replaces the earlier entry.
     */
    default void putSelectedMemberNew(@NotNull Map<String, SelectedMember> selectMembers , Collection<?> objects, @NotNull String memberType) {
        if(objects == null || objects.isEmpty()) {
            return;
        }

        for (Object _object : objects) {
            SelectedMember selectedMember = newSelectMember((DynamicObject) _object, memberType);
            selectMembers.put(String.valueOf(selectedMember.getId()), selectedMember);
        }
    }

    /**
     * 新的 选择的成员
     */
    default SelectedMember newSelectMember(DynamicObject member, String memberType){
        return new SelectedMember().of(member, memberType);
    }

    /**
     * 新的 选择的成员
     */
    default SelectedMember newSelectMember(Long id , String memberType , AbstractMemberF7Parameter f7Parameter) {
        return new SelectedMember().loadMember(id, memberType, f7Parameter);
    }

    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers , SelectedMember member) {
        if(member == null) {
            return;
        }
        // Writes the eight-position list in the order selectMembersToNew reads it, with exclude
        // stored as "1" or "0", so both must change together.
        selectMembers.put(getSelectMemberPk(member), Arrays.asList(String.valueOf(member.getId()), member.getNumber(), member.getName(),
                String.valueOf(member.getScope()), member.getType(), member.getLongNumber(), String.valueOf(member.getLevel()), member.isExclude() ? "1" : "0"));
    }

    default void putSelectedMemberNew(@NotNull Map<String, SelectedMember> selectMembers , SelectedMember member) {
        if(member == null) {
            return;
        }
        String pk = getSelectMemberPk(member);
        selectMembers.put(pk, member);
    }

    /**
     * Supplies the map key for the two put methods that take a SelectedMember. Overriding it does
     * not change the collection-based putSelectedMemberNew.
     */
    default String getSelectMemberPk(SelectedMember member){
        return IDUtils.toString(member.getId());
    }
}
