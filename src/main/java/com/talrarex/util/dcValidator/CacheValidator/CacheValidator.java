/*
 * Checks a data chooser against result rows cached earlier for the same chooser, activity and
 * criteria. doValidate returns false at once when the process id or activity id is blank.
 * Otherwise it fetches the rows from the shared DataChooserCache and passes them, null on a miss,
 * to the inherited validateAll.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.AbstractDCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheValidator extends AbstractDCValidator{

    private static Logger logger = LoggerFactory.getLogger(CacheValidator.class);

    public CacheValidator(DataChooserToValidate dctv) {
        super(CacheValidator.class.getSimpleName(), dctv);
    }

    @Override
    protected boolean doValidate() {

        if(StringUtils.isBlank(dataChooser.getProcessId()) 
                || StringUtils.isBlank(dataChooser.getActivityId())){
            return Boolean.FALSE;
        }

        // The lookup key combines name, activity id, filtered criteria and custom keys, so any
        // differing criterion value is a miss.
        List<Map<String, String>> cached = DataChooserCache.get().get(dataChooser);

        logger.info("Found {} results in DC cache for {}", cached != null ? cached.size() : 0, dataChooser.getName());
        
        return validateAll(cached);
    }
}
