/*
 * Turns CQL date comparisons on sfPublishedDate into long range queries over the millisecond
 * values that SfPublishedDateExtractor writes. The query framework supplies the operator and a
 * DateTimePrecision. build converts the precision's inclusive start or exclusive end to epoch
 * milliseconds and wraps a LongRangeQuery whose bounds are both inclusive.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.query.LongRangeQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.DateTimeFieldHandler;
import com.atlassian.querylang.fields.DateTimePrecision;
import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;
import com.google.common.collect.ImmutableSet;

public class SfPublishedDateFieldHandler extends BaseFieldHandler implements DateTimeFieldHandler<V2SearchQueryWrapper> {

    /**
     * This name is shared with SfPublishedDateExtractor as the index field name, so both sides
     * change together.
     */
    public static final String CQL_SF_PUBLISHED_FIELD_NAME = "sfPublishedDate";

    protected SfPublishedDateFieldHandler() {
        super(CQL_SF_PUBLISHED_FIELD_NAME);
    }

    @Override
    public V2SearchQueryWrapper build(RangeExpressionData query, DateTimePrecision resolution) {
        // Any operator other than >= and <= is rejected by validateSupportedOp before a query is
        // built.
        validateSupportedOp(query.getOperator(),
                ImmutableSet.of(RangeExpressionData.Operator.GREATER_OR_EQUALS,
                        RangeExpressionData.Operator.LESS_OR_EQUALS));

        // For >=, the lower bound is the first millisecond of the given period and the upper side
        // is left open; at day precision, every instant from that day's start onward matches.
        if (query.getOperator().equals(RangeExpressionData.Operator.GREATER_OR_EQUALS)) {
            return V2FieldHandlerHelper.wrapV2Search(
                    createLongRangeQuery(resolution.calcStartDateTimeInclusive().toDate().getTime(),null),
                    query
            );
        } else if (query.getOperator().equals(RangeExpressionData.Operator.LESS_OR_EQUALS)) {
            // For <=, the bound is the exclusive end minus one millisecond, the last instant of
            // the period; for example, an exclusive end of 1000 gives an inclusive upper bound of
            // 999.
            return V2FieldHandlerHelper.wrapV2Search(
                    createLongRangeQuery(null, resolution.calcEndDateTimeExclusive().toDate().getTime() - 1),
                    query
            );
        } else {
            return V2FieldHandlerHelper.wrapV2Search(
                    createLongRangeQuery(resolution.calcStartDateTimeInclusive().toDate().getTime(), resolution.calcEndDateTimeExclusive().toDate().getTime() - 1),
                    query
            );
        }
    }

    private LongRangeQuery createLongRangeQuery(Long from, Long to) {
        // Both bound flags are true; the operator branches pass null for the side they leave open.
        return new LongRangeQuery(CQL_SF_PUBLISHED_FIELD_NAME, new Range(from, to, true, true));
    }
}
