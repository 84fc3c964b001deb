/*
 * Accumulates search conditions through a fluent chain and turns them into one Elasticsearch
 * SearchSourceBuilder. The range, should, must and mustNot calls add clauses to a bool query that
 * is created on first use, and highlight fills a highlighter in the same way. The allField,
 * findAll, order and limit calls write straight onto the search source. Nothing is merged until
 * result(), which attaches the bool query and the highlighter, so it must be called last; any bool
 * clause then replaces a query set by allField or findAll.
 */
package com.af.v4.system.common.elasticsearch.common;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Elasticsearch 条件构造器
 **/
public class ESConditionFactory {

    /**
     * SearchSourceBuilder
     */
    private final SearchSourceBuilder builder;

    /**
     * BoolQueryBuilder
     */
    private BoolQueryBuilder boolBuilder;

    /**
     * HighlightBuilder
     */
    private HighlightBuilder highlightBuilder;

    /**
     * 是否使用了 Should 条件
     */
    private boolean useShould;

    /**
     * SearchSourceBuilder 初始化
     */
    public ESConditionFactory() {
        this.builder = new SearchSourceBuilder();
        this.useShould = false;
    }

    /**
     * BoolQueryBuilder 初始化
     */
    private void boolBuilderInit() {
        // The bool query is created on first use so that result() can tell, by null, whether any
        // bool clause was added.
        if (null == this.boolBuilder) {
            this.boolBuilder = new BoolQueryBuilder();
        }
    }

    /**
     * HighlightBuilder 初始化
     */
    private void highlightInit() {
        if (null == this.highlightBuilder) {
            this.highlightBuilder = new HighlightBuilder();
        }
    }

    /**
     * 高亮过滤
     */
    public ESConditionFactory highlight(String preTag, String postTag, String[] highlightFields) {
        this.highlightInit();
        this.highlightBuilder.preTags(preTag);
        this.highlightBuilder.postTags(postTag);
        // Fields accumulate across calls, and a null highlightFields array throws
        // NullPointerException in this loop.
        for (String highlightField : highlightFields) {
            this.highlightBuilder.field(highlightField);
        }
        return this;
    }

    /**
     * 全文检索
     */
    public ESConditionFactory allField(String target) {
        // Matches the text against the combined field that ESMappingGenerator copies every mapped
        // field into; result() overrides this query when bool clauses exist.
        this.builder.query(QueryBuilders.matchQuery("all_field_for_search", target));
        return this;
    }

    /**
     * 范围查询
     *
     * @param fieldName 字段名称
     * @param rangeMode 查询模式(目前只支持 gt gte lt lte)
     * @param target    查询目标
     */
    public ESConditionFactory range(String fieldName, String rangeMode, String target) {
        this.boolBuilderInit();
        // Clauses go into filter context, so they restrict hits without scoring, e.g.
        // range("age","gte","18") keeps age >= 18; an unrecognised mode adds nothing but still
        // leaves an empty bool query, and a null mode throws NullPointerException.
        switch (rangeMode) {
            case "gt":
                this.boolBuilder.filter(QueryBuilders.rangeQuery(fieldName).gt(target));
                break;
            case "gte":
                this.boolBuilder.filter(QueryBuilders.rangeQuery(fieldName).gte(target));
                break;
            case "lt":
                this.boolBuilder.filter(QueryBuilders.rangeQuery(fieldName).lt(target));
                break;
            case "lte":
                this.boolBuilder.filter(QueryBuilders.rangeQuery(fieldName).lte(target));
                break;
        }
        return this;
    }

    /**
     * 逻辑或
     *
     * @param fieldName 字段名称
     * @param target    查询目标
     */
    public ESConditionFactory should(String fieldName, String target) {
        this.boolBuilderInit();
        this.useShould = true;
        // Uses an exact term query, so the target must equal the indexed term, not an analysed
        // form.
        this.boolBuilder.should(QueryBuilders.termQuery(fieldName, target));
        return this;
    }

    /**
     * 逻辑与
     *
     * @param fieldName 字段名称
     * @param target    查询目标
     */
    public ESConditionFactory must(String fieldName, String target) {
        this.boolBuilderInit();
        // Unlike should and mustNot, this uses an analysed match query, so the target is tokenised
        // before matching.
        this.boolBuilder.must(QueryBuilders.matchQuery(fieldName, target));
        return this;
    }

    /**
     * 逻辑非
     *
     * @param fieldName 字段名称
     * @param target    查询目标
     */
    public ESConditionFactory mustNot(String fieldName, String target) {
        this.boolBuilderInit();
        this.boolBuilder.mustNot(QueryBuilders.termQuery(fieldName, target));
        return this;
    }

    /**
     * 查询所有
     */
    public ESConditionFactory findAll() {
        this.builder.query(QueryBuilders.matchAllQuery());
        return this;
    }

    /**
     * 排序
     *
     * @param fieldName 字段名称
     * @param order     排序方式
     */
    public ESConditionFactory order(String fieldName, SortOrder order) {
        this.builder.sort(fieldName, order);
        return this;
    }

    /**
     * 分页限制
     *
     * @param from 起始位置
     * @param size 返回条数
     */
    public ESConditionFactory limit(int from, int size) {
        // from is a hit offset, not a page number: page 3 at 10 per page is limit(20, 10).
        this.builder.from(from);
        this.builder.size(size);
        return this;
    }

    /**
     * 获取 SearchSourceBuilder
     */
    public SearchSourceBuilder result() {
        // Should clauses beside must or filter clauses are otherwise optional, so a minimum of 1
        // forces at least one should term to match; useShould true implies boolBuilder is already
        // non-null.
        if (this.useShould) {
            this.boolBuilder.minimumShouldMatch(1);
        }
        if (this.boolBuilder != null) {
            this.builder.query(this.boolBuilder);
        }
        if (null != this.highlightBuilder) {
            this.builder.highlighter(this.highlightBuilder);
        }
        return this.builder;
    }
}
