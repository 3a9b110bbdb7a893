/*
 * Maps CQL date comparisons on sfUpdatedDate onto long range queries over the millisecond values
 * written by SfUpdatedDateExtractor. For the operator and DateTimePrecision the framework
 * supplies, build takes the period's inclusive start or exclusive end in epoch milliseconds. It
 * wraps a LongRangeQuery with inclusive bounds.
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

public class SfUpdatedDateFieldHandler extends BaseFieldHandler implements DateTimeFieldHandler<V2SearchQueryWrapper> {

    /**
     * Shared with SfUpdatedDateExtractor as the stored field name, so a rename must match on both
     * sides.
     */
    public static final String CQL_SF_UPDATED_FIELD_NAME = "sfUpdatedDate";

    protected SfUpdatedDateFieldHandler() {
        super(CQL_SF_UPDATED_FIELD_NAME);
    }

    @Override
    public V2SearchQueryWrapper build(RangeExpressionData query, DateTimePrecision resolution) {
        // Only >= and <= pass this check; other operators are rejected by validateSupportedOp.
        validateSupportedOp(query.getOperator(),
                ImmutableSet.of(RangeExpressionData.Operator.GREATER_OR_EQUALS,
                        RangeExpressionData.Operator.LESS_OR_EQUALS));

        // For >=, the period's first millisecond is the lower bound and the range is open above,
        // so at month precision everything from that month's start matches.
        if (query.getOperator().equals(RangeExpressionData.Operator.GREATER_OR_EQUALS)) {
            return V2FieldHandlerHelper.wrapV2Search(
                    createLongRangeQuery(resolution.calcStartDateTimeInclusive().toDate().getTime(),null),
                    query
            );
        } else if (query.getOperator().equals(RangeExpressionData.Operator.LESS_OR_EQUALS)) {
            // For <=, one millisecond is subtracted from the exclusive end to get the last instant
            // still inside the period; an exclusive end of 5000 becomes an inclusive bound of
            // 4999.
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
        // Both ends are inclusive; a null end is used for the side the operator leaves open.
        return new LongRangeQuery(CQL_SF_UPDATED_FIELD_NAME, new Range(from, to, true, true));
    }
}
