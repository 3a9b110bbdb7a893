// Stand-in host implementation: the host's search (CQL and v2 queries) over the in-memory pages, their content properties and the plug-in's extractors.
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.LongRangeQuery;
import com.atlassian.confluence.search.v2.query.QueryStringQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.DateTimeFieldHandler;
import com.atlassian.querylang.fields.DateTimePrecision;
import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class StandInSearch implements CQLSearchService, SearchManager {

	private static final Pattern PROPERTY_FIELD = Pattern.compile("content-property-(\\w+)-(\\w+)");
	private static final Pattern CQL_PROPERTY = Pattern.compile("content\\.property\\[(\\w+)\\]\\.(\\w+)\\s*(~|=)\\s*\"([^\"]*)\"");
	private static final Pattern CQL_EQUALS = Pattern.compile("(space|type|id|title)\\s*=\\s*\"?([^\"]*?)\"?");
	private static final Pattern CQL_RANGE = Pattern.compile("(\\w+)\\s*(>=|<=|>|<)\\s*\"?(\\d{4}-\\d{2}-\\d{2})\"?");

	private final HostContent content;
	private final StandInApi.Contents contents;
	private final StandInApi.ContentProperties properties;
	private final List<Extractor2> extractors = new ArrayList<>();
	private final List<BaseFieldHandler> fieldHandlers = new ArrayList<>();

	public StandInSearch(HostContent content, StandInApi.Contents contents, StandInApi.ContentProperties properties) {
		this.content = content;
		this.contents = contents;
		this.properties = properties;
	}

	/** The start hands on the plug-in's extractor2 and cql-query-field module instances. */
	public void setModules(List<?> extractorModules, List<?> fieldHandlerModules) {
		extractorModules.forEach(e -> extractors.add((Extractor2) e));
		fieldHandlerModules.forEach(h -> fieldHandlers.add((BaseFieldHandler) h));
	}

	/**
	 * Pages are filtered in memory on each call rather than from an index, with no relevance
	 * order; the offset is clamped, so an offset past the end gives an empty list.
	 */
	public SearchResults search(ContentSearch search) throws InvalidSearchException {
		List<Page> found = content.currentPages().stream().filter(query(search.getQuery())).collect(Collectors.toList());
		int from = Math.min(search.getStartOffset(), found.size());
		return new SearchResults(new ArrayList<Searchable>(found.subList(from, Math.min(from + search.getLimit(), found.size()))), found.size());
	}

	/** Terms joined by "and": content.property[key].field ~ "k*", space = KEY, type = page, id/title =, a plug-in date field >= "yyyy-MM-dd"; then "order by title". */
	public SearchPageResponse<Content> searchContent(String cql, PageRequest request, Expansion... expansions) {
		String[] parts = cql.trim().split("(?i)\\s+order\\s+by\\s+");
		Predicate<Page> filter = p -> true;
		for (String term : parts[0].split("(?i)\\s+and\\s+")) {
			filter = filter.and(cqlTerm(term.trim()));
		}
		List<Page> found = content.currentPages().stream().filter(filter).collect(Collectors.toList());
		// Any order by clause other than title is ignored, leaving the pages in currentPages
		// order.
		if (parts.length > 1 && parts[1].trim().equalsIgnoreCase("title")) {
			found.sort(Comparator.comparing(Page::getTitle));
		}
		PageResponse<Content> page = StandInApi.page(found.stream().map(contents::toApi).collect(Collectors.toList()), request);
		return new SearchPageResponse<>(page.getResults(), page.hasMore(), found.size());
	}

	private Predicate<Page> cqlTerm(String term) {
		Matcher m = CQL_PROPERTY.matcher(term);
		if (m.matches()) {
			return property(m.group(1), m.group(2), m.group(4));
		}
		m = CQL_EQUALS.matcher(term);
		if (m.matches()) {
			String field = m.group(1);
			String value = m.group(2);
			// type matches every page when its value is page and nothing otherwise, as only pages
			// are held.
			return p -> field.equals("space") ? value.equals(p.getSpaceKey())
					: field.equals("type") ? value.equals("page")
					: field.equals("id") ? value.equals(p.getIdAsString()) : value.equals(p.getTitle());
		}
		m = CQL_RANGE.matcher(term);
		if (m.matches()) {
			// Only the plug-in's date-time field handlers are known here, so a range on a host
			// field such as created ends in the throw below.
			for (BaseFieldHandler handler : fieldHandlers) {
				if (handler.getFieldName().equals(m.group(1)) && handler instanceof DateTimeFieldHandler) {
					LocalDate day = LocalDate.parse(m.group(3));
					RangeExpressionData.Operator op = m.group(2).equals(">=") ? RangeExpressionData.Operator.GREATER_OR_EQUALS
							: m.group(2).equals("<=") ? RangeExpressionData.Operator.LESS_OR_EQUALS
							: m.group(2).equals(">") ? RangeExpressionData.Operator.GREATER_THAN : RangeExpressionData.Operator.LESS_THAN;
					// The precision is always one whole day, from midnight to the next midnight in
					// the JVM's default zone.
					Object wrapper = ((DateTimeFieldHandler<?>) handler).build(new RangeExpressionData(op, m.group(3)),
							new DateTimePrecision(day.toDateTimeAtStartOfDay(), day.plusDays(1).toDateTimeAtStartOfDay()));
					return query(((V2SearchQueryWrapper) wrapper).getQuery());
				}
			}
		}
		throw new BadRequestException("Could not parse cql : " + term);
	}

	private Predicate<Page> query(SearchQuery query) {
		if (query instanceof QueryStringQuery) {
			QueryStringQuery q = (QueryStringQuery) query;
			Predicate<Page> any = p -> false;
			for (String field : q.getFieldNames()) {
				Matcher m = PROPERTY_FIELD.matcher(field);
				if (m.matches()) {
					any = any.or(property(m.group(1), m.group(2), q.getQuery()));
				}
			}
			return any;
		}
		if (query instanceof LongRangeQuery) {
			LongRangeQuery q = (LongRangeQuery) query;
			// Field values come from running the plug-in's extractors on each page at query time,
			// not from stored index fields.
			return p -> extractors.stream().map(e -> e.extractFields(p)).filter(Objects::nonNull).flatMap(Collection::stream)
					.anyMatch(f -> f.getName().equals(q.getFieldName()) && inRange(Long.parseLong(f.getValue()), q.getRange()));
		}
		throw new BadRequestException("Unsupported query " + query);
	}

	private static boolean inRange(long value, Range range) {
		return (range.getFrom() == null || (range.isIncludeFrom() ? value >= range.getFrom() : value > range.getFrom()))
				&& (range.getTo() == null || (range.isIncludeTo() ? value <= range.getTo() : value < range.getTo()));
	}

	/** A top-level field of a JSON content property, matched against a value with * wildcards. */
	private Predicate<Page> property(String key, String field, String pattern) {
		String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");
		return p -> {
			JsonContentProperty property = properties.of(p.getId()).get(key);
			if (property == null) {
				return false;
			}
			Object value = new JSONObject(property.getValue().getValue()).opt(field);
			return value != null && value != JSONObject.NULL && value.toString().matches(regex);
		};
	}
}
