/*
 * Manages stored system parameters: it creates, updates, deletes and reads them through Hibernate,
 * and keeps an in-memory cache and the live Shark properties in step with each write. Each write
 * checks the hidden-parameter permission first. It then changes the row, puts or invalidates the
 * cache entry, and copies the value into Shark's properties. Updates may also push Elastic index
 * limits. Reads either query the database directly (getParameter) or go through the cache, whose
 * loader runs the same query. Startup clears every restart flag and seeds two defined parameters
 * that must exist as rows.
 */
package com.valdador.pwfl.administration.system;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT;
import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.ELASTIC_MAX_INNER_RESULT_WINDOW;
import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW;
import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.byKey;
import static org.hibernate.criterion.CriteriaSpecification.DISTINCT_ROOT_ENTITY;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterDto;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemParamterDao;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.administration.configuration.exception.UnauthorizedHiddenSystemParameterException;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.indexer.client.config.ElasticConfigWrapper;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("systemParameterService")
@Provides(SystemParameterService.class)
@Slf4j
public class SystemParameterServiceImpl implements SystemParameterService{

    /**
     * Only this user name may create, update or delete parameters marked hidden. It is also the
     * name assumed when no user context is active or the context has no user.
     */
    public static final String HIDDEN_PARAMS_USER = "admin";

    @Autowired
    private SystemParamterDao dao;

    @Autowired
    private SystemParameterFinder finder;

    @Autowired
    private SessionFactory factory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Keyed by parameter key. It is filled lazily by the loader set in init and written directly
     * by create and update, so it stays null until init has run.
     */
    private PlusWorkflowCache<String, SystemParameterDto> parameterCache;

    @PostConstruct
    @SuppressWarnings("unused")
    private void init() {
        // The cache is set to refresh entries 30 seconds after they are written, through the load
        // function below.
        parameterCache = cacheFactory.createInMemoryCache(SystemCacheId.SYSTEM_PARAMETER_CACHE, InMemoryCacheConfig.builder()
                .refreshAfterWrite(Duration.ofSeconds(30))
                .loadFunction(key -> {
                    // Runs in its own transaction through getParameterTransactional, so loading
                    // works even when the caller has no open session.
                    SystemParameter systemParameter = getParameterTransactional((String) key);
                    return new SystemParameterDto(systemParameter);
                })
                .build());

        //Clear "waitingForRestart" flags.
        transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                finder.getAllCategories()
                    .stream()
                    .flatMap(category -> category.getSystemParameters().stream())
                    .forEach(parameter -> parameter.setWaitingForRestart(false))
        );

