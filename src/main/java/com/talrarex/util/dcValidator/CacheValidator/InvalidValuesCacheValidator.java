/*
 * Checks a data chooser against rows recorded as invalid for its activity and key, fetched from
 * DataChooserCache. The result of validateAll over those rows is negated, so a match against
 * known-invalid rows counts as failure. Blank process or activity ids still return false directly,
 * without that negation.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.AbstractDCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidValuesCacheValidator extends AbstractDCValidator {
    private static Logger logger = LoggerFactory.getLogger(CacheValidator.class);

    public InvalidValuesCacheValidator(DataChooserToValidate dctv) {
        super(InvalidValuesCacheValidator.class.getSimpleName(), dctv);
    }

    @Override
    protected boolean doValidate() {
        if (StringUtils.isBlank(dataChooser.getProcessId()) 
                || StringUtils.isBlank(dataChooser.getActivityId())) {
            return Boolean.FALSE;
        }

        List<Map<String, String>> cached = DataChooserCache.get().getInvalidValues(dataChooser);

        logger.info("Found {} results in DC cache with invalid values for {}", cached != null ? cached.size() : 0, dataChooser.getName());

        // Returns true exactly when validateAll over the cached invalid rows, null on a miss,
        // returns false.
        return !validateAll(cached);
    }
}
