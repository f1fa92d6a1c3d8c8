package com.valdador.pwfl.search.sql;

import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.hibernate.transform.ResultTransformer;

/**
 * Makes one object of the type per row, setting each column on the property of the same name;
 * names are compared without case and underscores, since databases change the case of aliases.
 */
public class AliasTransformer implements ResultTransformer {

    private final Class<?> type;

    public AliasTransformer(Class<?> type) {
        this.type = type;
    }

    private static String normalize(String name) {
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        Object result = BeanUtils.instantiateClass(type);
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(result);
        PropertyDescriptor[] properties = wrapper.getPropertyDescriptors();
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i] == null) {
                continue;
            }
            String alias = normalize(aliases[i]);
            for (PropertyDescriptor property : properties) {
                if (property.getWriteMethod() != null && normalize(property.getName()).equals(alias)) {
                    wrapper.setPropertyValue(property.getName(), tuple[i]);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List transformList(List collection) {
        return collection;
    }
}
