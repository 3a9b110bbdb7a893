/*
 * Converts beans to and from Confluence JsonString values through one shared Jackson mapper.
 */
package com.quatatia.confluence.kb.utils;

import com.atlassian.confluence.api.model.JsonString;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class BeanUtils {
    private static final ObjectMapper DEFAULT_SERIALIZER;

    static {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored rather than rejected, so input may carry extra
        // fields.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DEFAULT_SERIALIZER = mapper;
    }

    public static JsonString beanToJsonString(Object bean) throws Exception {
        String jsonString = DEFAULT_SERIALIZER.writeValueAsString(bean);
        return new JsonString(jsonString);
    }

    /**
     * Returns Object even though the target class is given, so callers must cast.
     */
    public static <T> Object jsonStringToBean(JsonString jsonString, Class<T> beanClass) throws Exception {
        return DEFAULT_SERIALIZER.readValue(jsonString.getValue(), beanClass);
    }

    /**
     * The TypeReference form keeps generic types, such as lists of beans, that a Class cannot
     * express.
     */
    public static <T> T jsonStringToBean(JsonString jsonString, TypeReference<T> typeReference) throws Exception {
        return DEFAULT_SERIALIZER.readValue(jsonString.getValue(), typeReference);
    }
}
