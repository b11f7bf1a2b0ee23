/*
 * Answers paged bill queries and total counts for one form, combining the caller's filter rows
 * with the current user's organization and data permissions. Both query and count build the same
 * QFilter through getQFilters. That method turns the request filters into SimpleFilterRows,
 * compiles them with FilterBuilder and ANDs in the permission filters, and also reports whether
 * any filter field lives in an entry. When one does, query first pages bill ids and then fetches
 * the selected fields for those ids; otherwise it loads the page directly. The loaded objects are
 * then flattened into maps, using a prefix map built from the select list to decide which
 * properties appear at each level.
 */
package kd.bos.openapi.linkcenter.plugin.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.handle.PropertyHandleUtil;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryFilter;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryResponse;
import kd.bos.openapi.service.query.QueryApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 单据查询
 *
 */
public class BillQueryService extends BaseService {
    /**
     * The class has no instance fields, so one shared instance serves every caller.
     */
    private static final BillQueryService instance = new BillQueryService();

    private static final Log LOG = LogFactory.getLog(BillQueryService.class);

    public static BillQueryService getInstance() {
        return instance;
    }

    /**
     * Builds one page of bill rows for the request; pageNo is 1-based and is echoed back in the
     * response together with pageSize.
     */
    public BillQueryResponse query(BillQueryRequest request) {
        Pair<Boolean, QFilter> qFilterPair = getQFilters(request);
        QFilter filter = qFilterPair.getValue();
        QFilter[] filters = {filter};
        Set<String> newSelectSet = ComparatorUtil.getSelect(request.getFields());
        BillQueryResponse queryResponse = new BillQueryResponse();
        // The effective filter is returned as text, so the caller can see the combined user and
        // permission condition that was applied.
        queryResponse.setFilter(Arrays.toString(filters));
        DynamicObject[] dynamicObjects;
        if (qFilterPair.getKey()) {
            /* 过滤条件涉及分录字段时，先分页查出符合条件的id，再按id查询所需字段 */
            List<DynamicObject> objects = query(request, filter);
            dynamicObjects = objects.toArray(new DynamicObject[0]);
        } else {
            // Without entry conditions the page is loaded in one call; pageNo - 1 turns the
            // 1-based page number into the loader's index, so page 1 is passed as 0.
            dynamicObjects = BusinessDataServiceHelper.load(
                    request.getFormId(),
                    String.join(",", newSelectSet),
                    filters,
                    request.getOrderBys(),
                    request.getPageNo() - 1,
                    request.getPageSize());
        }
        // The prefix map tells toMapListRoot which properties to emit at each level, keyed "$" for
        // the root, the same root passed on the next line.
        Map<String, Set<String>> prefixMap = getPrefixMap(newSelectSet);
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(
                request.getFormId(), "$", dynamicObjects, prefixMap);
        // Makes sure the response carries an empty list rather than null when nothing is
        // converted.
        if (rows == null) {
            rows = Collections.emptyList();
        }
        queryResponse.setRows(rows);
        queryResponse.setPageNo(request.getPageNo());
        queryResponse.setPageSize(request.getPageSize());
        return queryResponse;
    }