        // The parameters read as stored rows (getParameter) get one at the first start, with the value of the
        // settings: the Shark configuration (config-defaults and the home directory's PlusWorkflow.conf), else the default.
        transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                Stream.of(DefinedSystemParameter.ELASTIC_USE_KEYWORD_EXTRA_FIELD, DefinedSystemParameter.WORKING_DIRECTORY)
                    .filter(defined -> getParameterTransactional(defined.getKey()) == null)
                    .forEach(defined -> {
                        // BOOLEAN is chosen only when the defined default is a Boolean; any other
                        // default, including null, gives a TEXT row.
                        SystemParameter parameter = new SystemParameter(null, defined.getDefaultValue() instanceof Boolean
                                ? ParameterType.BOOLEAN : ParameterType.TEXT, defined.getKey());
                        // Seeded rows are not removable, so delete() rejects them with a
                        // RuntimeException.
                        parameter.setRemovable(false);
                        // A Shark property with the same key wins. Otherwise the default's string
                        // form is used, and a null default makes the fallback null.
                        parameter.setValue(Shark.getInstance().getProperties().getProperty(defined.getKey(),
                                Objects.toString(defined.getDefaultValue(), null)));
                        // The filter above ran getParameterTransactional for each key, so only
                        // keys with no row at all are persisted here.
                        session.persist(parameter);
                    })
        );
    }

    @Override
    @Transactional
    public void create(SystemParameter parameter) throws SystemParameterAlreadyExists {
        String key = parameter.getKey();
        val criteria = DetachedCriteria.forClass(SystemParameter.class);
        criteria.add(Restrictions.eq("key", key));
        long count = dao.countByCriteria(criteria);
        // The duplicate check runs before the permission check, so a non-admin user creating an
        // existing hidden key gets SystemParameterAlreadyExists.
        if (count > 0) {
            throw new SystemParameterAlreadyExists(
                    "System Parameter \"" + key + "\" already exists"
            );
        }
        validateHiddenParameterPermission(parameter);
        // Looks the category up by key. When it exists, the managed instance is swapped in so
        // persist links to the existing row; otherwise the parameter keeps the category object it
        // came with.
        Category category = finder.findCategory(parameter.getCategory().getKey());
        if (category != null) {
            parameter.setCategory(category);
        }
        factory.getCurrentSession().persist(parameter);
        // PASSWORD values are never written to the log; every other type logs its value.
        if (parameter.getParameterType() != ParameterType.PASSWORD) {
            log.info("Parameter \"" + key + "\" created, value: " + parameter.getValue());
        } else {
            log.info("Parameter \"" + key + "\" created, value: <SECURED>");
        }
        // Caching the new entity right away means cached readers see it without waiting for the
        // loader.
        parameterCache.put(key, new SystemParameterDto(parameter));
        log.info("Parameter \"" + key + "\" cached");
        // Keeps Shark's live properties in step. This only replaces a key Shark already holds (see
        // updateSharkProperties).
        updateSharkProperties(key, parameter.getValue());
    }

    @Override
    @Transactional
    public void update(SystemParameter parameter) {
        String key = parameter.getKey();
        Object value = parameter.getValue();
        // The value read before dao.update is the one passed on to updateIfElasticParam.
        validateHiddenParameterPermission(parameter);
        dao.update(parameter);
        if (parameter.getParameterType() != ParameterType.PASSWORD) {
            log.info("Parameter \"" + key + "\" updated, value: " + value);
        } else {
            log.info("Parameter \"" + key + "\" updated, value: <SECURED>");
        }
        parameterCache.put(parameter.getKey(), new SystemParameterDto(parameter));
        log.info("Parameter \"" + key + "\" cached");
        updateSharkProperties(key, parameter.getValue());
        // Runs last, after the row, cache and Shark properties are updated. The Elastic settings
        // it changes cast the value to Long.
        updateIfElasticParam(key, value);
    }

    /**
     * Pushes the three Elastic index-limit parameters to every index when Elastic is enabled; any
     * other defined key is ignored. For example, setting ELASTIC_MAX_RESULT_WINDOW to 50000 calls
     * updateMaxResultWindowForAllIndexes(50000L). The repository is fetched from the Spring
     * context on each call.
     */
    private void updateIfElasticParam(String key, Object value) {
        try {
            if (!ElasticConfigWrapper.isEnabled()) {
                return;
            } else if (byKey(key).equals(ELASTIC_MAX_RESULT_WINDOW)) {
                val processIndexingRepository = SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMaxResultWindowForAllIndexes((Long) value);
            } else if (byKey(key).equals(ELASTIC_MAX_INNER_RESULT_WINDOW)) {
                val processIndexingRepository = SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMaxInnerResultWindowForAllIndexes((Long) value);
            } else if (byKey(key).equals(ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT)) {
                val processIndexingRepository = SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMappingTotalFieldsLimitForAllIndexes((Long) value);
            }
        } catch (IllegalArgumentException ex) {
            // Thrown when the key doesn't exist in DefinedSystemParameter enum.
        }
    }

    @Transactional
    public boolean updateComboValues(SystemParameter parameter, List<ComboValue> newCombos) {
        // Replaces the combo list of a COMBOBOX parameter and returns true only when its current
        // value had to be reset. If the current value is not among newCombos, the value becomes
        // the first new combo's value, so newCombos must then be non-empty. Example: value B, old
        // combos A and B, new combos A and C. B is deleted, C is added, the value is set to A, and
        // the result is true.
        if (parameter.getParameterType() != ParameterType.COMBOBOX) {
            throw new IllegalArgumentException("Parameter [" + parameter.getKey() + "] is not the type of COMBOBOX");
        }
        List<ComboValue> currentCombos = parameter.getComboValues();
        List<ComboValue> toDelete = filterToDelete(currentCombos, newCombos);
        deleteCombos(toDelete);
        this.update(parameter);
        // Drops the entry that update just put, so the next read reloads the parameter with its
        // changed combo list. The second update below puts it back.
        parameterCache.invalidate(parameter.getKey());

        if (!containsValue(newCombos, parameter.getValueString())) {
            String newComboParamValue = newCombos.get(0).getValue();
            parameter.setValue(newComboParamValue);
            log.info("Updating system parameter \"" + parameter.getKey() + "\"");
            this.update(parameter);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edits currentCombos in place. It removes every old combo whose id matches no id in newCombos
     * and appends each new combo that has a null id. The removed combos are returned for
     * deleteCombos. New combos that carry an existing id are only kept, not copied over the old
     * ones.
     */
    private List<ComboValue> filterToDelete(List<ComboValue> currentCombos, List<ComboValue> newCombos) {
        List<ComboValue> toDelete = currentCombos.stream()
                .filter(oldCombo -> !newCombos.stream()
                        .filter(newCombo -> oldCombo.getId().equals(newCombo.getId()))
                        .findFirst()
                        .isPresent()
                ).collect(Collectors.toList());

        currentCombos.removeAll(toDelete);
        for (ComboValue newCombo : newCombos) {
            if (newCombo.getId() == null) {
                currentCombos.add(newCombo);
            }
        }
        return toDelete;
    }

    private void deleteCombos(List<ComboValue> values) {
        // Uses the current session, so it needs the transaction opened by the @Transactional
        // caller.
        val session = factory.getCurrentSession();
        for (ComboValue combo : values) {
            log.info("Deleting combo value {}", combo.getValue());
            session.delete(combo);
        }
    }

    @Transactional
    public void delete(String parameterKey) throws SystemParameterNotExists {
        // The category is fetched with the parameter so its key can still be read after the row is
        // deleted.
        SystemParameter systemParameter = dao.findOneByProperty("key", parameterKey, "category");
        // Order matters: existence, then removability, then hidden permission. A missing key
        // raises SystemParameterNotExists, and a seeded row raises RuntimeException, before
        // permission is checked.
        if (systemParameter == null) {
            throw new SystemParameterNotExists("Not found System Parameter " + parameterKey);
        }
        if (!systemParameter.isRemovable()) {
            throw new RuntimeException("Cannot remove parameter \"" + parameterKey + "\"");
        }
        validateHiddenParameterPermission(systemParameter);

        String categoryKey = systemParameter.getCategory().getKey();
        dao.delete(systemParameter);
        log.info("Parameter \"" + parameterKey + "\" removed");

        //If no system parameters are left in this category, delete 
        //Category;
        List<SystemParameter> params = finder.findByCategory(categoryKey, "systemParameters");
        // Runs after the delete, so a category whose last parameter was just removed is found
        // empty and is deleted too.
        if (params.isEmpty()) {
            deleteCategory(categoryKey);
            log.info("Category \"" + categoryKey + "\" removed");
        }

        //Remove system parameter from cache
        parameterCache.invalidate(systemParameter.getKey());
        log.info("Parameter \"" + parameterKey + "\" removed from cache");
    }

    /**
     * Throws only when the parameter is hidden and the current user is not HIDDEN_PARAMS_USER;
     * non-hidden parameters pass for every user. With no active context, or a context without a
     * user, the name stays HIDDEN_PARAMS_USER and the check passes.
     */
    private void validateHiddenParameterPermission(SystemParameter systemParameter) {
        String userName = HIDDEN_PARAMS_USER;
        try {
            UserInfo user = UserContext.current().getUser();
            userName = user != null ? user.getUserName() : userName;
        } catch (ContextNotActiveException ignored) {}
        boolean canEditHiddenParameters = userName.equals(HIDDEN_PARAMS_USER);
        if (!canEditHiddenParameters && systemParameter.isHidden()) {
            throw new UnauthorizedHiddenSystemParameterException(String.format("User [%s] has no permission to modify hidden parameters", userName));
        }
    }

    @Transactional
    void deleteCategory(String categoryKey) {
        val session = factory.getCurrentSession();
        val criteria = session.createCriteria(Category.class);
        criteria.add(Restrictions.eq("key", categoryKey));
        Category category = (Category) criteria.uniqueResult();
        session.delete(category);
    }

    /**
     * Opens its own Hibernate transaction through the wrapper, so it works from init and from the
     * cache loader. Combo values are join-fetched so they can be read after the session ends.
     * DISTINCT_ROOT_ENTITY collapses the duplicate root rows that the join produces. Returns the
     * first match, or null.
     */
    private SystemParameter getParameterTransactional(final String key) {
        return transactionWrapper.doInHibernateTransaction(session -> {
            DetachedCriteria criteria = DetachedCriteria.forClass(SystemParameter.class);
            criteria.add(Restrictions.eq("key", key));
            criteria.setFetchMode("comboValues", FetchMode.JOIN);
            criteria.setResultTransformer(DISTINCT_ROOT_ENTITY);
            List<SystemParameter> results = dao.findByCriteria(criteria);
            return !results.isEmpty() ? results.get(0) : null;
        });
    }

    @Override
    public SystemParameter getParameter(String key) {
        // Any exception from the query is logged at info level and turned into null, so callers
        // cannot tell a failure from a missing key.
        try {
            return getParameterTransactional(key);
        } catch (Exception ex) {
            log.info("Problem with reading parameter \"" + key + "\". " + ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public SystemParameterDto getParameterFromCache(String key) {
        try {
            // The loader wraps a missing parameter in an empty DTO (the cache holds no nulls); callers read null as "not found".
            SystemParameterDto parameter = parameterCache.get(key);
            return parameter.key() != null ? parameter : null;
        } catch (Exception ex) {
            // Loader or cache errors are logged and reported as not found, the same as a missing
            // key.
            log.info("Problem with reading parameter \"" + key + "\" from cache. " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Method updates systemParameter value and state - waitingForRestart.
     */
    @Override
    @Transactional
    public boolean updateValue(String newDtoValue, SystemParameter systemParameter) {
        // Saves only when the new text differs from the stored value, and returns whether it
        // saved. An empty string counts as null. COMBOBOX accepts only a value found among its
        // combos. A parameter with no value accepts any non-empty text. Otherwise the stored
        // value's toString is compared. Example: stored 10 and new "10" gives false; new ""
        // becomes null, differs from "10", and clears the value.
        Boolean nullParam = systemParameter.isNull();
        boolean shouldUpdate = false;

        newDtoValue = StringUtils.defaultIfEmpty(newDtoValue, null);

        if (systemParameter.getParameterType() == ParameterType.COMBOBOX) {
            if (containsValue(systemParameter.getComboValues(), newDtoValue)
                    && !systemParameter.getValueString().equals(newDtoValue)) {
                shouldUpdate = true;
            }
        } else if (nullParam) {
            if (StringUtils.isNotEmpty(newDtoValue)) {
                shouldUpdate = true;
            }
        } else if (!systemParameter.getValue().toString().equals(newDtoValue)) {
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            systemParameter.setValue(newDtoValue);
            // The restart flag comes from the defined parameter's setting for this key; init
            // clears it for all parameters on the next start.
            systemParameter.setWaitingForRestart(DefinedSystemParameter.doesNeedRestart(systemParameter.getKey()));
            log.info("Updating system parameter \"" + systemParameter.getKey() + "\"");
            // Goes through update, so the permission check, cache, Shark properties and Elastic
            // limits are all refreshed.
            this.update(systemParameter);
        }
        return shouldUpdate;
    }

    /**
     * Exact, case-sensitive match on combo values. A null currentValue matches nothing, since
     * equals(null) is false.
     */
    private boolean containsValue(List<ComboValue> newComboValues, String currentValue) {
        return newComboValues.stream().filter(comboValue ->
                comboValue.getValue().equals(currentValue)
        ).findFirst().isPresent();
    }

    /**
     * A null value is stored as an empty string. Properties.replace only changes keys already
     * present, so a key Shark never loaded is not added. Failures are logged and not rethrown, so
     * the database change still stands.
     */
    private void updateSharkProperties(String key, Object value) {
        try {
            String textValue = "";
            if (value != null) {
                textValue = value.toString();
            }
            val props = getGenuineSharkProperties();
            props.replace(key, textValue);
        } catch (Exception ex) {
            log.error("Cannot put parameter " + key + " to Shark properties", ex);
        }
    }

    /**
     * Reads Shark's declared field named properties by reflection and returns that object itself,
     * so changes to it reach the running Shark instance.
     */
    private Properties getGenuineSharkProperties() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Shark shark = Shark.getInstance();
        val properties = shark.getClass().getDeclaredField("properties");
        properties.setAccessible(true);
        return (Properties) properties.get(shark);
    }
}
