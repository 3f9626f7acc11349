// Stand-in for the Outlook module's Graph gate base: sends criteria to the in-process Graph stand-in and reads its JSON into T.
package com.company.office365.outlook.gate;

import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;
import com.company.office365.util.GraphTenant;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractOffice365Gate<T> implements Office365Gate<T> {

    // Graph sends fields the models do not name; the tenant's dates carry no zone and are UTC.
    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .setTimeZone(TimeZone.getTimeZone("UTC"));
    // Graph's page size when the request names no $top.
    private static final int DEFAULT_PAGE_SIZE = 10;

    private final SessionFactory<?, ?> sessionFactory;
    private final JavaType type;

    protected AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        // T as the implementation names it: "class UserGate extends AbstractOffice365Gate<User>".
        this.type = MAPPER.constructType(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
    }

    @Override
    public IteratorGate<T> bind(GateCriteria criteria) {
        return new IteratorGate<>() {
            // The whole listing, read with the first page.
            private ArrayNode items;
            private int offset;

            @Override
            public boolean hasNext() {
                return items == null || offset < items.size();
            }

            @Override
            public List<T> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException(criteria.toString());
                }
                items = items == null ? GraphTenant.list(criteria) : items;
                Object top = criteria.getParam("$top");
                int start = offset;
                offset = Math.min(items.size(), offset + (top == null ? DEFAULT_PAGE_SIZE : Integer.parseInt(top.toString())));
                return IntStream.range(start, offset).mapToObj(i -> MAPPER.<T>convertValue(items.get(i), type)).toList();
            }

            @Override
            public long getCount() {
                return items != null && "true".equals(String.valueOf(criteria.getParam("$count"))) ? items.size() : -1;
            }
        };
    }

    @Override
    public T get(GateCriteria criteria) {
        return MAPPER.convertValue(GraphTenant.get(criteria), type);
    }

    @Override
    public T create(GateCriteria criteria) {
        JsonNode created = GraphTenant.create(criteria.getPath(), MAPPER.valueToTree(criteria.getBody()));
        return created == null ? null : MAPPER.convertValue(created, type);
    }

    @Override
    public ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria) {
        try {
            T result = get(criteria);
            criteria.setFetchOutcome(FetchOutcome.FOUND);
            return new ProcessHolder<>(result);
        } catch (RuntimeException e) {
            // Only Graph's 404 says the item is gone; any other failure says nothing about it.
            boolean notFound = e instanceof CommonException commonException && commonException.getCode() == 404;
            criteria.setFetchOutcome(notFound ? FetchOutcome.AUTHORITATIVE_NOT_FOUND : FetchOutcome.FAILED);
            sessionFactory.debug("Request {} failed: {}", criteria, e.getMessage());
            return new ProcessHolder<>(null);
        }
    }
}
