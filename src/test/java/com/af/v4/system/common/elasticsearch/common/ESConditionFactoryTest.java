/*
 * Unit tests of the search-request builder that need no server. They pin which top-level query
 * result() gives: match_all, a match on all_field_for_search, or a bool query once any clause is
 * added. They also pin how range operators become bounds, when minimum_should_match is set, and
 * how repeated highlight calls, sorting and paging land in the SearchSourceBuilder.
 */
package com.af.v4.system.common.elasticsearch.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;

class ESConditionFactoryTest {

    @Test
    void queryWithoutBoolConditionKeepsFindAllOrAllField() {
        assertInstanceOf(MatchAllQueryBuilder.class, new ESConditionFactory().findAll().result().query());
        // allField queries the same all_field_for_search name that ESMappingGenerator adds as the
        // copy_to target of every mapped field.
        MatchQueryBuilder match = (MatchQueryBuilder) new ESConditionFactory().allField("水表").result().query();
        assertEquals("all_field_for_search", match.fieldName());
        assertEquals("水表", match.value());
        // With no highlight call, the highlighter stays null rather than empty.
        assertNull(new ESConditionFactory().findAll().result().highlighter());
    }

    @Test
    void boolConditionReplacesFindAllAndCarriesEachClause() {
        SearchSourceBuilder source = new ESConditionFactory().findAll()
                .must("name", "张三").mustNot("state", "停用")
                .range("age", "gt", "1").range("age", "gte", "2").range("age", "lt", "9").range("age", "lte", "8")
                .range("age", "eq", "5")
                .result();
        BoolQueryBuilder bool = (BoolQueryBuilder) source.query();
        // Each recognised range operator adds its own filter, in call order. The "eq" call adds
        // none, so five calls give four filters.
        List<QueryBuilder> filters = bool.filter();
        assertEquals(4, filters.size());
        RangeQueryBuilder gt = (RangeQueryBuilder) filters.get(0);
        RangeQueryBuilder gte = (RangeQueryBuilder) filters.get(1);
        RangeQueryBuilder lt = (RangeQueryBuilder) filters.get(2);
        RangeQueryBuilder lte = (RangeQueryBuilder) filters.get(3);
        // gt and gte set only the lower bound, exclusive and inclusive. For example, range("age",
        // "gte", "2") gives from "2" with includeLower true; lt and lte do the same for the upper
        // bound.
        assertEquals(List.of("1", false, "2", true), List.of(gt.from(), gt.includeLower(), gte.from(), gte.includeLower()));
        assertEquals(List.of("9", false, "8", true), List.of(lt.to(), lt.includeUpper(), lte.to(), lte.includeUpper()));
        // must gives an analysed match query, while mustNot gives an exact term query.
        assertInstanceOf(MatchQueryBuilder.class, bool.must().get(0));
        assertInstanceOf(TermQueryBuilder.class, bool.mustNot().get(0));
        // Without should clauses, minimum_should_match stays unset.
        assertNull(bool.minimumShouldMatch());
    }

    @Test
    void shouldRequiresOneMatchAndAllFieldIsReplaced() {
        // Adding should clauses makes the top query a bool query, no longer the allField match.
        BoolQueryBuilder bool = (BoolQueryBuilder) new ESConditionFactory().allField("x")
                .should("city", "北京").should("city", "上海").result().query();
        assertEquals(2, bool.should().size());
        // Two should clauses still need only one to match, because minimum_should_match is "1".
        assertEquals("1", bool.minimumShouldMatch());
    }

    @Test
    void highlightOrderAndLimitLandInTheRequest() {
        SearchSourceBuilder source = new ESConditionFactory().findAll()
                .highlight("<a>", "</a>", new String[]{"name"})
                .highlight("<em>", "</em>", new String[]{"city", "area"})
                .order("age", SortOrder.DESC).limit(10, 5).result();
        // A second highlight call replaces the tags, so <a> gives way to <em>, but its fields are
        // appended after "name".
        assertEquals(List.of("<em>"), List.of(source.highlighter().preTags()));
        assertEquals(List.of("</em>"), List.of(source.highlighter().postTags()));
        assertEquals(List.of("name", "city", "area"), source.highlighter().fields().stream().map(f -> f.name()).toList());
        // Whitespace is removed so the comparison does not depend on how the sort builder formats
        // its JSON.
        assertEquals("{\"age\":{\"order\":\"desc\"}}", source.sorts().get(0).toString().replaceAll("\\s", ""));
        // limit(10, 5) is an offset and a page size, not a page number.
        assertEquals(10, source.from());
        assertEquals(5, source.size());
    }
}