    /**
     * Two-step load used when filters touch entry fields: first one page of bill ids in orderBys
     * order, then every selected field for those ids, regrouped into one object per bill. Returns
     * an empty list when either step finds nothing.
     */
    private List<DynamicObject> query(BillQueryRequest param, QFilter filter) {
        //查询出符合过滤条件的ids
        DynamicObject[] objects = BusinessDataServiceHelper.load(param.getFormId(), "id",
                filter == null ? null : new QFilter[]{filter}, param.getOrderBys(), param.getPageNo() - 1, param.getPageSize());
        if (CollectionUtil.isEmpty(objects)) {
            return Collections.emptyList();
        }
        Set<Object> ids = Arrays.stream(objects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Restricting the detailed query to this page's ids keeps paging at bill level, so
        // pageSize counts bills rather than the flat entry rows the second query returns.
        QFilter qFilter = new QFilter("id", "in", ids);
        if (filter != null) {
            qFilter.and(filter);
        }
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getFields());
        // id must be selected because the flat rows are grouped by it below; adding it to the set
        // changes nothing if the caller already asked for it.
        newSelectSet.add("id");
        DynamicObjectCollection collection = QueryServiceHelper.query(param.getFormId(), String.join(",", newSelectSet), new QFilter[]{qFilter}, param.getOrderBys());
        if (CollectionUtil.isEmpty(collection)) {
            return Collections.emptyList();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(param.getFormId());
        // The query returns one flat row per matching entry line, so a bill with three lines
        // arrives as three rows; grouping by id into a LinkedHashMap folds them into one group per
        // bill and keeps the order the query returned.
        Map<Object, List<DynamicObject>> idMap = collection.stream().collect(Collectors.groupingBy(it -> it.get("id"),
                LinkedHashMap::new, Collectors.toList()));
        // Rebuilds each group into an object of the form's entity type with the selected
        // properties, so both paths hand query an array of DynamicObjects.
        return QueryApiUtil.queryObjListToLoadObjList(idMap.values(), type, newSelectSet, null);

    }

    /**
     * Counts the bills matching the same combined filter that query uses, ignoring paging. Any
     * exception while counting is logged, and 0 is returned instead of being thrown.
     */
    public long count(BillQueryRequest request) {
        int totalCount = 0;
        Pair<Boolean, QFilter> qFilterPair = getQFilters(request);
        QFilter filter = qFilterPair.getValue();
        QFilter[] filters = {filter};
        // 统计
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                request.getFormId(), "id", filters, null)) {
            totalCount = dataSet.count("id", true);
        } catch (Exception e) {
            LOG.error("查询总数报错", new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, ApiErrorCode.HTTP_INTERNAL_ERROR.toString()));
        }
        return totalCount;
    }


    /**
     * Returns the entry flag from the filter rows together with the final QFilter, which is null
     * when neither the caller's rows nor the permission checks yield a condition.
     */
    private Pair<Boolean, QFilter> getQFilters(BillQueryRequest request) {
        Pair<Boolean, FilterBuilder> filterBuilderPair = initFilterBuilder(request);
        FilterBuilder filterBuilder = filterBuilderPair.getValue();
        QFilter qFilter = null;
        if (filterBuilder != null) {
            qFilter = filterBuilder.getQFilter();
            // A compiled filter with an empty property carries no condition, so it is dropped
            // rather than ANDed into the result.
            if (qFilter == null || StringUtil.isEmpty(qFilter.getProperty())) {
                qFilter = null;
            }
        }
        QFilter orgFilter = null;
        long userId = RequestContext.get().getCurrUserId();
        String mainOrg = EntityMetadataCache.getDataEntityType(request.getFormId()).getMainOrg();
        // The organization check applies only to forms whose entity type declares a main
        // organization field; that field name becomes the left side of the in filter.
        if (StringUtil.isNotEmpty(mainOrg)) {
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, request.getAppId(), request.getFormId(), "47150e89000000ac");
            // An org filter is built whenever the user lacks all-org permission; with no listed org
            // it selects nothing.
            if (!allPermOrgs.hasAllOrgPerm()) {
                orgFilter = new QFilter(mainOrg, "in", allPermOrgs.getHasPermOrgs());
            }
        }
        // Data permission is fetched whether or not an org filter exists; when there is no org
        // filter, the data permission filter stands alone.
        QFilter dataPermFilter = PermissionServiceHelper.getDataPermWithOrg(userId, request.getAppId(), request.getFormId());
        if (orgFilter != null) {
            // A data permission filter with an empty property is skipped, using the same emptiness
            // test applied to the builder's filter.
            if (dataPermFilter != null && StringUtil.isNotEmpty(dataPermFilter.getProperty())) {
                orgFilter = orgFilter.and(dataPermFilter);
            }
        } else {
            orgFilter = dataPermFilter;
        }
        // Permission filters are ANDed in front of the caller's condition; if they are empty, the
        // caller's filter is used unchanged. Example: an org filter plus a billno condition gives
        // org AND billno, and with no caller rows the org filter alone is returned.
        if (orgFilter != null && StringUtil.isNotEmpty(orgFilter.getProperty())) {
            if (qFilter == null) {
                qFilter = orgFilter;
            } else {
                qFilter = orgFilter.and(qFilter);
            }
        }
        return new Pair<>(filterBuilderPair.getKey(), qFilter);
    }


    /**
     * Compiles the request's filter rows against the form's metadata into a FilterBuilder, passing
     * the entry flag from getSimpleFilterRow through as the Pair key.
     */
    private Pair<Boolean, FilterBuilder> initFilterBuilder(BillQueryRequest request) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(request.getFormId());
        FilterCondition filterCondition = new FilterCondition();
        Pair<Boolean, List<SimpleFilterRow>> simpleFilterRow = getSimpleFilterRow(request);
        filterCondition.setFilterRow(simpleFilterRow.getValue());
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition);
        filterBuilder.buildFilter(true);
        return new Pair<>(simpleFilterRow.getKey(), filterBuilder);
    }


    /**
     * Converts each request filter into a SimpleFilterRow, copying brackets, compare type and
     * logic unchanged, and flags whether any field belongs to an entry. Expects a non-null filter
     * list and a non-null field name in each filter.
     */
    private Pair<Boolean, List<SimpleFilterRow>> getSimpleFilterRow(BillQueryRequest request) {
        boolean filterHasEntry = false;
        LinkedList<SimpleFilterRow> rows = new LinkedList<>();
        // 设置过滤条件
        MainEntityType type = EntityMetadataCache.getDataEntityType(request.getFormId());
        Set<String> entityKeys = type.getAllEntities().keySet();
        for (BillQueryFilter filter : request.getFilters()) {
            String fieldName = filter.getFieldName();
            // A field counts as an entry field when the text before its first dot is a key of the
            // form's entities, e.g. entryentity.qty when entryentity is an entity key. Once the
            // flag is set it stays true, and this test is skipped for later filters.
            if (!filterHasEntry && fieldName.contains(".") && entityKeys.contains(fieldName.substring(0, fieldName.indexOf('.')))) {
                filterHasEntry = true;
            }
            List<FilterValue> value = getValue(filter.getValue());
            SimpleFilterRow row = new SimpleFilterRow();
            row.setEntityNumber(request.getFormId());
            row.setLeftBracket(filter.getLeftBracket());
            row.setFieldName(filter.getFieldName());
            row.setCompareType(filter.getCompareType());
            row.setValue(value);
            row.setRightBracket(filter.getRightBracket());
            row.setLogic(filter.getLogic());
            rows.add(row);
        }
        return new Pair<>(filterHasEntry, rows);
    }

    /**
     * Normalizes a filter value into FilterValue items: a Collection or array yields one item per
     * element, and any other value, null included, yields a single item. Each item is converted
     * with DataUtil.s.
     */
    private List<FilterValue> getValue(Object value) {
        List<FilterValue> list = new ArrayList<>();
        if (value instanceof String) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(DataUtil.s(value));
            list.add(filterValue);
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(DataUtil.s(o));
                list.add(filterValue);
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(DataUtil.s(o));
                list.add(filterValue);
            }
        } else {
            // 其他类型
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(DataUtil.s(value));
            list.add(filterValue);
        }
        return list;
    }


    /**
     * Groups select paths by the part before their last dot, using "$" for top-level fields, and
     * maps each group to its last segments. Example: billno, entry.qty and entry.sub.price give $
     * → {billno}, entry → {qty}, entry.sub → {price}. Sorting first and collecting into linked
     * collections keeps both keys and members in comparator order.
     */
    private Map<String, Set<String>> getPrefixMap(Set<String> newSelectSet) {
        return newSelectSet.stream().sorted(ComparatorUtil.getStringComparator())
                .collect(Collectors.groupingBy(it -> {
                    int endIndex = it.lastIndexOf('.');
                    return endIndex != -1 ? it.substring(0, endIndex) : "$";
                }, LinkedHashMap::new, Collectors.mapping(it -> {
                    int indexOf = it.lastIndexOf('.');
                    return indexOf != -1 ? it.substring(indexOf + 1) : it;
                }, Collectors.toCollection(LinkedHashSet::new))));
    }

}
